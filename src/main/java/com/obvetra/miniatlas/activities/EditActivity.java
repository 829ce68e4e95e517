/*
 * Hosts an EditView for drawing over one book page, chosen through intent extras either as a page
 * to open (reusing its stored edited image when DataModel has one) or as an already edited image.
 * onCreate loads the image, puts back strokes, tool and modified flag after recreation, wires the
 * tool, colour, undo, redo, save and delete buttons, then applies the colour, tool and stroke size
 * kept in SharedPreferencesUtils. Leaving goes through onExit, which asks about saving only when
 * there are changes. exitAndSave stores the image in DataModel and writes a half-size JPEG on a
 * background task before finishing.
 */
package com.obvetra.miniatlas.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.EditView;
import com.obvetra.miniatlas.views.EditView.EditMode;
import com.obvetra.miniatlas.views.EditView.EditedImage;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * Activity that contains the EditView
 */
public class EditActivity extends BaseActivity {

	/**
	 * Every extra and saved-state key is prefixed with the canonical class name, so they cannot
	 * clash with keys set elsewhere.
	 */
	private static final String BASE = EditActivity.class.getCanonicalName();
	public static final String TAG = BASE + ".TAG";
	public static final String PAGE_PARAMETER = BASE + ".PAGE";
	public static final String BOOK_PARAMETER = BASE + ".BOOK";
	public static final String EDITED_IMAGE_PARAMETER = BASE + ".EDITED_IMAGE";
	public static final String EDITED_BOOK_PARAMETER = BASE + ".EDITED_BOOK";
	public static final String STROKE_INSTANCE_NAME = BASE + ".STROKE";
	public static final String EDIT_MODE_INSTANCE_NAME = BASE + ".EDIT_MODE";
	public static final String DRAW_COLOR_INSTANCE_NAME = BASE + ".DRAW_COLOR";
	public static final String MODIFIED_INSTANCE_NAME = BASE + ".MODIFIED";


	/**
	 * Text is always drawn this much larger than the stroke size, so a stroke of 10 gives text of
	 * 15.
	 */
	private final int MIN_VALUE_TEXT = 5;
	public static final int DEFAULT_STROKE_VALUE = 10;

	private DataModel mDataModel;
	private EditView mEditView;
	private EditMode mEditMode;

	private int mStrokeSize;
	private int mTextSize;

	/**
	 * Holds the view's strokes only between saving and restoring instance state; it is nulled once
	 * written to the Bundle.
	 */
	private ArrayList<EditView.Stroke> mStrokes;

	/**
	 * Read only from saved state; it gives the view an initial colour, which setColorSelected then
	 * replaces.
	 */
	private int mCurrentSelectedColor;

