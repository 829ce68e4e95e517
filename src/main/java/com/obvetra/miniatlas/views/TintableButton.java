package com.obvetra.miniatlas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;

import com.obvetra.miniatlas.R;

/**
 * Button that tints its background by multiplying it with a press, hover or normal color, and shows
 * the selected state with the press color. The view needs a background, because it is dereferenced
 * on every draw.
 */
public class TintableButton extends Button {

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

        // Pressed or selected take priority over hovered. The background is drawn before onDraw,
        // so a new filter shows on the following draw; setSelected and setPressed redraw the view.
        if (isPressed() || isSelected()) {
            getBackground().setColorFilter(getResources().getColor(R.color.KEY_COLOR_ICON_PRESS), PorterDuff.Mode.MULTIPLY);
        } else if (isHovered()) {
            getBackground().setColorFilter(getResources().getColor(R.color.KEY_COLOR_ICON_HOVER), PorterDuff.Mode.MULTIPLY);
        } else {
            getBackground().setColorFilter(getResources().getColor(R.color.KEY_COLOR_ICON_NORMAL), PorterDuff.Mode.MULTIPLY);
        }
    }
}
