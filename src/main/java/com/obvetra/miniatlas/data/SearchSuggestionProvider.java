package com.obvetra.miniatlas.data;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import com.obvetra.miniatlas.helpers.StaticDatabaseHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Content provider for search suggestions, built from the words of the book's pages; only query
 * does any work, while delete, getType, insert and update do nothing.
 */
public class SearchSuggestionProvider extends ContentProvider implements ContextHandler
{
	static final class DatabaseHelper extends SQLiteOpenHelper
	{
		private Context mContext;
		
		public static final String DATABASE_NAME = "search_suggestions.db";
		public static final int DATABASE_VERSION = 1;
		
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
			mContext = context;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			//
			// Actualizamos la lista de palabras
			//
			
			// Las palabras se mantienen en las siguientes estructuras:
			//		- Mapa de palabras -> Ocurrencias (para calcular el numero de veces que se repite cada palabra en el documento)
			//		- Conjunto de palabras que aparecen en capítulos no profesionales
			// , a partir del mapa se genera una lista ordenada por numero de ocurrencias y luego alfabéticamente

			
			// Obtenemos el modelo de datos de la aplicación
			DataModel.getInstance();
			
			// Estructuras auxiliares para calcular las palabras
			TreeMap<String, Integer> words = new TreeMap<String, Integer>();
			// Holds every word seen in at least one chapter whose Profesional flag is 0;
			// membership later decides the word's Profesional column.
			TreeSet<String> nonProfessionalWords = new TreeSet<String>();
			
			// Máximo número de ocurrencias
			int maximum = 1;
			
			// Accedemos a la base de datos interna del libro, lo hacemos en un synchronized
			synchronized ( StaticDatabaseHelper.class )
			{
				StaticDatabaseHelper staticDatabaseHelper = new StaticDatabaseHelper(mContext);
				try
				{
					SQLiteDatabase staticDatabase = staticDatabaseHelper.getReadableDatabase();
					Cursor cursor = null;
					try
					{
						// Distinct join of pages with their chapters, so identical title, text and
						// flag rows are read once.
						cursor = staticDatabase.query(true, "Paginas, Capitulos", new String[]{"Paginas.Titulo", "Paginas.Texto", "Capitulos.Profesional"}, "Paginas.Capitulo = Capitulos.Capitulo", null, null, null, null, null);
						while ( cursor.moveToNext() )
						{
							String title = cursor.getString(0);
							String text = cursor.getString(1);
							// Only the first whitespace-separated token of the flag is parsed; a
							// blank value throws NoSuchElementException and a non-numeric one
							// NumberFormatException.
							int profesional = Integer.parseInt(new StringTokenizer(cursor.getString(2)).nextToken()); // Obtenemos el primer token y lo convertimos a int
							
							// Separadores de palabras
							StringTokenizer tokenizer = new StringTokenizer(title + " " + text, " \t\n\r.,;:-_()'\"{}+*[]!·$%&/=?¿ºª\\¬¢#@¤|”“");  
							// Title and text are split together, so words in titles also add to
							// the counts; lowercasing uses the device default locale.
							while ( tokenizer.hasMoreTokens() )
							{
								// Obtenemos la palabra actual, a minusculas
								String word = tokenizer.nextToken().toLowerCase();
								
								// Actualizamos el contador de ocurrencias
								Integer occurrences = 0;
								occurrences = words.get(word);
								if (occurrences == null)
									occurrences = 0;
								occurrences = occurrences + 1;
								
								// Actualizamos el numero máximo de ocurrencias, si estamos sobrepasándolo
								if (maximum < occurrences)
									maximum = occurrences;
								
								// Actualizamos la palabra en el mapa de ocurrencias
								words.put(word, occurrences);
								
								// Marcamos la palabra para indicar si es profesional o no
								if (profesional == 0)
									nonProfessionalWords.add(word); // Usaremos este conjunto para marcar la palabra como no profesional
							}
						}
					}
					finally
					{
						// Cerramos el cursor y la base de datos
						if (cursor != null)
							cursor.close();
						staticDatabase.close();
					}
				}
				finally
				{
					// Cerramos el Helper
					staticDatabaseHelper.close();
				}
			}
			
			// Creamos la lista, ordenada por ocurrencias de mayor a menor
			ArrayList<String> wordsOrdered = new ArrayList<String>(words.size());
			// Walks counts from the highest down to 1; TreeMap iterates keys alphabetically, so
			// ties stay alphabetical. Example: {a:1, b:2, c:2} gives b, c, a.
			for ( ; maximum > 0; maximum--)
				for ( Map.Entry<String, Integer> current : words.entrySet() )
					if ( current.getValue() == maximum )
						wordsOrdered.add(current.getKey());
			
			// Accedemos a la base de datos, lo hacemos en un synchronized
			synchronized (DatabaseHelper.class)
			{
				// Borramos la tabla indice, si existe
				db.execSQL(DROP_TABLE);
				
				// Creamos la tabla índice
				db.execSQL(CREATE_TABLE);
				
				// Actualizamos la tabla índice
				int row_id = 0;
				// One ContentValues object is reused; every column is put again on each row, so no
				// value carries over from the previous word.
				ContentValues cv = new ContentValues();
				for (String w : wordsOrdered)
				{
					int occurrences = words.get(w);
					// A word found in any flag-0 chapter gets 0, otherwise 1; QUERY_FINAL then
					// shows flag-1 words only to professional users.
					int profesional = nonProfessionalWords.contains(w) ? 0 : 1;
					String wordWithoutDiacriticalMarks;
					try
					{
						// The accent-free form goes to WordSearch, which is what queries match;
						// the shown text and the submitted query keep the accents.
						wordWithoutDiacriticalMarks = removeDiacriticalMarks(w);
					}
					catch (Exception e)
					{
						// Si no podemos eliminar los diacríticos, no se hace nada
						wordWithoutDiacriticalMarks = w;
					}
					// _ID is the word's rank by occurrences, starting at 0.
					cv.put( BaseColumns._ID, row_id );
					cv.put( SearchManager.SUGGEST_COLUMN_TEXT_1, w );
					cv.put( WORD_SEARCH_COLUMN, wordWithoutDiacriticalMarks );
					cv.put( OCURENCES_COLUMN, occurrences );
					cv.put( SearchManager.SUGGEST_COLUMN_QUERY, w );
					cv.put( PROFESIONAL_COLUMN, profesional );
					db.insert( TABLE_NAME, null, cv );
					row_id++;
				}
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE words IF EXISTS");
			
			onCreate(db);
		}
	};
	
