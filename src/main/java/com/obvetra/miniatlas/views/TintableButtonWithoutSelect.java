/*
 * Tints the button's background on every draw, picking a color resource from the button's touch
 * state.
 */
package com.obvetra.miniatlas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;

import com.obvetra.miniatlas.R;

public class TintableButtonWithoutSelect extends Button {

    public TintableButtonWithoutSelect(Context context) {
        super(context);
    }

    public TintableButtonWithoutSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableButtonWithoutSelect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // View.draw paints the background before calling onDraw, so the filter chosen here shows
        // on the following draw. getBackground must not return null.
        super.onDraw(canvas);

        // Pressed takes precedence over hovered, and every other state, selected included, gets
        // the normal color. MULTIPLY scales each background pixel by the chosen color.
        if (isPressed()) {
            getBackground().setColorFilter(getResources().getColor(R.color.KEY_COLOR_ICON_PRESS), PorterDuff.Mode.MULTIPLY);
        } else if (isHovered()) {
            getBackground().setColorFilter(getResources().getColor(R.color.KEY_COLOR_ICON_HOVER), PorterDuff.Mode.MULTIPLY);
        } else {
            getBackground().setColorFilter(getResources().getColor(R.color.KEY_COLOR_ICON_NORMAL), PorterDuff.Mode.MULTIPLY);
        }
    }
}
