/*
 * Shows a camera preview for taking one photo that is saved under a file name passed in the
 * launching intent, and closes once the preview reports that the photo was taken. onResume checks
 * the intent, finds the back and front cameras, opens the front one when present and hands it to
 * the CameraPreview. onPause detaches and releases it, so each resume reopens a camera. The toggle
 * button swaps cameras, the flash button cycles the preview's flash mode, and the dialog helpers
 * drive Android's managed dialogs through showDialog and onCreateDialog.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class CameraActivity extends Activity {
	private CameraPreview m_CameraPreview = null;
	private ImageButton m_ButtonFlashMode = null;
	private ImageButton m_ButtonTakePicture = null;

	private String m_FileName = "";

	private Camera m_Camera = null;
	public final int DIALOG_LOADING = 0;
	public final int DIALOG_LOAD_PROGRESS = 1;
	private String m_LoadingMessage = "";
	private String m_LoadingProgressMessage = "";
	ProgressDialog m_ProgressDialog = null;
	ProgressDialog m_LoadingDialog = null;
	Toast m_GuideToast;
	

	RotatedImageButton mToggleButton;
	/**
	 * The camera ids stay -1 until onResume finds a camera with that facing. mUsingFrontCamera
	 * records which one is open, so toggleCamera knows which id to switch to.
	 */
	int 			   mBackId = -1;
	int 			   mFrontId = -1;
	boolean			   mUsingFrontCamera = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.camera);	
		this.m_CameraPreview = (CameraPreview)findViewById(R.id.CameraPreview);			

		mToggleButton = (RotatedImageButton)findViewById(R.id.buttonToggleCamera);
		// The toggle stays disabled until onResume has confirmed that both a front and a back
		// camera exist.
		mToggleButton.setEnabled(false);
				
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			  @Override public void onClick(View v) {
				  toggleCamera();
			  }
		});

		
		this.m_ButtonFlashMode = (ImageButton)findViewById(R.id.ButtonFlashMode);	
		this.m_ButtonTakePicture = (ImageButton)findViewById(R.id.ButtonTakePicture);	
		
		this.m_CameraPreview.setPhotoTakenCallback( new CameraPreview.PhotoTakenCallback() {
		    public void onPhotoTakenCallback(Bitmap bmp) {
		        // The bitmap is not used here; the activity closes as soon as the preview reports
		        // the photo.
		        finish();
		    }
		});
			
		this.m_ButtonTakePicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is hidden while the capture runs, and nothing in this class shows it
				// again, since the activity finishes when the photo callback fires.
				m_ButtonTakePicture.setVisibility(View.INVISIBLE);
                m_CameraPreview.takePicture();
			}
		});
		
		this.m_ButtonFlashMode.setImageResource(R.drawable.btn_flash_off);
		this.m_ButtonFlashMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                try {
                	// The preview returns the mode it switched to, and the icon follows it. Any
                	// mode other than auto or on, such as torch, shows the off icon.
                	String newFlashMode = m_CameraPreview.toggleFlashMode();
                    if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    	m_ButtonFlashMode.setImageResource(R.drawable.btn_flash_auto);
                    } else if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                    	m_ButtonFlashMode.setImageResource(R.drawable.btn_flash_on);
                    } else if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    	m_ButtonFlashMode.setImageResource(R.drawable.btn_flash_off);
                    } else {
                    	// Any other flash mode (e.g. torch)
                    	m_ButtonFlashMode.setImageResource(R.drawable.btn_flash_off);
                    }
                    m_ButtonFlashMode.invalidate();
                } catch(Exception e) {
                    e.printStackTrace();
                }
			}
		});		
	}	
	
    public synchronized void createProgressDialog(String loadMessage) {
    	// The message is stored before showDialog because onCreateDialog reads this field when it
    	// builds the dialog.
    	this.m_LoadingProgressMessage = loadMessage;
    	showDialog(DIALOG_LOAD_PROGRESS);    	
    }    
    
    public synchronized void setProgressDialogProgress(int progress) {
    	// This does nothing if the progress dialog has not been created yet.
    	if(this.m_ProgressDialog != null) {
    		this.m_ProgressDialog.setProgress(progress);
    	}
    }
    
    public synchronized void hideProgressDialog() {
    	// removeDialog, rather than dismissDialog, drops the cached dialog, so the next
    	// createProgressDialog builds a fresh one with its new message.
    	removeDialog(DIALOG_LOAD_PROGRESS);
    }    	

    public synchronized void createLoadingDialog(String takePictureMessage) {
    	this.m_LoadingMessage = takePictureMessage;
    	showDialog(DIALOG_LOADING);
    }

    public synchronized void hideLoadingDialog() {
    	removeDialog(DIALOG_LOADING);    	
    }    
    
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_LOADING:
           m_LoadingDialog = new ProgressDialog(this);
           m_LoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           m_LoadingDialog.setMessage(this.m_LoadingMessage);
           m_LoadingDialog.setCancelable(false);
           m_LoadingDialog.show();
           dialog = m_LoadingDialog;
           break;
        case DIALOG_LOAD_PROGRESS:
           m_ProgressDialog = new ProgressDialog(this);
           m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
           m_ProgressDialog.setMessage(this.m_LoadingProgressMessage);
           m_ProgressDialog.setCancelable(false);
           m_ProgressDialog.show();
           dialog = m_ProgressDialog;
           break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }    
    
    
	public void setButtonsEnabled(boolean butEnabled) {
		if(m_ButtonFlashMode != null) {
			m_ButtonFlashMode.setEnabled(butEnabled);
		}		
		if(m_ButtonTakePicture != null) {
			m_ButtonTakePicture.setEnabled(butEnabled);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// The toggle is disabled while the camera is released. onResume enables it again only if
		// both cameras exist.
		mToggleButton.setEnabled(false);
		// Hide the guide toast
		if(m_GuideToast != null) {
			m_GuideToast.cancel();
		}

		if (m_Camera != null) {		
			if (this.m_CameraPreview != null) {
				// The preview is detached before the camera is released, so it never keeps a
				// reference to a released camera.
				this.m_CameraPreview.setCamera(null);
			}
			m_Camera.release();
			m_Camera = null;
			Debug.d("CameraActivity: Camera Released");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		

		// The activity only proceeds when the extras carry the take-image action code and a
		// non-null "FileName". Every other case calls finish().
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int activityCode = extras.getInt(NewBlendActivity.actionKey, -1);
			if (activityCode == NewBlendActivity.activityCodeTakeImage) {
                m_FileName = extras.getString("FileName");
                if (m_FileName != null) {
                	m_CameraPreview.setFileName(m_FileName);
                	
            		// Show the guide to the user
            		m_GuideToast = Toast.makeText(getApplicationContext(), getString(R.string.guide), Toast.LENGTH_LONG);
            		LayoutInflater inf = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            		m_GuideToast.setGravity(Gravity.CENTER, 0, 0);
            		m_GuideToast.setView(inf.inflate(R.layout.guide_toast, null));
            		
            		m_GuideToast.show();

                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }

		try {
			// Camera.getNumberOfCameras, CameraInfo and Camera.open(int) exist from API level 9.
			// Older devices open the default camera instead.
			if (Build.VERSION.SDK_INT >= 9) {
				
				int numOfCameras = Camera.getNumberOfCameras();

				// Example: with camera 0 facing back and camera 1 facing front, mBackId becomes 0
				// and mFrontId becomes 1. If two cameras share a facing, the higher index wins.
				for (int i = 0; i < numOfCameras; i++) {
					Camera.CameraInfo camInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(i, camInfo);
					if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					    mBackId = i; 
					} else if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						mFrontId = i; 
					}
				}
				
				// The front camera is preferred, and the preview is told about it so it can handle
				// front-facing output.
				if(mFrontId >= 0) {
					this.m_Camera = Camera.open(mFrontId);	
					mUsingFrontCamera = true;
					if (this.m_CameraPreview != null) {
						this.m_CameraPreview.setUsingFront(true);
					}
				} else {
					// No front camera, open the back one by default
					m_Camera = Camera.open(mBackId);
				}
				
			} else {
				this.m_Camera = Camera.open();
			}
			
			// Enable the toggle camera button only if both front and back cameras exist
			mToggleButton.setEnabled(mFrontId >= 0 && mBackId >= 0);
			
			Debug.d("CameraActivity: Camera Opened");
			this.m_CameraPreview.setCamera(m_Camera);								
		} catch (Exception e) {
			// Any failure while opening or attaching the camera is shown as a toast with the
			// exception message, and the activity stays open.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		

	}
	
	/**
	 * Toggles between front and back cameras
	 * First release the current one, then open the other one
	 */
	void toggleCamera() {
		// This only runs when the toggle is enabled, which requires both ids to be valid. Each
		// branch detaches the preview, releases the current camera, opens the other one,
		// reattaches it and restarts the preview through configureAndStartCamera.
		if(mUsingFrontCamera) {
			// Use back camera instead
			this.m_CameraPreview.setCamera(null);
			m_Camera.release();
			m_Camera = Camera.open(mBackId);	
			this.m_CameraPreview.setCamera(m_Camera);
			this.m_CameraPreview.setUsingFront(false);
			m_CameraPreview.configureAndStartCamera();
			mUsingFrontCamera = false;
		} else {
			// Currently in back camera, use front instead
			this.m_CameraPreview.setCamera(null);
			m_Camera.release();
			m_Camera = Camera.open(mFrontId);	
			this.m_CameraPreview.setCamera(m_Camera);
			this.m_CameraPreview.setUsingFront(true);
			m_CameraPreview.configureAndStartCamera();
			mUsingFrontCamera = true;
		}
	}
	
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();	    
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Camera and D-pad center keys take a picture
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

        	// Unlike the on-screen button, this key path does not hide the take-picture button
        	// before capturing.
        	if (this.m_CameraPreview != null) {
                m_CameraPreview.takePicture();			
  
            }
            // Returning true consumes the key, so the system does not also act on the camera or
            // D-pad center press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
}
