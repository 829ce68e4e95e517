/*
 * Shows one article page with its image and text, hosted inside an ImagePagerActivity. onCreate
 * reads the book and page from the arguments, and onCreateView fills the title, text and picture
 * from the DataModel singleton. onAttach registers an OnTextChanges listener with the host, and
 * onDetach removes it, so the host can resize this page's text while it is attached. onDestroyView
 * releases the decoded bitmap.
 */
package com.obvetra.miniatlas.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.ImagePagerActivity;
import com.obvetra.miniatlas.activities.ImagePreviewActivity;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFragment extends Fragment
{
	// To save on bundle
	private static final String BASE_PARAM = ImageFragment.class.getCanonicalName();
	public static final String PAGE_PARAMETER = BASE_PARAM + ".PAGE";
	public static final String IMAGE_PARAMETER = BASE_PARAM + ".IMAGE";
	public static final String MY_IMAGE_PARAMETER = BASE_PARAM + ".MY_IMAGE";
	public static final String MY_BOOK_PARAMETER = BASE_PARAM + ".MY_BOOK";
	public static final String IMAGE_FILE_PARAMETER = BASE_PARAM + ".IMAGE_FILE";
	
	// Fields
	private int mPage;
	private int mBook;
	private int mImageID;
	private File mImageFile;
	private DataModel mDataModel;
	private ImagePagerActivity mImagePagerActivity;
	private Bitmap mBitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// No image file is present
		mImageFile = null;
		
		// Get the data model
		mDataModel = DataModel.getInstance();
		
		// Retrieve arguments
		mPage = getArguments().getInt(MY_IMAGE_PARAMETER);
		// The page index is read from the MY_IMAGE_PARAMETER key, not PAGE_PARAMETER, so callers
		// must put the page under that key.
		mBook = getArguments().getInt(MY_BOOK_PARAMETER);
		// Because mImageFile is null and mImageID is -1 here, onCreateView takes its last branch
		// and loads the edited image from the app's external files directory.
		mImageID = -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Create the view from XMl
		View v = inflater.inflate(R.layout.fragment_article, container, false);
		// The view is inflated with attachToRoot false because the fragment machinery adds the
		// returned view to the container itself.
		v.findViewById(R.id.image).setOnClickListener(new OnImageClickListener());

		// Set the data
		((TextView)v.findViewById(R.id.title)).setText( mDataModel.getArticle(mPage).title);
		((TextView)v.findViewById(R.id.text)).setText( mDataModel.getArticle(mPage).text );
		v.findViewById(R.id.image).setVisibility(View.VISIBLE);
		
		if ( mImageFile != null )
		{
			// Cargamos la imagen como no gestionada
			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			bmpOptions.inPurgeable = true;
			
			// Obtenemos el path de la imagen, para crear el bitmap
			String imageName = mImageFile.getPath();
			mBitmap = BitmapFactory.decodeFile(imageName);
			
			// Actualizamos la imagen de la vista
			((ImageView)v.findViewById(R.id.image)).setImageBitmap(mBitmap);
		}
		else if ( mImageID >= 0 )
		{
			// Cargamos la imagen de los recursos
			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			bmpOptions.inPurgeable = true;
			mBitmap = BitmapFactory.decodeResource(getResources(), mImageID);
			
			// Actualizamos la imagen
			((ImageView)v.findViewById(R.id.image)).setImageResource( mImageID );
			((ImageView)v.findViewById(R.id.image)).setImageBitmap( mBitmap );
		}
		else
		{
			// Cargar imagen desde el directorio externo de ficheros de la aplicación
			
			String imageName = mDataModel.getEditedImage(mBook, mPage).getFileName();
			
			try
			{
				// A missing file or a read error lands in the catch below. mBitmap then stays null
				// and the ImageView is given no bitmap, so the page shows no picture.
				File imageFile = new File(getActivity().getExternalFilesDir(null), imageName);
				InputStream imageStream = new FileInputStream(imageFile);
				try
				{
					// Cargamos la imagen como no gestionada
					BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
					bmpOptions.inPurgeable = true;
					mBitmap = BitmapFactory.decodeStream(imageStream, null, bmpOptions);
				}
				finally
				{
					// The stream is closed in finally, so it is released even if decoding throws.
					imageStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			((ImageView)v.findViewById(R.id.image)).setImageBitmap( mBitmap );
		}
		
		// Set the preferences text size
		float size = getResources().getDimension(R.dimen.article_text_medium);
		// The size starts at the medium dimension, so any value outside LARGE, MEDIUM and SMALL
		// falls through default and keeps medium.
		switch ( mDataModel.getTextSize() )
		{
			case LARGE:
				size = getResources().getDimension(R.dimen.article_text_large);
				break;
			case MEDIUM:
				size = getResources().getDimension(R.dimen.article_text_medium);
				break;
			case SMALL:
				size = getResources().getDimension(R.dimen.article_text_small);
				break;
			default:
				break;
		}
		((TextView)v.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		
		// Check if the text is visible
		if ( getResources().getBoolean(R.bool.ENABLE_TEXT) && mDataModel.getArticle(mPage).text.equals("") == false )
		{
			// The text block and its separator are shown only when the ENABLE_TEXT flag is on and
			// the article text is non-empty, so an empty text never leaves a bare separator.
			v.findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
			v.findViewById(R.id.article_separator).setVisibility(View.VISIBLE);
		}
		else
		{
			v.findViewById(R.id.text_layout).setVisibility(View.GONE);
			v.findViewById(R.id.article_separator).setVisibility(View.GONE);
		}
		
		return v;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
    	Utils.hideSearch(this);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The cast throws ClassCastException if this fragment is hosted by any other activity. The
		// stored reference is needed again in onDetach to unregister.
		mImagePagerActivity = (ImagePagerActivity)activity;
		// A new OnTextChanges instance is made here, and the host keeps it keyed by this fragment
		// until removeArticleFragment.
		mImagePagerActivity.addArticleFragment(this, new OnTextChanges());
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		mImagePagerActivity.removeArticleFragment(this);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		((ImageView)getView().findViewById(R.id.image)).setImageBitmap( null );
		
		if ( mBitmap != null )
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		
		System.gc();
	}
	
	private class OnImageClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Definimos un nuevo intent
			Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
			
			// Añadimos la página y el libro de la imagen actual
			intent.putExtra(ImagePreviewActivity.EDITED_PAGE, mPage);
			intent.putExtra(ImagePreviewActivity.EDITED_BOOK, mBook);
			
			// Iniciamos la activity, NO esperando a un resultado
			startActivity(intent);
			
			// Definimos la transición
			getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
		}
	}
	
	/**
	 * Called by the host when the text size preference changes. It repeats the size mapping from
	 * onCreateView and relies on getView() still returning this page's view.
	 */
	public class OnTextChanges implements ImagePagerActivity.OnTextChangesListener
	{
		@Override
		public void textChanged()
		{
			// Actualizamos el tamaño del texto
			TextView textView = (TextView)getView().findViewById(R.id.text);
			
			// Preferences text size
			float size = getResources().getDimension(R.dimen.article_text_medium);
			switch ( mDataModel.getTextSize() )
			{
				case LARGE:
					size = getResources().getDimension(R.dimen.article_text_large);
					break;
				case MEDIUM:
					size = getResources().getDimension(R.dimen.article_text_medium);
					break;
				case SMALL:
					size = getResources().getDimension(R.dimen.article_text_small);
					break;
				default:
					break;
			}
			Log.d("ArticlePagerActivity", "TextSize [" + size + "]");
			// COMPLEX_UNIT_PX is used because getDimension already returns pixels, so no second
			// scaling is applied.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
