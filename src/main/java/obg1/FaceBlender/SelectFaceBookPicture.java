/*
 * Lets the user pick a Facebook friend, saves that friend's profile picture as a JPEG at a path
 * given by the launching intent, and returns the friend's id as the activity result. onCreate
 * restores or requests a session, and once it is valid PopulateFriendsListTask loads the friend
 * list on a background thread, from a recent cache file or from the Graph API. The list is sorted
 * and handed to the list view on the main thread through mHandler. A click starts
 * LoadProfilePictureTask, which fetches a picture, saves it to m_FileName and finishes. onResume
 * closes the screen unless the expected action code and a FileName extra are present, and both
 * tasks share one progress dialog.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFaceBookPicture extends Activity {

	public final static String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Extra key under which the chosen friend's id is returned together with RESULT_OK.
	 */
	public static final String RESULT_FB_ID = "facebook_id";

	private Facebook mFacebook;

	/**
	 * Built when the activity object is constructed on the main thread, so background code posts
	 * UI work through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Filled and sorted in populateFriendsList; click positions index straight into it, so its
	 * order must match the adapter's rows.
	 */
	private FaceBookFriend[] mFriends;

	private LazyAdapterFB m_LazyAdapter = null;

	/**
	 * Destination of the saved JPEG, set in onResume from the FileName extra; while it is empty,
	 * saveImage refuses to write.
	 */
	private String m_FileName = "";

	/**
	 * The same instance is added in onCreate and removed in onDestroy, so the reference must not
	 * be replaced in between.
	 */
	private SessionListener mSessionListener = new SessionListener();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);
		mFacebook = new Facebook(APP_ID);
		// Restoring first lets a stored, still valid session skip the login dialog.
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		// Without a session the login flow runs, and its success reaches
		// SessionListener.onAuthSucceed through SessionEvents, which starts the load; with a
		// session the load starts at once.
		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize(this, new String[] { "publish_stream",
					"user_photos", "friends_photos" }, new LoginDialogListener());
		} else {
			new PopulateFriendsListTask().execute();
		}
	}

	/**
	 * Returns the fixed friend-list file inside the app cache directory, or an empty string if
	 * getCacheDir throws.
	 */
	private String getNamesCachePath() {
		String string_path = "";
		try {
			File cache_dir_path = getCacheDir();
			string_path = cache_dir_path.getPath() + "/Friends.txt";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string_path;
	}

	/**
	 * FileWriter opens without append, so each call replaces the whole file with the raw JSON
	 * response; errors are only printed.
	 */
	private void storeNamesInCache(String data){
		
		File outfile = null;
		Writer output = null;
		try {

			String string_path = getNamesCachePath();
			outfile = new File(string_path);
			output = new BufferedWriter(new FileWriter(outfile));
			output.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) // IMPORTANT. Not closing may cause data not
								// written to file
				try {
					output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
	}
	
	/**
	 * Returns the cached JSON, or an empty string when the file is missing, too old or fails
	 * outside the read; populateFriendsList treats the empty string as a cache miss.
	 */
	private String getNamesFromCache() {
		long diffInDays = 0;
		try {
			
			String string_path = getNamesCachePath();

			StringBuilder contents = new StringBuilder();

			File file = new File(string_path);
			if (file.exists()) {
				long modified = file.lastModified();

				Date then = new Date(modified);
				Date now = new Date();

				// Get msec from each, and subtract.
				long diff = now.getTime() - then.getTime();
				Debug.d("Diff in MS" + diff);
				// Integer division truncates: 36 hours (129,600,000 ms) gives 1 and the cache is
				// still used, while 48 hours gives 2 and it is discarded.
				diffInDays = diff / (24 * 60 * 60 * 1000);
				Debug.d("Diff in Days" + diffInDays);
				if (diffInDays > 1) {
					Debug.d("Trimming Cache");
					// Deletes the whole cache directory, not just this file, and reports a miss.
					trimCache(this);				
					return "";
				}

				try {
					// use buffering, reading one line at a time
					BufferedReader input = new BufferedReader(new FileReader(file));
					try {
						String line = null; // not declared within while loop
						
						while ((line = input.readLine()) != null) {
							contents.append(line);
							// Lines are joined with the platform separator, which the JSON parser
							// skips as whitespace.
							contents.append(System.getProperty("line.separator"));
						}
					} finally {
						input.close();
					}

				} catch (IOException ex) {
					ex.printStackTrace();
				}

				return contents.toString();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Recursively deletes the app cache directory; any exception is swallowed. Used on cache
	 * expiry and by the Refresh menu item.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Depth first: each child is deleted before its parent, and the first failure returns false at
	 * once, leaving later entries in place. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Runs on the PopulateFriendsListTask background thread. A network response is cached only
	 * after it parses and holds at least one friend, so an error body or empty list is never
	 * stored; an empty data array also leaves mFriends and the list unchanged.
	 */
	private void populateFriendsList() {
		try {
			String friendsList = getNamesFromCache();
			boolean loadedFromCache = true;
			if (friendsList.equals("")){
				// Blocking Graph API request, made here because this method runs off the main
				// thread.
				friendsList = mFacebook.request("me/friends");	
				loadedFromCache = false;
			}

			Debug.d("friendsList:" + friendsList);
			JSONArray friendsArr;
			try {
				JSONObject jsonObj = new JSONObject(friendsList);
				friendsArr = jsonObj.getJSONArray("data");
				if (friendsArr.length() > 0) {
					mFriends = new FaceBookFriend[friendsArr.length()];
					Debug.d("mFriends length:" + mFriends.length);
					for (int i = 0; i < friendsArr.length(); i++) {
						JSONObject friend = friendsArr.getJSONObject(i);
						String name = friend.getString("name");
						String id = friend.getString("id");
						mFriends[i] = new FaceBookFriend();
						mFriends[i].id = id;
						mFriends[i].name = name;

						Debug.d(name + " " + " " + id);
					}
					
					if (loadedFromCache == false){
						storeNamesInCache(friendsList);
					}

					// The click listener looks up mFriends by list position, and the adapter
					// is given this same array, so sorting must finish before the list view is
					// filled.
					Arrays.sort(mFriends);
					// The ListView and its adapter must be touched on the main thread, so the
					// sorted array is posted there.
					mHandler.post(new Runnable() {
						public void run() {
							populateListView(mFriends);
						}
					});
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the full-size profile album photo first and falls back to the large profile picture.
	 * The result is returned and the activity finished only when one of them yields a bitmap and
	 * it is saved.
	 */
	private void loadProfilePicture(String friendId) {
		try {
			Bitmap bmp = null;
			// An empty URL, when no profile album or photo was found, or any exception while
			// loading it leaves bmp null and triggers the fallback.
			String urlHD = extractHdProfilePicture(friendId);
			try {
				bmp = ImageLoaderFB.loadBitmapFromUrl(urlHD);
			} catch (Exception e) {
				e.printStackTrace();
			}	
			if ( bmp == null){
			//try to get Low quality FaceBook Image
			String urlLQ = extractProfilePicture(friendId);		
			// Exceptions from this second attempt are not caught locally; they reach the outer
			// catch and the activity stays open.
			bmp = ImageLoaderFB.loadBitmapFromUrl(urlLQ);			
			}

			// On failure nothing is returned and the screen stays open, so another friend can be
			// tried; storage problems are reported by saveImage's toast.
			if (bmp != null && saveImage(bmp)) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(RESULT_FB_ID, friendId);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread, posted from populateFriendsList.
	 */
	void populateListView(FaceBookFriend[] friends) {
		// A reload (Refresh) gets a new adapter, so the list shows the array the click listener
		// reads; the old adapter's loader thread is stopped.
		if (m_LazyAdapter != null) {
			m_LazyAdapter.m_ImageLoader.stopThread();
		}
		m_LazyAdapter = new LazyAdapterFB(this, friends, mFacebook);
		setAlertFilesListView(m_LazyAdapter).setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (position >= 0) {
							String friendId = mFriends[position].id;
							// The download runs on a background thread behind the non-cancelable
							// progress dialog.
							new LoadProfilePictureTask().execute(friendId);
						}
					}
				});
	}

	/**
	 * Writes at JPEG quality 100 to m_FileName, replacing any existing file. Returns false when
	 * storage is unavailable or read-only, when no file name is set, or when any write step
	 * throws.
	 */
	private boolean saveImage(Bitmap image) {
		boolean retVal = true;
		if ((image != null) && PhotoStorage.isExternalStorageAvailable()
				&& PhotoStorage.isExternalStorageWriteable()
				&& !m_FileName.equals("")) {
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(
						m_FileName);
				@SuppressWarnings("resource")
				BufferedOutputStream bos = new BufferedOutputStream(
						fileOutputStream);
				image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				retVal = false;
				e.printStackTrace();
			} catch (IOException e) {
				retVal = false;
				e.printStackTrace();
			} catch (Exception e) {
				retVal = false;
				e.printStackTrace();
			}
		} else {
			// saveImage runs in the background task, so the toast is shown on the main thread.
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.no_sd),
							Toast.LENGTH_SHORT).show();
				}
			});
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Returns the list so the caller can attach its click listener after the adapter is set.
	 */
	private ListView setAlertFilesListView(LazyAdapterFB adapter) {
		ListView list = (ListView) findViewById(R.id.list);
		ColorDrawable divcolor = new ColorDrawable(Color.DKGRAY);
		list.setDivider(divcolor);
		list.setDividerHeight(1);
		list.setAdapter(adapter);
		return list;
	}

	/**
	 * Long toast used for login errors and cancellation.
	 */
	private void makeToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

	/*
	 * The Callback for notifying the application when authorization succeeds or
	 * fails.
	 */

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Only raises the shared event; saving the session and loading friends happen in
			// SessionListener.onAuthSucceed.
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
			makeToast(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
			makeToast(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
			makeToast("Action Canceled");
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {

			// Persisting the session lets the restore in the next onCreate skip the login dialog.
			SessionStore.save(mFacebook, SelectFaceBookPicture.this);
			new PopulateFriendsListTask().execute();
		}

		public void onAuthFail(String error) {
			makeToast(error);
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			// Clearing the stored session makes a later launch ask for login again.
			SessionStore.clear(SelectFaceBookPicture.this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the login activity's result back to the SDK, which completes the authorize call
		// made in onCreate.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, not only the first: missing extras, a different action code
		// (default -1) or a null FileName close the screen.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int activityCode = extras.getInt(NewBlendActivity.actionKey, -1);
			if (activityCode == NewBlendActivity.activityCodeFromFaceBook) {

				m_FileName = extras.getString("FileName");
				if (m_FileName != null)
					Debug.d("Called with filename" + m_FileName);
				else
					finish();
			} else {
				finish();
			}

		} else {
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		// The listener lists are static, so a closed screen is taken off them.
		SessionEvents.removeAuthListener(mSessionListener);
		SessionEvents.removeLogoutListener(mSessionListener);
		super.onDestroy();
	}

	/**
	 * Two requests: list the friend's albums and take the first whose type is "profile", then take
	 * the "source" URL of that album's first photo. Returns an empty string if either step finds
	 * nothing or throws.
	 */
	private String extractHdProfilePicture(String id) {

		String pictureUrl = "";
		String profileAlbumId = "";
		try {
			String albumsList = mFacebook.request(id + "/albums");

			Debug.d("albumsList " + albumsList);
			JSONObject jsonObj;
			JSONArray jArr;

			jsonObj = new JSONObject(albumsList);
			jArr = jsonObj.getJSONArray("data");

			for (int j = 0; j < jArr.length(); j++) {
				JSONObject album = jArr.getJSONObject(j);
				String albumType = album.getString("type");
				String albumName = album.getString("name");
				Debug.d("albumType " + albumType);
				Debug.d("albumName " + albumName);
				if (albumType.equals("profile")) {
					profileAlbumId = album.getString("id");
					Debug.d("profileAlbumId  " + profileAlbumId);
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!profileAlbumId.equals("")) {
			try {
				String picturesList = mFacebook.request(profileAlbumId
						+ "/photos");
				JSONObject jsonObj = new JSONObject(picturesList);
				JSONArray jArr;
				jArr = jsonObj.getJSONArray("data");

				if (jArr.length() > 0) {
					JSONObject profilePicture = jArr.getJSONObject(0);
					pictureUrl = profilePicture.getString("source");
					Debug.d("Picture URL:" + pictureUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pictureUrl;
	}

	/**
	 * Asks for the large picture; the response string of the /picture request is used directly as
	 * the image URL, and an empty string is returned on any exception.
	 */
	private String extractProfilePicture(String id) {
		String pictureUrl = "";
		try {
			Bundle params = new Bundle();
			params.putString("type", "large");
			pictureUrl = mFacebook.request(id + "/picture", params);
			Debug.d("pictureUrl:" + pictureUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pictureUrl;
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread and bracket the load with the progress
	 * dialog; the list itself is filled by the post inside populateFriendsList.
	 */
	private class PopulateFriendsListTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(final Object... args) {
			populateFriendsList();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createLoadDialog(getString(R.string.load_friends));
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			hideLoadDialog();
		}

	}
	
	/**
	 * Takes the friend id as its first parameter and runs the whole download and save off the main
	 * thread.
	 */
	private class LoadProfilePictureTask extends AsyncTask<String, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createLoadDialog(getString(R.string.load_friends_profile));
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			hideLoadDialog();
		}

		@Override
		protected Object doInBackground(String... params) {
			String friendId = params[0];
			loadProfilePicture(friendId);
			return null;
		}

	}
	
	/**
	 * One dialog id shared by both tasks, so only one load message is shown at a time.
	 */
	public final int DIALOG_LOAD = 0;

	private String m_LoadMessage = "";

	public synchronized void createLoadDialog(String loadMessage) {
		// Stored before showDialog because onCreateDialog reads it when building the dialog.
		m_LoadMessage = loadMessage;
		showDialog(DIALOG_LOAD);
	}

	ProgressDialog m_ProgressDialog = null;

	public synchronized void setLoadDialogProgress(int progress) {
		if (m_ProgressDialog != null)
			m_ProgressDialog.setProgress(progress);
	}

	public synchronized void hideLoadDialog() {
		// removeDialog discards the managed dialog, so the next showDialog rebuilds it through
		// onCreateDialog with the new message.
		removeDialog(DIALOG_LOAD);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOAD:
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressDialog.setMessage(m_LoadMessage);
			// Not cancelable, so the user cannot pick another friend while a load is running.
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
			dialog = m_ProgressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	  @Override
	    public boolean onCreateOptionsMenu(final Menu menu) {
	        super.onCreateOptionsMenu(menu);

	        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getString(R.string.menu_refresh)).setIcon(
	                android.R.drawable.ic_menu_revert);

	        return true;
	    }

	private static final int MENU_REFRESH = 0;

	  @Override
	    public boolean onOptionsItemSelected(final MenuItem item) {
	        switch (item.getItemId()) {
	           

	            case MENU_REFRESH: {
	            	// Clearing the cache first forces populateFriendsList to fetch a fresh list
	            	// from the network.
	            	trimCache(this); 	            	
	            	new PopulateFriendsListTask().execute();
	                return true;
	            }
	        }
	        return false;
	    }

}
