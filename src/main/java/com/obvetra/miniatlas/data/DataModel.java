package com.obvetra.miniatlas.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.comparator.DateComparator;
import com.obvetra.miniatlas.helpers.StaticDatabaseHelper;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.EditView;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class holds an in-memory representation of the MINIATLAS database.
 * This class uses the singleton pattern.
 */
public final class DataModel implements ContextHandler {

	public static final String TAG = "XMINIATLAS.DataModel";

	static final String SHARED_PREFERENCES = "ModelDataPreferences";

	static final String SHARED_PREFERENCES_STATIC_SQL = "STATIC_SQL";

	static final String SHARED_PREFERENCES_LAST_SQL_TIME = "LAST_SQL_TIME";

	static final String SHARED_PREFERENCES_LAST_SQL_CRC32 = "LAST_SQL_CRC_32";

	static final String SHARED_PREFERENCES_SHOW_FULL_ARTICLE = "SHOW_FULL_ARTICLE";

	static final String SHARED_PREFERENCES_TEXT_SIZE = "TEXT_SIZE";

	static final String SHARED_PREFERENCES_HAS_ASKED_PROFESSIONAL = "HAS_ASKED_PROFESSIONAL";

	static final String SHARED_PREFERENCES_IS_PROFESSIONAL = "IS_PROFESSIONAL";

	static final String SHARED_PREFERENCES_LAST_PROFESSIONAL_ASK = "LAST_PROFESSIONAL_ASK";

	/**
	 * Shared by serializeDate and unserializeDate. Changing it makes stored dates unreadable, and
	 * they then parse as null.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * This enum stores the possible text sizes for the app.
	 */
	public enum TextSize {
		SMALL, MEDIUM, LARGE;
		/**
		 * Sizes stop at the ends: LARGE stays LARGE and SMALL stays SMALL.
		 */
		public TextSize getGreaterTextSize() {
			switch (this) {
			case SMALL:
				return MEDIUM;
			case MEDIUM:
				return LARGE;
			case LARGE:
				return LARGE;
			default:
				throw new IllegalStateException();
			}
		}