	// Database fields
	public static final String OCURENCES_COLUMN = "OCURENCES";
	public static final String WORD_SEARCH_COLUMN = "WordSearch";
	public static final String PROFESIONAL_COLUMN = "Profesional";
	public static final String TABLE_NAME = "words";
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + 
		"(" +
			BaseColumns._ID + " INTEGER, " +
			SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT, " +
			WORD_SEARCH_COLUMN + " TEXT, " +
			OCURENCES_COLUMN + " INT, " +
			SearchManager.SUGGEST_COLUMN_QUERY + " TEXT, " +
			PROFESIONAL_COLUMN + " INTEGER" +
		")";
	public static final String DROP_TABLE =
		"DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * The full selection is "(WordSearch LIKE ?) AND Profesional <= ?", with the pattern first and
	 * the flag second.
	 */
	public static final String QUERY_MATCH = WORD_SEARCH_COLUMN + " LIKE ?";
	public static final String QUERY_FINAL = " AND " + PROFESIONAL_COLUMN + " <= ?";


	/**
	 * Static, so one helper and one open database are shared by every provider instance.
	 */
	private static DatabaseHelper mDatabaseHelper;
	private static SQLiteDatabase mDatabase;

	/**
	 * Only the helper is made here; the words table is built the first time the database is
	 * opened, through DatabaseHelper.onCreate.
	 */
	@Override
	public final boolean onCreate()
	{
		if ( mDatabaseHelper == null )
			mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	protected final void finalize() throws Throwable
	{
		if ( mDatabase != null )
			mDatabase.close();
		mDatabaseHelper.close();
		super.finalize();
	}
	
	
	/**
	 * Obtiene la base de datos a utilizar en las búsquedas
	 * @return Data base de búsquedas
	 */
	public static SQLiteDatabase getDatabase()
	{
		if ( mDatabase == null )
		{
			synchronized ( SearchSuggestionProvider.class )
			{
				if ( mDatabase == null )
					mDatabase = mDatabaseHelper.getReadableDatabase();
			}
		}
		return mDatabase;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// build the search pattern and the selection query
		String query = uri.getLastPathSegment();
		// Lowercased like the stored words; '%' turns it into a prefix match, so "Cor" becomes
		// "cor%".
		query = query.toLowerCase();
		query = query + "%";		// % is wildcard in sqlite

		// A professional user passes 1, so Profesional <= 1 matches every row; other users pass 0
		// and see only flag-0 words.
		int profesional = DataModel.getInstance().isProfessional() ? 1 : 0;
		String prof_selection = Integer.toString(profesional);

		String wordWithoutDiacriticalMarks;
		try
		{
			// Accents are stripped here too, so "corazó" and "corazo" match the same stored
			// "corazon".
			wordWithoutDiacriticalMarks = removeDiacriticalMarks(query);
		}
		catch (Exception e)
		{
			// Si no podemos eliminar los diacríticos, no se hace nada
			wordWithoutDiacriticalMarks = query;
		}

		// Search patterns
		ArrayList<String> tokenizedQuery = new ArrayList<String>();
		tokenizedQuery.add(wordWithoutDiacriticalMarks);

		// Build sql query
		selection = QUERY_MATCH;
		selection = "(" + selection + ")";
		selection += QUERY_FINAL;

		// Arguments must follow the placeholder order: patterns first, then the flag last.
		String[] queryWords = new String[tokenizedQuery.size() + 1];
		for ( int index = 0; index < tokenizedQuery.size(); index++ )
			queryWords[index] = tokenizedQuery.get(index);
		queryWords[tokenizedQuery.size()] = prof_selection;

		// query sqlite db
		String orderBuilder = OCURENCES_COLUMN + " DESC";
		if ( mDatabase == null )
		{
			synchronized ( SearchSuggestionProvider.class )
			{
				if ( mDatabase == null )
					mDatabase = mDatabaseHelper.getReadableDatabase();
			}
		}
		Cursor cursor = mDatabase.query
		(
			true,						// distinct rows only
			TABLE_NAME,					// The table name to compile the query against. 
			new String[] {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_QUERY
			},							// columns
			selection,					// WHERE
			queryWords,					// selectionArgs
			null, 						// groupBy
			null, 						// having
			orderBuilder,				// orderBy
			null						// limit
		);

		return cursor;
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public final String getType(Uri uri)
	{
		return null;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	/**
	 * Elimina los diacríticos de la palabra proporcionada
	 * @param word Palabra de la que eliminar los diacríticos
	 * @return Cadena modificada
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String removeDiacriticalMarks(String word)
	{
		// NFD splits each accented letter into its base letter plus combining marks, which the
		// regex then removes: "canción" becomes "cancion".
		return Normalizer.normalize(word, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
