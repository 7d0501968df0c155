/*
 * Builds each wheel page on demand from one layout, labels it from its position, and hands the
 * page view itself back to the ViewPager as its key; destroyItem and isViewFromObject rely on that
 * same reference.
 */
package com.renverel.flashlight.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renverel.flashlight.R;

/**
 * Endless wheel of mode pages: page n shows mode n % 12 (0 steady, 1 to 10 blink seconds, 11 SOS)
 * and is tagged with n, so the activity can find it with findViewWithTag.
 */
public class SelectionWheelAdapter extends PagerAdapter {

    private LayoutInflater layoutInflater;

    /** The context is not needed: pages are inflated with the activity's inflater. */
    public SelectionWheelAdapter(Context context, LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        // The count is effectively endless, so in practice neither end of the wheel is ever
        // reached.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false, so the page itself is returned, and it is added to the container
        // below.
        View page = layoutInflater.inflate(R.layout.selection_wheel_item, container, false);
        TextView modeTextView = page.findViewById(R.id.selection_wheel_item_text);
        // ViewPager positions are never negative, so mode falls in 0 to 11; for example, position
        // 25 gives mode 1, a one-second blink.
        int mode = position % 12;
        modeTextView.setText(mode == 0 ? "∞" : mode == 11 ? "SOS" : String.valueOf(mode));
        page.setTag(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity comparison matches a
        // page to its key.
        return view == object;
    }
}