	// Unsaved changes made before the activity was recreated; the new view counts only its own.
	private boolean mRestoredModifications;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit);

		mDataModel = DataModel.getInstance();

		mEditView = (EditView) findViewById(R.id.edit_view);

		// Two entry forms: PAGE_PARAMETER opens a page, drawing over its stored edit if one
		// exists; otherwise the EDITED_IMAGE and EDITED_BOOK extras name an edited image. Missing
		// book or page numbers default to 0.
		if(getIntent().getExtras().containsKey(PAGE_PARAMETER)) {

			final int page = getIntent().getExtras().getInt(PAGE_PARAMETER, 0);
			final int book = getIntent().getExtras().getInt(BOOK_PARAMETER,0);

			editHeaderTitle(false, false, true, "",
					mDataModel.getArticle(page).title);

			final EditedImage l_oEditedImage = mDataModel.getEditedImage(book,page);


			// No stored edit for this book and page, so editing starts from the plain page image.
			if(l_oEditedImage == null) {
				mEditView.setImagePage(book, page);
			} else {
				mEditView.setEditedImage(l_oEditedImage);
			}

		} else {

			final int l_iEditedImagePage = getIntent().getExtras().getInt(EDITED_IMAGE_PARAMETER, 0);
			final int l_iEditedImageBook = getIntent().getExtras().getInt(EDITED_BOOK_PARAMETER,0);

			// In this form the edited image is looked up and handed straight to the view.
			final EditedImage l_oEditedImage = mDataModel.getEditedImage(l_iEditedImageBook,
					l_iEditedImagePage);

			editHeaderTitle(false, false, true, "",
					mDataModel.getArticle(l_iEditedImagePage).title);

			mEditView.setEditedImage(l_oEditedImage);
		}

		// After recreation the saved strokes are laid onto the image already loaded above, so
		// loading must come first.
		if (savedInstanceState != null) {
			mStrokes = (ArrayList) savedInstanceState.getSerializable(STROKE_INSTANCE_NAME);
			// The mode is stored as its ordinal and mapped back through values(); a stored 0 gives
			// the first constant. Without a stored mode PENCIL is used.
			final int l_iEditMode = savedInstanceState.getInt(EDIT_MODE_INSTANCE_NAME, EditMode.PENCIL.ordinal());
			mEditMode = EditMode.values()[l_iEditMode];
			mCurrentSelectedColor = savedInstanceState.getInt(DRAW_COLOR_INSTANCE_NAME);
			mRestoredModifications = savedInstanceState.getBoolean(MODIFIED_INSTANCE_NAME);
			mEditView.setStrokes(mStrokes);
		}


		// Gives the view a colour straight away; setColorSelected below overrides it with the
		// stored swatch or black.
		mEditView.setCurrentColor(mCurrentSelectedColor);

		// All six tool buttons share one listener class, which passes the clicked view's id to
		// setEditMode.
		findViewById(R.id.square_edit_view).setOnClickListener(
				new OnEditTypeClickListener());
		findViewById(R.id.circle_edit_view).setOnClickListener(
				new OnEditTypeClickListener());
		findViewById(R.id.arrow_edit_view).setOnClickListener(
				new OnEditTypeClickListener());
		findViewById(R.id.pencil_edit_view).setOnClickListener(
				new OnEditTypeClickListener());
		findViewById(R.id.text_edit_view).setOnClickListener(
				new OnEditTypeClickListener());
		findViewById(R.id.erase_edit_view).setOnClickListener(
				new OnEditTypeClickListener());
		findViewById(R.id.undo_edit_view).setOnClickListener(
				new OnUndoClickListener());
		findViewById(R.id.redo_edit_view).setOnClickListener(
				new OnRedoClickListener());
		findViewById(R.id.save_edit_view).setOnClickListener(
				new OnSaveClickListener());
		findViewById(R.id.delete_edit_view).setOnClickListener(
				new OnDeleteClickListener());

		findViewById(R.id.edit_black_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_orange_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_garnet_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_pink_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_blue_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_cyan_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_green_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_yellow_color).setOnClickListener(new OnColorClickListener());
		findViewById(R.id.edit_red_color).setOnClickListener(new OnColorClickListener());

		// Stored preferences are applied after the listeners exist; both calls also write their
		// choice back to preferences.
		setColorSelected(SharedPreferencesUtils.getColorEdit(this));
		setEditMode(SharedPreferencesUtils.getEditMode(this));

		mStrokeSize = SharedPreferencesUtils.getStrokeSizeEdit(this);
		// The view's mode was already set by setEditMode above, so the stored tool decides: a
		// stored size of 10 sends 15 to the view in TEXT mode and 10 otherwise.
		mTextSize = mStrokeSize + MIN_VALUE_TEXT;
		mEditView.setStrokeSize(mEditView.getEditMode() == EditMode.TEXT ? mTextSize : mStrokeSize);

		((SeekBar) findViewById(R.id.stroke_edit_view))
				.setProgress(mStrokeSize);
		((SeekBar) findViewById(R.id.stroke_edit_view))
				.setOnSeekBarChangeListener(new OnSizeChangeListener());

		// Keeps the soft keyboard hidden when the editor opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}



	@Override
	public void onStart() {
		super.onStart();
		if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
			FlurryAgent.logEvent(getString(R.string.flurry_editor));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Mode and strokes are read from the view here; mEditMode is otherwise only set by
		// restoring state.
		super.onSaveInstanceState(outState);
		if (mEditView != null) {
			mEditMode = mEditView.getEditMode();
			mStrokes = mEditView.getStrokes();
		}

		outState.putSerializable(STROKE_INSTANCE_NAME, mStrokes);
		outState.putInt(EDIT_MODE_INSTANCE_NAME, mEditMode.ordinal());
		// The restored flag is ORed with the view's own, so unsaved changes are still reported
		// after any number of recreations.
		outState.putBoolean(MODIFIED_INSTANCE_NAME, mRestoredModifications || mEditView.hasModifications());

		// Drops the list once the Bundle holds it; it is filled again on the next save or restore.
		mStrokes= null;

	}

	@Override
	public void onBackPressed() {
		// The back-pressed flag is set in DataModel before deciding, even when back ends up
		// ignored.
		DataModel.getInstance().setBackPressed(true);
		// Back is ignored while mEditMode is TEXT. This field changes only on save or restore of
		// instance state, not in setEditMode, so the view's own mode must still be TEXT too.
		if (mEditMode == EditMode.TEXT && mEditView.getEditMode() == EditMode.TEXT) {
			// Do nothing
		} else {
			onExit();
		}
	}

	/**
	 * Draws a dialog to ask a user if they want to save the changes.
	 */
	private void onExit() {
		// Without changes the editor closes at once; otherwise the dialog offers save, discard, or
		// stay.
		if (mRestoredModifications || mEditView.hasModifications()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.edit_exit_title);
			builder.setMessage(R.string.edit_exit_message);

			builder.setPositiveButton(R.string.edit_exit_save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
											final int which) {
							exitAndSave();
						}
					});

			builder.setNegativeButton(R.string.edit_exit_not_save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
											final int which) {
							exitAndDontSave();
						}
					});

			// The neutral button has no listener, so it just closes the dialog and keeps the
			// editor open, as does cancelling it.
			builder.setNeutralButton(R.string.edit_no_exit, null);

			builder.setCancelable(true);
			builder.create().show();
		} else {
			exitAndDontSave();
		}
	}



	/**
	 * Changes the selected color in the palette
	 *
	 * @param id
	 *            Id of the clicked color in the palette
	 */
	private void setColorSelected(int id) {

		// All nine swatches are cleared first so at most one shows as selected.
		findViewById(R.id.edit_black_color).setSelected(false);
		findViewById(R.id.edit_orange_color).setSelected(false);
		findViewById(R.id.edit_garnet_color).setSelected(false);
		findViewById(R.id.edit_pink_color).setSelected(false);
		findViewById(R.id.edit_blue_color).setSelected(false);
		findViewById(R.id.edit_cyan_color).setSelected(false);
		findViewById(R.id.edit_green_color).setSelected(false);
		findViewById(R.id.edit_yellow_color).setSelected(false);
		findViewById(R.id.edit_red_color).setSelected(false);

		// A real id is persisted so the same colour comes back next time; -1, or a stored id that no
		// swatch has any more, selects black without saving anything.
		if (id != -1 && findViewById(id) != null) {
			findViewById(id).setSelected(true);
			SharedPreferencesUtils.saveColorEdit(this, id);
			// Each of the nine swatch ids maps to its own palette colour resource. A stored id
			// that names some other existing view is saved and marked selected but leaves the
			// colour as it was.
			if(id == R.id.edit_black_color) {
				Log.d("EditActivity", "Color selected[black]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_BLACK));
			} else if (id == R.id.edit_orange_color) {
				Log.d("EditActivity", "Color selected[orange]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_ORANGE));
			} else if (id == R.id.edit_garnet_color) {
				Log.d("EditActivity", "Color selected[garnet]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_GARNET));
			} else if (id == R.id.edit_pink_color) {
				Log.d("EditActivity", "Color selected[pink]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_PINK));
			} else if (id == R.id.edit_blue_color) {
				Log.d("EditActivity", "Color selected[blue]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_BLUE));
			} else if (id == R.id.edit_cyan_color) {
				Log.d("EditActivity", "Color selected[cyan]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_CYAN));
			} else if (id == R.id.edit_green_color) {
				Log.d("EditActivity", "Color selected[green]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_GREEN));
			} else if (id == R.id.edit_yellow_color) {
				Log.d("EditActivity", "Color selected[yellow]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_YELLOW));
			} else if (id == R.id.edit_red_color) {
				Log.d("EditActivity", "Color selected[red]");
				mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_RED));
			}
		} else {
			findViewById(R.id.edit_black_color).setSelected(true);
			mEditView.setCurrentColor(getResources().getColor(R.color.COLOR_PALETTE_BLACK));
		}
	}

	/**
	 * Defines the edit tool in the palette
	 *
	 * @param id
	 *            Id of the tool to select
	 */
	private void setEditMode(int id) {
		// All six tool buttons are cleared first so only the chosen one shows as selected.
		findViewById(R.id.square_edit_view).setSelected(false);
		findViewById(R.id.circle_edit_view).setSelected(false);
		findViewById(R.id.arrow_edit_view).setSelected(false);
		findViewById(R.id.pencil_edit_view).setSelected(false);
		findViewById(R.id.text_edit_view).setSelected(false);
		findViewById(R.id.erase_edit_view).setSelected(false);

		// Any id other than -1 is stored, even one matching no tool, which then leaves every tool
		// unselected and the view's mode unchanged. -1 selects PENCIL without storing it.
		if (id != -1) {
			SharedPreferencesUtils.saveEditMode(this, id);
			if (id == R.id.square_edit_view) {
				mEditView.setEditMode(EditMode.SQUARE);
				findViewById(R.id.square_edit_view).setSelected(true);
			} else if (id == R.id.circle_edit_view) {
				mEditView.setEditMode(EditMode.CIRCLE);
				findViewById(R.id.circle_edit_view).setSelected(true);
			} else if (id == R.id.arrow_edit_view) {
				mEditView.setEditMode(EditMode.ARROW);
				findViewById(R.id.arrow_edit_view).setSelected(true);
			} else if (id == R.id.pencil_edit_view) {
				mEditView.setEditMode(EditMode.PENCIL);
				findViewById(R.id.pencil_edit_view).setSelected(true);
			} else if (id == R.id.text_edit_view) {
				mEditView.setEditMode(EditMode.TEXT);
				findViewById(R.id.text_edit_view).setSelected(true);
			} else if (id == R.id.erase_edit_view) {
				mEditView.setEditMode(EditMode.ERASER);
				findViewById(R.id.erase_edit_view).setSelected(true);
			}
		} else {
			mEditView.setEditMode(EditMode.PENCIL);
			findViewById(R.id.pencil_edit_view).setSelected(true);
		}
	}


	private synchronized void exitAndSave() {

		// The progress dialog is shown on the UI thread before the task starts and stays up until
		// onPostExecute dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.saving));
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void...Params) {
				// The image is stored in DataModel and the modification bit cleared before the
				// preview is written.
				final EditedImage editImage = mEditView.getEditedImage();

				mDataModel.addEditedImage(editImage);
				mEditView.cleanModificationsBit();

				// The image is rendered, then halved in each dimension without filtering, so an
				// 1200 by 800 render becomes 600 by 400, and written as a JPEG under the image's
				// low-resolution file name.
				Bitmap bitmap_low = editImage.draw(EditActivity.this);
				bitmap_low = Bitmap.createScaledBitmap(bitmap_low, bitmap_low.getWidth()/2,
						bitmap_low.getHeight()/2, false);

				Utils.writeBitmapJPEGToStorage(EditActivity.this, bitmap_low, editImage.getLowFileName(), true);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the UI thread once the file is written, so the editor finishes only
				// after saving is done.
				exitAndDontSave();
				progressDialog.dismiss();
			}
		}.execute();
	}


	private void exitAndDontSave() {
		// Finishes with the slide-out transition; used for discard, delete and after saving.
		finish();
		overridePendingTransition(R.animator.activity_slide_finish_disappears, R.animator.activity_slide_finish_appears);
	}

	private class OnSizeChangeListener implements OnSeekBarChangeListener {

		public OnSizeChangeListener() {
			super();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * The size is applied only when the user lets go of the bar, not while dragging.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = Math.round(seekBar.getProgress());

			mStrokeSize = progress;
			// The stroke size is stored in preferences and the text size is derived from it, so a
			// progress of 12 gives text of 17.
			mTextSize = mStrokeSize + MIN_VALUE_TEXT;

			seekBar.setProgress(progress);
			SharedPreferencesUtils.saveStrokeSizeEdit(EditActivity.this,
					progress);
			// The view gets the text size in TEXT mode and the stroke size in every other mode.
			if (mEditView.getEditMode() == EditMode.TEXT) {
				mEditView.setStrokeSize(mTextSize);
			} else {
				mEditView.setStrokeSize(mStrokeSize);
			}
		}
	}

	private class OnEditTypeClickListener implements OnClickListener {

		public OnEditTypeClickListener() {
			super();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.view.View.OnClickListener#onClick(android
		 * .view.View)
		 */
		@Override
		public void onClick(View v) {
			// Tool button ids are the same ids setEditMode compares and stores, so a click also
			// becomes the stored tool.
			setEditMode(v.getId());
		}
	}

	private class OnUndoClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			mEditView.undo();
		}
	}

	private class OnRedoClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			mEditView.redo();
		}
	}

	private class OnSaveClickListener implements OnClickListener {

		public OnSaveClickListener() {
			super();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.view.View.OnClickListener#onClick(android
		 * .view.View)
		 */
		@Override
		public void onClick(View v) {
			// Saves and leaves straight away, without the confirmation dialog.
			exitAndSave();
		}
	}

	private class OnDeleteClickListener implements OnClickListener {

		public OnDeleteClickListener() {
			super();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.view.View.OnClickListener#onClick(android
		 * .view.View)
		 */
		@Override
		public void onClick(View v) {
			// Leaves without saving and without asking, dropping any unsaved changes.
			exitAndDontSave();
		}
	}

	private class OnColorClickListener implements OnClickListener {

		public OnColorClickListener() {
			super();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.view.View.OnClickListener#onClick(android
		 * .view.View)
		 */
		@Override
		public void onClick(View v) {
			// The swatch's view id is both the colour choice and the value stored in preferences.
			setColorSelected(v.getId());
		}
	}

}
