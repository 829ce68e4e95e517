/*
 * Shows one image in a zoomable view, chosen by the launching extras. EDITED_PAGE and EDITED_BOOK
 * select a user-edited image file in the app's external files directory. Otherwise, ARTICLE_PAGE
 * and BOOK_PAGE select an article image, taken from a file when Utils.getImageFile returns one and
 * from a drawable resource when it does not. In both cases the header shows the matching article's
 * title.
 */
package com.obvetra.miniatlas.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagePreviewActivity extends BaseActivity
{

   public static String ARTICLE_PAGE = "ARTICLE_PAGE";
   public static String BOOK_PAGE = "BOOK_PAGE";
   public static String EDITED_PAGE = "EDITED_PAGE";
   public static String EDITED_BOOK = "EDITED_BOOK";

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_image_preview);
      hideFooter();
      DataModel dataModel = DataModel.getInstance();
      // The launching intent must carry extras; the mere presence of EDITED_PAGE chooses the
      // edited-image branch.
      if (getIntent().getExtras().containsKey(EDITED_PAGE))
      {
         int pageNumber = getIntent().getExtras().getInt(EDITED_PAGE);
         int bookNumber = getIntent().getExtras().getInt(EDITED_BOOK);
         editHeaderTitle(false, false, true, "", dataModel.getArticle(dataModel.getEditedImage(bookNumber, pageNumber).getPage()).title);

         String filename = dataModel.getEditedImage(bookNumber, pageNumber).getFileName();
         // The stored file name is resolved against getExternalFilesDir(null).
         String photoPath = new File(getExternalFilesDir(null), filename).toString();
         Bitmap b = null;
         try
         {
            // If the file cannot be opened, the stack trace is printed and b stays null, and that
            // null is passed on to the view.
            InputStream is = new FileInputStream(photoPath);

            try
            {
               BitmapFactory.Options bfo = new BitmapFactory.Options();
               bfo.inPurgeable = true;
               b = BitmapFactory.decodeStream(is, null, bfo);
            }
            finally
            {
               // The stream is closed in finally even when decoding throws.
               is.close();
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }

         ((TouchImageView) findViewById(R.id.image_preview)).setImageBitmap(b);
      }
      else
      {
         int page = getIntent().getExtras().getInt(ARTICLE_PAGE);
         int bookPage = getIntent().getExtras().getInt(BOOK_PAGE);

         editHeaderTitle(false, false, true, "", DataModel.getInstance().getArticle(page).title);

         Bitmap b;

         File img = Utils.getImageFile(ImagePreviewActivity.this, bookPage, page);
         if (img != null)
         {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inPurgeable = true;
            String photoPath = img.getPath();
            b = BitmapFactory.decodeFile(photoPath, bfo);
            ((TouchImageView) findViewById(R.id.image_preview)).setImageBitmap(b);
         }
         else
         {
            // Try loading from resources
            int resId = Utils.getImageResource(ImagePreviewActivity.this, page);
            ((TouchImageView) findViewById(R.id.image_preview)).setImageResource(resId);
         }
      }
   }
}