		public TextSize getSmallerTextSize() {
			switch (this) {
			case SMALL:
				return SMALL;
			case MEDIUM:
				return SMALL;
			case LARGE:
				return MEDIUM;
			default:
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * The MiniAtlasDB used to fill the model.
	 */
	private MiniAtlasDB mMiniAtlasDB;

	/**
	 * Holds per instance context.
	 */
	private Context mContext;

	/**
	 * Singleton instance.
	 */
	private static DataModel sInstance;

	/**
	 * All the books in the database. Main information repository.
	 */
	private ArrayList<Book> mBooks = new ArrayList<Book>();

	/**
	 * All the chapters in the database. Main information repository.
	 */
	private ArrayList<Chapter> mChapters = new ArrayList<Chapter>();

	/**
	 * All the articles in the database. Main information repository.
	 */
	private ArrayList<Article> mArticles = new ArrayList<Article>();

	/**
	 * Contains a list of the recent seen articles and its access date
	 */
	private ArrayList<RecentArticles> mRecentArticles = new ArrayList<RecentArticles>();

	/**
	 * Provides fast access to individual Book instances based on their ID.
	 */
	private TreeMap<Integer, Book> mBooksByID = new TreeMap<Integer, Book>();

	/**
	 * Provides fast access to individual chapter instances based on their ID.
	 */
	private TreeMap<Integer, Chapter> mChaptersByID = new TreeMap<Integer, Chapter>();

	/**
	 * Provides fast access to individual article instances based on their ID.
	 */
	private TreeMap<Integer, Article> mArticlesByID = new TreeMap<Integer, Article>();

	/**
	 * Stores the chapters that belong to a given book.
	 */
	private TreeMap<Integer, List<Chapter>> mChaptersForBook = new TreeMap<Integer, List<Chapter>>();

	/**
	 * Stores the articles that belong to a given chapter.
	 */
	private TreeMap<Integer, List<Article>> mArticlesForChapter = new TreeMap<Integer, List<Article>>();

	/**
	 * Stores a list of the IDs for all the images linked from the articles.
	 */
	private ArrayList<Integer> mImageIDs = new ArrayList<Integer>();

	/**
	 * Stores a list of the IDs for all the low resolution images.
	 */
	private ArrayList<Integer> mImageLowIDs = new ArrayList<Integer>();

	/**
	 * Holds the last or current professional status.
	 */
	private boolean mIsProfessional;

	/**
	 * Holds whether the user has already been asked about professional access.
	 */
	private boolean mHasAskedProfessional;

	/**
	 * Holds the current text size.
	 */
	private TextSize mTextSize;

	/**
	 * Holds the last date the sql was updated
	 */
	private long mLastSQLTime;

	/**
	 * Holds the last SQL Crc32
	 */
	private long mLastSQLCRC32;

	/**
	 * Holds whether the user wants full articles near images or the preview
	 * under the image for tablets only.
	 */
	private boolean mShowFullArticle;

	/**
	 * The index of the banner that will be shown next (between 0 and
	 * BANNERS_MAX - 1).
	 */
	private int mCurrentBanner;

	/**
	 * The index of the ad that will be shown next (between 0 and
	 * ADS_MAX - 1).
	 */
	private int mCurrentAd;

	private TreeSet<Article> mFavorites;

	private TreeMap<String, EditView.EditedImage> mEditedImages;

	// The following constants refer to the static database.
	// ==================================================================================
	static final String BOOK_TABLE = "Libros";

	static final String BOOK_TABLE_BOOK = "Libro";

	/**
	 * The table-qualified names are needed in joined queries, where Libro, Capitulo and Nombre
	 * exist in more than one table.
	 */
	static final String BOOK_TABLE_BOOK_COLUMN = "Libros.Libro";

	static final String BOOK_TABLE_NAME = "Nombre";

	static final String BOOK_TABLE_NAME_COLUMN = "Libros.Nombre";

	static final String BOOK_TABLE_SPECIALITY = "Especialidad";

	static final String BOOK_TABLE_SPECIALITY_COLUMN = "Libros.Especialidad";

	static final String CHAPTER_TABLE = "Capitulos";

	static final String CHAPTER_TABLE_BOOK = "Libro";

	static final String CHAPTER_TABLE_BOOK_COLUMN = "Capitulos.Libro";

	static final String CHAPTER_TABLE_CHAPTER = "Capitulo";

	static final String CHAPTER_TABLE_CHAPTER_COLUMN = "Capitulos.Capitulo";

	static final String CHAPTER_TABLE_NAME = "Nombre";

	static final String CHAPTER_TABLE_NAME_COLUMN = "Capitulos.Nombre";

	static final String CHAPTER_TABLE_PROFESSIONAL = "Profesional";

	static final String CHAPTER_TABLE_PROFESSIONAL_COLUMN = "Capitulos.Profesional";

	static final String ARTICLE_TABLE = "Paginas";

	static final String ARTICLE_TABLE_PAGE = "Pagina";

	static final String ARTICLE_TABLE_PAGE_COLUMN = "Paginas.Pagina";

	static final String ARTICLE_TABLE_CHAPTER = "Capitulo";

	static final String ARTICLE_TABLE_CHAPTER_COLUMN = "Paginas.Capitulo";

	static final String ARTICLE_TABLE_LINK = "Link";

	static final String ARTICLE_TABLE_LINK_COLUMN = "Paginas.Link";

	static final String ARTICLE_TABLE_TITLE = "Titulo";

	static final String ARTICLE_TABLE_TITLE_COLUMN = "Paginas.Titulo";

	static final String ARTICLE_TABLE_TEXT = "Texto";

	static final String ARTICLE_TABLE_TEXT_COLUMN = "Paginas.Texto";

	static final String ARTICLE_TABLE_REFERENCES = "Referencias";

	static final String ARTICLE_TABLE_REFERENCES_COLUMN = "Paginas.Referencias";

	static final String ARTICLE_TABLE_FORMAT = "Formato";

	static final String ARTICLE_TABLE_FORMAT_COLUMN = "Paginas.Formato";

	static final String CLEANUP_SQL = "DROP TABLE IF EXISTS " + BOOK_TABLE
			+ ";\n" + "DROP TABLE IF EXISTS " + CHAPTER_TABLE + ";\n"
			+ "DROP TABLE IF EXISTS " + ARTICLE_TABLE + ";";

	// The following constants refer to the dynamic database.
	// ==================================================================================
	static final String FAVORITE_TABLE = "favorite_articles";

	static final String FAVORITE_TABLE_CHAPTER = "capitulo";

	static final String FAVORITE_TABLE_PAGE = "pagina";

	static final String EDITED_TABLE = "edited_images";

	static final String EDITED_TABLE_BOOK = "libro";

	static final String EDITED_TABLE_PAGE = "pagina";

	static final String EDITED_TABLE_BLOB = "edited_image";

	static final String EDITED_TABLE_DELETE_ENTRY = "DELETE FROM edited_images WHERE pagina = ";

	static final String DOWNLOADED_TABLE = "downloaded_images";

	static final String DOWNLOADED_TABLE_PAGE = "pagina";

	static final String DOWNLOADED_TABLE_LAST_MODIFICATION = "last_modification";

	private static class DynamicDatabaseHelper extends SQLiteOpenHelper {

		private static final int DATABASE_VERSION = 1;

		private static final String DATABASE_NAME = "miniatlas_dynamic_database.db";
		/**
		 * Every table is created in one script run through execSemicolonSeparatedSQL. Favorites
		 * are keyed by chapter and page. Edited images and downloaded images are keyed by page
		 * alone.
		 */
		private static final String CREATION_SQL = "CREATE TABLE " + BORRAR_TABLE
				+ " (" + BORRAR_TABLE_PAGE + " int(10) not null, PRIMARY KEY (" + BORRAR_TABLE_PAGE + "));\n\n"
				+ "CREATE TABLE " + FAVORITE_TABLE
				+ " (" + FAVORITE_TABLE_CHAPTER + " int(10), " + FAVORITE_TABLE_PAGE + " int(10), " 
				+ "CONSTRAINT pk_favorite_articles "
				+ "PRIMARY KEY (capitulo,pagina));\n\n" 
				+ "CREATE TABLE " + EDITED_TABLE	+ " ("
				+ EDITED_TABLE_BOOK + " int(10), " 
				+ EDITED_TABLE_PAGE + " int(10), " 
				+ EDITED_TABLE_BLOB 	+ " blob, " 
				+ "CONSTRAINT pk_favorite_articles "
				+ "PRIMARY KEY (" + EDITED_TABLE_PAGE + "));\n\n"
				+ "CREATE TABLE " + DOWNLOADED_TABLE + " (" 
				+ DOWNLOADED_TABLE_PAGE + " TEXT(25), "
				+ DOWNLOADED_TABLE_LAST_MODIFICATION + " TEXT(25), CONSTRAINT pk_favorite_articles PRIMARY KEY (" + DOWNLOADED_TABLE_PAGE + "));\n\n";

		public DynamicDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			execSemicolonSeparatedSQL(CREATION_SQL, db);
		}

		/**
		 * With DATABASE_VERSION fixed at 1 this never runs. Raising the version without filling it
		 * in leaves existing databases unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
		
		@Override
		public synchronized void close() {
			super.close();
		}
	}

	/**
	 * Builds and returns a new instance.
	 * 
	 * @param context
	 *            The reference to the context.
	 */
	private DataModel(Context context) {
		this.mContext = context;
		this.mCurrentBanner = 0;
		this.mCurrentAd = 0;

		Random rand = new Random();
		// Random.nextInt needs a positive ADS_MAX, otherwise it throws IllegalArgumentException.
		// The first ad is picked at random in 0 to ADS_MAX - 1.
		mCurrentAd = rand.nextInt(mContext.getResources().getInteger(
				R.integer.ADS_MAX));
	}

	// LIFECYCLE ================================================================

	/**
	 * Creates a new instance. Call it before calling getInstance().
	 * 
	 * @param context
	 *            The reference to a context that will be retained by the
	 *            instance.
	 */
	public static synchronized void initInstance(Context context) {
		// Each call replaces the previous instance and its loaded data. getInstance returns null
		// until this has run once.
		sInstance = new DataModel(context);
	}

	/**
	 * @return sInstance The singleton instance. Was created with a call to
	 *         initInstance().
	 */
	public static DataModel getInstance() {
		return sInstance;
	}

	// LOAD/UNLOAD ==================================================================

	/**
	 * Check if reset is needed and reset some variables
	 */
	public void checkReset(Context context, boolean checkReset) {
		Log.d(TAG, "checkReset() checkReset=" + checkReset);

		// Check in case we need to expire professional access
		Resources resources = mContext.getResources();
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES, 0);
		String last_professional_ask_string = sharedPreferences.getString(
				SHARED_PREFERENCES_LAST_PROFESSIONAL_ASK, "");
		// Text that does not parse yields null, which counts as no previous request and forces a
		// reset in passcode mode 2.
		Date last_professional_ask = unserializeDate(last_professional_ask_string);
		int numDaysExpiration = mContext.getResources().getInteger(
				R.integer.PASSCODE_EXPIRATION);

		// Load the recent articles
		mRecentArticles = SharedPreferencesUtils.getRecentArticles(mContext);
		
		// Reset first (Last professional information, expiration)
		boolean reset_requested = false;
		// Expiry is only evaluated in passcode mode 2 and only when the caller asks for it;
		// otherwise the stored professional flags are loaded unchanged.
		if (checkReset
				&& resources.getInteger(R.integer.USE_PROF_PASSCODE) == 2) {
			

			if (last_professional_ask == null) {
				// no information about last professional request
				reset_requested = true;
			} else if (numDaysExpiration == 0) {
				// an expiration of zero days always resets
				reset_requested = true;
			} else if (numDaysExpiration > 0) {
				// Days are counted as whole UTC days since the epoch, not as 24-hour spans. A last
				// ask at 23:00 UTC and a check at 01:00 UTC the next day give diffDays = 1. A
				// negative PASSCODE_EXPIRATION never resets.
				long lastAskMillis = last_professional_ask.getTime();
				long nowMillis = new Date().getTime();
				long dDayLast = lastAskMillis / 86400000;
				long dDayNow = nowMillis / 86400000;

				// When was the last professional request
				long diffDays = dDayNow - dDayLast;

				if (diffDays >= numDaysExpiration) {
					reset_requested = true;
				}
			}
		}

		// A reset only changes the in-memory flags; the stored preferences stay as they were until
		// setProfessional writes them again.
		if (reset_requested) {
			mHasAskedProfessional = false;
			mIsProfessional = false;
		} else {
			mIsProfessional = sharedPreferences.getBoolean(
					SHARED_PREFERENCES_IS_PROFESSIONAL, false);
			mHasAskedProfessional = sharedPreferences.getBoolean(
					SHARED_PREFERENCES_HAS_ASKED_PROFESSIONAL, false);
		}

		int textSizeInt = sharedPreferences.getInt(SHARED_PREFERENCES_TEXT_SIZE,
				TextSize.MEDIUM.ordinal());
		// The stored value is an enum ordinal, so reordering or removing TextSize constants
		// changes the meaning of saved preferences. An out-of-range ordinal throws
		// ArrayIndexOutOfBoundsException.
		mTextSize = TextSize.values()[textSizeInt];

		// The default is full article on tablets and 7-inch tablets and preview elsewhere, and it
		// is used only when nothing is stored.
		mShowFullArticle = sharedPreferences.getBoolean(
				SHARED_PREFERENCES_SHOW_FULL_ARTICLE,
				Utils.isTablet(mContext) || Utils.isTablet7(mContext));

		// This must stay after the professional flags are set, because MiniAtlasDB is built from
		// mIsProfessional.
		fillDatabases_deprecated(context);
	}

	public void fillDatabases_deprecated(Context context) {
		fillDatabases_afterLogin(context);

		// Copy the articles to delete from the static database to the dynamic one
		copyArticlesToDelete_DB();
		this.removeExpiredContentsIfNeeded(context);
	}
	/**
	 * Fills the model from the static database and loads the favorites and
	 * edited images from the dynamic database.
	 */
	public void fillDatabases_afterLogin(Context context) {

		// Populate models from Static database.
		Log.d(TAG, "fillDatabases()");
		synchronized (StaticDatabaseHelper.class) {
			StaticDatabaseHelper helper = new StaticDatabaseHelper(mContext);

			try {
				// Recreate the MiniAtlasDB variable
				mMiniAtlasDB = new MiniAtlasDB(mContext, mIsProfessional, helper);
				
				// If there is a password for professional elearning, get it
				String password = SharedPreferencesUtils
						.getElearningPasswordFilter(context);
								
				mMiniAtlasDB.fillBooks(password);
				mMiniAtlasDB.fillChapters();
				mMiniAtlasDB.fillArticles();

				// Group the chapters by book and the articles by chapter
				mChaptersForBook = new TreeMap<Integer, List<Chapter>>();
				// A book with no chapters still gets an entry, an empty list. Lists are
				// unmodifiable, so callers cannot change the groupings.
				for (Book book : mBooks) {
					ArrayList<Chapter> chapters = new ArrayList<Chapter>();

					for (Chapter chapter : mChapters)
						if (chapter.book == book.book)
							chapters.add(chapter);

					mChaptersForBook.put(book.book, Collections
							.unmodifiableList(chapters));
				}

				mArticlesForChapter = new TreeMap<Integer, List<Article>>();
				for (Chapter chapter : mChapters) {
					ArrayList<Article> articles = new ArrayList<Article>();

					for (Article article : mArticles)
						if (chapter.chapter == article.chapter)
							articles.add(article);

					mArticlesForChapter.put(chapter.chapter, Collections
							.unmodifiableList(articles));
				}

			} catch (SQLiteException e) {
				e.printStackTrace();
			}

		}

		// Load favorites and edited images from the dynamic database
		synchronized (DynamicDatabaseHelper.class) {
			DynamicDatabaseHelper helper = new DynamicDatabaseHelper(mContext);

			try {
				SQLiteDatabase database = helper.getWritableDatabase();
				// Favorites and edited images are rebuilt from scratch on every fill, so anything
				// added only in memory and not yet written by a background thread is replaced by
				// the stored state.
				try {
					Cursor cursor = database.query(FAVORITE_TABLE,
							new String[] { FAVORITE_TABLE_CHAPTER,
									FAVORITE_TABLE_PAGE }, null, null, null,
							null, null);
					try {
						mFavorites = new TreeSet<Article>();
						while (cursor.moveToNext()) {
							int chapterId = cursor.getInt(0);
							int pageId = cursor.getInt(1);
							List<Article> articles = getArticlesForChapter(chapterId);
							if (articles == null)
								continue; // a chapter the model does not hold, such as a professional one
							Article article = null;
							for (Article a : articles)
								if (a.page == pageId) {
									article = a;
									break;
								}
							if (article != null) // a page the content no longer holds
								mFavorites.add(article);
						}
					} finally {
						cursor.close();
					}

					// Remove those edited images which couldn't be loaded for
					// some reason.
					TreeSet<String> pagesToBeDeletedSet = new TreeSet<String>();

					cursor = database.query(EDITED_TABLE, new String[] {
							EDITED_TABLE_BOOK, EDITED_TABLE_PAGE,
							EDITED_TABLE_BLOB }, null, null, null, null, null);

					try {
						mEditedImages = new TreeMap<String, EditView.EditedImage>();
						while (cursor.moveToNext()) {
							int bookId = cursor.getInt(0);
							int pageId = cursor.getInt(1);

							byte[] blob = cursor.getBlob(2);
							try {
								ObjectInputStream is = new ObjectInputStream(
										new ByteArrayInputStream(blob));
								EditView.EditedImage editedImage = (EditView.EditedImage) (is
										.readObject());

								// Edited images are keyed by "book page", for example book 3 page
								// 17 gives "3 17". The delete below splits this key on the space
								// to rebuild the two bind arguments.
								mEditedImages.put(
										bookId + " " + pageId,
										editedImage);
							} catch (IOException e) {
								e.printStackTrace();
								pagesToBeDeletedSet.add(bookId + " " + pageId);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
								pagesToBeDeletedSet.add(bookId + " " + pageId);
							}
						}
					} finally {
						cursor.close();
					}

					// Now we could remove
					// some orphan/unparseable images
					if (pagesToBeDeletedSet.size() > 0) {
						for (String key : pagesToBeDeletedSet) {
							// The key holds the book and the page separated by a space
							database.delete(EDITED_TABLE,
									EDITED_TABLE_BOOK + " = ? AND " + EDITED_TABLE_PAGE + " = ?",
									key.split(" "));
						}
					}
				} finally {
					database.close();
				}
			} finally {
				helper.close();
			}
		}
	}

	public void setBooks(ArrayList<Book> books) {
		mBooks = books;
	}

	public void setBooksID(TreeMap<Integer, Book> booksID) {
		mBooksByID = booksID;
	}

	public void setChapters(ArrayList<Chapter> chapters) {
		mChapters = chapters;
	}

	public void setChapterID(TreeMap<Integer, Chapter> chapterID) {
		mChaptersByID = chapterID;
	}

	public void setArticles(ArrayList<Article> articles) {
		mArticles = articles;
	}

	public void setArticlesID(TreeMap<Integer, Article> articlesID) {
		this.mArticlesByID = articlesID;
	}

	public void setmImageIDs(ArrayList<Integer> imageIDs) {
		this.mImageIDs = imageIDs;
	}

	public void setmImageLowIDs(ArrayList<Integer> imageLowIDs) {
		this.mImageLowIDs = imageLowIDs;
	}

	// DATABASE METHODS =========================================================
	private static void execSemicolonSeparatedSQL(String sql,
			SQLiteDatabase database) {
		// Each CREATION_SQL-style script is split here because SQLiteDatabase.execSQL runs a
		// single statement. A fragment is rejoined with the next one when splitting it on quotes
		// gives an even number of pieces, which means a ";" fell inside a quoted literal. For
		// "INSERT INTO t VALUES('a;b')", the first fragment "INSERT INTO t VALUES('a" gives 2
		// pieces, so it is carried over with ";" and the rejoined text gives 3 pieces and runs.
		String[] sqlArray = sql.split(";");
		String accumulator = null;

		// Execute the statements, joining those split inside quoted text.
		StringTokenizer tokenizer;
		for (String sqlStatement : sqlArray) {
			if (accumulator != null) {
				sqlStatement = accumulator + sqlStatement;
				accumulator = null;
			}

			String quotationSplit[] = sqlStatement.split("'");
			if (quotationSplit.length % 2 == 0)
				accumulator = sqlStatement + ";";
			else {
				// Any complete statement that contains BEGIN TRANSACTION or COMMIT anywhere in its
				// text is dropped, so scripts run statement by statement with no explicit
				// transaction.
				if (sqlStatement.contains("BEGIN TRANSACTION")) {
					continue;
				}

				if (sqlStatement.contains("COMMIT")) {
					continue;
				}

				// Whitespace-only fragments, such as the "\n\n" after the last ";" of
				// CREATION_SQL, have no tokens and are not sent to execSQL.
				tokenizer = new StringTokenizer(sqlStatement);
				if (tokenizer.hasMoreTokens()) {
					database.execSQL(sqlStatement);
				}
			}
		}
	}

	/**
	 * @return The list of all existing books.
	 */
	public List<Book> getBooks() {
		// The live list is returned, so callers see later fills and can modify the model.
		return mBooks;
	}

	public Book getBook(int book) {
		return mBooksByID.get(book);
	}

	public Book getBook(Chapter chapter) {
		return getBook(chapter.book);
	}

	public Book getBook(Article article) {
		return getBook(getChapter(article));
	}

	/**
	 * @return The list of all existing chapters.
	 */
	public List<Chapter> getChapters() {
		return mChapters;
	}

	public Chapter getChapter(int chapter) {
		return mChaptersByID.get(chapter);
	}

	public Chapter getChapter(Article article) {
		return getChapter(article.chapter);
	}

	/**
	 * Returns the chapters for the given book.
	 * 
	 * @param book
	 * @return The chapters for the given book.
	 */
	public List<Chapter> getChaptersForBook(int book) {
		return mChaptersForBook.get(book);
	}

	/**
	 * Returns the articles for the given chapter.
	 * 
	 * @param chapter
	 * @return The articles for the given chapter.
	 */
	public List<Article> getArticlesForChapter(int chapter) {
		return mArticlesForChapter.get(chapter);
	}

	/**
	 * Returns the recent articles whose chapter the model holds (a standard user's model lacks the
	 * professional chapters)
	 */
	public ArrayList<RecentArticles> getRecentArticles() {
		ArrayList<RecentArticles> recentArticles = new ArrayList<RecentArticles>();
		for (RecentArticles recent : mRecentArticles)
			if (getChapter(recent.getArticle()) != null)
				recentArticles.add(recent);
		return recentArticles;
	}

	public Article getArticle(int page) {
		return mArticlesByID.get(page);
	}

	/**
	 * Returns the position of an article inside its chapter, or 0 when it is
	 * not found.
	 * 
	 * @param art
	 */
	public int getArticlePositionInChapter(Article art) {
		// 0 is returned both for the first article and for an article that is not in its chapter.
		int count = 0;
		for (Article a : getArticlesForChapter(art.chapter)) {
			if (art.page == a.page)
				return count;
			count++;
		}

		return 0;
	}

	/**
	 * Adds an article to recent articles stored on shared preferences
	 * 
	 * @param article
	 */
	public void addRecentArticles(Article article) {
		boolean found = false;

		// Try to found the article
		for (int i = 0; i < mRecentArticles.size() && !found; i++) {
			if (mRecentArticles.get(i).getArticle().equals(article)) {
				found = true;
				mRecentArticles.get(i).setLastViewDate();
			}
		}

		// If was not found, add and reorder
		if (!found) {
			RecentArticles r = new RecentArticles(article, new Date());
			mRecentArticles.add(r);

			Log.d(TAG,
					"addRecentArticles() adding article[" + article.title
							+ "] in Date["
							+ r.getLastViewDate() + "]");
		}

		// Order
		if (mRecentArticles.size() > 1) {
			Collections.sort(mRecentArticles, new DateComparator());
		}

		// Save
		SharedPreferencesUtils.saveRecentArticles(mContext, mRecentArticles);
	}

	/**
	 * Removes all recents
	 */
	public void removeAllRecents() {
		mRecentArticles.clear();
		SharedPreferencesUtils.saveRecentArticles(mContext, mRecentArticles);
	}

	/**
	 * Find the article that contains this image
	 * 
	 * @param context
	 * @param imageID
	 * @return The article, or null when none contains the image.
	 */
	public Article findArticleWithImage(Context context, int imageID) {

		// Find the chapter that has this article
		for (Chapter chapter : getChapters()) {
			// Every article in every chapter is checked, so the cost grows with the total article
			// count. The first match wins.
			for (Article article : getArticlesForChapter(chapter.chapter)) {
				// para que sea coherente con el nombre
				int imageResourceID = Utils.getImageResource(context, article.page);

				if (imageResourceID == imageID)
					return article;
			}
		}
		return null;
	}

	/**
	 * Check if this book has this content
	 * 
	 * @param context
	 * @param book_id
	 * @param content_id
	 * @return True if the book contains the page.
	 */
	public static boolean hasBookThisContent(Context context, int book_id,
			int content_id) {
		boolean ret = false;

		// First try to open DB
		synchronized (StaticDatabaseHelper.class) {
			StaticDatabaseHelper helper = new StaticDatabaseHelper(context);
			try {
				SQLiteDatabase database = helper.getReadableDatabase();
				try {

					// execute the query
					final String[] projection = new String[] { BOOK_TABLE_BOOK_COLUMN,
							CHAPTER_TABLE_BOOK_COLUMN, CHAPTER_TABLE_CHAPTER_COLUMN,
							ARTICLE_TABLE_CHAPTER_COLUMN,
							ARTICLE_TABLE_PAGE_COLUMN };

					// The where clause
					final String where = BOOK_TABLE_BOOK_COLUMN + " = "
							+ CHAPTER_TABLE_BOOK_COLUMN + " AND "
							+ CHAPTER_TABLE_CHAPTER_COLUMN + " = "
							+ ARTICLE_TABLE_CHAPTER_COLUMN + " AND "

							// Book ID
							+ BOOK_TABLE_BOOK_COLUMN + " = " + book_id
							+ " AND " +

							// Page ID
							ARTICLE_TABLE_PAGE_COLUMN + " = " + content_id;

					Cursor cursor = null;
					try {
						cursor = database
								.query(
										BOOK_TABLE
												+ ", "
												+ CHAPTER_TABLE
												+ ", "
												+ ARTICLE_TABLE,
										projection, where, null, null,
										null, null);

						// The result depends only on the row count, so any matching row in the
						// three-table join gives true. Any exception leaves the result false.
						cursor.moveToNext();
						int returnedRowCount = cursor.getCount();

						// Any returned row means the book has the content
						ret = returnedRowCount > 0;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

				} finally {
					database.close();
				}
			} finally {
				helper.close();
			}
		}

		return ret;
	}

	/**
	 * Method to return all the image IDs.
	 */
	public List<Integer> getImageIDs() {
		return mImageIDs;
	}

	/**
	 * Returns the position of the image with the given ID inside the list of
	 * image IDs. Returns 0 when the image does not exist.
	 *
	 * @param imageID
	 *            The image ID whose position we want.
	 */
	public int getImageIndex(int imageID) {
		// As with article positions, 0 means either the first image or an unknown ID.
		int counter = 0;
		for (Integer n : mImageIDs) {
			if (n.intValue() == imageID){
				return counter;
			}
			counter++;
		}
		return 0;
	}

	/**
	 * Method to return all images IDs that have a Low resolution file.
	 */
	public List<Integer> getImageLowIDs() {
		return mImageLowIDs;
	}

	/**
	 * Method to return all favorites articles
	 */
	public List<Article> getFavorites() {
		// A snapshot in the TreeSet's order is returned; later favorite changes do not show in it.
		return Collections.unmodifiableList(new ArrayList<Article>(mFavorites));
	}

	/**
	 * Returns the edited images whose article the model holds (a standard user's model lacks the
	 * professional chapters)
	 */
	public List<EditView.EditedImage> getEditedImages() {
		ArrayList<EditView.EditedImage> editedImages = new ArrayList<EditView.EditedImage>();
		for (EditView.EditedImage editedImage : mEditedImages.values())
			if (getArticle(editedImage.getPage()) != null)
				editedImages.add(editedImage);
		return Collections.unmodifiableList(editedImages);
	}

	/**
	 * Adds an article to favorites
	 * 
	 * @param article
	 */
	public void addFavorite(Context context, final Article article) {
		mFavorites.add(article);

		// Log to Flurry
		if (context.getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(mContext.getString(R.string.flurry_fav_parameter),
					article.title);
			FlurryAgent.logEvent(mContext.getString(R.string.flurry_fav),
					parameters);
		}

		// Save the information in another thread
		Thread saveThread = new Thread() {

			public void run() {
				synchronized (DynamicDatabaseHelper.class) {
					DynamicDatabaseHelper helper = new DynamicDatabaseHelper(
							mContext);
					try {
						SQLiteDatabase database = helper.getWritableDatabase();
						try {

							ContentValues cv = new ContentValues();
							cv.put(FAVORITE_TABLE_CHAPTER, article.chapter);
							cv.put(FAVORITE_TABLE_PAGE, article.page);

							// insert with on conflict replace
							database.insertWithOnConflict(FAVORITE_TABLE, null, cv,
									SQLiteDatabase.CONFLICT_REPLACE);

						} finally {
							database.close();
						}
					} finally {
						helper.close();
					}
				}
			}
		};
		saveThread.start();

	}

	/**
	 * Method to get current edited image stored in DB
	 * 
	 * @param bookId
	 * @param pageId
	 */
	public EditView.EditedImage getEditedImage(int bookId, int pageId) {
		return mEditedImages.get(bookId + " " + pageId);
	}

	/**
	 * Adds or updates an edited image
	 * 
	 * @param editedImage
	 */
	public void addEditedImage(EditView.EditedImage editedImage) {
		mEditedImages.put(editedImage.getBook() + " " + editedImage.getPage(), editedImage);

		// Save the information in the database

		synchronized (DynamicDatabaseHelper.class) {
			DynamicDatabaseHelper helper = new DynamicDatabaseHelper(mContext);
			try {
				SQLiteDatabase database = helper.getWritableDatabase();
				try {
					ContentValues cv = new ContentValues();
					cv.put(EDITED_TABLE_BOOK, editedImage.getBook());
					cv.put(EDITED_TABLE_PAGE, editedImage.getPage());

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream outputStream = new ObjectOutputStream(
							baos);
					outputStream.writeObject(editedImage);
					byte[] blob = baos.toByteArray();

					cv.put(EDITED_TABLE_BLOB, blob);

					// insert with on conflict replace
					database.insertWithOnConflict(EDITED_TABLE, null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					database.close();
				}
			} finally {
				helper.close();
			}

		}

		// The bitmap is recycled only after it has been written to storage, and it must not be
		// used afterwards.
		Bitmap editedBitmap = editedImage.draw(getContext());
		Utils.writeBitmapJPEGToStorage(getContext(), editedBitmap, editedImage.getFileName(), true);
		editedBitmap.recycle();
	}

	/**
	 * Method to remove current edited image stored in DB
	 * 
	 * @param bookId
	 * @param pageId
	 */
	public void removeEditedImage(int bookId, int pageId) {
		// There must be an entry for this book and page; a missing one makes the file lookups
		// below throw NullPointerException. Files are removed before the map entry and the
		// database row.
		EditView.EditedImage editedImage = mEditedImages.get(bookId + " " + pageId);

		File file = new File(getContext().getExternalFilesDir(null), editedImage.getFileName());
		File file_low = new File(getContext().getExternalFilesDir(null), editedImage.getLowFileName());
		file.delete();
		file_low.delete();
		mEditedImages.remove(bookId + " " + pageId);

		// Remove the information from the database
		synchronized (DynamicDatabaseHelper.class) {
			DynamicDatabaseHelper helper = new DynamicDatabaseHelper(mContext);
			try {
				SQLiteDatabase database = helper.getWritableDatabase();
				try {

					database.delete(
							EDITED_TABLE, 
							EDITED_TABLE_BOOK + "=" + bookId + " AND " + EDITED_TABLE_PAGE + "=" + pageId,
							null);

				} finally {
					database.close();
				}
			} finally {
				helper.close();
			}
		}
	}

	/**
	 * Remove an article from favorites
	 * 
	 * @param article
	 */
	public void removeFavorite(final Article article) {
		mFavorites.remove(article);

		// Save the information in another thread
		Thread saveThread = new Thread() {

			public void run() {
				synchronized (DynamicDatabaseHelper.class) {
					DynamicDatabaseHelper helper = new DynamicDatabaseHelper(
							mContext);
					try {
						SQLiteDatabase database = helper.getWritableDatabase();
						try {
							database
									.delete(
											FAVORITE_TABLE,
											"capitulo = ? AND pagina = ?",
											new String[] {
													Integer
															.toString(article.chapter),
													Integer
															.toString(article.page) });
						} finally {
							database.close();
						}
					} finally {
						helper.close();
					}
				}
			}
		};
		saveThread.start();
	}

	/**
	 * Serialize date parameter to the configured DATE_FORMAT.
	 */
	private String serializeDate(Date date) {
		// A fixed locale and UTC zone make the stored text independent of the device settings, so
		// it parses back to the same instant.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT,
				Locale.US);
		TimeZone timeZone = TimeZone.getTimeZone("GMT+00:00");
		dateFormat.setTimeZone(timeZone);
		String dateInTextFormat = dateFormat.format(date);
		return dateInTextFormat;
	}

	/**
	 * Unserialize date parameter to a Date instance using DATE_FORMAT.
	 * 
	 * @return a Date instance or null if text cannot be parsed.
	 */
	private Date unserializeDate(String text) {
		Date result = null;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT,
					Locale.US);
			TimeZone timeZone = TimeZone.getTimeZone("GMT+00:00");
			dateFormat.setTimeZone(timeZone);
			result = dateFormat.parse(text);
		} catch (Exception e) {
			// Unparseable text yields null
		}
		return result;
	}

