package com.obvetra.miniatlas.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView used by the layouts under its own name, so a hot fix can be placed here without
 * touching them. It currently adds nothing to RecyclerView.
 */
public class HotFixRecyclerView extends RecyclerView {

    public HotFixRecyclerView(Context context) {
        super(context);
    }

    public HotFixRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotFixRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
