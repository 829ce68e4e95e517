/*
 * Keeps one shared downloader that checks an Amazon S3 bucket for newer content, builds a queue of
 * remote keys to local file names, and fetches the database and media files into app storage.
 * checkForUpdates compares the updater object's date with the saved one and, when it is newer,
 * filters the listing into the queue and calls checkAndUpdateDatabase, which downloads and unzips
 * the database, waits for it, scans for missing images and saves the dates. downloadUpdate then
 * starts one transfer per queued key, and each finished transfer removes its key and saves the
 * queue to preferences. setDownloadData must supply the activity before the database step. A
 * separate static path starts a single download on an AsyncTask and reports to a listener.
 */
package com.obvetra.miniatlas;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Shared through getInstance; the queue, UI targets, update flags and listeners are instance state
 * used across the check and download calls.
 */
public class AmazonS3Utils {
	public static final String TAG = "XMINIATLAS.AmazonS3";
	public static final boolean DEBUG_FORCE_REDOWNLOAD_DB = false;

	/**
	 * Created on the first getInstance call and kept for the process.
	 */
	private static AmazonS3Utils sInstance = null;

	/**
	 * Maps S3 key to a local relative file name; insertion order keeps downloads in listing order,
	 * and entries are removed as transfers finish.
	 */
	private LinkedHashMap<String, String> mImagesToDownload = new LinkedHashMap<String, String>();
	
	/**
	 * Both are set by setDownloadData and may be null until then; UI updates post to mActivity.
	 */
	private TextView mDownloadTextView = null;
	private Activity mActivity = null;

	/**
	 * Set by checkForUpdates and read in checkAndUpdateDatabase to decide whether the updater date
	 * is saved.
	 */
	private boolean mUpdate = false;
	/**
	 * Kept from the check so it can be saved only after the database and image work.
	 */
	private Date mNewTimeUpdater = null;

