package com.obvetra.miniatlas.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * The View used to edit the Atlas pages. It draws its own background
 * and handles the touch events, keeping one stroke per pointer.
 * 
 */
public final class EditView extends View {

	private Rect mBackgroundRect;
	private Rect mViewRect;
	private Rect mColorBufferRect;
	private Rect mBaseColorBufferRect;
	private int mColorBufferWidth;
	private int mColorBufferHeight;
	private int mBackgroundBufferDX;
	private int mBackgroundBufferDY;
	
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Stroke> mDrawingStrokes = new HashMap<Integer, Stroke>();
	private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
	private Stack<Stroke> mRedoStack = new Stack<Stroke>();
	private boolean mHasModifications = false;
	private EditedImage mEditedImage = new EditedImage();
	
	private float mSmoothValue = 15.0f;
	private float mStrokeSize = 10.0f;
	private int mCurrentColor = Color.BLACK;
	private EditMode mEditMode = EditMode.PENCIL;

	private Bitmap mDrawedStrokesBitmap;
	private Bitmap mDrawingBitmap;
	private Canvas mDrawedStrokesCanvas;
	private Canvas mDrawingCanvas;
	private Bitmap mBackground;
	private Paint mBackgroundPaint;
	private Paint mUtilityPaint = new Paint();
	private Rect mUtilityRect = new Rect();

	private Text mEditingText;
	private float mTextPreviousTop;

	private float mOldPanX;
	private float mOldPanY;
	private float mBaseX;
	private float mBaseY;

