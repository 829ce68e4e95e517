/*
 * Shows one article of a chapter as a page of the host activity's pager, and picks the view by the
 * article's format. An image article gets a zoomable image. A video article shows an image that
 * turns into an inline video. A PDF article gets an external-viewer button before Lollipop, or an
 * in-page PdfRenderer pager from Lollipop on. A link article gets a web view that posts a login
 * form and then loads the linked page. onCreate resolves the article from DataModel, and
 * onCreateView builds the view and, on the visible page only, sets the activity's zoom, save and
 * edit buttons. The host registers the fragment on attach and unregisters it on detach, and the
 * decoded bitmap and PDF renderer held in fields are released in onDestroyView.
 */
package com.obvetra.miniatlas.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.ArticlePagerActivity;
import com.obvetra.miniatlas.activities.ArticlePagerActivity.OnTextChangesListener;
import com.obvetra.miniatlas.activities.ImagePreviewActivity;
import com.obvetra.miniatlas.activities.PdfPreviewActivity;
import com.obvetra.miniatlas.activities.VideoActivity;
import com.obvetra.miniatlas.adapters.PdfPagerAdapter;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.TouchImageView;
import com.obvetra.miniatlas.views.ViewPager;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

/**
 * Must be hosted by an ArticlePagerActivity, because onAttach casts the host to that type and any
 * other host throws ClassCastException there.
 */
public class ArticleFragment extends Fragment {

	private static final String TAG = "XMINIATLAS.ArticleFrag";

	/**
	 * Both argument keys end with the canonical class name, giving for example "CHAPTER
	 * com.obvetra.miniatlas.fragments.ArticleFragment".
	 */
	private static final String BASE_PARAM = ArticleFragment.class.getCanonicalName();
	
	public static final String CHAPTER_PARAMETER = "CHAPTER " + BASE_PARAM;
	public static final String ARTICLE_PARAMETER = "ARTICLE " + BASE_PARAM;
	/**
	 * Unlike the two keys above, this key is a plain string with no class-name suffix.
	 */
	public static final String PAGER_POSITION = "PAGER_POSITION";
	
	private static final int POST_DELAYED_MILIS = 500;
			
	/**
	 * Index of this fragment in the activity's pager; activity-level buttons are changed only when
	 * the pager's current item equals it.
	 */
	private int mPagerPosition;
	private Article mArticle;
	/**
	 * Book and page are set in onCreateView, so the two getters return 0 until the view has been
	 * built.
	 */
	private int mBook;
	private int mPage; 
	/**
	 * Zero means "open the local PDF file"; any other value is a resource id found by page, used
	 * by mOnPDFClick.
	 */
	private int mPdfID;
	private int mImageID;
	/**
	 * Used only from Lollipop on; it is opened in onCreateView or reloadImage and closed in
	 * onDestroyView or when replaced.
	 */
	private PdfRenderer mPdfRenderer;
	/**
	 * Cache of the decoded article image; loadImage decodes only while this is null.
	 */
	private Bitmap mBitmap = null;
	private DataModel mDataModel;	
	private ArticlePagerActivity mArticlePagerActivity;
	/**
	 * The first tap on a video article plays it inline; every later tap opens VideoActivity.
	 */
	private boolean mVideoFirstClick = true;
	/**
	 * Stays null when no video file exists for the book and page.
	 */
	private Uri mVideoUri;
	
	/**
	 * Handed to the activity in onAttach; it reapplies the text size chosen in DataModel to this
	 * page's text view.
	 */
	public class OnTextChanges implements OnTextChangesListener {

