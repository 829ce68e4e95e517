package com.obvetra.miniatlas.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Support ViewPager used by the layouts under its own name; callers may cast it to the support
 * class. A zoomed TouchImageView inside it keeps horizontal drags while it can still pan, because
 * the pager asks its children's canScrollHorizontally before taking a drag.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
