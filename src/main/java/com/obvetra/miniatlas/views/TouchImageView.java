package com.obvetra.miniatlas.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that fits its image in the view and lets the user zoom it with a pinch (from 1x to
 * MAX_ZOOM times the fitted size) and pan it by dragging. The image never leaves the view: while it
 * is smaller than the view on an axis it stays centred there, otherwise its edges cannot move
 * inside the view. A tap without dragging or pinching counts as a click.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private Matrix mMatrix;
    private float mZoom = MIN_ZOOM;
    private ScaleGestureDetector mScaleDetector;
    private int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;
    private boolean mMoved;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mScaleDetector.setQuickScaleEnabled(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Shows the whole image centred in the view, at zoom 1. */
    private void fitImage() {
        // The super constructor may set a drawable before init has run.
        if (mMatrix == null) {
            return;
        }
        mZoom = MIN_ZOOM;
        mMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            float scale = Math.min(vw / dw, vh / dh);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /** The image's bounds in view coordinates, or null without an image. */
    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    /** Moves the image back so that it covers the view, or is centred on an axis it cannot fill. */
    private void keepInside() {
        RectF r = getImageRect();
        if (r == null) {
            return;
        }
        mMatrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getImageRect();
        if (r == null) {
            return false;
        }
        // One pixel of slack, so rounding does not keep a pager from turning the page.
        return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                mMoved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch belongs to this view, not to a parent pager.
                mMoved = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Continue the drag from the finger that stays, so the image does not jump.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                mDragging = true;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
                    break;
                }
                float x = event.getX(), y = event.getY();
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mMoved = true;
                }
                if (mDragging) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    keepInside();
                    setImageMatrix(mMatrix);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
            float factor = zoom / mZoom;
            mZoom = zoom;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepInside();
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