		@Override
		public void textChanged() {
			// Needs the fragment's view, because getView() is null before onCreateView and after
			// onDestroyView.
			TextView textView = (TextView) getView().findViewById(R.id.text);
			float size = getResources().getDimension(R.dimen.article_text_medium);
			switch(mDataModel.getTextSize()) {
			case SMALL:
				size = getResources().getDimension(R.dimen.article_text_small);
				break;
			case MEDIUM:
				size = getResources().getDimension(R.dimen.article_text_medium);
				break;
			case LARGE:
				size = getResources().getDimension(R.dimen.article_text_large);
				break;
			default:
				break;
			}
			Log.d("ArticlePagerActivity", "TextSize [" + size + "]");									
			// getDimension already returns pixels, so the size is set in px to avoid scaling it a
			// second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}	
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments default to 0, which means the first article of chapter 0.
		int chapter = getArguments().getInt(CHAPTER_PARAMETER, 0);
		int article = getArguments().getInt(ARTICLE_PARAMETER, 0);
		
		mPagerPosition = getArguments().getInt(PAGER_POSITION, 0);
		mDataModel = DataModel.getInstance();
		mArticle = mDataModel.getArticlesForChapter(chapter).get(article);		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// The options menu is enabled only when the activity's manager holds no fragment tagged
		// ArticlePagerActivity.TAG.
		Fragment fragment = fragmentManager.findFragmentByTag(ArticlePagerActivity.TAG);
		if (fragment == null)
			setHasOptionsMenu(true);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		// Book and page are resolved first because every media lookup below locates its file by
		// them.
		mPage = mArticle.page;
		mBook = mDataModel.getBook(mArticle).book;
		View layout = inflater.inflate(R.layout.fragment_article, container, false);
		// This is the activity's pager, not one inside this layout; the pager also builds
		// neighbouring pages, so only the current one changes the shared buttons.
		ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.simple_pager_pager);
		if(mArticle.format==Article.articleType.IMAGE_0) {
			TouchImageView imageView = (TouchImageView) layout.findViewById(R.id.image);
			loadImage(imageView);						
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new OnImageClickListener());
			layout.findViewById(R.id.video).setVisibility(View.GONE);
			layout.findViewById(R.id.image).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.layout).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.layout_pdf).setVisibility(View.GONE);
			layout.findViewById(R.id.layout_link).setVisibility(View.GONE);
		
			if(viewPager.getCurrentItem() == mPagerPosition) {
				getActivity().findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.image_save).setVisibility(View.VISIBLE);		
				// The edit button is handled only on tablets, and is shown there only when the
				// ENABLE_DRAW resource is true.
				if(Utils.isTablet7(getActivity())||Utils.isTablet(getActivity())) {
					if(getResources().getBoolean(R.bool.ENABLE_DRAW)) {
						getActivity().findViewById(R.id.image_edit).setVisibility(View.VISIBLE);
					} else {
						getActivity().findViewById(R.id.image_edit).setVisibility(View.GONE);
					}					
				}						
			}
		}			
		else if (mArticle.format == Article.articleType.VIDEO_2) {
			// The image acts as a poster; the VideoView stays hidden until OnImageClickListener
			// swaps it in on the first tap.
			layout.findViewById(R.id.video).setVisibility(View.GONE);
			layout.findViewById(R.id.image).setVisibility(View.VISIBLE);				
			TouchImageView imageView = (TouchImageView) layout.findViewById(R.id.image);
			loadImage(imageView);						
			layout.findViewById(R.id.layout).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.layout_pdf).setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			File file = Utils.getVideoFile(getActivity(), mBook, mPage);
			if(file != null && file.exists()) {					
				mVideoUri = Uri.fromFile(file);
			}
			imageView.setOnClickListener(new OnImageClickListener());
			if(viewPager.getCurrentItem() == mPagerPosition) {
				getActivity().findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);	
				if(Utils.isTablet7(getActivity())||Utils.isTablet(getActivity())) {
					getActivity().findViewById(R.id.image_edit).setVisibility(View.GONE);
				}			
			}		
		}
		else if (mArticle.format == Article.articleType.PDF_3) {
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// PdfRenderer needs API 21, so older devices get a button that hands the PDF to
			// another viewer.
			if(currentapiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
				Button button = (Button) layout.findViewById(R.id.pdf_button);
				File file = Utils.getPDFFile(getActivity(), mBook, mPage);
				// A local file takes priority; mPdfID 0 makes mOnPDFClick open that file instead
				// of a bundled resource.
				if (file != null)
					mPdfID = 0;
				else
					mPdfID = Utils.getPDFResource(getActivity(), mPage);
				layout.findViewById(R.id.layout).setVisibility(View.GONE);
				layout.findViewById(R.id.layout_pdf).setVisibility(View.VISIBLE);
				if(viewPager.getCurrentItem() == mPagerPosition) {
					getActivity().findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);			
					if(Utils.isTablet7(getActivity())||Utils.isTablet(getActivity())) {
						getActivity().findViewById(R.id.image_edit).setVisibility(View.GONE);
					}			
				}					
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(mOnPDFClick);
			}
			else {
				ViewPager pdfviewPager = (ViewPager) layout.findViewById(R.id.pdf_view_pager);	
				pdfviewPager.setVisibility(View.VISIBLE);
				layout.findViewById(R.id.image).setVisibility(View.GONE);
				layout.findViewById(R.id.layout).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.layout_pdf).setVisibility(View.GONE);
				File document = Utils.getPDFFile(getActivity(), mBook, mPage);
				if (document != null) {
					Uri uri = Uri.parse("file://" + document.getAbsolutePath());
					// If opening fails, the exception is printed and mPdfRenderer stays null, so
					// no adapter is set and the nested pager stays empty.
					try {
						ParcelFileDescriptor fd = getActivity().getContentResolver().openFileDescriptor(uri, "r");
						mPdfRenderer = new PdfRenderer(fd);
					} catch (Exception e) {
						e.printStackTrace();
					}
					pdfviewPager = (ViewPager) layout.findViewById(R.id.pdf_view_pager);
					if (mPdfRenderer != null) {
						PdfPagerAdapter adapter = new PdfPagerAdapter(getChildFragmentManager(), mPdfRenderer);
						pdfviewPager.setAdapter(adapter);
					}
				}	
				pdfviewPager.setOnClickListener(new OnImageClickListener());
				if(viewPager.getCurrentItem() == mPagerPosition) {
					getActivity().findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);	
					if(Utils.isTablet7(getActivity())||Utils.isTablet(getActivity())) {
						getActivity().findViewById(R.id.image_edit).setVisibility(View.GONE);
					}		
				}					
			}								
		} 
		else if (mArticle.format == Article.articleType.LINK_5) {
			Log.d(TAG, "onCreateView() loading LINK for article");
			
			// The login URL joins the base URL and login path with "/", while partialLink is
			// appended to the base with no separator added.
			String loginUrl = getResources().getString(R.string.MOODLE_URL) + "/" + 
							  getResources().getString(R.string.LOGIN_MOODLE_PATH);
			String username = SharedPreferencesUtils.getElearningUsername(getActivity()); 
			String password = com.obvetra.interacciones.AuthManager.getElearningPassword();
			// The token is the current date as formatted by Utils.formatDate.
			String token = Utils.formatDate(new Date());
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
	        params.add(new BasicNameValuePair("username", username));  
	        params.add(new BasicNameValuePair("password", password));
	        params.add(new BasicNameValuePair("token", token));
	        // URLEncodedUtils joins the pairs as a form body such as
	        // "username=u&password=p&token=t", percent-encoding each value as UTF-8.
	        final String content = URLEncodedUtils.format(params, "UTF-8"); 
	        final String contentUrl = getResources().getString(R.string.MOODLE_URL) + mArticle.partialLink; 
			Log.d(TAG, "onCreateView() loginUrl=" + loginUrl);
			Log.d(TAG, "onCreateView() contentUrl=" + contentUrl);
	                        
			layout.findViewById(R.id.layout).setVisibility(View.GONE);
			layout.findViewById(R.id.layout_link).setVisibility(View.VISIBLE);	
			WebView view = (WebView) layout.findViewById(R.id.webview_link); 
			
			// Two loads are chained: the login POST goes first, and when a page finishes whose URL
			// equals loginUrl, ignoring case, the content URL is loaded. If the finished URL
			// differs, for example after a redirect, the content is not loaded.
			view.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView v, String url) {
                    Log.d(TAG, "onPageFinished() url=" + url);
				     super.onPageFinished(v, url);
				     
				     // once the login page has been posted, open the article content
				     if(url.equalsIgnoreCase(loginUrl)) {
					     v.loadUrl(contentUrl);
				     }
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    Log.d(TAG, "shouldOverrideUrlLoading() url=" + url);
					// The default returns false, so followed links open inside this web view.
					return super.shouldOverrideUrlLoading(v, url);
				}
			});
			
			// After URL encoding the body holds only ASCII characters, so converting it to ASCII
			// bytes loses nothing.
			view.postUrl(loginUrl, EncodingUtils.getAsciiBytes(content));
		}
	
		// The title and text panel is filled only on tablets; on phones the text views are left
		// untouched.
		if (!mArticle.text.isEmpty()) {
			if(Utils.isTablet7(getActivity())||Utils.isTablet(getActivity())) {
				TextView textView = (TextView) layout.findViewById(R.id.text);
				TextView titleView = (TextView) layout.findViewById(R.id.title);
				titleView.setText(mArticle.title);
				textView.setText(mArticle.text);
				// Same size choice as OnTextChanges.textChanged: medium unless DataModel reports
				// small or large.
				float size = getResources().getDimension(R.dimen.article_text_medium);
				switch(mDataModel.getTextSize()) {
				case SMALL:
					size = getResources().getDimension(R.dimen.article_text_small);
					break;
				case MEDIUM:
					size = getResources().getDimension(R.dimen.article_text_medium);
					break;
				case LARGE:
					size = getResources().getDimension(R.dimen.article_text_large);
					break;
				default:
					break;
				}
				Log.d("ArticlePagerActivity", "TextSize [" + size + "]");						
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);						
				if(Utils.isTablet7(getActivity())||Utils.isTablet(getActivity())) {
					// The ENABLE_TEXT resource decides whether the text panel and its separator
					// show at all.
					if(getResources().getBoolean(R.bool.ENABLE_TEXT)) {
						layout.findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
						layout.findViewById(R.id.article_separator).setVisibility(View.VISIBLE);
					} else {
						layout.findViewById(R.id.text_layout).setVisibility(View.GONE);
						layout.findViewById(R.id.article_separator).setVisibility(View.GONE);
					}
				}						
			}
		}
		else {
			// When the article has no text, tablets hide the panel and separator.
			if(Utils.isTablet7(getActivity())||Utils.isTablet(getActivity())) {
				layout.findViewById(R.id.text_layout).setVisibility(View.GONE);
				layout.findViewById(R.id.article_separator).setVisibility(View.GONE);
			}
		}	
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		mArticlePagerActivity = (ArticlePagerActivity) activity;
		// Hands the activity this fragment together with a text-size listener bound to it.
		mArticlePagerActivity.addArticleFragment(this, new OnTextChanges());
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Matches the registration made in onAttach.
		mArticlePagerActivity.removeArticleFragment(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bitmap is recycled only when an image file lookup returns non-null; it is reset to
		// null so that the next loadImage decodes again.
		File file = Utils.getImageFile(getActivity(), mDataModel.getBook(mArticle).book, mArticle.page);
		if(file != null && mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	    // The renderer opened with the view, and the file it reads, are closed with it.
	    if(currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP && mPdfRenderer != null) {
	    	mPdfRenderer.close();
	    	mPdfRenderer = null;
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs a Flurry page event on every resume, with the article title as the page parameter,
		// when ENABLE_FLURRY is true.
		Map<String,String> articleParams = new HashMap<String, String>();
		articleParams.put(getString(R.string.flurry_page_parameter), mArticle.title);			
		if(getResources().getBoolean(R.bool.ENABLE_FLURRY))
			FlurryAgent.logEvent(getString(R.string.flurry_page), articleParams);		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Acts only when an image or PDF file exists for the article's book and page; with neither
	 * file present a tap does nothing.
	 */
	private class OnImageClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			int book = mDataModel.getBook(mArticle).book;
			File file = Utils.getImageFile(getActivity(), book, mArticle.page);
			File filePdf = Utils.getPDFFile(getActivity(), book, mArticle.page);
			if ((file != null && file.exists()) || (filePdf != null && filePdf.exists())) {
				// On a video article the first tap swaps the poster for the inline VideoView.
				// Later taps, including taps on the playing video itself, start VideoActivity with
				// the page and book.
				if(mArticle.format == Article.articleType.VIDEO_2) {
				if (mVideoFirstClick) {
						VideoView videoView = (VideoView) getView().findViewById(R.id.video);
						videoView.setVideoURI(mVideoUri);
						videoView.setMediaController(new MediaController(getActivity()));
						videoView.start();
						videoView.setOnClickListener(this); // the next tap, on the playing video, opens the player
						getView().findViewById(R.id.video).setVisibility(View.VISIBLE);
						videoView.requestFocus(); // once shown, so that a tap no longer goes to taking focus
						getView().findViewById(R.id.image).setVisibility(View.GONE);
						mVideoFirstClick = false;
						} else {
							Intent in = new Intent(getActivity(), VideoActivity.class);
							in.putExtra(VideoActivity.VIDEO_PARAMETER, mArticle.page);
							in.putExtra(VideoActivity.BOOK_PAGE, book);
							startActivity(in);
							getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
						}
					} else if(mArticle.format == Article.articleType.PDF_3) {
						// PDF and image taps open full-screen previews, passing the page and book
						// as extras.
						Intent in = new Intent(getActivity(), PdfPreviewActivity.class);
						in.putExtra(PdfPreviewActivity.ARTICLE_PAGE, mArticle.page);
						in.putExtra(PdfPreviewActivity.BOOK_PAGE, book);
						startActivity(in);
						getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
					} else if(mArticle.format == Article.articleType.IMAGE_0) {
						Intent in = new Intent(getActivity(), ImagePreviewActivity.class);
						in.putExtra(ImagePreviewActivity.ARTICLE_PAGE, mArticle.page);
						in.putExtra(ImagePreviewActivity.BOOK_PAGE, book);
						startActivity(in);
						getActivity().overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);					
					} else if (mArticle.format == Article.articleType.LINK_5) {
							
					}
			}
		}		
	}

	/**
	 * Returns 0 until onCreateView has run.
	 */
	public int getPage() {
		return mPage;
	}

	public int getBook() {
		return mBook;
	}
	
	/**
	 * Attached only on the pre-Lollipop PDF button. It opens the bundled resource when mPdfID is
	 * set, otherwise the local file, otherwise it shows a "not found" dialog.
	 */
	private OnClickListener mOnPDFClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
            if(mPdfID != 0) {
			    Utils.openPDF(getActivity(), mPdfID);
            }
            else {
            	File file = Utils.getPDFFile(getActivity(), mDataModel.getBook(mArticle).book, mArticle.page);
            	if(file != null) {
            		Log.d("ArticleFragment", "Pdf file[" + file.getAbsolutePath() + "]");
            		Utils.openDocument(getActivity(), file);
            	}
                else {   
                	Utils.showOkDialog(getActivity(), "", getActivity().getString(R.string.pdf_not_found), "OK", true, null);
                }
            }
		}
	};
	
	/**
	 * Returns early when there is no view, because every branch below reads from it.
	 */
	public void reloadImage() {
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	    if(getView() == null) {
	    	return;
	    }
		if(mArticle.format == Article.articleType.VIDEO_2) {
			// Only refreshes the URI used on the next first tap; a video already playing is not
			// restarted.
			File file = Utils.getVideoFile(getActivity(), mBook, mPage);
			if(file != null && file.exists()) {					
				mVideoUri = Uri.fromFile(file);
			}
		}
	    else if(mArticle.format == Article.articleType.PDF_3) {			
	    	if(currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
				// The old renderer is kept so it can be closed after the nested pager has switched
				// to the new one.
				PdfRenderer previous = mPdfRenderer;
				File document = Utils.getPDFFile(getActivity(),  mBook, mPage);
				// If the PDF file is missing, the renderer and adapter are left unchanged.
				if (document != null) {
					Uri uri = Uri.parse("file://" + document.getAbsolutePath());
					try {
						ParcelFileDescriptor filedesc = getActivity().getContentResolver().openFileDescriptor(uri, "r");
						mPdfRenderer = new PdfRenderer(filedesc);
					} catch(Exception e) {
						e.printStackTrace();
					}
					ViewPager pdfviewPager = (ViewPager) getView().findViewById(R.id.pdf_view_pager);
					if (mPdfRenderer != null) {
						PdfPagerAdapter adapter = new PdfPagerAdapter(getChildFragmentManager(), mPdfRenderer);
						pdfviewPager.setAdapter(adapter);
					}
					// The renderer replaced above is closed once the new adapter holds its pages.
					if (previous != null && previous != mPdfRenderer) {
						previous.close();
					}
				}	
	    	}
	    }
		// Only non-PDF formats have an image; loadImage decodes only while mBitmap is null, so a
		// bitmap already held is kept.
		if(mArticle.format != Article.articleType.PDF_3) {
			loadImage((TouchImageView) (getView().findViewById(R.id.image)));
		}
	}
	
	public void shareVideoPage() {
		try {
			Log.d(TAG, "shareVideoPage()");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Renders the web view into link_share.png through Utils and shares it with the article title
	 * as subject and its text as body. Any exception is printed and no share is started.
	 */
	public void shareLinkPage() {
		try {
			WebView view = (WebView) getView().findViewById(R.id.webview_link); 
			File file = Utils.RenderViewToPngFileImage(getActivity(), view, "link_share.png", false);		
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mArticle.title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mArticle.text);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(intent);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless a renderer and a view exist, so before Lollipop, or when the renderer
	 * failed to open, no share happens.
	 */
	public void sharePDFPage() {
		try {
			if(mPdfRenderer != null && getView() != null) {
				ViewPager pdfviewPager = (ViewPager) getView().findViewById(R.id.pdf_view_pager);
				// The page opened is the one whose index equals the nested pager's current item.
				PdfRenderer.Page pdfPage = mPdfRenderer.openPage(pdfviewPager.getCurrentItem());
				// The bitmap takes the page's own size in points, so a 612x792 page becomes a
				// 612x792 ARGB_8888 image.
				Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);
				pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				// PdfRenderer allows only one open page at a time, so the page is closed as soon
				// as it has been rendered.
				pdfPage.close();						
				File file = new File(getActivity().getExternalCacheDir(), "pdf_share.png");
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(file);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mArticle.title);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, mArticle.text);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Decodes in two passes so a large image is scaled down while it is read, not after.
	 */
	public void loadImage(TouchImageView imageView) {		
		File file = Utils.getImageFile(getActivity(), mDataModel.getBook(mArticle).book, mArticle.page);
		if(file != null) {
			if(mBitmap == null) {		
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
				// returns null, so mBitmap is null after this call.
				bmOptions.inJustDecodeBounds = true;
				String fileName = file.getPath();
				mBitmap = BitmapFactory.decodeFile(fileName, bmOptions);
				if(getView() != null) {
					int viewWidth = imageView.getWidth();
					int viewHeight = imageView.getHeight();
					// The sample size shrinks each side by that factor; for example, a 4000x3000
					// file decoded at 2 becomes 2000x1500.
					bmOptions.inSampleSize = Utils.calculateInSampleSize(bmOptions, viewWidth, viewHeight);
				} else {
					// From onCreateView the image view is not measured yet; the screen bounds its size.
					bmOptions.inSampleSize = Utils.calculateInSampleSize(bmOptions,
							getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
				}
				bmOptions.inJustDecodeBounds = false;
				mBitmap = BitmapFactory.decodeFile(fileName, bmOptions);						
				// The view receives the bitmap only on this decode; when mBitmap is already held,
				// the view is not updated here.
				imageView.setImageBitmap(mBitmap);
				Log.d("ArticleFragment", "onCreateView() File decoded");
			}
		}
	}
}
