/*
 * Lists the user's edited images from DataModel, as a horizontal grid on tablets and a vertical
 * list otherwise. The list is fetched again on every resume, and an empty-state layout is shown
 * when there are no images or drawing is disabled. Tapping an image opens ImagePagerActivity at
 * its position in the list.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.EditedArticlesRecyclingAdapter;
import com.obvetra.miniatlas.adapters.EditedArticlesRecyclingAdapter.OnClickStartIntent;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.EditView;
import com.obvetra.miniatlas.views.HotFixRecyclerView;

import java.util.List;

/**
 * Activity that shows a list of EditedImages.
 */
public final class GalleryActivity extends BaseActivity {

	public static final String TAG = GalleryActivity.class.getCanonicalName() + ".TAG";


	private EditedArticlesRecyclingAdapter mAdapter;
	private DataModel mDataModel;
	private List<EditView.EditedImage> mEditedImages;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_fragment);
		// Used as the grid's span count, which for a horizontal grid is the number of rows.
		final int NUMBER_OF_IMAGES_PER_COLUMN = getResources().getInteger(R.integer.number_of_images_per_column);

		mDataModel = DataModel.getInstance();
		// Initial list for the adapter; onResume replaces it with a fresh one.
		mEditedImages = mDataModel.getEditedImages();

		final HotFixRecyclerView recyclingView = (HotFixRecyclerView) findViewById(R.id.recycling_view);

		if ((Utils.isTablet(this)) || (Utils.isTablet7(this))) {
			final GridLayoutManager articlesLayoutManager = new GridLayoutManager(
					this, NUMBER_OF_IMAGES_PER_COLUMN);
			articlesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			recyclingView.setLayoutManager(articlesLayoutManager);
		} else {
			final LinearLayoutManager articlesLayoutManager = new LinearLayoutManager(
					this);
			recyclingView.setLayoutManager(articlesLayoutManager);
		}

		mAdapter = new EditedArticlesRecyclingAdapter(mEditedImages);
		mAdapter.setOnClickStartIntent(new OnEditedArticleClickListener());

		recyclingView.setAdapter(mAdapter);

		editHeaderTitle(false, false, true, "",
				getString(R.string.gallery));
	}

    @Override
    protected void onResume() {
        super.onResume();
        mEditedImages = mDataModel.getEditedImages();

        // The empty state also appears when ENABLE_DRAW is false, even if edited images exist.
        if((mEditedImages.size() == 0) || (!getResources().getBoolean(R.bool.ENABLE_DRAW))) {
        	findViewById(R.id.list_no_content_layout).setVisibility(View.VISIBLE);
        	findViewById(R.id.list_frame_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.list_no_content_layout).setVisibility(View.GONE);
        	findViewById(R.id.list_frame_layout).setVisibility(View.VISIBLE);
        }
        // The adapter gets the fresh list on every resume, so images saved in the editor appear on
        // return.
        mAdapter.setData(mEditedImages);
    }


	/**
	 * Class to receive a callback when an article is clicked
     */
	private class OnEditedArticleClickListener implements OnClickStartIntent {

		public OnEditedArticleClickListener() {
			super();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * EditedArticlesRecyclingAdapter.OnClickStartIntent
		 * #onEditArticleClicked(com.obvetra.miniatlas.views.EditView.EditedImage, int)
		 */
		@Override
		public void onEditArticleClicked(EditView.EditedImage article, int position) {
			final Intent intent = new Intent(GalleryActivity.this, ImagePagerActivity.class);
			// Only the image's position in the gallery list is passed, not the image itself.
			intent.putExtra(ImagePagerActivity.MY_IMAGE_PARAMETER, position);

			startActivity(intent);
			overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
		}
	}

}