	/**
	 * Update page image last modification to use in case is updated the image
	 * later
	 * 
	 * @param page
	 * @param lastModification
	 */
	public void setPageImageLastModification(final String page,
			final Date lastModification) {

		// Save the information in another thread
		Thread saveThread = new Thread() {

			public void run() {
				synchronized (DynamicDatabaseHelper.class) {
					synchronized (DynamicDatabaseHelper.class) {
						DynamicDatabaseHelper helper = new DynamicDatabaseHelper(
								mContext);
						try {
							SQLiteDatabase database = helper
									.getWritableDatabase();
							try {

								ContentValues cv = new ContentValues();

								String dateInTextFormat = serializeDate(lastModification);
								cv.put(DOWNLOADED_TABLE_PAGE, page);
								cv.put(DOWNLOADED_TABLE_LAST_MODIFICATION,
										dateInTextFormat);

								// insert with on conflict replace
								database.insertWithOnConflict(
										DOWNLOADED_TABLE, null, cv,
										SQLiteDatabase.CONFLICT_REPLACE);

							} finally {
								database.close();
							}
						} finally {
							helper.close();
						}
					}
				}

			}
		};
		saveThread.start();

	}

	/**
	 * Return last modification date of a downloaded image or zero if is not
	 * downloaded
	 * 
	 * @param page
	 */
	public Date getPageImageLastModification(String page) {
		Date result = null;

		synchronized (DynamicDatabaseHelper.class) {
			DynamicDatabaseHelper helper = new DynamicDatabaseHelper(mContext);
			try {
				SQLiteDatabase database = helper.getReadableDatabase();
				try {

					Cursor cursor = database.query(DOWNLOADED_TABLE,
							new String[] { DOWNLOADED_TABLE_LAST_MODIFICATION },
							DOWNLOADED_TABLE_PAGE + " = ?",
							new String[] { page }, null, null, null);

					try {
						// Returning inside the try still runs the finally blocks, so the cursor,
						// database and helper are closed. A never-downloaded page gives the epoch,
						// while stored text that does not parse gives null.
						if (!cursor.moveToNext()) {
							// Date & time is 0 if no information about
							// downloaded image
							return new Date(0);
						}

						String dateInTextFormat = cursor.getString(0);
						result = unserializeDate(dateInTextFormat);
					} finally {
						cursor.close();
					}
				} finally {
					database.close();
				}
			} finally {
				helper.close();
			}
		}
		return result;
	}

