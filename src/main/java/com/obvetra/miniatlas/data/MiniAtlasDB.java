/*
 * Reads books, chapters and pages from an SQLite database and loads them into the DataModel
 * instance returned by getInstance. Each of its three fill queries is filtered by a level ceiling
 * taken from the constructor's professional flag. Each fill method runs one query and builds a
 * list in cursor order plus a TreeMap keyed by numeric ID. It hands both to DataModel and closes
 * the cursor in a finally block. findArticles searches the article list that fillArticles stored
 * rather than the database, so fillArticles must run first for a search to find anything.
 */
package com.obvetra.miniatlas.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.helpers.StaticDatabaseHelper;
import com.obvetra.miniatlas.utilities.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class MiniAtlasDB {

	/**
	 * The _COLUMN forms are qualified with the table name because the queries join tables that
	 * share column names such as Libro, Capitulo and Nombre.
	 */
	static final String BOOK_TABLE = "Libros";
	static final String BOOK_TABLE_BOOK = "Libro";
	static final String BOOK_TABLE_BOOK_COLUMN = "Libros." + BOOK_TABLE_BOOK;
	static final String BOOK_TABLE_NAME = "Nombre";
	static final String BOOK_TABLE_NAME_COLUMN = BOOK_TABLE + "."	+ BOOK_TABLE_NAME;
	static final String BOOK_TABLE_SPECIALITY = "Especialidad";
	static final String BOOK_TABLE_SPECIALITY_COLUMN = BOOK_TABLE + "." + BOOK_TABLE_SPECIALITY;

	static final String CHAPTER_TABLE = "Capitulos";
	static final String CHAPTER_TABLE_BOOK = "Libro";
	static final String CHAPTER_TABLE_BOOK_COLUMN = CHAPTER_TABLE + "." + CHAPTER_TABLE_BOOK;
	static final String CHAPTER_TABLE_CHAPTER = "Capitulo";
	static final String CHAPTER_TABLE_CHAPTER_COLUMN = CHAPTER_TABLE + "." + CHAPTER_TABLE_CHAPTER;
	static final String CHAPTER_TABLE_NAME = "Nombre";
	static final String CHAPTER_TABLE_NAME_COLUMN = CHAPTER_TABLE + "." + CHAPTER_TABLE_NAME;
	static final String CHAPTER_TABLE_PROFESSIONAL = "Profesional";
	static final String CHAPTER_TABLE_PROFESSIONAL_COLUMN = CHAPTER_TABLE + "." + CHAPTER_TABLE_PROFESSIONAL;

	static final String ARTICLE_TABLE = "Paginas";
	static final String ARTICLE_TABLE_CHAPTER = "Capitulo";
	static final String ARTICLE_TABLE_CHAPTER_COLUMN = "Paginas." + ARTICLE_TABLE_CHAPTER;
	static final String ARTICLE_TABLE_PAGE = "Pagina";
	static final String ARTICLE_TABLE_PAGE_COLUMN = "Paginas." + ARTICLE_TABLE_PAGE;
	static final String ARTICLE_TABLE_FORMAT = "Formato";
	static final String ARTICLE_TABLE_FORMAT_COLUMN = "Paginas." + ARTICLE_TABLE_FORMAT;
	static final String ARTICLE_TABLE_TITLE = "Titulo";
	static final String ARTICLE_TABLE_TITLE_COLUMN = "Paginas." + ARTICLE_TABLE_TITLE;
	static final String ARTICLE_TABLE_TEXT = "Texto";
	static final String ARTICLE_TABLE_TEXT_COLUMN = "Paginas." + ARTICLE_TABLE_TEXT;
	static final String ARTICLE_TABLE_REFERENCES = "Referencias";
	static final String ARTICLE_TABLE_REFERENCES_COLUMN = "Paginas." + ARTICLE_TABLE_REFERENCES;
	static final String ARTICLE_TABLE_LINK = "Link";
	static final String ARTICLE_TABLE_LINK_COLUMN = "Paginas." + ARTICLE_TABLE_LINK;

	public static final String WORD_SEARCH_COLUMN = "WordSearch";

	/**
	 * Links book IDs to group values; fillBooks joins this table only when a filter string is
	 * given.
	 */
	static final String ELEARNING_TABLE = "E_Libros";
	static final String ELEARNING_TABLE_BOOK = "E_Libros.Libros";
	static final String ELEARNING_TABLE_GROUP = "E_Libros.Grupo";

	public static final String PROFESIONAL_COLUMN = "Profesional";
	/**
	 * Selection fragments with ? placeholders. QUERY_FINAL begins with AND, so it has to follow
	 * another condition such as QUERY_MATCH.
	 */
	public static final String QUERY_MATCH = WORD_SEARCH_COLUMN + " LIKE ?";
	public static final String QUERY_FINAL = " AND " + PROFESIONAL_COLUMN + " <= ?";

	static final String BORRAR_TABLE = "Borrar";
	static final String BORRAR_TABLE_PAGE = "Pagina";

	/**
	 * Drops the three content tables if they exist; the three statements are held in one string,
	 * separated by semicolons and newlines.
	 */
	static final String CLEANUP_SQL =
		"DROP TABLE IF EXISTS Libros;\n"+
		"DROP TABLE IF EXISTS Capitulos;\n"+
		"DROP TABLE IF EXISTS Paginas;";

	public static final String TAG = MiniAtlasDB.class.getSimpleName();
	private Context mContext;
	private SQLiteDatabase mDB;
	private StaticDatabaseHelper mStaticDatabaseHelper;
	/**
	 * Either "1" or "0". It is bound as the ceiling in every Profesional <= ? condition, so the
	 * professional flag raises the highest level shown from 0 to 1.
	 */
	private String mProfessionalParameter;

	public MiniAtlasDB(Context context, boolean isProfessional, StaticDatabaseHelper staticDatabaseHelper){
		mContext = context;
		mStaticDatabaseHelper = staticDatabaseHelper;
		// The database handle is opened once here and kept for the object's lifetime; every fill
		// method queries this same handle.
		mDB = mStaticDatabaseHelper.getReadableDatabase();
		mProfessionalParameter = isProfessional ? "1" : "0";
	}

	/**
	 * Fill the book list
	 */
	public void fillBooks(final String optElearningFilterBooksByPassword) {
		Cursor cursor = null;
		final String method = "fillBooks()";
		Log.d(TAG, method + " elearning=" + (optElearningFilterBooksByPassword != null));

		// The three-way join keeps only books that have a chapter within the level ceiling, and
		// that chapter must have at least one page. Grouping by book returns one row per book, and
		// HAVING COUNT(*) keeps each group with a non-zero count.
		if (optElearningFilterBooksByPassword == null) {
			cursor = mDB.query("Libros, Capitulos, Paginas", new String[] { BOOK_TABLE_BOOK_COLUMN,	BOOK_TABLE_NAME_COLUMN, BOOK_TABLE_SPECIALITY_COLUMN }, CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ? AND " + BOOK_TABLE_BOOK_COLUMN + " = " + CHAPTER_TABLE_BOOK_COLUMN + " AND " + CHAPTER_TABLE_CHAPTER_COLUMN + " = " + ARTICLE_TABLE_CHAPTER_COLUMN, new String[] { mProfessionalParameter },
					BOOK_TABLE_BOOK_COLUMN, "COUNT(*)", null, null);
		} else {
			Log.d(method, "User ElearningFilter TODO");

			// Adds E_Libros to the join, so only books whose group there equals the given string
			// are returned. The bound values must stay in the same order as the two ? marks: level
			// first, then group.
			final String where = CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ?"
					+ " AND " + BOOK_TABLE_BOOK_COLUMN +	" = " + ELEARNING_TABLE_BOOK + " AND " + ELEARNING_TABLE_GROUP + " = ?"
					+ " AND " + BOOK_TABLE_BOOK_COLUMN +	" = " + CHAPTER_TABLE_BOOK_COLUMN
					+ " AND " + CHAPTER_TABLE_CHAPTER_COLUMN + " = " + ARTICLE_TABLE_CHAPTER_COLUMN;
			cursor = mDB.query("Libros, Capitulos, Paginas, E_Libros", new String[] { BOOK_TABLE_BOOK_COLUMN,	BOOK_TABLE_NAME_COLUMN, BOOK_TABLE_SPECIALITY_COLUMN }, where, new String[] { mProfessionalParameter, optElearningFilterBooksByPassword },	BOOK_TABLE_BOOK_COLUMN, "COUNT(*)", null, null);
		}
		// Once the try is entered, the cursor is closed even if building the lists or updating
		// DataModel throws.
		try {
			ArrayList<Book> books = new ArrayList<Book>();
			TreeMap<Integer, Book> booksByID = new TreeMap<Integer, Book>();

			Book book;
			int bookID;
			String name;
			String speciality;
			// Columns are read by position and must follow the projection order: ID, name,
			// speciality.
			while (cursor.moveToNext()) {
				bookID = cursor.getInt(0);
				name = cursor.getString(1);
				speciality = cursor.getString(2);
				book = new Book(bookID, name, speciality);

				books.add(book);
				booksByID.put(bookID, book);
			}

			// Both collections in DataModel are replaced wholesale on each call, not merged.
			DataModel.getInstance().setBooks(books);
			DataModel.getInstance().setBooksID(booksByID);

		} finally {
			cursor.close();
		}
	}

	/**
	 * Fill the chapter array by getting data from the DB.
	 */
	public void fillChapters() {
		// The join keeps only chapters with at least one page, and grouping by chapter returns a
		// single row for each chapter number that passes the level filter.
		Cursor cursor = mDB.query(
				CHAPTER_TABLE + ", " + ARTICLE_TABLE,
				new String[] { CHAPTER_TABLE_BOOK_COLUMN, CHAPTER_TABLE_CHAPTER_COLUMN, CHAPTER_TABLE_NAME_COLUMN, CHAPTER_TABLE_PROFESSIONAL_COLUMN},
					CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ? AND " + CHAPTER_TABLE_CHAPTER_COLUMN + " = " + ARTICLE_TABLE_CHAPTER_COLUMN,
				new String[] { mProfessionalParameter },
				CHAPTER_TABLE_CHAPTER_COLUMN, "COUNT(*) > 0", null, null);
		try {

			// The list is presized from the row count, which after grouping is one row per chapter
			// number.
			ArrayList<Chapter> chapters = new ArrayList<Chapter>(cursor.getCount());
			TreeMap<Integer, Chapter> chaptersByID = new TreeMap<Integer, Chapter>();

			Chapter chapter;
			int book;
			int chapterID;
			String name;
			String profesional;
			while (cursor.moveToNext()) {
				book = cursor.getInt(0);
				chapterID = cursor.getInt(1);
				name = cursor.getString(2);
				// The level is read as a string, as Chapter stores it.
				profesional = cursor.getString(3);
				chapter = new Chapter(book, chapterID, name, profesional);

				chapters.add(chapter);
				// Keyed by chapter number alone, matching the grouping, so a lookup needs no book
				// number.
				chaptersByID.put(chapterID, chapter);
			}

			DataModel.getInstance().setChapters(chapters);
			DataModel.getInstance().setChapterID(chaptersByID);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Fill articles list by getting data from the database
	 */
	public void fillArticles() {
		ArrayList<Integer> imageIDs = new ArrayList<Integer>();
		ArrayList<Integer> imageLowIDs = new ArrayList<Integer>();
		Cursor cursor = null;
		ArrayList<Article> articles = new ArrayList<Article>();
		TreeMap<Integer, Article> articlesByID = new TreeMap<Integer, Article>();

		// An app resource decides whether the Link column exists and is selected. When it does
		// not, every article gets an empty partialLink.
		boolean hasLinkField = mContext.getResources().getBoolean(R.bool.remote_db_has_link_field);
		if (hasLinkField) {
			cursor = mDB.query(
					ARTICLE_TABLE + ", " + CHAPTER_TABLE,
					new String[] { ARTICLE_TABLE_CHAPTER_COLUMN,	ARTICLE_TABLE_PAGE_COLUMN, ARTICLE_TABLE_FORMAT,
								ARTICLE_TABLE_TITLE_COLUMN, ARTICLE_TABLE_TEXT_COLUMN, ARTICLE_TABLE_REFERENCES_COLUMN,
								ARTICLE_TABLE_LINK_COLUMN }, 
					 CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ? AND "
							+ CHAPTER_TABLE_CHAPTER_COLUMN + " = "+ ARTICLE_TABLE_CHAPTER_COLUMN,
					new String[] { mProfessionalParameter }, null, null, null, null);
		}else{
			cursor = mDB.query(
					ARTICLE_TABLE + ", " + CHAPTER_TABLE,
					new String[] { ARTICLE_TABLE_CHAPTER_COLUMN, ARTICLE_TABLE_PAGE_COLUMN, ARTICLE_TABLE_FORMAT, ARTICLE_TABLE_TITLE_COLUMN, ARTICLE_TABLE_TEXT_COLUMN, ARTICLE_TABLE_REFERENCES_COLUMN },
					 CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ? AND " 	+ CHAPTER_TABLE_CHAPTER_COLUMN	+ " = "+ ARTICLE_TABLE_CHAPTER_COLUMN,
					new String[] { mProfessionalParameter }, null, null, null, null);
		}
		try {

			// Whether video pages are shown at all
			Boolean videoEnabled = mContext.getResources().getBoolean(R.bool.ENABLE_VIDEO);

			int chapter;
			int page;
			int format;
			String title;
			String text;
			String references;
			String link;
			// Index 6 exists only in the projection that includes the link column, hence the guard
			// below.
			while (cursor.moveToNext()) {
				chapter = cursor.getInt(0);
				page = cursor.getInt(1);
				format = cursor.getInt(2);
				title = cursor.getString(3);
				text = cursor.getString(4);
				references = cursor.getString(5);
				if (hasLinkField) {
					link = cursor.getString(6);
				} else {
					link = "";
				}

				// When video is disabled, rows with format 2 are dropped before anything is built,
				// so they reach neither the article collections nor the image lists.
				if (!videoEnabled && format == 2)
					continue;

				Article.articleType type;
				// Codes outside 0, 2, 3 and 5 (for example 1 or 4) fall back to IMAGE_0.
				switch (format){
					case 0: type = Article.articleType.IMAGE_0; break;
					case 2: type = Article.articleType.VIDEO_2; break;
					case 3: type = Article.articleType.PDF_3;   break;
					case 5: type = Article.articleType.LINK_5;  break;
					default:type = Article.articleType.IMAGE_0;
				}

				Article article = new Article(chapter, page, type, title, text, references, link);

				articles.add(article);
				// Keyed by page alone. A later row with the same page number replaces the earlier
				// one in the map, while both stay in the list.
				articlesByID.put(page, article);

				// We add the image resource IDs of the page to the arrays.
				int imageID = Utils.getImageResource(mContext, page);
				int imageLowID = Utils.getImageLowResource(mContext, page);

				// Only add the IDs when both the image and its low resolution version exist
				if (!(imageID == 0 || imageLowID == 0)){
					// These two lists stay parallel: position i in each refers to the same page.
					// Because pages missing either resource are skipped, their positions do not
					// line up with the article list.
					imageIDs.add(imageID);
					imageLowIDs.add(imageLowID);
				}
			}

		// Published only after every row has been read, so a failure while reading leaves
		// DataModel with its previous contents.
		DataModel.getInstance().setArticles(articles);
		DataModel.getInstance().setArticlesID(articlesByID);

		DataModel.getInstance().setmImageIDs(imageIDs);
		DataModel.getInstance().setmImageLowIDs(imageLowIDs);

		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Finds articles containing a certain text in their title, references or text.
	 * 
	 * @param text
	 *            The text to find; several terms may be separated by '&'.
	 * 
	 * @return The articles.
	 */
	public List<Article> findArticles(String text){
		// Splitting on & turns "heart&lung" into two terms. An article matches a field when that
		// field contains any one of the terms.
		ArrayList<Article> parcialFoundArticles = new ArrayList<Article>();
		String [] findTextArray = text.split("&");
		// ** SEARCH BY TITLE **
		
			// Now we load the return value. We search the same way for each field.
			for (Article article : DataModel.getInstance().getAllArticles()) {
				// contains relies on Article.equals, which compares chapter and page only. An
				// article already found by title is not tested again in the later passes, so title
				// matches come first, then references, then text.
				if (!parcialFoundArticles.contains(article)){
					// The term loop does not stop after a match, so an article matching two terms
					// is added twice. The LinkedHashSet at the end removes these repeats.
					for (String t : findTextArray){
						// Both sides are lowercased with the default locale and stripped of
						// accents, so the term "cornea" matches the title "Córnea".
						if (removeDiacriticalMarks(article.title.toLowerCase(Locale.getDefault())).contains(
							removeDiacriticalMarks(t.toLowerCase(Locale.getDefault())))){
							// The new Article equals its source, because equality looks only at
							// chapter and page.
							parcialFoundArticles.add(
								new Article(article.chapter, article.page,
									article.format, article.title,
									article.text, article.references,
									article.partialLink));
						}
					}				
				}
			}
		
		// ** SEARCH BY REFERENCES ** 
			
			for (Article article : DataModel.getInstance().getAllArticles()) {
				if (! parcialFoundArticles.contains(article)){
					for (String t : findTextArray){
						// This pass checks references, and only for articles the title pass did
						// not add.
						if (removeDiacriticalMarks(article.references.toLowerCase(Locale.getDefault())).contains(
							removeDiacriticalMarks(t.toLowerCase(Locale.getDefault())))){
							parcialFoundArticles.add(new Article(article.chapter, article.page,
							article.format, article.title,
							article.text, article.references,
							article.partialLink));
						}
					}
				}				
			}
		
		// ** SEARCH BY TEXT ** 

			for (Article article : DataModel.getInstance().getAllArticles()) {
				if (! parcialFoundArticles.contains(article)){
					for (String t : findTextArray){
						// This pass checks body text, and only for articles neither earlier pass
						// added.
						if (removeDiacriticalMarks(article.text.toLowerCase(Locale.getDefault())).contains(
							removeDiacriticalMarks(t.toLowerCase(Locale.getDefault())))){
							parcialFoundArticles.add(new Article(article.chapter, article.page,
							article.format, article.title,
							article.text, article.references,
							article.partialLink));
						}
					}
				}				
			}
			
		// Removes repeated articles while keeping the order in which they were first found.
		return new ArrayList<Article>(new LinkedHashSet<Article>(parcialFoundArticles));
	}
	
	private String removeDiacriticalMarks(String string) {
	    // NFD splits an accented letter into its base letter plus a combining mark, and the regex
	    // deletes runs of marks from the Combining Diacritical Marks block. For example, "é"
	    // becomes "e".
	    return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}	
}
