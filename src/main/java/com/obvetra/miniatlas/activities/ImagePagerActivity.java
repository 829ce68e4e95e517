/*
 * Shows the user's edited images one per page in a ViewPager and keeps mCurrentImageIndex in step
 * with the pager, the previous/next arrows and the header title. onCreate picks the starting index
 * and wires the header buttons. onResume loads the image list from DataModel and builds a fresh
 * adapter, so the list and pager are rebuilt each time the activity returns to the front. Arrow
 * clicks, swipes and deletions all change mCurrentImageIndex and then refresh the arrows, where a
 * selected arrow marks an end of the list and ignores clicks. Text-size changes are stored in
 * DataModel and pushed to every listener in the static fragment map; share, edit and zoom act on
 * the image at the current index.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ImagePagerAdapter;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.fragments.ImageFragment;
import com.obvetra.miniatlas.views.EditView;
import com.obvetra.miniatlas.views.TintableButton;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;

public class ImagePagerActivity extends BaseActivity
{
   /**
    * Every key starts with this class's canonical name, so these extras and saved-state keys are
    * specific to this activity.
    */
   private static final String BASE_PARAM = ImagePagerActivity.class.getCanonicalName();
   public static final String TAG = BASE_PARAM + ".TAG";
   public static final String IMAGE_PARAMETER = BASE_PARAM + ".IMAGE";
   public static final String MY_IMAGE_PARAMETER = BASE_PARAM + ".MY_IMAGE_INDEX";

   public static final String CURRENT_IMAGE_INDEX_SAVE = BASE_PARAM + ".CURRENT_IMAGE_INDEX";

   /**
    * Static, so it is shared by all instances of this activity and outlives any one of them. It is
    * filled by addArticleFragment and emptied by removeArticleFragment, and
    * OnTextSizeClickListener calls every listener it holds.
    */
   private static HashMap<ImageFragment, OnTextChangesListener> mImageFragment = new HashMap<ImageFragment, OnTextChangesListener>();

   /**
    * The images behind the pager, reloaded from DataModel in onResume and after each delete;
    * mCurrentImageIndex indexes into this list.
    */
   private List<EditView.EditedImage> mMyImages;
   private DataModel mDataModel;
   /**
    * Position of the shown image, written by the arrow, delete and page-change handlers and saved
    * in onSaveInstanceState.
    */
   private int mCurrentImageIndex;
   private ImagePagerAdapter mImagePagerAdapter;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_article_pager);
      mDataModel = DataModel.getInstance();

      // Starts at the gallery's index in MY_IMAGE_PARAMETER (0 when missing). A recreated activity
      // restores the index saved under CURRENT_IMAGE_INDEX_SAVE instead.
      mCurrentImageIndex = getIntent().getExtras().getInt(MY_IMAGE_PARAMETER, 0);
      if (savedInstanceState != null)
      {
         // The intent value is passed as the default, so a bundle without the saved key keeps the
         // gallery's index.
         mCurrentImageIndex = savedInstanceState.getInt(CURRENT_IMAGE_INDEX_SAVE, mCurrentImageIndex);
      }

      // Both arrows share one listener class, which tells them apart by view id.
      findViewById(R.id.previous).setOnClickListener(new OnArrowClickListener());
      findViewById(R.id.next).setOnClickListener(new OnArrowClickListener());

      TintableButton shorterText = (TintableButton) findViewById(R.id.font_text_smaller);
      TintableButton largerText = (TintableButton) findViewById(R.id.font_text_greater);
      shorterText.setVisibility(View.VISIBLE);
      largerText.setVisibility(View.VISIBLE);
      shorterText.setOnClickListener(new OnTextSizeClickListener());
      largerText.setOnClickListener(new OnTextSizeClickListener());
      // The button selection mirrors the size stored in DataModel: SMALL selects the smaller
      // button, LARGE the larger one, and MEDIUM neither.
      switch (mDataModel.getTextSize())
      {
         case SMALL:
            shorterText.setSelected(true);
            largerText.setSelected(false);
            break;
         case MEDIUM:
            shorterText.setSelected(false);
            largerText.setSelected(false);
            break;
         case LARGE:
            shorterText.setSelected(false);
            largerText.setSelected(true);
            break;
      }

      findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);
      findViewById(R.id.image_favorites).setVisibility(View.GONE);
      findViewById(R.id.image_delete).setVisibility(View.VISIBLE);
      findViewById(R.id.image_save).setVisibility(View.VISIBLE);
      findViewById(R.id.image_save).setOnClickListener(new OnShareClickListener());
      findViewById(R.id.image_zoom).setOnClickListener(new OnZoomClickListener());
      findViewById(R.id.image_delete).setOnClickListener(new OnDeleteClickListener());
      findViewById(R.id.image_edit).setOnClickListener(new OnEditClickListener());
      boolean showReferences = getResources().getBoolean(R.bool.ENABLE_TWITTER);
      if (showReferences)
      {
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // The ENABLE_DRAW resource decides on each resume whether the edit button is shown.
      if (getResources().getBoolean(R.bool.ENABLE_DRAW))
      {
         findViewById(R.id.image_edit).setVisibility(View.VISIBLE);
      }
      else
      {
         findViewById(R.id.image_edit).setVisibility(View.GONE);
      }
      // Requires the launching intent to carry extras. When MY_IMAGE_PARAMETER is present, the
      // list is reloaded from DataModel; the index stays on the image the user reached.
      if (getIntent().getExtras().containsKey(MY_IMAGE_PARAMETER))
      {
         mMyImages = mDataModel.getEditedImages();
      }

      // The header shows the title of the article that owns the current image's page; this needs
      // mCurrentImageIndex to be inside mMyImages.
      editHeaderTitle(false, false, true, "", mDataModel.getArticle(mMyImages.get(mCurrentImageIndex).getPage()).title);

      // A new adapter is built on every resume so the pages match the list just loaded.
      mImagePagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(), mMyImages);
      ViewPager pager = (ViewPager) findViewById(R.id.simple_pager_pager);
      pager.setAdapter(mImagePagerAdapter);
      // The jump to the saved index happens before the page-change listener is attached, so it
      // does not run MyOnPageChangeListener; the arrows are set by hand below instead.
      pager.setCurrentItem(mCurrentImageIndex);
      pager.setOnPageChangeListener(new MyOnPageChangeListener());
      // Both arrows are cleared, then each end is marked. With a single image, index 0 is both
      // first and last, so both arrows end up selected.
      findViewById(R.id.previous).setSelected(false);
      findViewById(R.id.next).setSelected(false);
      if (mCurrentImageIndex == 0)
      {
         findViewById(R.id.previous).setSelected(true);
      }
      if (mCurrentImageIndex == mMyImages.size() - 1)
      {
         findViewById(R.id.next).setSelected(true);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Lets onCreate restore the position when the activity is recreated.
      outState.putInt(CURRENT_IMAGE_INDEX_SAVE, mCurrentImageIndex);
   }

   /**
    * Registers a fragment's text-size listener; registering the same fragment again replaces its
    * listener.
    */
   public static void addArticleFragment(ImageFragment imageFragment, OnTextChangesListener onTextChangesListener)
   {
      mImageFragment.put(imageFragment, onTextChangesListener);
   }

   public static void removeArticleFragment(ImageFragment imageFragment)
   {
      mImageFragment.remove(imageFragment);
   }

   public interface OnTextChangesListener
   {
      void textChanged();
   }

   private class OnArrowClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         int id = view.getId();
         // A selected arrow means the pager is already at that end of the list, so the click does
         // nothing.
         if (!findViewById(id).isSelected())
         {
            findViewById(R.id.previous).setSelected(false);
            findViewById(R.id.next).setSelected(false);
            if (id == R.id.previous)
            {
               // The index is clamped to 0 and size-1. For example, with 3 images at index 1, next
               // gives 2, which equals size-1, so the next arrow becomes selected.
               mCurrentImageIndex--;
               if (mCurrentImageIndex < 0)
               {
                  mCurrentImageIndex = 0;
               }
               if (mCurrentImageIndex == 0)
               {
                  findViewById(R.id.previous).setSelected(true);
               }
            }
            else if (id == R.id.next)
            {
               mCurrentImageIndex++;
               if (mCurrentImageIndex >= mMyImages.size())
               {
                  mCurrentImageIndex = mMyImages.size() - 1;
               }
               if (mCurrentImageIndex == mMyImages.size() - 1)
               {
                  findViewById(R.id.next).setSelected(true);
               }
            }
            // Moving the pager fires onPageSelected, which sets the index again and refreshes the
            // header title and both arrows.
            ViewPager pager = (ViewPager) findViewById(R.id.simple_pager_pager);
            pager.setCurrentItem(mCurrentImageIndex);
         }
      }
   }

   private class OnTextSizeClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         // The new size is the current size's neighbour in the clicked direction; any other view
         // id leaves it unchanged.
         final DataModel.TextSize textSize = mDataModel.getTextSize();
         DataModel.TextSize newTextSize = textSize;
         int id = view.getId();
         if (id == R.id.font_text_greater)
         {
            newTextSize = textSize.getGreaterTextSize();
         }
         else if (id == R.id.font_text_smaller)
         {
            newTextSize = textSize.getSmallerTextSize();
         }
         TintableButton shorterText = (TintableButton) findViewById(R.id.font_text_smaller);
         TintableButton largerText = (TintableButton) findViewById(R.id.font_text_greater);
         switch (newTextSize)
         {
            case SMALL:
               shorterText.setSelected(true);
               largerText.setSelected(false);
               break;
            case MEDIUM:
               shorterText.setSelected(false);
               largerText.setSelected(false);
               break;
            case LARGE:
               shorterText.setSelected(false);
               largerText.setSelected(true);
               break;
         }
         // The size is saved before the listeners run, so a listener that reads it from DataModel
         // sees the new value.
         mDataModel.setTextSize(newTextSize);

         for (ImageFragment imageFragment : mImageFragment.keySet())
         {
            mImageFragment.get(imageFragment).textChanged();
         }
      }
   }

   private class OnShareClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         if (getResources().getBoolean(R.bool.ENABLE_FLURRY))
         {
            FlurryAgent.logEvent(getString(R.string.flurry_share));
         }

         // Sharing always acts on the image at the current index.
         final EditView.EditedImage editedImage = mMyImages.get(mCurrentImageIndex);

         // A generic send intent: the article title is the subject, the article text is added only
         // when ENABLE_TEXT is set, and the image goes as an EXTRA_STREAM URI from getFileUri.
         final Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("image/jpg");
         intent.putExtra(Intent.EXTRA_SUBJECT, mDataModel.getArticle(editedImage.getPage()).title);

         if (getResources().getBoolean(R.bool.ENABLE_TEXT))
         {
            intent.putExtra(Intent.EXTRA_TEXT, mDataModel.getArticle(editedImage.getPage()).text);
         }

         intent.putExtra(Intent.EXTRA_STREAM, editedImage.getFileUri(ImagePagerActivity.this));
         startActivity(intent);
      }
   }

   private class OnEditClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         // The image is identified by its page and book numbers, not by its position in this list.
         Intent editIntent = new Intent(ImagePagerActivity.this, EditActivity.class);
         editIntent.putExtra(EditActivity.EDITED_IMAGE_PARAMETER, mMyImages.get(mCurrentImageIndex).getPage());
         editIntent.putExtra(EditActivity.EDITED_BOOK_PARAMETER, mMyImages.get(mCurrentImageIndex).getBook());
         startActivity(editIntent);
         overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
      }
   }

   private class OnZoomClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         // EDITED_PAGE is the key whose presence makes ImagePreviewActivity load the edited image
         // file rather than an article image.
         Intent previewIntent = new Intent(ImagePagerActivity.this, ImagePreviewActivity.class);
         previewIntent.putExtra(ImagePreviewActivity.EDITED_PAGE, mMyImages.get(mCurrentImageIndex).getPage());
         previewIntent.putExtra(ImagePreviewActivity.EDITED_BOOK, mMyImages.get(mCurrentImageIndex).getBook());
         startActivity(previewIntent);
         overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
      }
   }

   private class OnDeleteClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         // The pager is emptied and detached before the data changes; the same pager reference
         // takes the new adapter below.
         ViewPager pager = (ViewPager) findViewById(R.id.simple_pager_pager);
         mImagePagerAdapter.cleanAdapter(pager, getSupportFragmentManager());

         ((ViewPager) findViewById(R.id.simple_pager_pager)).setAdapter(null);
         // The image is removed by book and page, and the list is then reloaded from DataModel.
         final int bookIndex = mMyImages.get(mCurrentImageIndex).getBook();
         mDataModel.removeEditedImage(bookIndex, mMyImages.get(mCurrentImageIndex).getPage());
         mMyImages = mDataModel.getEditedImages();
         if (mMyImages.size() != 0)
         {
            // The index steps back one unless it is already 0. For example, with 3 images at index
            // 2, the delete leaves 2 images at index 1, which is now last. Deleting at index 0
            // stays at 0, which now shows the former second image.
            if (mCurrentImageIndex != 0)
            {
               mCurrentImageIndex--;
            }
            if (mCurrentImageIndex == 0)
            {
               findViewById(R.id.previous).setSelected(true);
            }
            if (mCurrentImageIndex == mMyImages.size() - 1)
            {
               findViewById(R.id.next).setSelected(true);
            }
            mImagePagerAdapter = new ImagePagerAdapter(ImagePagerActivity.this, getSupportFragmentManager(), mMyImages);
            pager.setAdapter(mImagePagerAdapter);
            pager.setCurrentItem(mCurrentImageIndex);
            editHeaderTitle(false, false, true, "", mDataModel.getArticle(mMyImages.get(mCurrentImageIndex).getPage()).title);
         }
         else
         {
            // When the last image is deleted, the activity closes with the finish animation.
            finish();
            overridePendingTransition(R.animator.activity_slide_finish_disappears, R.animator.activity_slide_finish_appears);
         }
      }
   }

   private class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener
   {
      @Override
      public void onPageSelected(int position)
      {
         // Swipes and arrow clicks both arrive here, keeping the index, title and arrows in sync.
         mCurrentImageIndex = position;
         editHeaderTitle(false, false, true, "", mDataModel.getArticle(mMyImages.get(mCurrentImageIndex).getPage()).title);
         findViewById(R.id.previous).setSelected(false);
         findViewById(R.id.next).setSelected(false);
         if (mCurrentImageIndex == 0)
         {
            findViewById(R.id.previous).setSelected(true);
         }
         if (mCurrentImageIndex == mMyImages.size() - 1)
         {
            findViewById(R.id.next).setSelected(true);
         }
      }
   }
}