	/**
	 * Sets the new text size.
	 * 
	 * @param size
	 *            The new text size.
	 */
	public void setTextSize(TextSize size) {

		mTextSize = size;

		// Save in preferences
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
				.edit();
		sharedPreferencesEditor.putInt(SHARED_PREFERENCES_TEXT_SIZE,
				mTextSize.ordinal());
		// apply saves in the background, so the value may not be on disk yet when this returns.
		sharedPreferencesEditor.apply();
	}

	/**
	 * Returns the currently selected text size.
	 */
	public TextSize getTextSize() {
		return mTextSize;
	}

	/**
	 * Whether the user has already chosen between free or professional account.
	 * 
	 * @return True if the user has already chosen the account type.
	 */
	public boolean hasAskedProfessional() {
		return mHasAskedProfessional;
	}

	/**
	 * Tells the caller whether the user has signed in as a professional or not.
	 * 
	 * @return True if the user is professional.
	 */
	public boolean isProfessional() {
		return mIsProfessional;
	}

	/**
	 * Tells whether the app should present a dialog for the user to become
	 * professional.
	 * 
	 * @return Returns true when a dialog should be shown.
	 */
	public boolean askForResetToProfessional() {

		// If not professional and we have enabled the dialog configuration
		boolean isProfessionalForfeited = false;
		// A dialog is offered only to non-professional users, and only when the question is
		// enabled or a passcode mode other than 0 is configured.
		if (!mIsProfessional) {
			Resources resources = mContext.getResources();
			if (resources.getBoolean(R.bool.ENABLE_PROF_QUEST)
					|| resources.getInteger(R.integer.USE_PROF_PASSCODE) != 0) {
				isProfessionalForfeited = true;
			}
		}
		return isProfessionalForfeited;
	}