	public Download mDatabaseDownload = null;
	/**
	 * Volatile because the transfer thread writes it while the thread in checkAndUpdateDatabase
	 * polls it.
	 */
	private volatile boolean is_DB_unzipped = false;
	/**
	 * Set when the database transfer failed or its unzipping threw, so no new date is saved and the
	 * next check fetches the database again.
	 */
	private volatile boolean is_DB_failed = false;
	private OnFileDownloadedListener auxiliarListener = null;
	/**
	 * Keyed by caller, so registering again under the same key replaces the earlier listener.
	 */
	private HashMap<String, OnFileDownloadedListener> mListeners = new HashMap<String, OnFileDownloadedListener>();
	/**
	 * Lets only one delayed listener notification be pending at a time; cleared when one is posted
	 * and set again after it runs.
	 */
	private boolean mIsHandlerActive = true;
	/**
	 * Bound to the main looper, so the delayed onFileDownloaded calls run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static AmazonS3Utils getInstance (){
		if (sInstance == null) {
			sInstance = new AmazonS3Utils();
		}
		return sInstance;
	}

	/**
	 * Downloads one file from Amazon
	 * @param context
	 * @param isELearning
	 * @param bucketName
	 * @param remoteFileName
	 * @param onFileDownloadedListener
	 */
	public static void downloadRemoteFileAsync (
			Context context,
			boolean isELearning,
			String bucketName,
			String remoteFileName,
			OnFileDownloadedListener onFileDownloadedListener) {
		// get() blocks the caller until doInBackground returns; that method only starts the
		// transfer, so completion arrives later through the listener.
		try {
			DownloadRemoteFileTask task = new DownloadRemoteFileTask(
					context,
					bucketName,
					remoteFileName,
					onFileDownloadedListener,
					isELearning);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "").get();
		} catch (Exception ex) {
			// Any failure, including interruption of get(), is only printed, and the listener is
			// not called.
			ex.printStackTrace();
		}
	}

	/**
	 * Builds credentials from resource strings: the access key is read directly, and the secret is
	 * combined byte by byte from three resources with XOR.
	 */
	private static AWSCredentials genCredentials(Context context, boolean isELearning) {
		String secret0 = context.getString(R.string.amazon_secret_key_0);
		String secret1 = context.getString(isELearning ? R.string.openid_amazon_secret_key_1 : R.string.amazon_secret_key_1);
		String secret2 = context.getString(R.string.amazon_secret_key_2);

		// getBytes uses the platform default charset, as does new String(res) below.
		byte[] secret1Bytes = secret1.getBytes();

		byte[] secret0Bytes = secret0.getBytes();
		byte[] secret2Bytes = secret2.getBytes();
		// The result has secret1's byte length; secret0 and secret2 are used only at indexes they
		// cover.
		int length = secret1Bytes.length;
		// Step one: each secret1 byte is XORed with secret0 and then with secret2 where those
		// strings are long enough.
		for (int i = 0; i<length; ++i) {
			if (i < secret0Bytes.length) {
				secret1Bytes[i] = (byte) (secret1Bytes[i] ^ secret0Bytes[i]);
			}
			if (i < secret2Bytes.length) {
				secret1Bytes[i] = (byte) (secret1Bytes[i] ^ secret2Bytes[i]);
			}
		}
		// Step two: secret0 becomes secret0 XOR secret2 where both are long enough.
		for (int i = 0; i<length; ++i) {
			if (i < secret0Bytes.length && i < secret2Bytes.length) {
				secret0Bytes[i] = (byte) (secret0Bytes[i] ^ secret2Bytes[i]);
			}
		}
		byte[] res = new byte[length];
		// Step three XORs the two combined arrays; where all three cover index i the secret0 and
		// secret2 terms cancel, leaving secret1's byte, and indexes past either shorter string
		// stay zero.
		for (int i = 0; i<length; ++i) {
			if (i < secret0Bytes.length && i < secret2Bytes.length) {
				res[i] = (byte) (secret0Bytes[i] ^ secret1Bytes[i]);
			}
		}
		String recuperatedKey = new String(res);
		String accessKey = context.getString(isELearning ? R.string.openid_amazon_access_key : R.string.amazon_access_key);
		return new BasicAWSCredentials(accessKey, recuperatedKey);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden view gives up its layout space.
	 */
	public void setDownloadTextVisibility(boolean visibility){
		if(mDownloadTextView != null){
			if(visibility)
				mDownloadTextView.setVisibility(View.VISIBLE);
			else
				mDownloadTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes blocking network calls, so it belongs on a worker thread; returns mUpdate even when a
	 * later step threw after it was set.
	 */
	public boolean checkForUpdates(Context context){
		// Starts a fresh queue, dropping entries loaded earlier from preferences.
		mImagesToDownload = new LinkedHashMap<String, String>();
		
		DataModel dataModel = DataModel.getInstance();
		
		String updaterKey = context.getString(R.string.amazon_updater);
		String bucketName = context.getString(R.string.amazon_bucket);
		
		mUpdate = false;
		try {
			AmazonS3 amazonS3 = createAmazonS3Client(context, false);
			
			ObjectMetadata om = amazonS3.getObjectMetadata(bucketName,  updaterKey);
			mNewTimeUpdater = om.getLastModified();
			
			Date oldTimeUpdater = SharedPreferencesUtils.getLastModificationDateUpdater(context);
			// after() is strict: a remote date equal to the saved one means no update.
			if(mNewTimeUpdater.after(oldTimeUpdater)){
	        	Log.d("AmazonS3Utils", "checkForUpdate() [true]");
	        	mUpdate = true;
	        }
			else{
	        	Log.d("AmazonS3Utils", "checkForUpdate() [false]");
			}
			
			if (mUpdate) {
				// Listings come in pages; the loop below follows isTruncated until the last page.
				ObjectListing ol = amazonS3.listObjects (bucketName);
				// An empty size selects keys without @2x or @3x; otherwise a key must contain the
				// size text.
				String size = Utils.getImageSize(context);
				
				do {
					for (S3ObjectSummary os: ol.getObjectSummaries()) {
						String key = os.getKey();
						
						if(key.contains("logolink") &&
								((!Utils.isTablet(context) && !Utils.isTablet7(context) && !key.contains("iPad") && !key.contains("ipad")) ||
								((Utils.isTablet(context) || Utils.isTablet7(context)) && !key.contains("iPhone") && !key.contains("iphone"))) &&
								((size.equals("") && !key.contains("@2x") && !key.contains("@3x")) ||
								(!size.equals("") && key.contains(size))) &&
								(key.endsWith(".jpg") || key.endsWith(".png") || key.endsWith(".pdf") || key.endsWith(".m4v"))){
							Date lastModification = os.getLastModified();
	        				
	        				String page = Utils.keyToImageFilename(key);
							Date savedImageDate = dataModel.getPageImageLastModification(page);
	        				// Skips a key whose saved date is not older than the remote date and
	        				// whose file exists; e.g. saved 10:00 against remote 10:05 queues it
	        				// again.
	        				if (savedImageDate != null && !savedImageDate.before(lastModification) && Utils.existFile(context, page)) continue;
	        				
	        				mImagesToDownload.put(key, page);
						}
						else if(key.contains("ads") &&
								((!Utils.isTablet(context) && !Utils.isTablet7(context) && !key.contains("iPad") && !key.contains("ipad")) ||
								((Utils.isTablet(context) || Utils.isTablet7(context)) && !key.contains("iPhone") && !key.contains("iphone"))) &&
								((size.equals("") && key.contains("@2x") && !key.contains("@3x")) ||
								(!size.equals("") && key.contains(size))) &&
								(key.endsWith(".jpg") || key.endsWith(".png") || key.endsWith(".pdf") || key.endsWith(".m4v"))){
							// Same as logos except that with an empty size only @2x keys are
							// taken.
							Date lastModification = os.getLastModified();
	        				
	        				String page = Utils.keyToImageFilename(key);
							Date savedImageDate = dataModel.getPageImageLastModification(page);
	        				if (savedImageDate != null && !savedImageDate.before(lastModification) && Utils.existFile(context, page)) continue;

	        				mImagesToDownload.put(key, page);
						}//Banners are filtered here by device type and image size
						else if(key.contains("banners") && (key.endsWith(".jpg") || key.endsWith(".png") || key.endsWith(".txt") || key.endsWith(".pdf") || key.endsWith(".m4v"))){
							// Full tablets take any banner key while 7-inch tablets skip iPhone
							// keys; both then apply the size rule.
							if(Utils.isTablet(context) || (Utils.isTablet7(context) && (!key.contains("iPhone") && !key.contains("iphone")))){
								if((size.equals("") && key.contains("@2x") && !key.contains("@3x")) ||
								   (!size.equals("") && key.contains(size))){
									Date lastModification = os.getLastModified();

			        				String page = Utils.keyToImageFilename(key);
									Date savedImageDate = dataModel.getPageImageLastModification(page);
			        				if (savedImageDate != null && !savedImageDate.before(lastModification) && Utils.existFile(context, page)) continue;

			        				mImagesToDownload.put(key, page);
								}
							}else if(!Utils.isTablet(context) && !Utils.isTablet7(context) && !key.contains("iPad") && !key.contains("ipad")){
								// Phones take banner keys without iPad text and apply no size
								// rule.
								Date lastModification = os.getLastModified();

		        				String page = Utils.keyToImageFilename(key);
								Date savedImageDate = dataModel.getPageImageLastModification(page);
		        				if (savedImageDate != null && !savedImageDate.before(lastModification) && Utils.existFile(context, page)) continue;

		        				mImagesToDownload.put(key, page);
							}
						}
					}
				    if (ol.isTruncated()) {
				        ol = amazonS3.listNextBatchOfObjects (ol);
				    } else {
				        break;
				    }
				    
				} while (true);
				
				// Runs only when the updater changed; it also performs the image scan and saves
				// the dates.
				checkAndUpdateDatabase(context);
			}
		}
		catch(Exception e){
			// Errors are printed only; the return value keeps whatever mUpdate was set to.
			e.printStackTrace();
		}
		
		return mUpdate;
	}

	/**
	 * Builds a new client on every call, with the endpoint read from a resource.
	 */
	public static AmazonS3 createAmazonS3Client (Context context, boolean isELearning) {
		AmazonS3 amazonS3 = new AmazonS3Client (genCredentials(context, isELearning));
		amazonS3.setEndpoint(context.getString(R.string.SERVER_BUCKET_REGION));
		return amazonS3;
	}
	
	public interface IOperationCompleted {
		public void run(boolean result);
	}
	
	/**
	 * Calls mActivity without a null check. It blocks the calling thread until the database is
	 * unzipped, so it must not run on the main thread. Timestamps are saved only after the wait
	 * and the image check. When the database is not newer, only the updater date is saved here.
	 */
	public void checkAndUpdateDatabase(Context context){
		String databaseKey = context.getString(R.string.amazon_database);
		String bucketName = context.getString(R.string.amazon_bucket);
		AmazonS3 amazonS3 = createAmazonS3Client(context, false);
		// Not caught here; when called from checkForUpdates a network error is caught there and
		// nothing is saved.
		ObjectMetadata om = amazonS3.getObjectMetadata(bucketName,  databaseKey);
		Date newSQLTime = om.getLastModified();
		Date oldSQLTime = SharedPreferencesUtils.getLastModificationDateDB(context);
		
		if(newSQLTime.after(oldSQLTime)){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(mDownloadTextView != null)
						mDownloadTextView.setText("Downloading Database...");
				}
			});
			
			// The TransferManager runs the transfer on its own threads, so this thread continues
			// at once.
			TransferManager transferManager = new TransferManager(createAmazonS3Client(context, false));
			Log.d("AS3","Downloading Database!!!!");
			GetObjectRequest objectRequest = new GetObjectRequest(bucketName, databaseKey);

			String filename = Utils.keyToFilename(databaseKey);

			// The cache path and name must match the ones rebuilt for unzipping inside the
			// listener. The flag is cleared first, so a later download in the same process waits too.
			is_DB_unzipped = false;
			is_DB_failed = false;
			// Starts the transfer into the external cache directory and keeps its handle for the
			// listener.
			mDatabaseDownload= transferManager.download(objectRequest, new File(context.getExternalCacheDir().getAbsolutePath(), filename));
			
			// synchronized so the transfer thread and the direct calls from the waiting loop
			// cannot unzip twice.
			ProgressListener unzipListener = new ProgressListener() {
				@Override
				public synchronized void progressChanged(ProgressEvent progressEvent) {
					// Listeners get every progress event, so the work happens only at isDone.
					// isDone is also true for failed or canceled transfers, which leave nothing to unzip.
					if(mDatabaseDownload.isDone() && !is_DB_unzipped){					
						try{
							// A failed or canceled transfer is turned into an exception so it is
							// marked as failed rather than unzipped.
							if(mDatabaseDownload.getState() != Transfer.TransferState.Completed)
								throw new Exception("Database download " + mDatabaseDownload.getState());
							mActivity.runOnUiThread(new Runnable() {	
								@Override
								public void run() {
									if(mDownloadTextView != null){
										mDownloadTextView.setVisibility(View.VISIBLE);
										mDownloadTextView.setText(context.getResources().getString(R.string.extracting_database));
										if(mActivity.findViewById(R.id.loading_layout) != null) // only the home screen has it
											mActivity.findViewById(R.id.loading_layout).setVisibility(View.GONE);
									}
								}
							});
							
							/*Database name*/
							String databaseFilename = Utils.getDBName(context);
							Log.d("AmazonS3Utils", context.getResources().getString(R.string.database_downloaded));
							
							/*Move to working directory and unzip*/
							File path = new File(context.getExternalCacheDir().getAbsolutePath(), filename);
							// Unzips the cached archive into the database file named by getDBName.
							Utils.unzipDatabase(context, path.getAbsolutePath(), databaseFilename);

							//Update the database
							DataModel.getInstance().fillDatabases_deprecated(context);

							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(mDownloadTextView != null)
										mDownloadTextView.setText(context.getResources().getString(R.string.database_ready));
								}
							});
						}catch(Exception ex){
							ex.printStackTrace();
							// Set before is_DB_unzipped so the waiting thread sees the failure
							// when it leaves the loop.
							is_DB_failed = true;
						}
						
						// The done flag is set last, after removing the listener, so the waiter
						// continues only when every step including failure marking is finished.
						mDatabaseDownload.removeProgressListener(this);
						is_DB_unzipped = true;
					}
				}
			};
			mDatabaseDownload.addProgressListener(unzipListener);
			// A small file can be done before the listener is added, and then no event comes.
			unzipListener.progressChanged(null);
			
			// Wait while DB_Is_Unzipped to continue
			Log.d(TAG, "BEFORE");  
			// Polls every 500 ms with no timeout, so this thread stays here until the transfer
			// reports done.
			while(!is_DB_unzipped){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A failed transfer can send its last event before it reports isDone.
				unzipListener.progressChanged(null);
			}
			Log.d(TAG, "AFTER");  
			
			// Adds missing book, chapter and image files to the queue and saves it to preferences.
			checkForUpdateImages(context);
			
			if(mUpdate && !is_DB_failed)//If we have an update in the updater note we save the new timestampt
				SharedPreferencesUtils.saveLastModificationDateUpdater(context, mNewTimeUpdater);
			
			// Saved only after the wait and only when the database arrived, so a stop before this
			// point or a failed download makes the next check download the database again.
			if(!is_DB_failed)
				SharedPreferencesUtils.saveLastModificationDateDB(context, newSQLTime);
			
			// Runs on this worker thread, not the UI thread, and even when the database step
			// failed.
			for (String key : mListeners.keySet()) {
				mListeners.get(key).onDBFileDownloaded();
			}
		}
		else if(mUpdate){
			// The pending queue is saved first, as checkForUpdateImages does on the branch above.
			SharedPreferencesUtils.saveAllFilesDownloaded(context, mImagesToDownload);
			// When the database is not newer and mUpdate is false, nothing is saved.
			SharedPreferencesUtils.saveLastModificationDateUpdater(context, mNewTimeUpdater);
		}
	}
	
	public void databaseDownloaded(){
	}
	
	/**
	 * Adds to the existing queue without clearing it; files are chosen only by presence on disk,
	 * not by date, and the result is true exactly when the queue is non-empty.
	 */
	public boolean checkForUpdateImages(Context context){
		boolean hasImages = false;
		
		String bucketName = context.getString(R.string.amazon_bucket);
		
		try {
			AmazonS3 amazonS3 = createAmazonS3Client(context, false);
			
			ObjectListing ol = amazonS3.listObjects (bucketName);
			String size = Utils.getImageSize(context);
			
			do {
				for (S3ObjectSummary os: ol.getObjectSummaries()) {
					String key = os.getKey();
					
					//All pages and all chapters; "_low", pdf and video files are taken whatever the size
					if((key.contains("books") || key.contains("chapters") || key.contains("images")) &&
					   (size.equals("") && !key.contains("@2x") && !key.contains("@3x") ||//NOT @2x or @3x
						!size.equals("") && key.contains(size) ||
						key.contains("_low") || key.endsWith(".pdf") || key.endsWith(".m4v"))) {
						
						// Narrows the match to the four downloadable extensions.
						if ((key.endsWith(".jpg") || key.endsWith(".png") || key.endsWith(".pdf") || key.endsWith(".m4v"))){

							//HERE WE FILTER FILES WHICH ARE NOT IN THE BOOK
							//FIRST CASE IGNORE IF BOOK NOT IN DATABASE OR CHAPTER IN THE BOOK DOESNT EXISTS
							if(mustIgnoreThisContentNotInDatabase(context, key)) {
								
								Log.d(TAG, "checkForUpdateRemoteContentsAsync() Content to ignore="+key);
								
							}

							//SECOND CASE IGNORE IF CHAPTER IS AN ALIAS OF ANOTHER CHAPTER
							else if(mustIgnoreThisContentBecauseItIsAnAlias(context, key)){

								Log.d(TAG, "checkForUpdateRemoteContentsAsync() Content to ignore (alias)="+key);

							}

							else{
								Log.d(TAG, "checkForUpdateRemoteContentsAsync() Content to download="+key);

								String page = Utils.keyToImageFilename(key);

								// Only existence is checked, so a changed remote file whose local
								// copy exists is not queued here.
								if (Utils.existFile(context, page)) continue;//CHECK IF EXIST

								Log.d("@BORRAR","Will download missing content = "+key);
								mImagesToDownload.put(key, page);
							}
						}
					}
				}
				
				if (ol.isTruncated()) {
					ol = amazonS3.listNextBatchOfObjects (ol);
				} else {
					break;
				}
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Saved even after an exception, holding whatever was gathered before it.
		SharedPreferencesUtils.saveAllFilesDownloaded(context, mImagesToDownload);
		return mImagesToDownload.size() > 0 ? true : hasImages;
	}

	/**
	 * Parses keys of the form images/<book>/<content>_...; e.g. images/12/345_low.jpg gives
	 * content 345 and asks isAliasArticleIndex; other prefixes are not ignored, and a key that
	 * fails to parse is ignored.
	 */
	public static boolean mustIgnoreThisContentBecauseItIsAnAlias(Context context, String contentName) {
		boolean ignore = false;
		try {
			if (contentName.startsWith("images/")) {
				String[] parts = contentName.split("/");
				int bookId = Integer.parseInt(parts[1]);
				int contentId = Integer.parseInt(parts[2].split("_|\\.")[0]);
				Log.d(TAG, "mustIgnoreThisContentBecauseItIsAnAlias() contentName="+contentName+" book="+bookId+" content="+contentId);
				ignore = Utils.isAliasArticleIndex(context, contentId);
			}
		} catch (Exception e) {
			Log.d(TAG, "mustIgnoreThisContentBecauseItIsAnAlias() unparseable contentName="+contentName);
			ignore = true;
		}
		return ignore;
	}

	/**
	 * Starts as ignored: non-images keys are kept, images keys are kept only when the book has
	 * that content, and a parse failure such as images/12/cover.jpg leaves the key ignored.
	 */
	public static boolean mustIgnoreThisContentNotInDatabase(Context context, String contentName) {
		boolean ignore = true;
		try {
			if (contentName.startsWith("images/")) {
				String[] parts = contentName.split("/");
				int bookId = Integer.parseInt(parts[1]);
				int contentId = Integer.parseInt(parts[2].split("_|\\.")[0]);
				Log.d(TAG, "mustIgnoreThisContentNotInDatabase() contentName="+contentName+" book="+bookId+" content="+contentId);
				boolean hasContentFor = DataModel.hasBookThisContent(context, bookId, contentId);
				if (hasContentFor)
					ignore = false;
			}
			else
				ignore = false;
		} catch (Exception e) {
			Log.d(TAG, "mustIgnoreThisContentNotInDatabase() unparseable contentName="+contentName);
		}
		return ignore;
	}

	/**
	 * With removeCheckedDownloads the saved queue replaces the in-memory one, so files finished in
	 * earlier runs are not fetched again.
	 */
	public void downloadUpdate(Context context, boolean removeCheckedDownloads){
		if(removeCheckedDownloads){
			mImagesToDownload = SharedPreferencesUtils.getAllFilesDownloaded(context);

			Log.d("AmazonS3Utils", "Checked downloads removed");
		}
		
		DataModel dataModel = DataModel.getInstance();
		
		String bucketName = context.getString(R.string.amazon_bucket);
		
		try{
			AmazonS3 amazonS3 = createAmazonS3Client(context, false);

			int numImages = mImagesToDownload.size();
			if(numImages > 0){
				
				if(mActivity != null){
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.d("AS3","Download visible");
							if(mActivity.findViewById(R.id.loading_layout) != null) // only the home screen has it
								mActivity.findViewById(R.id.loading_layout).setVisibility(View.GONE);
						}
					});

					
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.d("AS3","Download visible");
							mDownloadTextView.setVisibility(View.VISIBLE);
						}
					});
				}

				TransferManager transferManager = new TransferManager(createAmazonS3Client(context, false));
				
				// Transfer listeners remove keys from the map as files finish, so the loop
				// iterates over this copy instead of the map.
				ArrayList<String> keys = new ArrayList<String>();
				for (String key : mImagesToDownload.keySet()) {
					keys.add(key);
				}
				
				//And the downloading process starts here!
			 	for (String key : keys) {
					// One metadata request per key; its date is used only for ads, banners and
					// logolink keys.
					ObjectMetadata om = amazonS3.getObjectMetadata(bucketName,  key);
					Date lastModification = om.getLastModified();
			
					String filename = mImagesToDownload.get(key);
					
					
					File file;
					//Create dirs if there are subfolders in the filename
					if(filename.contains("/")){
						String[] chapter = filename.split("/");
	
						File dir = new File(context.getExternalFilesDir(null).getPath());
						for(int k = 0; k < chapter.length-1; k++){
							dir = new File(dir.getAbsolutePath()+"/"+chapter[k]);
							
							if(dir.mkdirs())
								Log.d("AS3","Dir["+dir.getAbsolutePath()+"] created");
						}
						filename = Utils.keyToFilename(filename);
						
						file = new File(dir.getAbsolutePath(), filename);
					}
					else{
						file = new File(context.getExternalFilesDir(null), filename);
					}
					//----------------------------------------------------------------
					
					Download download = transferManager.download(new GetObjectRequest(bucketName, key),file);
					// The listener updates the progress text and removes the key from the queue
					// when the transfer reports done.
					download.addProgressListener(new DownloadProgressListener(context, download, filename, key));
					
					// The date is recorded when the transfer starts, before it finishes.
					if (key.contains("ads") || key.contains("banners") || key.contains("logolink")) {
						dataModel.setPageImageLastModification(Utils.keyToImageFilename(key), lastModification);
					}
				}
			 	
			 	// Runs once all transfers are started, not when they finish.
			 	if(mActivity != null){
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mDownloadTextView.setVisibility(View.INVISIBLE);
						}
					});
			 	}
			}
		
			// Records the time of this check even when the queue was empty; skipped when an
			// exception escapes.
			SharedPreferencesUtils.saveCheckForUpdates(context, new Date());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Carries the values from one progress event to the UI thread; the format gets the file name,
	 * the percent and a literal percent sign.
	 */
	private class DownloadRunnable implements Runnable{
		private Context mContext;
		private String mFilename;
		private int mProgress;
		
		public DownloadRunnable(Context context, String filename, int progress){
			mContext = context;
			mFilename = filename;
			mProgress = progress;
		}
		
		@Override
		public void run() {
			if(mDownloadTextView != null)
				mDownloadTextView.setText(mContext.getString(R.string.amazon_download_string, mFilename, mProgress, "%"));
		}
	}
	
	/**
	 * One instance per file transfer; progress events arrive on transfer threads.
	 */
	private class DownloadProgressListener implements ProgressListener { 
		private Context mContext;
		private Download mDownload;
		private String mFilename;
		private String mImageKey;
		
		public DownloadProgressListener(Context context, Download download, String filename, String imageKey){
			mContext = context;
			mDownload = download;
			mFilename = filename;
			mImageKey = imageKey;
		}
		
		@Override
		public void progressChanged(ProgressEvent progressEvent) {
			// The percentage is truncated, e.g. 99.7 shows as 99.
			int progress = (int)mDownload.getProgress().getPercentTransferred();
			
			if(mActivity != null){
				mActivity.runOnUiThread(new DownloadRunnable(mContext, mFilename, progress));
			}
		
			// isDone also covers failed or canceled transfers, so their keys leave the saved queue
			// too.
			if(mDownload.isDone()){
				// Transfers complete on several threads at once.
				synchronized (AmazonS3Utils.this) {
					mImagesToDownload.remove(mImageKey);
					
					SharedPreferencesUtils.saveAllFilesDownloaded(mContext, mImagesToDownload);
				}
				
				// Batches notifications: the first finished file posts one callback 1 s later, and
				// files finishing within that second post none; e.g. finishes at 0.2 s and 0.5 s
				// give a single call at 1.2 s.
				if(mIsHandlerActive){
					mIsHandlerActive = false;
					mHandler.postDelayed(new Runnable() {
		
						@Override
						public void run() {
							// Each listener hears true only if the queue is empty when the delayed
							// callback runs.
							for (String key : mListeners.keySet()) {
								if(mImagesToDownload.size() > 0){
									mListeners.get(key).onFileDownloaded(false);
								}else{
									mListeners.get(key).onFileDownloaded(true);
								}
							}
							
							mIsHandlerActive = true;
						}
					}, 1000);
				}
			}
		}
	}

	/**
	 * Listeners receive both file and database events from this instance.
	 */
	public void registerOnFileDownloadedListeners(String key, OnFileDownloadedListener onFileDownloadedListeners){
		mListeners.put(key, onFileDownloadedListeners);
	}
	
	public void unregisterOnFileDownloadedListeners(String key){
		mListeners.remove(key);
	}
	
	public interface OnFileDownloadedListener {
		void onFileDownloaded(boolean allFilesDownloaded);
		void onDBFileDownloaded();
	}
	
	/**
	 * Must be called before checkAndUpdateDatabase, which posts to mActivity without checking it.
	 */
	public void setDownloadData(TextView textView, Activity activity){
		mDownloadTextView = textView;
		mActivity = activity;
	}

	/**
	 * Starts a single download into the external cache; the context must be an Activity when a
	 * listener is given, because results are posted through it.
	 */
	public static class DownloadRemoteFileTask extends AsyncTask<String, Integer, String>  {

		private Context mContext;
		private String mBucketName;
		private String mRemoteFileName;
		private OnFileDownloadedListener mOnFileDownloadedListener;
		private boolean mIsELearning;

		public DownloadRemoteFileTask(Context context,
				   String bucketName,
				   String remoteFileName,
				   OnFileDownloadedListener onFileDownloadedListener,
				   boolean isELearning) {
			mContext = context;
			mBucketName = bucketName;
			mRemoteFileName = remoteFileName;
			mOnFileDownloadedListener = onFileDownloadedListener;
			mIsELearning = isELearning;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The eLearning flag selects the other access key and secret resource.
				TransferManager transferManager = new TransferManager (createAmazonS3Client(mContext, mIsELearning));
				Log.d(TAG, "downloadRemoteFile() file="+mRemoteFileName);
				GetObjectRequest objectRequest = new GetObjectRequest (mBucketName, mRemoteFileName);
				final String filename = Utils.keyToFilename(mRemoteFileName);
				final Download download = transferManager.download (objectRequest, new File(mContext.getExternalCacheDir().getAbsolutePath(), filename));
				// A transfer already done here is reported at once, since a listener added now
				// would get no event.
				if (download.isDone()) {
					Log.d(TAG, "downloadRemoteFile() done2 file="+mRemoteFileName);
					if (mOnFileDownloadedListener != null) {
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mOnFileDownloadedListener.onFileDownloaded(true);
							}
						});
					}
				} else {
					ProgressListener doneListener = new ProgressListener() {
						// Guards against repeated calls, since both events and the direct call
						// below can see isDone.
						private boolean mTold;

						@Override
						public synchronized void progressChanged(ProgressEvent progressEvent) {
							// Events still arrive after isDone(); the listener tells only once.
							if(download.isDone() && !mTold){
								mTold = true;
								Log.d(TAG, "downloadRemoteFile() done1 file="+mRemoteFileName);
								if (mOnFileDownloadedListener != null) {
									((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mOnFileDownloadedListener.onFileDownloaded(true);
										}
									});
								}
							}
						}
					};
					download.addProgressListener(doneListener);
					// Done before the listener was added: no event comes then.
					doneListener.progressChanged(null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The result string is unused by onPostExecute.
			return "";
		}

		@Override
		protected void onPostExecute (String result) {
			super.onPostExecute (result);
		}

	}

}
