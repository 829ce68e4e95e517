package com.obvetra.miniatlas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.obvetra.miniatlas.R;

/**
 * TintableButtonWithoutSelect that also shows the selected state with the press color.
 */
public class TintableButton extends TintableButtonWithoutSelect {

    public TintableButton(Context context) {
        super(context);
    }

    public TintableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Selected takes the press color too; setSelected redraws the view.
        if (isSelected()) {
            getBackground().setColorFilter(getResources().getColor(R.color.KEY_COLOR_ICON_PRESS), PorterDuff.Mode.MULTIPLY);
        }
    }
}