	/**
	 * Used for marking the state of the professional user as indicated on
	 * argument and to prevent further tries. Also saves the state.
	 * 
	 * @param isProfessional
	 *            Whether figured out to be professional
	 * @param hasAskedProfessional
	 *            Whether the user has already been asked
	 */
	public void setProfessional(boolean isProfessional, boolean hasAskedProfessional) {
		mHasAskedProfessional = hasAskedProfessional;
		mIsProfessional = isProfessional;

		// Save info in preferences
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES, 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
				.edit();
		sharedPreferencesEditor.putBoolean(
				SHARED_PREFERENCES_HAS_ASKED_PROFESSIONAL,
				mHasAskedProfessional);
		sharedPreferencesEditor.putBoolean(SHARED_PREFERENCES_IS_PROFESSIONAL,
				mIsProfessional);

		// Save last time asked
		String dateInTextFormat = serializeDate(new Date());
		sharedPreferencesEditor.putString(
				SHARED_PREFERENCES_LAST_PROFESSIONAL_ASK, dateInTextFormat);

		// commit writes synchronously, so the professional state is on disk before this returns.
		// setTextSize uses apply, which writes in the background.
		sharedPreferencesEditor.commit();
	}

	public Date getSavedSqlTime() {
		return new Date(this.mLastSQLTime);
	}

