// Stand-in for the Audience Network SDK's banner AdView: an empty grey banner of the size's
// height that never reaches a network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

    /**
     * The placement id is ignored here, whereas the SDK uses it to request ads for that placement.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density)));
    }

    /** Shows the empty banner in place of a fetched ad. */
    public void loadAd() {
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Does nothing in this stub, while the SDK's destroy releases the banner's ad resources.
     */
    public void destroy() {
    }
}
