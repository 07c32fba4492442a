/*
 * Shows two source face photos and their blended result in three tabs, and lets the user share,
 * export, save, re-blend or manually edit the face rectangles. onResume reads the three file paths
 * from the launching intent and starts a LoadImagesThread, which decodes them at screen size and
 * posts the drawables to each tab's image view. Share and export act on the file of the current
 * tab, and save and export run copy tasks behind one progress dialog that createLoadDialog and
 * hideLoadDialog open and remove. Edit mode puts both source views into rectangle mode and leads
 * the user from tab A to tab B, then BlendFacesTask blends, finishes this activity and relaunches
 * it with the same paths so the images reload. m_newBlend, taken from the launch code, decides
 * whether back asks to save first.
 */
package obg1.FaceBlender;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultActivity extends TabActivity implements TabHost.TabContentFactory {
	/**
	 * Tab tags. createTabContent compares the requested tag against these to return the matching
	 * inflated view.
	 */
	private final String m_tabFaceA = "FaceA";
	private final String m_tabFaceB = "FaceB";
	private final String m_tabFaceC = "FaceC";
	private String m_FileNameA;
	private String m_FileNameB;
	private String m_FileNameC;
	/**
	 * Current loader. setImages and onPause stop it, waiting for it to end, before replacing or
	 * dropping it, so one loader at a time works on these paths.
	 */
	private LoadImagesThread mLoadImagesThread;
	private View m_Tab1;
	private View m_Tab2;
	private View m_Tab3;
	private Toast m_EditSecond;
	/**
	 * Set when the second tab's content is requested during edit mode. The save button reads it to
	 * choose between moving the user to tab B and blending. Entering edit mode resets it to false.
	 */
	private boolean m_SecondWasSelected = false;
	AdView adView;

	private Button m_ButtonEditSave;
	private Button m_ButtonEditDiscard;
	MenuItem m_MenuEdit;
	/**
	 * Rectangles read from the two source views when a manual blend starts. BlendFacesTask reads
	 * them from here on its background thread.
	 */
	FaceRect m_FaceRectA;
	FaceRect m_FaceRectB;
	private ImageViewFace m_FaceA;
	private ImageViewFace m_FaceB;
	/**
	 * Set in onResume: true only for the activityCodeShowResult launch code. It decides whether
	 * back offers to save, and which code the relaunch after blending carries.
	 */
	boolean m_newBlend = true;

	// menu
	private final static int MENU_BACK = 0;
	private final static int MENU_SHARE = 1;
	private final static int MENU_EXPORT = 3;
	private final static int MENU_REBLEND = 4;
	private final static int MENU_EDIT_MODE = 5;

	/**
	 * Ids of the activity's managed dialogs. showDialog passes them to onCreateDialog, which
	 * switches on them.
	 */
	public final int DIALOG_ALERT_BEFORE_EXIT = 0;
	public final int DIALOG_ALERT_SAVE = 1;
	public final int DIALOG_LOAD = 2;
	public final int DIALOG_ALERT_EXPORT = 3;
	/**
	 * Message for the next progress dialog. It must be assigned before showDialog(DIALOG_LOAD),
	 * because onCreateDialog reads it while building the dialog.
	 */
	private String m_LoadMessage = "";

	private AlertDialog.Builder m_AlertSaveBeforeExit = null;
	private AlertDialog.Builder m_AlertSaveBlend = null;
	private AlertDialog.Builder m_AlertExportBlend = null;
	/**
	 * Replaced each time the load dialog is built. setLoadDialogProgress ignores updates while it
	 * is still null.
	 */
	ProgressDialog m_ProgressDialog = null;
	private boolean m_EditMode = false;
	/**
	 * Built during field initialisation on the UI thread, so runnables that makeToast posts run
	 * there even when it is called from a worker.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);

		// Create an ad.
		adView = (AdView) this.findViewById(R.id.adView);
		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				"TEST_DEVICE_ID_PLACEHOLDER").build();
		// Start loading the ad in the background.
		adView.loadAd(adRequest);

		// The save and discard buttons start hidden. updateMenuWithCurrentEditMode shows them only
		// while edit mode is on.
		m_ButtonEditSave = (Button) findViewById(R.id.ButtonEditSave);
		m_ButtonEditDiscard = (Button) findViewById(R.id.ButtonEditDiscard);
		m_ButtonEditSave.setVisibility(View.INVISIBLE);
		m_ButtonEditDiscard.setVisibility(View.INVISIBLE);

		// Each tab gets its own inflation of the same layout, so each holds a separate
		// ImageViewFace under the same id.
		m_Tab1 = getLayoutInflater().inflate(R.layout.image_tab, null);
		m_Tab2 = getLayoutInflater().inflate(R.layout.image_tab, null);
		m_Tab3 = getLayoutInflater().inflate(R.layout.image_tab, null);

		// Only the two source views are kept in fields. They switch into rectangle mode for manual
		// editing, and the blended view is never switched.
		m_FaceA = (ImageViewFace) m_Tab1.findViewById(R.id.ImageViewFace);
		m_FaceB = (ImageViewFace) m_Tab2.findViewById(R.id.ImageViewFace);

		TabHost tabHost = getTabHost();

		TabHost.TabSpec spec; // Reusable TabSpec for each tab

		// Every spec passes this activity as its content factory, so createTabContent supplies the
		// view for each tag.
		spec = tabHost.newTabSpec(this.m_tabFaceA).setIndicator("Face A")
				.setContent(this);
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec(this.m_tabFaceB).setIndicator("Face B")
				.setContent(this);
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec(this.m_tabFaceC).setIndicator("Blended")
				.setContent(this);
		tabHost.addTab(spec);

		// Index 2 is the third tab added, so the activity opens on the blended image.
		tabHost.setCurrentTab(2);

		Toast.makeText(getApplicationContext(),
				getString(R.string.menu_for_options), Toast.LENGTH_LONG)
				.show();
		// Kept in a field so the save handler can cancel a showing that is still on screen before
		// showing it again.
		m_EditSecond = Toast.makeText(getApplicationContext(),
				getString(R.string.edit_second_Image), Toast.LENGTH_LONG);
		m_ButtonEditSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: edit mode is entered (it forces tab 0), and save is pressed. The flag
				// is false and the tab is 0, so the hint shows and tab 1 is selected. Pressing
				// save again now that tab 1 is current reaches blendManualImage.
				if (m_SecondWasSelected != true
						&& getTabHost().getCurrentTab() != 1) {
					m_EditSecond.cancel();
					m_EditSecond.show();
					getTabHost().setCurrentTab(1);
				} else {
					blendManualImage();
				}

			}
		});

		m_ButtonEditDiscard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				discardEdit();
			}
		});
	}

	/**
	 * Both rectangles are read while the views are still in rectangle mode, before discardEdit
	 * leaves it. Passing two parameters sends BlendFacesTask down its manual-rectangle branch.
	 */
	private void blendManualImage() {
		m_FaceRectA = m_FaceA.getFaceRect();
		m_FaceRectB = m_FaceB.getFaceRect();
		discardEdit();
		new BlendFacesTask(this).execute(m_FaceRectA, m_FaceRectB);
	}

	/**
	 * Passing no parameters makes BlendFacesTask blend with null rectangles instead of the edited
	 * ones.
	 */
	private void reBlendImage() {
		discardEdit();
		new BlendFacesTask(this).execute();
	}

	/**
	 * Shares a copy, not the shown file. The picture is copied to PhotoStorage's temp file and
	 * that copy is attached by file Uri. An empty name, a missing source, a missing copy or an
	 * IOException (printed) each end without sending anything.
	 */
	private void shareBlendedFile(String fileNameC) {
		Debug.d("shareBlendedFile " + fileNameC);

		if (!fileNameC.equals("")) {
			File filePic = new File(fileNameC);
			if (filePic.exists()) {
				File fileTmp = new File(
						PhotoStorage
								.getFilePath(PhotoStorage.TempFileName));
				try {
					PhotoStorage.copyFile(filePic, fileTmp);
					if (fileTmp.exists()) {
						Intent picMessageIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						picMessageIntent.setType("image/jpeg");
						picMessageIntent
								.putExtra(
										android.content.Intent.EXTRA_STREAM,
										android.net.Uri.fromFile(fileTmp));
						picMessageIntent
								.putExtra(Intent.EXTRA_SUBJECT,
										"Check out this Blended face");
						picMessageIntent
								.putExtra(Intent.EXTRA_TEXT,
										"Taken with Face Blender for Android");
						// The chooser lets the user pick which installed app receives the JPEG,
						// subject and text.
						startActivity(Intent.createChooser(picMessageIntent,
								"Send your blended face using:"));	
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any tag other than the A and B tags gets the blended tab's view.
	 */
	public View createTabContent(String tag) {
		if (tag.equals(m_tabFaceA)) {
			return m_Tab1;
		} else if (tag.equals(m_tabFaceB)) {
			// Only requests made while edit mode is on count as visiting the second image for the
			// save-button check.
			if (m_EditMode) {
				m_SecondWasSelected = true;
			}
			return m_Tab2;
		} else {
			return m_Tab3;
		}
	}

	@Override
	protected void onResume() {
		// The ad resumes before super, and onPause pauses it before super, so the two mirror each
		// other.
		adView.resume();
		super.onResume();

		// Runs on every resume, including after onPause stopped the loader, so the images are
		// decoded again each time the activity returns.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key yields -1, which matches neither accepted code and finishes the
			// activity.
			int activityCode = extras
					.getInt(NewBlendActivity.actionKey, -1);
			m_newBlend = activityCode == NewBlendActivity.activityCodeShowResult;
			// Only the new-result and old-result codes are accepted. Both load the images, and
			// only the new-result code also enables the save prompt.
			if (activityCode != NewBlendActivity.activityCodeShowResult
					&& activityCode != NewBlendActivity.activityCodeShowResult_Old) {
				this.finish();
			} else {
				m_FileNameA = extras.getString("FaceA");
				m_FileNameB = extras.getString("FaceB");
				m_FileNameC = extras.getString("FaceC");

				// All three paths are required, since the loader and the blend both read each one.
				if (m_FileNameA == null || m_FileNameB == null
						|| m_FileNameC == null) {
					this.finish();
				} else {
					setImages();
				}
			}
		} else {
			this.finish();
		}
	}

	/**
	 * The message is stored before showDialog, because onCreateDialog builds the progress dialog
	 * from m_LoadMessage.
	 */
	public synchronized void createLoadDialog(String loadMessage) {
		m_LoadMessage = loadMessage;
		showDialog(DIALOG_LOAD);
	}

	/**
	 * Called from task progress callbacks with 0 at the start and 100 at the end of each job.
	 */
	public synchronized void setLoadDialogProgress(int pos) {
		if (m_ProgressDialog != null) {
			m_ProgressDialog.setProgress(pos);
		}
	}

	/**
	 * Uses removeDialog rather than dismiss so the activity drops the cached dialog. The next
	 * createLoadDialog then builds a new ProgressDialog with the new message.
	 */
	public synchronized void hideLoadDialog() {
		removeDialog(DIALOG_LOAD);

	}

	/**
	 * The activity calls this once per id and caches the result until removeDialog. The alert
	 * cases show their builder here and return the shown dialog for caching.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Yes leads to the save dialog, and no finishes the activity without saving.
		case DIALOG_ALERT_BEFORE_EXIT:
			m_AlertSaveBeforeExit = new AlertDialog.Builder(this);
			m_AlertSaveBeforeExit.setTitle(getString(R.string.dialog_unsaved_title));
			m_AlertSaveBeforeExit.setMessage(getString(R.string.dialog_unsaved));
			m_AlertSaveBeforeExit.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(DIALOG_ALERT_SAVE);
				}
			});
			m_AlertSaveBeforeExit.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ResultActivity.this.finish();
				}
			});
			result = m_AlertSaveBeforeExit.show();
			break;
		case DIALOG_ALERT_SAVE:
			m_AlertSaveBlend = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.new_blend, null);
			final EditText input = (EditText) layout.findViewById(R.id.EditTextFileName);
			m_AlertSaveBlend.setIcon(R.drawable.icon);
			m_AlertSaveBlend.setView(layout);

			// The default folder name is "FaceBlender-" plus day-month-two-digit-year, an
			// underscore, then hours-minutes-seconds, all dash-separated. Because the dialog is
			// cached, this stamp is computed when the dialog is first built.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy_HH-mm-ss");
			Date saveDate = new Date();

			String defaultFileName = "FaceBlender-"	+ dateFormat.format(saveDate);
			input.setText(defaultFileName);
			input.selectAll();

			m_AlertSaveBlend.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String folderName = input.getText().toString();
					// The task is local so it can read the activity's three file paths and open
					// this listener's error dialog.
					class SaveBlendTask extends AsyncTask<String, Integer, Boolean> {
						boolean m_Errors = false;

						@Override
						protected Boolean doInBackground(String... params) {
							publishProgress(0);

							// The folder name must be non-empty, compared ignoring case, and
							// accepted by PhotoStorage.canCreateFolder. Otherwise m_Errors is set
							// and nothing is copied.
							String folderName = params[0];
							if (!folderName.equalsIgnoreCase("")
									&& PhotoStorage.canCreateFolder(folderName)) {
								String savePath = PhotoStorage
										.getFilePath(folderName);
								File srcA = new File(m_FileNameA);
								File srcB = new File(m_FileNameB);
								File srcC = new File(m_FileNameC);
								// Files are copied only when all three sources exist. Each keeps
								// its own file name under the new folder, as in savePath + "/" +
								// name.
								if (srcA.exists() && srcB.exists()
										&& srcC.exists()) {
									String savePathA = savePath + "/" + srcA.getName();
									String savePathB = savePath + "/" + srcB.getName();
									String savePathC = savePath + "/" + srcC.getName();

									File dstA = new File(savePathA);
									File dstB = new File(savePathB);
									File dstC = new File(savePathC);
									try {
										PhotoStorage.copyFile(srcA,dstA);
										PhotoStorage.copyFile(srcB,dstB);
										PhotoStorage.copyFile(srcC,dstC);
									} catch (Exception e) {
										e.printStackTrace();
										m_Errors = true;
									}

								}
							} else {
								m_Errors = true;
							}

							// The returned value is always true. The outcome reaches onPostExecute
							// through m_Errors instead.
							publishProgress(100);
							return true;
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							createLoadDialog(getApplicationContext().getString(R.string.saving_blend));
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							hideLoadDialog();
							// On success the activity finishes. On failure the error dialog's OK
							// also finishes it.
							if (m_Errors) {
								showErrorSaveDialog();
							} else {
								ResultActivity.this.finish();
							}
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							super.onProgressUpdate(values);
							int pos = values[0];
							setLoadDialogProgress(pos);
						}

					}
					new SaveBlendTask()
							.execute(new String[] { folderName });
				}

				private void showErrorSaveDialog() {
					AlertDialog.Builder alertCantCreateFile = new AlertDialog.Builder(ResultActivity.this);
					alertCantCreateFile.setTitle(getString(R.string.save_error_dialog_title));
					alertCantCreateFile.setMessage(getString(R.string.save_error_dialog));

					alertCantCreateFile.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									ResultActivity.this.finish();
								}
							});

					alertCantCreateFile.show();
				}
			});
			// Cancel only closes the dialog, and no task starts.
			m_AlertSaveBlend.setNegativeButton(getString(R.string.cancel),	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
			result = m_AlertSaveBlend.show();
			break;
		case DIALOG_LOAD:
			// progress/loading dialog
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressDialog.setMessage(m_LoadMessage);
			// Not cancelable, so only hideLoadDialog removes it once the running task finishes.
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
			result = m_ProgressDialog;
			break;
		case DIALOG_ALERT_EXPORT:
			m_AlertExportBlend = new AlertDialog.Builder(this);
			m_AlertExportBlend.setTitle(getString(R.string.dialog_export_title));
			LayoutInflater inflaterExport = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout layoutExport = (LinearLayout) inflaterExport.inflate(R.layout.new_blend, null);
			final EditText inputExport = (EditText) layoutExport.findViewById(R.id.EditTextFileName);
			m_AlertExportBlend.setIcon(R.drawable.icon);
			m_AlertExportBlend.setView(layoutExport);

			SimpleDateFormat exportDateFormat = new SimpleDateFormat("dd-MM-yy_HH-mm-ss");
			Date exportDate = new Date();

			// get the path to sdcard
			File sdCardDirectory = Environment.getExternalStorageDirectory();
			String path = sdCardDirectory.getAbsolutePath();
			// The default target is a timestamped JPEG under FaceBlenderExport on external
			// storage, using the same stamp pattern as the save dialog.
			String defaultExportFileName = path+ "/FaceBlenderExport/Blend_" + exportDateFormat.format(exportDate)+ ".jpg";
			inputExport.setText(defaultExportFileName);
			inputExport.selectAll();

			m_AlertExportBlend.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String fileName = inputExport.getText().toString();
					class ExportBlendTask extends AsyncTask<String, Integer, Boolean> {
						boolean m_Errors = false;

						@Override
						protected Boolean doInBackground(String... params) {
							publishProgress(0);

							String fileName = params[0];
							// Reads m_ExportFileName when the task runs, not when the dialog was
							// built, so the cached export dialog still exports the file most
							// recently chosen through exportBlendedFile.
							File src = new File(m_ExportFileName);
							File dst = new File(fileName);
							if (src.exists()) {
								try {
									// getParent is null when the typed name has no directory part,
									// and then no directory is created.
									if(dst.getParent() != null)
									{
										Debug.d("Export Path Parent:" + dst.getParent());
										File dstDir = new File(dst.getParent() + "/");
										Debug.d("Is Directory:" +dstDir.isDirectory());
										Debug.d("Is Exists:" +dstDir.exists());
										if (!dstDir.exists()) {
											Debug.d("Export Path:" + dstDir.getPath());
											dstDir.mkdirs();
										}
									}

									PhotoStorage.copyFile(src,dst);
								} catch (IOException e) {
									e.printStackTrace();
									m_Errors = true;
								}

							} else {
								// A missing source file is reported as an export error.
								m_Errors = true;
							}

							publishProgress(100);
							return true;
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							createLoadDialog(getApplicationContext().getString(R.string.exporting));
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							hideLoadDialog();
							if (m_Errors) {
								// After an export error the activity stays open, and the error
								// dialog's OK just closes it.
								showErrorSaveDialog();
							}
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							super.onProgressUpdate(values);
							int pos = values[0];
							setLoadDialogProgress(pos);
						}

					}
					new ExportBlendTask()
							.execute(new String[] { fileName });
				}

				private void showErrorSaveDialog() {
					AlertDialog.Builder alertCantCreateFile = new AlertDialog.Builder(ResultActivity.this);
					alertCantCreateFile.setTitle(getString(R.string.save_error_dialog_title));
					alertCantCreateFile.setMessage(getString(R.string.save_error_dialog));

					alertCantCreateFile.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int whichButton) {
								}
							});

					alertCantCreateFile.show();
				}
			});
			m_AlertExportBlend.setNegativeButton(getString(R.string.cancel),	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
			result = m_AlertExportBlend.show();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {

		// Only a new blend asks to save before leaving. An old result goes back directly.
		if (m_newBlend) {
			showDialog(DIALOG_ALERT_BEFORE_EXIT);
		} else
			super.onBackPressed();
	}

	/**
	 * Stops any earlier loader and waits for it before starting a new one, so two threads never
	 * fill the tabs at once.
	 */
	private void setImages() {
		if (mLoadImagesThread != null) {
			mLoadImagesThread.stopLoadImages();
			mLoadImagesThread = null;
		}
		mLoadImagesThread = new LoadImagesThread(this);
		mLoadImagesThread.loadImages();
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();

		// stopLoadImages joins the thread, so pausing waits until its current decode ends.
		if (mLoadImagesThread != null) {
			mLoadImagesThread.stopLoadImages();
			mLoadImagesThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BACK, 0, getString(R.string.menu_back)).setIcon(
				android.R.drawable.ic_menu_revert);
		menu.add(0, MENU_SHARE, 0, getString(R.string.menu_share)).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(0, MENU_EXPORT, 0, getString(R.string.menu_export))
				.setIcon(
						android.R.drawable.ic_menu_gallery);
		menu.add(0, MENU_REBLEND, 0, getString(R.string.menu_reblend)).setIcon(
				android.R.drawable.ic_menu_rotate);
		// Kept so discardEdit can later reset the edit item's title after a blend or discard.
		m_MenuEdit = menu.add(0, MENU_EDIT_MODE, 0, getString(R.string.menu_edit));
		updateMenuWithCurrentEditMode(m_MenuEdit);
		
		return true;
	}

	/**
	 * m_MenuEdit is null until the options menu has been created, and in that case the views and
	 * buttons are not updated here.
	 */
	private void discardEdit() {
		m_EditMode = false;
		if(m_MenuEdit!=null)
		{
			updateMenuWithCurrentEditMode(m_MenuEdit);
		}

	}

	/**
	 * Applies m_EditMode to both source views and the buttons, then updates the given menu item's
	 * title.
	 */
	private void updateMenuWithCurrentEditMode(MenuItem menuEdit) {
		m_FaceA.setRectMode(m_EditMode);
		m_FaceB.setRectMode(m_EditMode);

		if (m_EditMode) {
			// Entering edit mode forces the first tab and clears m_SecondWasSelected, so the save
			// flow starts from face A.
			if (this.getTabHost().getCurrentTab() != 0) {
				this.getTabHost().setCurrentTab(0);
			}
			m_SecondWasSelected = false;
			m_ButtonEditDiscard.setVisibility(View.VISIBLE);
			m_ButtonEditSave.setVisibility(View.VISIBLE);
			menuEdit.setIcon(android.R.drawable.ic_menu_edit);
			menuEdit.setTitle(R.string.menu_edit_finish);
		} else {
			m_ButtonEditDiscard.setVisibility(View.INVISIBLE);
			m_ButtonEditSave.setVisibility(View.INVISIBLE);
			menuEdit.setIcon(android.R.drawable.ic_menu_edit);
			menuEdit.setTitle(R.string.menu_edit);
		}
	}

	/**
	 * Posting to the UI handler lets worker threads request a toast.
	 */
	private void makeToast(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = true;

		switch (item.getItemId()) {
		case MENU_BACK:
			this.finish();
			break;
		case MENU_SHARE:
			Debug.d("Current tab is = " + this.getTabHost().getCurrentTab());
			// Tab index 0 is face A and 1 is face B, and any other index is the blended file.
			if (this.getTabHost().getCurrentTab() == 0) {
				shareBlendedFile(m_FileNameA);
			} else if (this.getTabHost().getCurrentTab() == 1) {
				shareBlendedFile(m_FileNameB);
			} else {
				shareBlendedFile(m_FileNameC);
			}
			break;
		case MENU_EXPORT:
			Debug.d("Current tab is = " + this.getTabHost().getCurrentTab());
			if (this.getTabHost().getCurrentTab() == 0) {
				exportBlendedFile(m_FileNameA);
			} else if (this.getTabHost().getCurrentTab() == 1) {
				exportBlendedFile(m_FileNameB);
			} else {
				exportBlendedFile(m_FileNameC);
			}
			break;
		case MENU_REBLEND:
			reBlendImage();
			break;
		case MENU_EDIT_MODE:
			// Toggles the mode, then updateMenuWithCurrentEditMode applies it to the views, the
			// buttons and this item.
			m_EditMode = !m_EditMode;
			updateMenuWithCurrentEditMode(item);
			break;
		default:
			consumed = false;
			break;
		}

		return consumed;
	}

	private String m_ExportFileName = "";

	/**
	 * The file is stored in a field because the export dialog's task reads it later.
	 */
	private void exportBlendedFile(String fileName) {

		m_ExportFileName = fileName;
		showDialog(DIALOG_ALERT_EXPORT);
	}
	
	/**
	 * An AsyncTask form of image loading that holds the activity strongly until detach clears it.
	 * Each callback checks mContext for null first.
	 */
	static class LoadImagesTask extends AsyncTask<String, Integer, Boolean>
	{
		boolean m_Errors = false;
		ResultActivity mContext;
		
		BitmapDrawable m_Drawable1;
		BitmapDrawable m_Drawable2;
		BitmapDrawable m_Drawable3;
		
		int dW;
		int dH;
		String m_FileNameA;
		String m_FileNameB;
		String m_FileNameC;		
		
		/**
		 * Display size and file paths are copied at construction on the calling thread, so
		 * doInBackground does not touch activity fields.
		 */
		public LoadImagesTask(ResultActivity context) {
			mContext = context;
			dW = mContext.getWindowManager().getDefaultDisplay().getWidth();
			dH = mContext.getWindowManager().getDefaultDisplay().getHeight();
			m_FileNameA = mContext.m_FileNameA;
			m_FileNameB = mContext.m_FileNameB;
			m_FileNameC = mContext.m_FileNameC;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			publishProgress(0);
			try {
				Bitmap bitmap1 = PhotoStorage.getBitmapFromFile(m_FileNameA, dW, dH);
				Bitmap bitmap2 = PhotoStorage.getBitmapFromFile(m_FileNameB, dW, dH);
				Bitmap bitmap3 = PhotoStorage.getBitmapFromFile(m_FileNameC, dW, dH);

				m_Drawable1 = new BitmapDrawable(bitmap1);
				m_Drawable2 = new BitmapDrawable(bitmap2);
				m_Drawable3 = new BitmapDrawable(bitmap3);		
				
				m_Drawable1.setAntiAlias(true);
				m_Drawable1.setFilterBitmap(true);
				m_Drawable1.setDither(true);

				m_Drawable2.setAntiAlias(true);
				m_Drawable2.setFilterBitmap(true);
				m_Drawable2.setDither(true);
				
				m_Drawable3.setAntiAlias(true);
				m_Drawable3.setFilterBitmap(true);
				m_Drawable3.setDither(true);			
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			publishProgress(100);
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mContext != null)
			{
				mContext.createLoadDialog(mContext.getString(R.string.load_images));
			}
		}

        @Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(mContext != null)
			{
				try {				
					ImageView imageView1 = (ImageView) mContext.m_Tab1.findViewById(R.id.ImageViewFace);
					ImageView imageView2 = (ImageView) mContext.m_Tab2.findViewById(R.id.ImageViewFace);
					ImageView imageView3 = (ImageView) mContext.m_Tab3.findViewById(R.id.ImageViewFace);

					imageView1.setImageDrawable(m_Drawable1);
					imageView2.setImageDrawable(m_Drawable2);
					imageView3.setImageDrawable(m_Drawable3);					
					 
					// Fields are cleared once the views hold the drawables, so the task keeps no
					// bitmap references.
					m_Drawable1 = null;
					m_Drawable2 = null;
					m_Drawable3 = null;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				mContext.hideLoadDialog();		
			}
        }

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int pos = values[0];
			if(mContext != null)
			{
				mContext.setLoadDialogProgress(pos);
			}
		}
		
		// Drops the reference to the activity.
		void detach() {
			mContext = null;
			Debug.d("detach Asynch Task!!!!!!");
		}		
	}	
	
	/**
	 * Thread-based loader. It holds the activity weakly, decodes the three files at screen size,
	 * and posts the results to the UI thread through its own handler.
	 */
	static class LoadImagesThread extends Thread
	{
		/**
		 * A weak reference lets a destroyed activity be collected while decoding continues. Each
		 * use checks get() for null.
		 */
		WeakReference<ResultActivity> mContext;
		
		BitmapDrawable m_Drawable1;
		BitmapDrawable m_Drawable2;
		BitmapDrawable m_Drawable3;
		
		int dW;
		int dH;
		String m_FileNameA;
		String m_FileNameB;
		String m_FileNameC;
		
		/**
		 * Written by stopLoadImages on the UI thread and read by run on the loader thread.
		 * Volatile makes the write visible there.
		 */
		volatile boolean mRunning = true;
		/**
		 * Created in the constructor's thread, which is the UI thread when setImages builds the
		 * loader, so posted runnables run on the main looper.
		 */
		Handler mHandler = new Handler();
		
		/**
		 * Reads the display size and paths from the activity on the creating thread, so run uses
		 * only these copies.
		 */
		public LoadImagesThread(ResultActivity context) {
			mContext = new WeakReference<ResultActivity>(context);
			dW = mContext.get().getWindowManager().getDefaultDisplay().getWidth();
			dH = mContext.get().getWindowManager().getDefaultDisplay().getHeight();
			m_FileNameA = mContext.get().m_FileNameA;
			m_FileNameB = mContext.get().m_FileNameB;
			m_FileNameC = mContext.get().m_FileNameC;
		}
		
		/**
		 * The loading dialog is shown before start, and the posted result or the error path hides
		 * it again.
		 */
		public void loadImages() {
			if(mContext.get() != null)
			{
				mContext.get().createLoadDialog(mContext.get().getString(R.string.load_images));
			}
			
			start();
		}
		
		/**
		 * Clears the running flag and then joins, blocking the caller until run finishes its
		 * current decode.
		 */
		public void stopLoadImages() {
			mRunning = false;
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			interrupt();
			// Drawables that the posted runnable has not yet handed to the views are recycled
			// here.
			if (m_Drawable1 != null) {
				m_Drawable1.getBitmap().recycle();
				m_Drawable1 = null;
			}
			if (m_Drawable2 != null) {
				m_Drawable2.getBitmap().recycle();
				m_Drawable2 = null;
			}
			if (m_Drawable3 != null) {
				m_Drawable3.getBitmap().recycle();
				m_Drawable3 = null;
			}
			System.gc();
			

		}

		/**
		 * Each decode is followed by an mRunning check, so a stop takes effect between images.
		 * Nothing is posted if loading was stopped; if decoding throws, only the hiding of the
		 * loading dialog is posted.
		 */
		public void run()
		{
			try {
				Bitmap bitmap1 = PhotoStorage.getBitmapFromFile(m_FileNameA, dW, dH);
				if(mRunning)
				{
					Bitmap bitmap2 = PhotoStorage.getBitmapFromFile(m_FileNameB, dW, dH);
					if(mRunning)
					{
						Bitmap bitmap3 = PhotoStorage.getBitmapFromFile(m_FileNameC, dW, dH);
						if(mRunning)
						{
							m_Drawable1 = new BitmapDrawable(bitmap1);
							m_Drawable2 = new BitmapDrawable(bitmap2);
							m_Drawable3 = new BitmapDrawable(bitmap3);		
							
							m_Drawable1.setAntiAlias(true);
							m_Drawable1.setFilterBitmap(true);
							m_Drawable1.setDither(true);

							m_Drawable2.setAntiAlias(true);
							m_Drawable2.setFilterBitmap(true);
							m_Drawable2.setDither(true);
							
							m_Drawable3.setAntiAlias(true);
							m_Drawable3.setFilterBitmap(true);
							m_Drawable3.setDither(true);
							// The three drawables go to the tab views in one UI-thread runnable,
							// which also hides the loading dialog.
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									ResultActivity context = mContext.get();
									if(context != null)
									{
										try {				
											ImageView imageView1 = (ImageView) context.m_Tab1.findViewById(R.id.ImageViewFace);
											ImageView imageView2 = (ImageView) context.m_Tab2.findViewById(R.id.ImageViewFace);
											ImageView imageView3 = (ImageView) context.m_Tab3.findViewById(R.id.ImageViewFace);
						
											
											imageView1.setImageDrawable(m_Drawable1);
											imageView2.setImageDrawable(m_Drawable2);
											imageView3.setImageDrawable(m_Drawable3);					
											 
											// Clearing the fields after the views take the
											// drawables keeps a later stopLoadImages from
											// recycling bitmaps that are on screen.
											m_Drawable1 = null;
											m_Drawable2 = null;
											m_Drawable3 = null;
										} catch (Exception e)
										{
											e.printStackTrace();
										}
										context.hideLoadDialog();		
									}										
								}
							});
			        
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				// The error path posts only the dialog removal and leaves the current images in
				// place.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mContext.get() != null)
						{
							mContext.get().hideLoadDialog();
						}
					}
				});
			}			
		}		
		
	}		
    
	/**
	 * Runs FaceBlend on a background thread. With two parameters it uses the activity's edited
	 * rectangles, otherwise null rectangles. Then it restarts the activity.
	 */
	private static class BlendFacesTask extends AsyncTask<Object, Object, Object> {
		ResultActivity mContext;

		public BlendFacesTask(ResultActivity context) {
			this.mContext = context;
		}

		@Override
		protected Object doInBackground(Object... params) {

			// When external storage is not writeable no blend happens, but onPostExecute still
			// restarts the activity.
			if (PhotoStorage.isExternalStorageWriteable()) {
				// two rects given: blend with the manually edited face rects
				if (params.length == 2) {
					Debug.d("Using rect A: "	+ mContext.m_FaceRectA.x	+ " "
							+ mContext.m_FaceRectA.y + " "
							+ mContext.m_FaceRectA.w + " "
							+ mContext.m_FaceRectA.h);
					Debug.d("Using rect B: "	+ mContext.m_FaceRectB.x	+ " "
							+ mContext.m_FaceRectB.y + " "
							+ mContext.m_FaceRectB.w + " "
							+ mContext.m_FaceRectB.h);
					FaceBlend.BlendImagesWrapper(mContext,
							mContext.m_FileNameA, mContext.m_FileNameB,
							mContext.m_FileNameC, true, true, true, true,
							mContext.m_FaceRectA, mContext.m_FaceRectB);
				} else {
					Debug.d("Reblend");
					FaceBlend.BlendImagesWrapper(mContext,
							mContext.m_FileNameA, mContext.m_FileNameB,
							mContext.m_FileNameC, true, true, true, true, null,
							null);
				}

			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blending dialog uses the same managed progress dialog as loading, save and
			// export.
			mContext.createLoadDialog(mContext.getString(R.string.blending));
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			mContext.hideLoadDialog();
			// The activity finishes and then starts a fresh copy of itself with the same paths, so
			// the new instance's onResume loads the files from disk again.
			mContext.finish();

			Intent intent = new Intent(mContext, ResultActivity.class);
			Bundle b = new Bundle();
			int activityCodeShowResult;
			// The relaunch keeps this activity's code, so a new blend still asks to save on back
			// and an old one still does not.
			if (mContext.m_newBlend)
				activityCodeShowResult = NewBlendActivity.activityCodeShowResult;
			else
				activityCodeShowResult = NewBlendActivity.activityCodeShowResult_Old;
			b.putInt(NewBlendActivity.actionKey,activityCodeShowResult);
			b.putString("FaceA", mContext.m_FileNameA);
			b.putString("FaceB", mContext.m_FileNameB);
			b.putString("FaceC", mContext.m_FileNameC);
			intent.putExtras(b);
			mContext.startActivityForResult(intent, activityCodeShowResult);

			// The activity reference is dropped after relaunch, so the finished activity is not
			// kept alive by this task.
			mContext = null;
		}
	}

}