	/**
	 * @return The index of the banner that will be shown next.
	 */
	public int getCurrentBanner() {
		return mCurrentBanner;
	}

	/**
	 * Increments the index of current banner by one, wrapping it to zero when
	 * it reaches BANNERS_MAX. So the current banner index will always be
	 * between 0 and BANNERS_MAX - 1.
	 */
	public void incrementCurrentBanner() {
		// BANNERS_MAX must be positive, or the modulo throws ArithmeticException. With BANNERS_MAX
		// = 3 the index goes 0, 1, 2, 0.
		mCurrentBanner = (mCurrentBanner + 1)
				% mContext.getResources().getInteger(R.integer.BANNERS_MAX);
	}

	/**
	 * @return the mCurrentAd
	 */
	public int getCurrentAd() {
		return mCurrentAd;
	}

	/**
	 * @param currentAd
	 */
	public void setCurrentAd(int currentAd) {
		this.mCurrentAd = currentAd;
	}

	// ENCAPSULATING METHODS ====================================================

	/**
	 * Increments the id of AD to show.
	 */
	public void incrementCurrentAd() {
		// ADS_MAX must be positive. With ADS_MAX = 4 an index of 3 wraps to 0.
		mCurrentAd = (mCurrentAd + 1)
				% mContext.getResources().getInteger(R.integer.ADS_MAX);
	}

