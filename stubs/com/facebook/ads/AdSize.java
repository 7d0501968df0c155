// Stand-in for the Audience Network SDK's AdSize: only the banner size that MainActivity uses.
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    /**
     * Holds only a height, while the SDK's AdSize also carries a width.
     */
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
