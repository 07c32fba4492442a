/*
 * Main screen that drives a blend. Four buttons start the camera or Facebook screen with a request
 * code, and a FileName extra tells each one to write face A or face B into the app folder;
 * onResume then redraws both slots from those files. The blend button runs the native blend off
 * the UI thread into FaceC.jpg behind a modal dialog, then opens ResultActivity with all three
 * paths. From the second start on, a NagScreen shows at launch.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * The main screen: takes faces A and B from the camera or from Facebook, blends them and shows
 * the result; saved blends open from here too.
 */
public class NewBlendActivity extends Activity {
	/**
	 * Intent extra key saying why a screen was opened; its value is one of the codes below.
	 */
	public static final String actionKey = "actionKey";
	public static final int activityCodeTakeImage = 1;
	public static final int activityCodeFromFaceBook = 2;
	public static final int activityCodeShowResult = 3;
	/**
	 * Code that LoadPhotoBlendActivity sends to ResultActivity for a saved blend, as against
	 * activityCodeShowResult for a new one.
	 */
	public static final int activityCodeShowResult_Old = 4;

	/**
	 * Working face paths in the app folder; each blend overwrites FaceC.jpg.
	 */
	private String m_FileNameA;
	private String m_FileNameB;
	private String m_FileNameC;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		m_FileNameA = PhotoStorage.getFilePath("FaceA.jpg");
		m_FileNameB = PhotoStorage.getFilePath("FaceB.jpg");
		m_FileNameC = PhotoStorage.getFilePath("FaceC.jpg");

		setFaceButton(R.id.ButtonCameraA, CameraActivity.class, activityCodeTakeImage, m_FileNameA);
		setFaceButton(R.id.ButtonFacebookA, SelectFaceBookPicture.class, activityCodeFromFaceBook, m_FileNameA);
		setFaceButton(R.id.ButtonCameraB, CameraActivity.class, activityCodeTakeImage, m_FileNameB);
		setFaceButton(R.id.ButtonFacebookB, SelectFaceBookPicture.class, activityCodeFromFaceBook, m_FileNameB);

		findViewById(R.id.ButtonBlend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both faces must exist as files; otherwise a toast shows and no blend runs.
				if (new File(m_FileNameA).exists() && new File(m_FileNameB).exists()) {
					new BlendFacesTask().execute();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.faces_missing), Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.ButtonLoad).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NewBlendActivity.this, LoadPhotoBlendActivity.class));
			}
		});

		// NagScreen appears on every start except the first.
		if (!new FaceBlenderSettings(this).isFirstRun()) {
			new NagScreen(this).show();
		}
	}

	/**
	 * The button opens the given screen, which writes the face to fileName.
	 */
	private void setFaceButton(int buttonId, final Class<?> activity, final int activityCode, final String fileName) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewBlendActivity.this, activity);
				// The code is sent both as the actionKey extra and as the request code.
				intent.putExtra(actionKey, activityCode);
				intent.putExtra("FileName", fileName);
				startActivityForResult(intent, activityCode);
			}
		});
	}

	/**
	 * Shows the current faces; a taken face appears when its screen returns here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again when a face screen returns, so a newly written face shows without any result
		// handling.
		showFace(R.id.ImageViewFaceA, m_FileNameA);
		showFace(R.id.ImageViewFaceB, m_FileNameB);
	}

	private void showFace(int imageViewId, String fileName) {
		ImageView imageView = (ImageView) findViewById(imageViewId);
		if (new File(fileName).exists()) {
			// 240x320 caps the decoded size; e.g. a 480x640 face decodes at half size.
			imageView.setImageBitmap(PhotoStorage.getBitmapFromFile(fileName, 240, 320));
		} else {
			// Placeholder until the face file exists.
			imageView.setImageResource(R.drawable.loading_photo);
		}
	}

	private class BlendFacesTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog m_ProgressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits for the blend to end.
			m_ProgressDialog = ProgressDialog.show(NewBlendActivity.this, null, getString(R.string.blending), true, false);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// All four feature flags true and null face rects leave finding both faces to
			// detection and take every feature from B, as FaceBlendTest checks.
			FaceBlend.BlendImagesWrapper(NewBlendActivity.this, m_FileNameA, m_FileNameB, m_FileNameC,
					true, true, true, true, null, null);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread once the background blend has returned.
			m_ProgressDialog.dismiss();
			Intent intent = new Intent(NewBlendActivity.this, ResultActivity.class);
			intent.putExtra(actionKey, activityCodeShowResult);
			intent.putExtra("FaceA", m_FileNameA);
			intent.putExtra("FaceB", m_FileNameB);
			intent.putExtra("FaceC", m_FileNameC);
			startActivityForResult(intent, activityCodeShowResult);
		}
	}
}