	/**--------------------------------------------------------
	 * KEEP AD WHEN THE APP RETURNS
	 * --------------------------------------------------------*/
	private boolean mBackPressed = false;
	public void setBackPressed(boolean bBackPressed){
		mBackPressed = bBackPressed;
	}
	public boolean getBackPressed(){
		return mBackPressed;
	}
	
	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * The caller owns the returned helper and must close it and any database it opens. The caller
	 * should also hold the matching class lock, as the methods below do.
	 */
	public SQLiteOpenHelper getDisposableConnectionToDatabase(
			boolean useDynamicInsteadOfStaticDB) {
		SQLiteOpenHelper helper;
		if (useDynamicInsteadOfStaticDB)
			helper = new DynamicDatabaseHelper(mContext);

		else
			helper = new StaticDatabaseHelper(mContext);
		return helper;
	}

	/** **************************************************** */
	/** USED FOR DELETE CONTENTS */
	/** **************************************************** */
	static final String BORRAR_TABLE = "Borrar";
	static final String BORRAR_TABLE_PAGE = "Pagina";
	public static final String BORRAR_TAG = "@BORRAR";

	/**
	 * Despite the readable open, each page is inserted as a row. Any error ends the loop, and
	 * pages already inserted stay.
	 */
	public void addArticlesToDelete_DB(List<Integer> AddedItemsDB,
			boolean useDynamicInsteadOfStaticDB) {

		try {
			Log.d(BORRAR_TAG, "addArticlesToDelete_DB()");

			synchronized (DynamicDatabaseHelper.class) {
				// The dynamic lock is always taken before the static one here and in the other
				// Borrar methods. Any new code that holds both must use the same order, or two
				// threads can deadlock.
				synchronized (StaticDatabaseHelper.class) {

					SQLiteOpenHelper helper = getDisposableConnectionToDatabase(useDynamicInsteadOfStaticDB);
					try {
						SQLiteDatabase db = helper.getReadableDatabase();
						try {
							// Inserting informacon on the temporal table
							int length = AddedItemsDB.size();
							for (int i = 0; i < length; i++) {
								db
										.execSQL("INSERT INTO `"
												+ BORRAR_TABLE
												+ "` VALUES ("
												+ String
														.valueOf(AddedItemsDB
																.get(i))
												+ ")");
							}
						} finally {
							db.close();
						}
					} finally {
						helper.close();
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * METHOD TO CLEAR AFTER TRANSFER DATA CONTENTS
	 */
	public void clearArticlesToDelete_DB(boolean useDynamicInsteadOfStaticDB) {
		Log.d(BORRAR_TAG, "clearArticlesToDelete_DB()");
		try {

			synchronized (DynamicDatabaseHelper.class) {
				synchronized (StaticDatabaseHelper.class) {
					SQLiteOpenHelper helper = getDisposableConnectionToDatabase(useDynamicInsteadOfStaticDB);
					try {
						SQLiteDatabase db = helper.getReadableDatabase();
						try {

							// Delete all values of table
							db.execSQL("DELETE FROM " + BORRAR_TABLE + ";");
						} finally {
							db.close();
						}
					} finally {
						helper.close();
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());

		}

	}

	/**
	 * METHOD TO RETRIEVE DATA OF DB CONTENTS
	 */
	public List<Integer> getArticlesToDelete_DB(
			boolean useDynamicInsteadOfStaticDB) {
		Log.d(BORRAR_TAG, "getArticlesToDelete_DB()");

		List<Integer> AddedItemsDB = new ArrayList<Integer>();
		try {

			synchronized (DynamicDatabaseHelper.class) {
				synchronized (StaticDatabaseHelper.class) {

					SQLiteOpenHelper helper = getDisposableConnectionToDatabase(useDynamicInsteadOfStaticDB);
					try {
						SQLiteDatabase db = helper.getReadableDatabase();
						try {

							// Getting the Added elements
							Cursor cursor = db.query(BORRAR_TABLE,
									new String[] { BORRAR_TABLE_PAGE },
									BORRAR_TABLE_PAGE + "=" + BORRAR_TABLE_PAGE,
									null, null, null, null, null);
							try {

								// Getting back database information
								while (cursor.moveToNext()) {
									int page = cursor.getInt(0);

									AddedItemsDB.add(page);
								}
							} finally {
								cursor.close();
							}
						} finally {
							db.close();
						}
					} finally {
						helper.close();
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());

		}
		return AddedItemsDB;
	}

	/**
	 * Copy values to the new DB to prepare delete articles for next time
	 */
	public void copyArticlesToDelete_DB() {
		Log.d(BORRAR_TAG, "copyArticlesToDelete_DB()");

		// Get the values from the static DB
		List<Integer> AddedItemsDB = getArticlesToDelete_DB(false);

		// Copy values to the dynamic DB
		addArticlesToDelete_DB(AddedItemsDB, true);
	}

	/**
	 * Remove expired contents
	 */
	public void removeExpiredContentsIfNeeded(Context context) {
		Log.d(BORRAR_TAG, "removeExpiredContentsIfNeeded()");

		try {
			// execute only if updates are enabled
			if (!context.getResources().getBoolean(R.bool.ENABLE_UPDATES)) {
				Log.i(BORRAR_TAG,
						"Will not remove expired contents as the update mode is not enabled.");

			} else {
				// Get id of articles to remove
				List<Integer> articles = DataModel.getInstance()
						.getArticlesToDelete_DB(true);

				int count = articles.size();
				Log.d(BORRAR_TAG, "Removing " + count + " expired contents");
				// Delete all files related to this article
				for (int i = 0; i < count; i++) {
					int page_id = articles.get(i);

					Log.d(BORRAR_TAG, "Deleting expired contents for:" + page_id);

					// if the article exists
					Article article = DataModel.getInstance().getArticle(
							page_id);
					if (article != null) {
						// Get the book to retrieve images
						Book book = DataModel.getInstance().getBook(article);
						if (book != null) {
							int book_id = book.book;

							// Delete thumbnail
							File thumbnail = Utils.getImageLowFile(context,
									book_id, page_id);
							if (thumbnail != null) {
								Log.d(BORRAR_TAG, "Deleting thumbnail for "
										+ page_id + " " + thumbnail);
								if (thumbnail.exists()) {
									thumbnail.delete();
								}
							}

							// Delete image
							File image = Utils.getImageFile(context, book_id,
									page_id);
							if (image != null) {
								Log.d(BORRAR_TAG, "Deleting image for "
										+ page_id + " " + image.getAbsolutePath());
								if (image.exists()) {
									image.delete();
								}
							}

							// Delete pdf
							File pdf = Utils.getPDFFile(context, book_id,
									page_id);
							if (pdf != null) {
								Log.d(BORRAR_TAG, "Deleting pdf for " + page_id
										+ " " + pdf.getAbsolutePath());
								if (pdf.exists()) {
									pdf.delete();
								}
							}

							// Delete video
							File video = Utils.getVideoFile(context, book_id,
									page_id);
							if (video != null) {
								Log.d(BORRAR_TAG, "Deleting video for "
										+ page_id + " " + video.getAbsolutePath());
								if (video.exists()) {
									video.delete();
								}
							}
						}
					}

				}

				// Clear the database with deleted info
				DataModel.getInstance().clearArticlesToDelete_DB(true);

				Log.d(BORRAR_TAG, "All expired contents have been removed");
			}
		} catch (Exception e) {
			Log.e(BORRAR_TAG, e.getMessage());
		}

	}
	
	/** **************************************************** */

	// GETTER =================================================================
	public MiniAtlasDB getMiniAtlasDB (){
		return mMiniAtlasDB;
	}

	public ArrayList<Article> getAllArticles (){
		return mArticles;
	}
}