	private OnKeyListener mOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// While text is being edited, every key-down is consumed, including keys this switch
			// ignores.
			boolean ret = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& mEditingText != null) {
				ret = true;
				invalidate();
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					commitText();
					break;
				case KeyEvent.KEYCODE_ENTER:
					commitText();
					break;
				case KeyEvent.KEYCODE_DEL:
					mEditingText.removeSingleCharacter();
					break;
				// Digit keys are appended directly to the committed text.
				case KeyEvent.KEYCODE_0:
					mEditingText.commitWord("0");
					break;
				case KeyEvent.KEYCODE_1:
					mEditingText.commitWord("1");
					break;
				case KeyEvent.KEYCODE_2:
					mEditingText.commitWord("2");
					break;
				case KeyEvent.KEYCODE_3:
					mEditingText.commitWord("3");
					break;
				case KeyEvent.KEYCODE_4:
					mEditingText.commitWord("4");
					break;
				case KeyEvent.KEYCODE_5:
					mEditingText.commitWord("5");
					break;
				case KeyEvent.KEYCODE_6:
					mEditingText.commitWord("6");
					break;
				case KeyEvent.KEYCODE_7:
					mEditingText.commitWord("7");
					break;
				case KeyEvent.KEYCODE_8:
					mEditingText.commitWord("8");
					break;
				case KeyEvent.KEYCODE_9:
					mEditingText.commitWord("9");
					break;
				}
			}
			return ret;
		}
	};

	public EditView(Context context) {
		super(context);
		commonInit();
	}

	public EditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public EditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit() {
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setStyle(Style.FILL);
		mBackgroundPaint.setAntiAlias(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setOnKeyListener(mOnKeyListener);
	}

	/**
	 * Set the background page to use in the editor.
	 * 
	 * @param book the book of the page
	 * @param page the page to show
	 */
	public void setImagePage(int book, int page) {
		mEditedImage.mPage = page;
		mEditedImage.mBook = book;

		Options opts = new Options();
		File file = Utils.getImageFile(getContext(), book, page);
		if (file != null) {
			mBackground = BitmapFactory.decodeFile(file.getPath(), opts);
		} else {
			int resource = Utils.getImageResource(getContext(), page);
			mBackground = BitmapFactory.decodeResource(getResources(), resource, opts);
		}
		setupBackgroundRect();
	}
	
	/** Edit the EditedImage */
	public void setEditedImage(EditedImage editedImage) {
		mEditedImage.mPage = editedImage.mPage;
		mEditedImage.mBook = editedImage.mBook;
		// Stroke objects are shared, not copied. Live strokes and redo history are dropped.
		setImagePage(mEditedImage.mBook, mEditedImage.mPage);
		mStrokes.clear();
		for (Stroke stroke : editedImage.mStrokes) {
			mStrokes.add(stroke);
		}
		mDrawingStrokes.clear();
		mRedoStack.clear();
	}
	
	/** Get the EditedImage for the current page */
	public EditedImage getEditedImage() {
		int numStrokes = mStrokes.size();
		// Returns the same EditedImage instance each time, with a fresh array that references the
		// live strokes.
		mEditedImage.mStrokes = new Stroke[numStrokes];
		for (int i = 0; i < numStrokes; i++) {
			mEditedImage.mStrokes[i] = mStrokes.get(i);
		}
		return mEditedImage;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setupBackgroundRect();
		forceBackgroundRectsToShowEditingText();
	}
	
	/** 
	 * Return true if a stroke has been added since the view was created
	 * or since the last call to cleanModificationsBit()
	 */
	public boolean hasModifications() {
		return mHasModifications;
	}

	/**
	 * Clean the hasModifications flag
	 */
	public void cleanModificationsBit() {
		mHasModifications = false;
	}

	private void setupBackgroundRect() {
		// Update view and background rect
		int w = getWidth();
		int h = getHeight();
		mViewRect = new Rect(0, 0, w, h);
		// A 1x1 rect keeps width() and height() non-zero, so the normalizing divisions never
		// divide by zero.
		if (w == 0 || h == 0) {
			if (mBackgroundRect == null)
				mBackgroundRect = new Rect(0, 0, 1, 1);
		} else {
			int x = 0;
			int y = 0;
			x = mBackground.getWidth();
			y = mBackground.getHeight();
			x = w;
			y = h;
			mBackgroundRect = new Rect(0, 0, x, y);

		}
		
				
		// When the view is wider than the page, the buffer grows to 2w - pageWidth. Example: a
		// 1000 px view and an 800 px page give a 1200 px wide buffer. Otherwise the buffer is as
		// wide as the page.
		if (w > mBackgroundRect.width()) {
			mColorBufferWidth = (w * 2 - mBackgroundRect.width());
		} else {
			mColorBufferWidth = mBackgroundRect.width();
		}
		if (h > mBackgroundRect.height()) {
			mColorBufferHeight = (h * 2 - mBackgroundRect.height());
		} else {
			mColorBufferHeight = mBackgroundRect.height();
		}
		mBaseColorBufferRect = new Rect(0, 0, mColorBufferWidth, mColorBufferHeight);
		
		int x;
		// Both non-zero branches give -|left|, so the buffer never starts to the right of the view
		// origin.
		if(mBackgroundRect.left < 0){
			x = mBackgroundRect.left;
		}else if(mBackgroundRect.left > 0){
			x = -mBackgroundRect.left;
		}else{
			x = 0;
		}
		int y;
		if(mBackgroundRect.top < 0){
			y = mBackgroundRect.top;
		}else if(mBackgroundRect.top > 0){
			y = -mBackgroundRect.top;
		}else{
			y = 0;
		}
		mColorBufferRect = new Rect(x,y, x + mColorBufferWidth, y + mColorBufferHeight);
		// These offsets fix the buffer's position relative to the page. Panning moves the buffer
		// by the same amount as the page.
		mBackgroundBufferDX = mColorBufferRect.left - mBackgroundRect.left;
		mBackgroundBufferDY = mColorBufferRect.top - mBackgroundRect.top;
	}
	

	/**
	 * Example: with the background at left 100 and width 800, view x = 500 normalizes to 0.5.
	 * Values outside [0, 1] mean the point is outside the page.
	 */
	static float fromViewToNormalizedX(float x, Rect backgroundImageRect) {
		float nx = (x - backgroundImageRect.left);
		return nx / (float) backgroundImageRect.width();
	}

	static float fromViewToNormalizedY(float y, Rect backgroundImageRect) {
		float ny = (y - backgroundImageRect.top);
		return ny / (float) backgroundImageRect.height();
	}

	static float fromNormalizedToViewX(float x, Rect backgroundImageRect) {
		float nx = (x * backgroundImageRect.width());
		return nx + backgroundImageRect.left;
	}

	static float fromNormalizedToViewY(float y, Rect backgroundImageRect) {
		float ny = (y * backgroundImageRect.height());
		return ny + backgroundImageRect.top;
	}

	/**
	 * Buffer coordinates are view coordinates relative to the buffer's top-left corner.
	 */
	static float fromViewToBufferX(float x, Rect bufferRect) {
		return x - bufferRect.left;
	}

	static float fromViewToBufferY(float y, Rect bufferRect) {
		return y - bufferRect.top;
	}

	static float fromNormalizedToBufferX(float x, Rect backgroundImageRect,
			Rect bufferRect) {
		float vx = fromNormalizedToViewX(x, backgroundImageRect);
		return fromViewToBufferX(vx, bufferRect);
	}

	static float fromNormalizedToBufferY(float y, Rect backgroundImageRect,
			Rect bufferRect) {
		float vy = fromNormalizedToViewY(y, backgroundImageRect);
		return fromViewToBufferY(vy, bufferRect);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both bitmaps are created together, so checking one is enough. Nulling them makes the
		// next onDraw rebuild them and replay the strokes.
		if (mDrawedStrokesBitmap != null) {
			mDrawedStrokesCanvas = null;
			mDrawingCanvas = null;
			mDrawedStrokesBitmap.recycle();
			mDrawingBitmap.recycle();
			mDrawedStrokesBitmap = null;
			mDrawingBitmap = null;
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The soft keyboard is hidden on every draw unless text is being edited.
		if(mEditMode != EditMode.TEXT) {
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getWindowToken(), 0);
		}

		// The view size can still be 0 at measure time, so the rects are set up again once a real
		// size is known.
		if (mViewRect.width() == 0 || mViewRect.height() == 0)
			setupBackgroundRect();

		canvas.drawBitmap(mBackground, null, mBackgroundRect,
				mBackgroundPaint);

		// The buffers are created on the first draw, sized from mColorBufferRect, and every
		// committed stroke is replayed into them. undo, redo and finishStroke need this canvas to
		// exist.
		if (mDrawedStrokesBitmap == null) {
			mDrawedStrokesBitmap = Bitmap.createBitmap(mColorBufferRect.width(), mColorBufferRect.height(), Config.ARGB_8888);
			mDrawingBitmap = Bitmap.createBitmap(mColorBufferRect.width(), mColorBufferRect.height(), Config.ARGB_8888);
			mDrawedStrokesCanvas = new Canvas(mDrawedStrokesBitmap);
			mDrawingCanvas = new Canvas(mDrawingBitmap);
			mDrawedStrokesCanvas.drawColor(0, Mode.CLEAR);
			for (Stroke stroke : mStrokes) {
				stroke.drawOnCanvas(mDrawedStrokesCanvas, getContext(), mBackgroundRect, mColorBufferRect);
			}
		}
		// In eraser mode the committed strokes are copied into mDrawingBitmap, and the live eraser
		// strokes are drawn there. CLEAR drawn directly on the view canvas would also wipe the
		// page background.
		if (mEditMode == EditMode.ERASER) {
			mDrawingCanvas.drawColor(0, Mode.CLEAR);
			mDrawingCanvas.drawBitmap(mDrawedStrokesBitmap, null, mBaseColorBufferRect, mBackgroundPaint);
			for (Stroke stroke : mDrawingStrokes.values()) {
				stroke.drawOnCanvas(mDrawingCanvas, getContext(), mBackgroundRect, mColorBufferRect);
			}
			canvas.drawBitmap(mDrawingBitmap, null, mColorBufferRect, mBackgroundPaint);
		} else {
			// The committed buffer is drawn at mColorBufferRect, so it follows the background
			// while panning.
			canvas.drawBitmap(mDrawedStrokesBitmap, null, mColorBufferRect, mBackgroundPaint);
			// Draw the strokes being created (mDrawedStrokesCanvas is updated
			// only when a stroke is finished)
			for (Stroke stroke : mDrawingStrokes.values()) {
				// mViewRect has its origin at (0, 0), so passing it as the buffer makes the live
				// strokes draw in view coordinates.
				stroke.drawOnCanvas(canvas, getContext(), mBackgroundRect,mViewRect);
			}
			if (mEditingText != null) {
				Rect rect = mEditingText.getDrawingRect(getContext(),mBackgroundRect, mViewRect);
				mUtilityPaint.setColor(getResources().getColor(R.color.edit_mode_text_background));
				mUtilityPaint.setStyle(Style.FILL);
				canvas.drawRect(rect, mUtilityPaint);
				mEditingText.drawOnCanvas(canvas, getContext(), mBackgroundRect,mViewRect);
			}
		}
		// Paints the margins:
		mUtilityPaint.setColor(Color.WHITE);
		mUtilityRect.left = 0;
		mUtilityRect.top = 0;
		mUtilityRect.right = mBackgroundRect.left;
		mUtilityRect.bottom = getHeight();
		canvas.drawRect(mUtilityRect, mUtilityPaint);
		mUtilityRect.right = getWidth();
		mUtilityRect.bottom = mBackgroundRect.top;
		canvas.drawRect(mUtilityRect, mUtilityPaint);
		mUtilityRect.left = mBackgroundRect.right;
		mUtilityRect.bottom = getHeight();
		canvas.drawRect(mUtilityRect, mUtilityPaint);
		mUtilityRect.left = 0;
		mUtilityRect.top = mBackgroundRect.bottom;
		canvas.drawRect(mUtilityRect, mUtilityPaint);
	}

	/**
	 * The IME edits this buffer. Its contents are mirrored into mEditingText, and exceptions are
	 * logged and swallowed.
	 */
	private class MySpannableStringBuilder extends SpannableStringBuilder {

		@Override
		public void clear() {
			try {
				if (mEditingText != null) {
					// Clearing the buffer first commits its current contents as a finished word.
					mEditingText.commitWord(toString());
				}
				super.clear();
				invalidate();
			} catch (Exception e) {
				Log.e("EditView", "MySpannableStringBuilder", e);
			}
		}

		@Override
		public SpannableStringBuilder replace(int st, int en,
				CharSequence source, int start, int end) {
			SpannableStringBuilder superResult = super.replace(st, en, source, start, end);
			try {
				if (mEditingText != null) {
					// Every IME change replaces the whole word in progress with the buffer
					// contents.
					mEditingText.setEditedWord(toString());
				}
				invalidate();
			} catch (Exception e) {
				Log.e("EditView", "SpannableStringBuilder()", e);
			}
			return superResult;
		}
	}

	class MyInputConnection extends BaseInputConnection {
		public MyInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		private SpannableStringBuilder mEditable;

		@Override
		public Editable getEditable() {
			// One editable is created per connection and reused by later calls.
			if(mEditable == null){
				mEditable = new MySpannableStringBuilder();
			}
			return mEditable;
		}

	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		BaseInputConnection fic = new MyInputConnection(this, false);
		outAttrs.actionLabel = null;
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		return fic;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	void commitText() {
		// mEditingText must be non-null. The key listener calls this only while text is being
		// edited.
		finishStroke(mEditingText, 0);
		mEditingText = null;
		
		InputMethodManager mgr =
		(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

		
		// When the text is commited restore the vertical position used before editing
		float dy = mTextPreviousTop - mBackgroundRect.top;
		mBackgroundRect.top += dy;
		mBackgroundRect.bottom += dy;
		mColorBufferRect.top += dy;
		mColorBufferRect.bottom += dy;
	}
	
	private Stroke finishStroke(Stroke pencil, long endTime) {
		// finishDrawing may return a different object, so the returned stroke is the one drawn and
		// stored.
		pencil = pencil.finishDrawing(endTime);
		pencil.drawOnCanvas(mDrawedStrokesCanvas, getContext(),
				mBackgroundRect, mColorBufferRect);
		mStrokes.add(pencil);
		// Any new stroke discards the redo history.
		mRedoStack.clear();
		mHasModifications = true;
		return pencil;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int actionMasked = event.getActionMasked();
		int historySize = event.getHistorySize();
		int pointerCount = event.getPointerCount();

		if (mEditMode == EditMode.MOVE) {
			switch (actionMasked) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// Each press records the finger position and the page origin. Moves are measured
				// from these values, not from the previous event.
				mOldPanX = event.getX();
				mOldPanY = event.getY();
				mBaseX = mBackgroundRect.left;
				mBaseY = mBackgroundRect.top;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				float nx = event.getX();
				float ny = event.getY();
				// Calculate next position of Image Rectangle
				float dx = (nx - mOldPanX);
				float dy = (ny - mOldPanY);
				
				nx = mBaseX + dx;
				float right = nx + mBackgroundRect.width();
				ny = mBaseY + dy;
				float bottom = ny + mBackgroundRect.height();
				// A page larger than the view may not expose a gap: its left edge stays at or
				// before 0 and its right edge at or past the view width. A smaller page must stay
				// fully inside the view. dx becomes the correction needed to meet that rule, or 0.
				boolean imageLargerThanView = mBackgroundRect.width() > getWidth();
				if ((imageLargerThanView && nx > 0) || (!imageLargerThanView && nx < 0)) {
					dx = -nx;
				} else if ((imageLargerThanView && right < getWidth()) || (!imageLargerThanView && right > getWidth())) {
					dx = getWidth() - right;
				} else {
					dx = 0;
				}
				imageLargerThanView = mBackgroundRect.height() > getHeight();
				if ((imageLargerThanView && ny > 0) || (!imageLargerThanView && ny < 0)) {
					dy = -ny;
				} else if ((imageLargerThanView && bottom < getHeight()) || (!imageLargerThanView && bottom > getHeight())) {
					dy = getHeight() - bottom;
				} else {
					dy = 0;
				}
				nx = nx + dx;
				mOldPanX += dx;
				mBaseX += dx;
				ny = ny + dy;
				mOldPanY += dy;
				mBaseY += dy;
				// Set panRectangle based on TopLeft of ImageRectangle
				dx = nx - mBackgroundRect.left;
				dy = ny - mBackgroundRect.top;

				// After a pan, the rect keeps the view's size that setupBackgroundRect gave it.
				mBackgroundRect.left += dx;
				mBackgroundRect.right = mBackgroundRect.left + mViewRect.width();
				mBackgroundRect.top += dy;
				mBackgroundRect.bottom = mBackgroundRect.top + mViewRect.height();
				
				// Set the new position of the stroke bitmap
				mColorBufferRect.left = mBackgroundRect.left + mBackgroundBufferDX;
				mColorBufferRect.right = mColorBufferRect.left + mColorBufferWidth;
				mColorBufferRect.top = mBackgroundRect.top + mBackgroundBufferDY;
				mColorBufferRect.bottom = mColorBufferRect.top + mColorBufferHeight;
				invalidate();
				break;
			}
			handled = true;
		} else if (mEditMode == EditMode.TEXT) {
			switch (actionMasked) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// The top is captured only at the first tap. Later taps while editing do not
				// overwrite it, so commitText returns to the position from before editing began.
				if(mEditingText == null){
					// Remember the position to restore when the text is committed
					mTextPreviousTop = mBackgroundRect.top;
				}
				// Each tap starts a new Text at the tapped point, replacing mEditingText.
				mEditingText = new Text(mCurrentColor, mStrokeSize
						/ mBackgroundRect.height());
				mEditingText.addPoint(fromViewToNormalizedX(event.getX(), mBackgroundRect), fromViewToNormalizedY(event.getY(), mBackgroundRect));
				requestFocus();
				InputMethodManager mgr =
				(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
				forceBackgroundRectsToShowEditingText();
				invalidate();
				break;
			}
			handled = true;
		} else {
			int pointerId;
			switch (actionMasked) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerId = event.getPointerId(event.getActionIndex());
				switch (mEditMode) {
				case PENCIL:
					// The size is stored relative to the page height, so strokes keep their
					// proportion at any zoom or output size. Example: 10 / 800 = 0.0125.
					mDrawingStrokes.put(pointerId, new Pencil(event.getEventTime(),
							mSmoothValue, mCurrentColor, mStrokeSize
							/ mBackgroundRect.height()));
					break;
				case SQUARE:
					mDrawingStrokes.put(pointerId, new Square(mCurrentColor, mStrokeSize / mBackgroundRect.height()));
					break;
				case CIRCLE:
					mDrawingStrokes.put(pointerId, new Circle(mCurrentColor, mStrokeSize / mBackgroundRect.height()));
					break;
				case ARROW:
					mDrawingStrokes.put(pointerId, new Arrow(mCurrentColor, mStrokeSize / mBackgroundRect.height()));
					break;
				// Color 0 makes getPaint use CLEAR, so this pencil erases.
				case ERASER:
					mDrawingStrokes.put(pointerId, new Pencil(event.getEventTime(), mSmoothValue, Color.TRANSPARENT,
							mStrokeSize / mBackgroundRect.height()));
					break;
				}
				handled = true;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				handled = true;
				break;
			}

			if (handled) {
				// Every pointer in the event must already have a stroke in mDrawingStrokes.
				// Batched historical samples are added before the current one to keep the points
				// in order.
				for (int p = 0; p < pointerCount; p++) {
					pointerId = event.getPointerId(p);
					Stroke pencil = mDrawingStrokes.get(pointerId);
					for (int h = 0; h < historySize; h++) {
						pencil.addPoint(
								fromViewToNormalizedX(event.getHistoricalX(p, h), mBackgroundRect),
								fromViewToNormalizedY(event.getHistoricalY(p, h), mBackgroundRect));
					}
					pencil.addPoint(fromViewToNormalizedX(event.getX(p), mBackgroundRect), fromViewToNormalizedY(
							event.getY(p), mBackgroundRect));
				}
				invalidate();
			}
			// The lift point is added above, before the stroke is finished and committed.
			switch (actionMasked) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				pointerId = event.getPointerId(event.getActionIndex());
				finishStroke(mDrawingStrokes.remove(pointerId),	event.getEventTime());
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	private void forceBackgroundRectsToShowEditingText(){
		if(mEditingText != null){
			// If the text anchor is above the view or more than 160 sp down, the page is shifted
			// so the anchor sits exactly 160 sp from the top. Example: at density 3, 160 sp is 480
			// px, and an anchor at 900 px moves the page up by 420 px.
			float dist = fromNormalizedToViewY(mEditingText.mY, mBackgroundRect);
			float maxDist = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 160, getResources().getDisplayMetrics());
			if(dist > maxDist || dist < 0){
				float dy = maxDist - dist;
				mBackgroundRect.top += dy;
				mBackgroundRect.bottom += dy;
				mColorBufferRect.top += dy;
				mColorBufferRect.bottom += dy;
			}
				
		}
	}

	/**
	 * Gets the smooth value to be used in new pencil strokes
	 * @return the smooth value to be used in new pencil strokes
	 * 
	 * @see Pencil 
	 */
	public float getSmoothValue() {
		return mSmoothValue;
	}

	/**Sets the smooth value to be used in new pencil strokes
	 * 
	 *  @see Pencil
	 *  
	 * @param smoothValue the smooth value to be used in new pencil strokes
	 */
	public void setSmoothValue(float smoothValue) {
		this.mSmoothValue = smoothValue;
	}

	/**
	 * Gets the stroke size for the new strokes.
	 * @return the stroke size in dp for new strokes. New strokes store it divided
	 * by the background height.
	 */
	public float getStrokeSize() {
		return mStrokeSize;
	}

	/**
	 * Sets the stroke size for the new strokes.
	 * @param strokeSize the stroke size in dp for new strokes. New strokes store it divided
	 * by the background height.
	 */
	public void setStrokeSize(float strokeSize) {
		this.mStrokeSize = strokeSize;
	}

	/**
	 * Gets the current color to be used in new strokes
	 * @return the current color to be used in new strokes
	 */
	public int getCurrentColor() {
		return mCurrentColor;
	}

	/**
	 * Sets the current color to be used in new strokes, in the format (MSB)ARGB(LSB), each
	 * component with 8 bits.
	 * @param currentColor the color for new strokes
	 */
	public void setCurrentColor(int currentColor) {
		// A value of 0 makes new strokes erase instead of paint (see Stroke.getPaint).
		this.mCurrentColor = currentColor;
	}

	/**
	 * Gets a modifiable collection of the current strokes. The strokes use coordinates
	 * normalized to the background image.
	 * 
	 * @return a collection of the current strokes. This collection is modifiable.
	 */
	public ArrayList<Stroke> getStrokes() {
		return mStrokes;
	}

	/**
	 * Sets the current strokes collection. The strokes use coordinates
	 * normalized to the background image.
	 * 
	 * This method clears the current collection and add all it's contents.
	 * 
	 * @param collection the strokes to use
	 */
	public void setStrokes(ArrayList<Stroke> collection) {
		// References are copied. The committed buffer is not redrawn here.
		mStrokes.clear();
		mStrokes.addAll(collection);
	}
	
	/**
	 * Get the current edit mode
	 * 
	 * @return the current edit mode
	 */
	public EditMode getEditMode() {
		return mEditMode;
	}

	/**
	* Set the current edit mode
	* 
	* @param editMode the new edit mode
	*/
	public void setEditMode(EditMode editMode) {
		this.mEditMode = editMode;
	}

	/**
	 * Removes the last stroke, keeping it to be redone.
	 */
	public void undo() {
		if (mStrokes.size() > 0) {
			Stroke undidStroke = mStrokes.remove(mStrokes.size() - 1);
			mRedoStack.push(undidStroke);
			// Eraser strokes cannot be reversed by painting, so the buffer is cleared and every
			// remaining stroke is replayed.
			mDrawedStrokesCanvas.drawColor(0, Mode.CLEAR);
			for (Stroke stroke : mStrokes) {
				stroke.drawOnCanvas(mDrawedStrokesCanvas, getContext(), mBackgroundRect, mColorBufferRect);
			}
			invalidate();
		}
	}

	/**
	 * Adds back the last undone stroke.
	 */
	public void redo() {
		if (!mRedoStack.isEmpty()) {
			Stroke redidStroke = mRedoStack.pop();
			mStrokes.add(redidStroke);
			// The redone stroke was the last one, so drawing it on top reproduces the earlier
			// state.
			redidStroke.drawOnCanvas(mDrawedStrokesCanvas, getContext(), mBackgroundRect, mColorBufferRect);
			invalidate();
		}
	}

	public enum EditMode {
		PENCIL, SQUARE, CIRCLE, ARROW, TEXT, ERASER, MOVE
	}
	
	public static class EditedImage implements Serializable {
		private static final long serialVersionUID = 1L;
		private int mBook;
		private int mPage;
		private Stroke[] mStrokes = new Stroke[0];

		/**
		 * Gets the page this image represents
		 * @return the page this image (EditedImage) represents
		 */
		public int getPage() {
			return mPage;
		}

		/**
		 * Gets the book this image represents
		 * 
		 * @return the book this image (EditedImage) represents
		 */
		public int getBook() {
			return mBook;
		}
		
		/**
		* Gets the file name for this image
		* 
		* @return the file name for this image
		*/ 
		public String getFileName() {	
			// Example: book 3 and page 12 give /images/3/image_12.jpg with the "/" separator.
			return File.separator + "images" + File.separator + mBook + File.separator + "image_" + mPage + ".jpg";
		}
		
		/**
		* Gets the file name for the low resolution version of this image
		* 
		* @return the file name for the low resolution image
		*/ 
		public String getLowFileName() {	
			return File.separator + "images" + File.separator + mBook + File.separator + "image_" + mPage + "_low.jpg";
		}

		/**
		* Gets the file Uri for this image
		* 
		* @return the file Uri for this image
		*/
		public Uri getFileUri(Context context) {
			return Utils.getFileUri(context, getFileName());
		}
		
		/**
		* Gets the file URI for this image
		* 
		* @return the file URI for this image
		*/
		public URI getFileURI(Context context) {
			return Utils.getFileURI(context, getFileName());
		}
		
		/**
		* Creates a bitmap with the size of the page image and draws this edited image on it.
		* The page image is searched first as a file and then in the application resources.
		* 
		* @param context The application's context
		* @return The resulting bitmap.
		*/
		public Bitmap draw(Context context) {
			File file = Utils.getImageFile(context, mBook, mPage);
			Options opts = new Options();
			opts.inPurgeable = true;
			// Only the dimensions are decoded, so the output bitmap matches the page size without
			// loading its pixels twice.
			opts.inJustDecodeBounds = true;
			if (file != null) {
				BitmapFactory.decodeFile(file.getPath(), opts);
			} else {
				int resourceID = Utils.getImageResource(context, mPage);
				BitmapFactory.decodeResource(context.getResources(), resourceID, opts);
			}
			Bitmap outBitmap = Bitmap.createBitmap(opts.outWidth, opts.outHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outBitmap);
			draw(context, canvas);
			return outBitmap;
		}
		
		/**
		* Draws with a canvas the current edited image with his drawed strokes.
		* Frees internal bitmap resources used in this process.
		* 
		* @param context the application's context
		* @param canvas the canvas to draw on
		*/
		public void draw(Context context, Canvas canvas) {
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			Options opts = new Options();
			opts.inPurgeable = true;
			Bitmap b;
			File file = Utils.getImageFile(context, mBook, mPage);
			if (file != null) {
				b = BitmapFactory.decodeFile(file.getPath(), opts);
			} else {
				int resourceID = Utils.getImageResource(context, mPage);
				b = BitmapFactory.decodeResource(context.getResources(), resourceID, opts);
			}
			Paint backgroundPaint = new Paint();
			backgroundPaint.setStyle(Style.FILL);
			backgroundPaint.setAntiAlias(true);
			float outW = b.getWidth();
			float outH = b.getHeight();
			// The page is scaled to fit the canvas: a page smaller in both directions is enlarged
			// to the canvas width, and any result still too wide or too tall is reduced. Example:
			// a 400x300 page on a 1000x1000 canvas becomes 1000x750.
			if (outW < w && outH < h) {
				float ratio = w / outW;
				outW *= ratio;
				outH *= ratio;
			} else if(outW > w){
				float ratio = w / outW;
				outW *= ratio;
				outH *= ratio;
			}
			if(outH > h){
				float ratio = h / outH;
				outW *= ratio;
				outH *= ratio;
			}
			// The page is centred. In the example above, t = 125.
			float l = (w - outW) * 0.5f;
			float t = (h - outH) * 0.5f;
			Rect rect = new Rect((int)l, (int)t, (int)(l+outW), (int)(t+outH));
			canvas.drawBitmap(b, null, rect, backgroundPaint);
			b.recycle();
			
			// Strokes are drawn into their own transparent buffer, so eraser strokes clear only
			// stroke pixels and not the page.
			Rect bufferRect = new Rect(0,0,w,h);
			Bitmap outBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas outCanvas = new Canvas(outBitmap);
			outCanvas.drawColor(0, Mode.CLEAR);
			for (Stroke stroke : mStrokes) {
				stroke.drawOnCanvas(outCanvas, context, rect, bufferRect);
			}
			canvas.drawBitmap(outBitmap, null, bufferRect, backgroundPaint);
			outBitmap.recycle();
		}
	}

	/**
	 * Represents a stroke with a trajectory, color and size, independent of resolution. This means
	 * that in a 1000x1000 pixels View painting a pencil with a size of 0.1f (normalized units) is the same
	 * as painting the same stroke with this width (0.1f) on the same image scaled, in a 100x100 pixels image.
	 */
	public static abstract class Stroke implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int mCurrentColor;
		private final float mStrokeSize;
		// Lazy initialization for serialization
		private transient Paint mPaint;
		// Internal temporary variable to detect changess on paint creation 
		private transient int mLastHeight = -1;

		/**
		* Builds a Stroke.
		* 
		* @param currentColor the color used to draw this stroke.
		* @param strokeSize the pen size used to draw this stroke.
		*/
		public Stroke(int currentColor, float strokeSize) {
			this.mCurrentColor = currentColor;
			this.mStrokeSize = strokeSize;
		}

		/**
		* Gets the paint to be used in drawing operations.
		* 
		* @param resources resources used to convert dimensions in DIP to PX
		* @param imageHeight the height of the at where this stroke is going to be drawn.
		* @return the paint to be used in painting/drawing operations.
		*/
		protected Paint getPaint(Resources resources, int imageHeight) {
			// The Paint is rebuilt whenever the target height changes, because its stroke width in
			// pixels depends on that height.
			if (mPaint == null || imageHeight != mLastHeight) {
				// The @mPaint is not set or the imageHeight changed since last 
				// call of paint
				mLastHeight = imageHeight;
				mPaint = new Paint();
				mPaint.setColor(mCurrentColor);
				// A color of exactly 0 (fully transparent) turns the stroke into an eraser. CLEAR
				// wipes the buffer pixels under it instead of painting.
				if (mCurrentColor == 0) {
					mPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
				}
				mPaint.setStyle(Style.STROKE);
				// The normalized size is scaled back by the height. Example: a 10 dp size stored
				// as 10 / 800 = 0.0125 draws 10 dp wide on an 800 px tall background and 5 dp wide
				// on a 400 px one.
				mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mStrokeSize * imageHeight, resources.getDisplayMetrics()));
				mPaint.setAntiAlias(true);
			}
			return mPaint;
		}

		/**
		* Gets the color to be used in strokes
		* 
		* @return the color to be used in strokes, in the format (MSB)ARGB(LSB), each
		* component with 8 bits.
		*/
		protected int getColor() {
			return mCurrentColor;
		}

		/**
		* Gets the stroke size of the pencil, relative to the image height.
		* 
		* @return the stroke size of the pencil
		*/
		protected float getStrokeSize() {
			return mStrokeSize;
		}

		/**
		* Gets the size of this stroke in pixels for textual content.
		* 
		* @param resources the resources object to be used for converting SP to PX
		* @param height the view height to allow mapping from normalized to absolute values.
		* @return the size in pixels
		*/
		protected float getStrokeSizeSP(Resources resources, int height) {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					mStrokeSize * height, resources.getDisplayMetrics());
		}

		/**Adds a point for the stroke, in normalized coordinates.
		* 
		* Care must be taken when adding points to strokes because this object will be heavily read
		* on painting/drawing operations.
		* 
		* @param normalizedX The normalized X position of the point to be added.
		* See fromViewToNormalizedX(float, Rect)
		* @param normalizedY The normalized Y position of the point to be added.
		* See fromViewToNormalizedY(float, Rect)
		*/
		public abstract void addPoint(float normalizedX, float normalizedY);

		/**
		 * Finish drawing notification for this stroke.
		 * 
		 * This method may optimize the internal state of the stroke
		 * for drawing.
		 * 
		 * This methods is not guaranteed to return this object (can create another stroke).
		 * 
		 *  This method is to be called when a stroke creation have finished and is ready
		 *  to be commited to storage or drawed.
		 *  
		 */
		public abstract Stroke finishDrawing(long endTime);

		/**
		* Draw this stroke on the canvas.
		* 
		* @param canvas The canvas where to draw.
		* @param context The context of the application
		* @param backgroundImageRect The Rect of the background in the view at absolute coordinates
		* @param bufferRect The Rect that will bound the canvas (limits of the buffer if split
		* drawing is being used)
		*/
		public abstract void drawOnCanvas(Canvas canvas, Context context, Rect backgroundImageRect, Rect bufferRect);
	}
	

	/**Represents a smoothed freehand stroke.
	 */
	public final static class Pencil extends Stroke {
		private static final long serialVersionUID = 1L;
		private final ArrayList<Float> mPoints = new ArrayList<Float>();
		private final long mBeginTime;
		private long mEndTime;
		private final float mSmoothValue;
		private transient Path mPath;
		private float[] mLines;
		private transient Path mTransformedPath;
		private transient float lastArea = -1;
		// The last dx of the used mPath
		private transient float lastX = -1;
		// The last dy of the used mPath
		private transient float lastY = -1;

		/**
		 * Creates a stroke.
		 * 
		 * 
		 * @param beginTime Milliseconds showing the begin time of the motion event of 
		 * this pencil
		 * 
		 * @param smoothValue A parameter showing how strong is the smooth applied.
		 * If 0: no smooth is to be applied, the lines are kept.
		 * 
		 * @param currentColor The color of the stroke, in the format (MSB)ARGB(LSB), each
		 * component with 8 bits.
		 * 
		 * @param strokeSize The size of the stroke (normalized coordinates).
		 * 
		 * @see Pencil#finishDrawing(long)
		 */
		public Pencil(long beginTime, float smoothValue, int currentColor, float strokeSize) {
			super(currentColor, strokeSize);
			this.mBeginTime = beginTime;
			this.mSmoothValue = smoothValue;
		}

		@Override
		public void addPoint(float normalizedX, float normalizedY) {
			mPoints.add(normalizedX);
			mPoints.add(normalizedY);
		}
		
		/**
		* Gets the straight lines between the points of this drawing.
		* 
		* @param backgroundImageRect the position of the background image
		* @param bufferRect the position of the buffer to be used in coordinate remapping
		* @return a float array with groups of 4 elements, being (x1,y1,x2,y2)*n
		*/
		public float[] getLines(Rect backgroundImageRect, Rect bufferRect){
			// The array is rebuilt whenever its length differs from the point count. The result
			// holds (x1, y1, x2, y2) per segment in buffer coordinates. Example: 3 points (6
			// floats) give 2 segments, or 8 floats.
			if(	mLines == null || mLines.length != mPoints.size()){
				if(mPoints.size() == 0){
					mLines = new float[0];
				}else if(mPoints.size() == 2){
					mLines = new float[4];
					mLines[0] = mLines[2] = fromNormalizedToBufferX(mPoints.get(0), backgroundImageRect, bufferRect);
					mLines[1] = mLines[3] = fromNormalizedToBufferY(mPoints.get(1), backgroundImageRect, bufferRect);
				}else{
					int numLines = mPoints.size()/2 - 1;
					mLines = new float[numLines * 4];
					for(int i=0; i<numLines; i++){
						mLines[(i*4)+0] = fromNormalizedToBufferX(mPoints.get((i+0)*2+0), backgroundImageRect, bufferRect);
						mLines[(i*4)+1] = fromNormalizedToBufferY(mPoints.get((i+0)*2+1), backgroundImageRect, bufferRect);
						mLines[(i*4)+2] = fromNormalizedToBufferX(mPoints.get((i+1)*2+0), backgroundImageRect, bufferRect);
						mLines[(i*4)+3] = fromNormalizedToBufferY(mPoints.get((i+1)*2+1), backgroundImageRect, bufferRect);
					}
				}
			}
			return mLines;
		}

		@Override
		public void drawOnCanvas(Canvas canvas, Context context, Rect backgroundImageRect, Rect bufferRect) {
			Paint paint = getPaint(context.getResources(), backgroundImageRect.height());
			float strokeWidth = paint.getStrokeWidth();
			// A null mPath means the stroke is still being drawn, so the raw straight segments are
			// painted instead of the curve.
			if(mPath == null){
				float[] lines = getLines(backgroundImageRect, bufferRect);
				canvas.drawLines(lines, paint);
				Style oldStyle = paint.getStyle();
				paint.setStyle(Style.FILL);
				// Fills a circle at every segment end so that joints between straight segments
				// look round.
				for(int i=0; i<lines.length; i+=2){
					float x = lines[i];
					float y = lines[i+1];
					canvas.drawCircle(x, y, strokeWidth * 0.45f, paint);
				}
				paint.setStyle(oldStyle);
			}else{
				// The cached path is scaled by the background size and shifted by the background's
				// offset inside the buffer. Example: with an 800x600 background at the buffer
				// origin, the normalized point (0.5, 0.5) maps to (400, 300).
				float dx = backgroundImageRect.left - bufferRect.left;
				float dy = backgroundImageRect.top - bufferRect.top;
				float bsx = bufferRect.width();
				float bsy = bufferRect.height();
				if(	mTransformedPath == null || lastArea != (bsx * bsy) || lastX == dx || lastY == dy){
					lastArea = bsx * bsy;
					lastX = dx;
					lastY = dy;
					float sx = backgroundImageRect.width();
					float sy = backgroundImageRect.height();
					Matrix m = new Matrix();

					m.setScale(sx, sy);
					m.postTranslate(dx, dy);
					mTransformedPath = new Path();
					mPath.transform(m, mTransformedPath);
				}
				// The endpoint circles act as round caps for the curve.
				canvas.drawPath(mTransformedPath, paint);
				int l = mPoints.size();
				if (l > 1){
					float firstX = fromNormalizedToBufferX(mPoints.get(0), backgroundImageRect, bufferRect);
					float firstY = fromNormalizedToBufferY(mPoints.get(1), backgroundImageRect, bufferRect);
					float lastX = fromNormalizedToBufferX(mPoints.get(l - 2), backgroundImageRect, bufferRect);
					float lastY = fromNormalizedToBufferY(mPoints.get(l - 1), backgroundImageRect, bufferRect);
					Style oldStyle = paint.getStyle();
					paint.setStyle(Style.FILL);
					canvas.drawCircle(firstX, firstY, strokeWidth * 0.5f, paint);
					canvas.drawCircle(lastX, lastY, strokeWidth * 0.5f, paint);
					paint.setStyle(oldStyle);
				}
			}
		}
		
		/**
		* This method must be called to trigger the smoothing of the lines. 
		* 
		*/
		@Override
		public Stroke finishDrawing(long endTime) {
			// Smooths the raw points into mPath in two passes and returns this. First, a low-pass
			// filter runs forwards into x1/y1 and backwards into x2/y2, and the two results are
			// averaged, so the curve does not lag in one direction. Second, the averaged points
			// are joined with cubic Bezier segments.
			this.mEndTime = endTime;
			mPath = new Path();
			ArrayList<Float> points = mPoints;
			final int numPoints = points.size() / 2;
			// Worked example: 20 points over 400 ms give dt = 20 and, with a smooth value of 15,
			// alpha = 20 / 35 ≈ 0.57. A smooth value of 0 gives alpha = 1, so each filtered point
			// equals its raw point.
			final float dt = (float) (((double) (mEndTime - mBeginTime)) / ((double) numPoints));
			final float alpha = dt / (mSmoothValue + dt);
			final float[] x1 = new float[numPoints];
			final float[] y1 = new float[numPoints];
			final float[] x2 = new float[numPoints];
			final float[] y2 = new float[numPoints];
			// First step, low-pass filter the points forwards and backwards
			x1[0] = points.get(0);
			y1[0] = points.get(0 + 1);
			x2[numPoints - 1] = points.get((numPoints * 2) - 2);
			y2[numPoints - 1] = points.get((numPoints * 2) - 1);
			// One loop fills both passes: i walks forwards from the start while j walks backwards
			// from the end.
			for (int i = 1; i < numPoints - 1; i++) {
				x1[i] = x1[i - 1] + (alpha * (points.get((i * 2) + 0) - x1[i - 1]));
				y1[i] = y1[i - 1] + (alpha * (points.get((i * 2) + 1) - y1[i - 1]));

				int j = (numPoints - 1) - i;
				x2[j] = x2[j + 1] + (alpha * (points.get((j * 2) + 0) - x2[j + 1]));
				y2[j] = y2[j + 1] + (alpha * (points.get((j * 2) + 1) - y2[j + 1]));
			}
			// The ends are reset to the raw first and last points, so both averaged endpoints
			// match where the finger went down and came up.
			x1[numPoints - 1] = points.get((numPoints * 2) - 2);
			y1[numPoints - 1] = points.get((numPoints * 2) - 1);
			x2[0] = points.get(0);
			y2[0] = points.get(0 + 1);
			// Second step, convert the midpoints to bezier curves
			final float[] x = new float[numPoints];
			final float[] y = new float[numPoints];
			final float[] dx = new float[numPoints];
			final float[] dy = new float[numPoints];
			x[0] = (x1[0] + x2[0]) / 2.0f;
			y[0] = (y1[0] + y2[0]) / 2.0f;
			x[1] = (x1[1] + x2[1]) / 2f;
			y[1] = (y1[1] + y2[1]) / 2f;
			// Each inner tangent is one sixth of the chord between its neighbours, which is the
			// Catmull-Rom tangent expressed as Bezier control-point offsets.
			for (int i = 1; i < numPoints - 1; i++) {
				x[i + 1] = (x1[i + 1] + x2[i + 1]) / 2f;
				y[i + 1] = (y1[i + 1] + y2[i + 1]) / 2f;
				dx[i] = (x[i + 1] - x[i - 1]) / 6f;
				dy[i] = (y[i + 1] - y[i - 1]) / 6f;
			}
			// The two end tangents have no outer neighbour, so they are derived from the adjacent
			// segment and the neighbouring tangent.
			dx[0] = (x[1] - dx[1] - x[0]) / 2f;
			dy[0] = (y[1] - dy[1] - y[0]) / 2f;
			dx[numPoints - 1] = (x[numPoints - 1] - x[numPoints - 2] + dx[numPoints - 2]) / 2f;
			dy[numPoints - 1] = (y[numPoints - 1] - y[numPoints - 2] + dy[numPoints - 2]) / 2f;
			// mPath stays in normalized coordinates. drawOnCanvas scales and translates it for
			// each target.
			mPath.moveTo(x[0], y[0]);
			for (int i = 1; i < numPoints; i++) {
				mPath.cubicTo(x[i - 1] + dx[i - 1], y[i - 1] + dy[i - 1],
						x[i] - dx[i], y[i] - dy[i],
						x[i], y[i]);
			}
			return this;
		}

		private void writeObject(java.io.ObjectOutputStream out)
				throws IOException {
			out.defaultWriteObject();
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private void readObject(java.io.ObjectInputStream in)
				throws IOException {
			try {
				in.defaultReadObject();
			} catch (ClassNotFoundException e) {
				// IOException(Throwable) is only available from Gingerbread on. Older systems keep
				// just the message.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					throw new IOException(e);
				throw new IOException(e.getMessage());
			}
			// Rebuild the smoothed path, which is not serialized
			finishDrawing(mEndTime);
		}
	}
	
	public abstract static class SquareStroke extends Stroke {
		private static final long serialVersionUID = 1L;
		private float mFirstX;
		private float mFirstY;
		private float mLastX;
		private float mLastY;
		private boolean mFirstPointSetted = false;

		protected SquareStroke(int currentColor, float strokeSize) {
			super(currentColor, strokeSize);
		}

		@Override
		public final void addPoint(float normalizedX, float normalizedY) {
			// The first point anchors one corner. Every later point replaces only the opposite
			// corner.
			if (mFirstPointSetted == false) {
				mLastX = mFirstX = normalizedX;
				mLastY = mFirstY = normalizedY;
				mFirstPointSetted = true;
			} else {
				mLastX = normalizedX;
				mLastY = normalizedY;
			}
		}

		public final float getFirstX(Rect backgroundImageRect, Rect bufferRect) {
			return fromNormalizedToBufferX(mFirstX, backgroundImageRect, bufferRect);
		}

		public final float getFirstY(Rect backgroundImageRect, Rect bufferRect) {
			return fromNormalizedToBufferY(mFirstY, backgroundImageRect, bufferRect);
		}

		public final float getLastX(Rect backgroundImageRect, Rect bufferRect) {
			return fromNormalizedToBufferX(mLastX, backgroundImageRect, bufferRect);
		}

		public final float getLastY(Rect backgroundImageRect, Rect bufferRect) {
			return fromNormalizedToBufferY(mLastY, backgroundImageRect, bufferRect);
		}

		public final float getLeft(Rect backgroundImageRect, Rect bufferRect) {
			// min/max put the corners in order, so the box is valid whichever way it was dragged.
			float left = Math.min(mFirstX, mLastX);
			return fromNormalizedToBufferX(left, backgroundImageRect, bufferRect);
		}

		public final float getRight(Rect backgroundImageRect, Rect bufferRect) {
			float right = Math.max(mFirstX, mLastX);
			return fromNormalizedToBufferX(right, backgroundImageRect, bufferRect);
		}

		public final float getTop(Rect backgroundImageRect, Rect bufferRect) {
			float top = Math.min(mFirstY, mLastY);
			return fromNormalizedToBufferY(top, backgroundImageRect, bufferRect);
		}

		public final float getBottom(Rect backgroundImageRect, Rect bufferRect) {
			float bottom = Math.max(mFirstY, mLastY);
			return fromNormalizedToBufferY(bottom, backgroundImageRect, bufferRect);
		}

		@Override
		public final Stroke finishDrawing(long endTime) {
			return this;
		}
	}
	
	public static class Square extends SquareStroke {
		private static final long serialVersionUID = 1L;

		public Square(int currentColor, float strokeSize) {
			super(currentColor, strokeSize);
		}

		@Override
		public void drawOnCanvas(Canvas canvas, Context context, Rect backgroundImageRect, Rect bufferRect) {
			Paint paint = getPaint(context.getResources(), backgroundImageRect.height());
			float left = getLeft(backgroundImageRect, bufferRect);
			float right = getRight(backgroundImageRect, bufferRect);
			float top = getTop(backgroundImageRect, bufferRect);
			float bottom = getBottom(backgroundImageRect, bufferRect);
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}
	
	public final static class Circle extends SquareStroke {
		private static final long serialVersionUID = 1L;

		public Circle(int currentColor, float strokeSize) {
			super(currentColor, strokeSize);
		}

		@Override
		public void drawOnCanvas(Canvas canvas, Context context, Rect backgroundImageRect, Rect bufferRect) {
			Paint paint = getPaint(context.getResources(), backgroundImageRect.height());
			float left = getLeft(backgroundImageRect, bufferRect);
			float right = getRight(backgroundImageRect, bufferRect);
			float top = getTop(backgroundImageRect, bufferRect);
			float bottom = getBottom(backgroundImageRect, bufferRect);
			float minRadius = Math.min(right - left, bottom - top);
			float strokeSize = getStrokeSizeSP(context.getResources(), backgroundImageRect.height());
			// When the box is thinner than the stroke width, a filled oval is drawn instead of a
			// ring. This changes this stroke's shared Paint.
			if(minRadius < strokeSize){
				paint.setStrokeWidth(minRadius);
				paint.setStyle(Style.FILL);	
			}else{
				paint.setStrokeWidth(strokeSize);
				paint.setStyle(Style.STROKE);		
			}
			canvas.drawOval(new RectF(left, top, right, bottom), paint);
		}
	}
	
	public final static class Arrow extends SquareStroke {
		private static final long serialVersionUID = 1L;
		
		public final static float ARROW_LENGTH_RATIO = 10;

		public Arrow(int currentColor, float strokeSize) {
			super(currentColor, strokeSize);
		}

		@Override
		public void drawOnCanvas(Canvas canvas, Context context, Rect backgroundImageRect, Rect bufferRect) {
			Paint paint = getPaint(context.getResources(), backgroundImageRect.height());
			paint.setStyle(Style.STROKE);
			float strokeWidth = paint.getStrokeWidth();
			float arrowLength = strokeWidth * ARROW_LENGTH_RATIO;
			float firstX = getFirstX(backgroundImageRect, bufferRect);
			float firstY = getFirstY(backgroundImageRect, bufferRect);
			float lastX = getLastX(backgroundImageRect, bufferRect);
			float lastY = getLastY(backgroundImageRect, bufferRect);
			canvas.drawLine(firstX, firstY, lastX, lastY, paint);
			// The vector points from the tip back toward the start, the direction the head's barbs
			// extend.
			float unitVecX = firstX - lastX;
			float unitVecY = firstY - lastY;
			float len = (float) Math.sqrt((unitVecX * unitVecX) + (unitVecY * unitVecY));
			// For zero length the direction falls back to +x, and the head shrinks to at most 1
			// px.
			if (len == 0) {
				len = 1;
				arrowLength = Math.min(arrowLength, len);
				unitVecX = 1;
				unitVecY = 0;
			} else {
				arrowLength = Math.min(arrowLength, len);
				unitVecX /= len;
				unitVecY /= len;
			}

			// Now draw the arrow head:
			float k = (0.5f * arrowLength) / (float) Math.sqrt(2.0);
			float aresta1X = (unitVecX - unitVecY) * k;
			float aresta1Y = (unitVecX + unitVecY) * k;
			float aresta2X = (unitVecY + unitVecX) * k;
			float aresta2Y = (unitVecY - unitVecX) * k;
			
			canvas.drawLine(lastX, lastY, lastX + aresta1X, lastY + aresta1Y, paint);
			canvas.drawLine(lastX, lastY, lastX + aresta2X, lastY + aresta2Y, paint);
			paint.setStyle(Style.FILL);
			canvas.drawCircle(firstX, firstY, strokeWidth * 0.5f, paint);
			canvas.drawCircle(lastX, lastY, strokeWidth * 0.5f, paint);
			canvas.drawCircle(lastX + aresta1X, lastY + aresta1Y, strokeWidth * 0.5f, paint);
			canvas.drawCircle(lastX + aresta2X, lastY + aresta2Y, strokeWidth * 0.5f, paint);
		}
	}

	public final static class Text extends Stroke {
		private static final long serialVersionUID = 1L;
		// The committed text and the word still being composed
		private transient StringBuilder mWrittedText;
		private transient StringBuilder mEditedWord;
		private transient Paint mPaint;
		float mX;
		float mY;

		public Text(int currentColor, float strokeSize) {
			super(currentColor, strokeSize);
			mWrittedText = new StringBuilder();
			mEditedWord = new StringBuilder();
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
		}

		@Override
		public void addPoint(float normalizedX, float normalizedY) {
			this.mX = normalizedX;
			this.mY = normalizedY;
			// The anchor is clamped to the page, and only the last point added is kept.
			if (mX > 1f)
				mX = 1f;
			if (mX < 0f)
				mX = 0f;
			if (mY > 1f)
				mY = 1f;
			if (mY < 0f)
				mY = 0f;
		}

		@Override
		public void drawOnCanvas(Canvas canvas, Context context, Rect backgroundImageRect, Rect bufferRect) {
			float x = fromNormalizedToBufferX(mX, backgroundImageRect, bufferRect);
			float y = fromNormalizedToBufferY(mY, backgroundImageRect, bufferRect);
			mPaint.setColor(getColor());
			float strokeSize = getStrokeSizeSP(context.getResources(), backgroundImageRect.height());
			// The text height is twice the stroke size in sp. y is the baseline.
			mPaint.setTextSize(strokeSize * 2);
			canvas.drawText(this.toString(), x, y, mPaint);
		}

		@Override
		public Stroke finishDrawing(long endTime) {
			return this;
		}

		public Rect getDrawingRect(Context context, Rect backgroundImageRect, Rect bufferRect) {
			float strokeSize = getStrokeSizeSP(context.getResources(), backgroundImageRect.height());
			mPaint.setTextSize(strokeSize * 2);
			String s = this.toString();
			Rect r = new Rect();
			mPaint.getTextBounds(s, 0, s.length(), r);
			float baseX = fromNormalizedToBufferX(mX, backgroundImageRect, bufferRect);
			float baseY = fromNormalizedToBufferY(mY, backgroundImageRect, bufferRect);
			r.left += baseX;
			r.right += baseX;
			r.top += baseY;
			r.bottom += baseY;
			// The box is widened to the font's ascent and descent, so empty or short text still
			// gets a full-height box.
			if(r.top > mPaint.ascent() + baseY){
				r.top = (int) (mPaint.ascent() + baseY);
			}
			if(r.bottom < mPaint.descent() + baseY){
				r.bottom = (int) (mPaint.descent() + baseY);
			}
			// The box is padded on every side by the stroke size.
			r.left -= strokeSize;
			r.right += strokeSize;
			r.top -= strokeSize;
			r.bottom += strokeSize;
			return r;
		}

		public void setEditedWord(CharSequence word) {
			this.mEditedWord = new StringBuilder(word);
		}

		public void commitWord(CharSequence word) {
			this.mEditedWord = new StringBuilder();
			this.mWrittedText.append(word);
		}

		public void removeSingleCharacter() {
			// Removes only from the committed text. The word in progress is left unchanged.
			if (mWrittedText.length() > 0) {
				mWrittedText.delete(mWrittedText.length() - 1,
						mWrittedText.length());
			}
		}

		@Override
		public String toString() {
			return mWrittedText.toString() + mEditedWord.toString();
		}

		private void writeObject(java.io.ObjectOutputStream out)
				throws IOException {
			out.defaultWriteObject();
			// The StringBuilders are transient, so the committed text is written by hand.
			out.writeObject(mWrittedText.toString());
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private void readObject(java.io.ObjectInputStream in)
				throws IOException {
			try {
				in.defaultReadObject();
				mWrittedText = new StringBuilder((String) in.readObject());
				mPaint = new Paint();
				mPaint.setAntiAlias(true);
				// The word that was still being composed is not saved, so it starts empty after
				// reading.
				mEditedWord = new StringBuilder();
			} catch (ClassNotFoundException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					throw new IOException(e);
				throw new IOException(e.getMessage());
			}
		}

	}
}
