package com.obvetra.miniatlas.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.AboutActivity;
import com.obvetra.miniatlas.activities.BookActivity;
import com.obvetra.miniatlas.activities.ChapterActivity;
import com.obvetra.miniatlas.activities.FavoritesActivity;
import com.obvetra.miniatlas.activities.GalleryActivity;
import com.obvetra.miniatlas.data.Book;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;

/**
 * Start screen for one book: cover, title, the start button and the favorites, about and
 * edited-images buttons.
 */
public class BookFragment extends Fragment
{
	public static String BOOK_ID = "BOOK_ID";
	
	private Book mBook;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The book id comes from the arguments, defaulting to 0; the fragment must be created with
		// an arguments bundle.
		int bookID = getArguments().getInt(BOOK_ID, 0);
		
		mBook = DataModel.getInstance().getBook(bookID);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create the view from xml
		View v = inflater.inflate(R.layout.fragment_layout_book, null);
		
		
		// On phones the layout has two button groups, user_professional and user_not_professional,
		// and exactly one is shown.
		if ( Utils.isTablet(getActivity()) == false && Utils.isTablet7(getActivity()) == false )
		{
			// The non-professional group, with its button to check the user, appears only when the
			// questionnaire is enabled and the user is not yet professional.
			if (getResources().getBoolean(R.bool.ENABLE_PROF_QUEST) && !DataModel.getInstance().isProfessional() )
			{
				// Mostramos la vista para usuarios no profesionales
				v.findViewById(R.id.user_professional).setVisibility( View.GONE );
				v.findViewById(R.id.user_not_professional).setVisibility( View.VISIBLE );

				// Asociamos el evento al botón
				v.findViewById(R.id.user_professional_button).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((BookActivity)getActivity()).checkUserConfiguration();
					}
				});
			}
			else
			{
				// Mostramos la vista para usuarios profesionales
				v.findViewById(R.id.user_professional).setVisibility( View.VISIBLE );
				v.findViewById(R.id.user_not_professional).setVisibility( View.GONE );
			}
		}

		// Load book image
		File file = Utils.getBookFile( v.getContext(), mBook.book );
		// The cover is set only if its file exists; otherwise the layout's own image stays.
		if (file != null && file.exists() )
		{
			Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
			((ImageView)v.findViewById(R.id.book_image)).setImageBitmap(bmp);
		}
		
		// Configure the text view
		((TextView)v.findViewById(R.id.book_title_text)).setText( mBook.name );

		// Asociar el click event
		v.findViewById(R.id.book_button).setOnClickListener(new OnBookClickListener());
		
		
		// Both groups contain buttons with the same ids, so the lookup is scoped to the group
		// shown above.
		if ( Utils.isTablet(getActivity()) == false && Utils.isTablet7(getActivity()) == false )
		{
			if ( v.findViewById(R.id.user_professional).getVisibility() == View.VISIBLE )
			{
				v.findViewById(R.id.user_professional).findViewById(R.id.favorites_button).setOnClickListener(new OnFavoritesClickListener());
				v.findViewById(R.id.user_professional).findViewById(R.id.about_us_button).setOnClickListener(new OnAboutUsClickListener());
			}
			else
			{
				v.findViewById(R.id.user_not_professional).findViewById(R.id.favorites_button).setOnClickListener(new OnFavoritesClickListener());
				v.findViewById(R.id.user_not_professional).findViewById(R.id.about_us_button).setOnClickListener(new OnAboutUsClickListener());
			}
		}
		else
		{
			// Favorites button
			v.findViewById(R.id.favorites_button).setOnClickListener(new OnFavoritesClickListener());
			
			// About us
			v.findViewById(R.id.about_us_button).setOnClickListener(new OnAboutUsClickListener());
		}
		
		// The edited-images button is wired only on tablets.
		if ( Utils.isTablet(getActivity()) || Utils.isTablet7(getActivity()) )
		{
			// Edited images button
			v.findViewById(R.id.edited_images_button).setOnClickListener(new OnEditedClickListener());
		}
		
		// return the created view
		return v;
	}
	
	/**
	 * Swaps the phone groups once the user has become professional and wires the shown group's
	 * buttons; it does nothing before the view exists.
	 */
	public void hideUserButton()
	{
		if ( getView() != null && getResources().getBoolean(R.bool.ENABLE_PROF_QUEST) && DataModel.getInstance().isProfessional() )
		{
			getView().findViewById(R.id.user_not_professional).setVisibility( View.GONE );
			getView().findViewById(R.id.user_professional).setVisibility( View.VISIBLE );
			getView().findViewById(R.id.user_professional).findViewById(R.id.favorites_button).setOnClickListener(new OnFavoritesClickListener());
			getView().findViewById(R.id.user_professional).findViewById(R.id.about_us_button).setOnClickListener(new OnAboutUsClickListener());
		}
	}
	
	/**
	 * Recarga la imagen del libro
	 */
	public void reloadImage()
	{
		if ( getView() != null )
		{
			// Load book image
			File file = Utils.getBookFile( getView().getContext(), mBook.book );
			ImageView imageView = (ImageView)getView().findViewById(R.id.book_image);
			// The cover is decoded again only if one was already shown, so a changed file replaces
			// it.
			if ( file != null && file.exists() && imageView.getDrawable() != null )
				imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		}
	}
	
	/**
	 * OnEditedClickListener
	 * Evento que define el comportamiento del botón de Imagenes Editadas
	 */
	private class OnEditedClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Initialize the intent
			Intent intent = new Intent();
			
			// Add the class of the activity to open
			intent.setClass( getActivity(), GalleryActivity.class );
			
			// Start the activity
			getActivity().startActivity(intent);
			
			// Set the transition
			getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
		}
	}
	
	/**
	 * OnAboutUsClickListener
	 * Evento que define el comportamiento del botón de About Us
	 */
	private class OnAboutUsClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Asignacion del intent para mostrar la esta informacion
			Intent intent = new Intent();
			intent.setClass( getActivity(), AboutActivity.class );
			
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
		}
	}
	
	/**
	 * OnFavoritesClickListener
	 * Evento que define el comportamiento del botón de Favoritos
	 */
	private class OnFavoritesClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Initialize the intent
			Intent intent = new Intent();
			
			// Add the class of the activity to open
			intent.setClass( getActivity(), FavoritesActivity.class );
			
			// Start the activity
			getActivity().startActivity(intent);
			
			// Set the transition
			getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
		}
	}
	
	/**
	 * OnBookClickListener
	 * Evento que define el comportamiento del botón de empezar el libro
	 */
	private class OnBookClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Initialize the intent
			Intent intent = new Intent();
			
			// Add the class of the activity to open
			intent.setClass( getActivity(), ChapterActivity.class );
			
			// Add the book param
			intent.putExtra(ChapterActivity.BOOK_PARAMETER, mBook.book);
			
			// Start the activity
			getActivity().startActivity(intent);
			
			// Set the transition
			getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
		}
	}
}
