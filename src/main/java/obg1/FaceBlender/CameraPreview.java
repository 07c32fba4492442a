/*
 * Shows the live camera picture on a SurfaceView and turns the taken JPEG into an upright file.
 * The preview starts only once there is both a camera from setCamera and a sized surface from
 * surfaceChanged, whichever arrives last, and it stops when the surface goes. The flash mode is
 * kept across restarts and applied each time if the camera supports it. A shutter press shows
 * CameraActivity's loading dialog. The JPEG callback then decodes, rotates and, for the front
 * camera, mirrors the image, writes it to the set file name, hides the dialog and hands the bitmap
 * to the PhotoTakenCallback.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Shows the preview of the camera set by CameraActivity and takes the picture, saved upright as a
 * JPEG at the file name, while CameraActivity's loading dialog shows.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Receives the rotated bitmap, or null when the JPEG could not be decoded.
	 */
	public interface PhotoTakenCallback {
		void onPhotoTakenCallback(Bitmap bmp);
	}

	// The order the flash button cycles through.
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_OFF,
		Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON };

	private Camera m_Camera = null;
	private boolean m_UsingFront = false;
	/**
	 * True from surfaceChanged until surfaceDestroyed; setCamera starts the preview only while it
	 * holds.
	 */
	private boolean m_SurfaceReady = false;
	/**
	 * Path the JPEG is written to; it must be set before takePicture, since the callback opens it
	 * exactly as given.
	 */
	private String m_FileName = "";
	// The flash button starts with the "off" icon.
	private String m_FlashMode = Camera.Parameters.FLASH_MODE_OFF;
	private PhotoTakenCallback m_PhotoTakenCallback = null;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Push buffers let the camera fill the surface directly; old Android versions need this
		// for a camera preview, and later ones set it themselves.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCamera(Camera camera) {
		m_Camera = camera;
		if (m_Camera != null && m_SurfaceReady) {
			configureAndStartCamera();
		}
	}

	public void setUsingFront(boolean usingFront) {
		m_UsingFront = usingFront;
	}

	public void setFileName(String fileName) {
		m_FileName = fileName;
	}

	public void setPhotoTakenCallback(PhotoTakenCallback callback) {
		m_PhotoTakenCallback = callback;
	}

	/**
	 * Restarts the preview with JPEG output, the kept flash mode and the display turn, stopping
	 * first so the parameters are applied to a stopped preview.
	 */
	public void configureAndStartCamera() {
		if (m_Camera == null) {
			return;
		}
		m_Camera.stopPreview();
		Camera.Parameters params = m_Camera.getParameters();
		params.setPictureFormat(ImageFormat.JPEG);
		List<String> flashModes = params.getSupportedFlashModes();
		// A mode the camera lacks is skipped, leaving its current flash setting in place.
		if (flashModes != null && flashModes.contains(m_FlashMode)) {
			params.setFlashMode(m_FlashMode);
		}
		m_Camera.setParameters(params);
		// The screen is portrait; the front preview is mirrored, so it turns the other way.
		int orientation = getCameraOrientation();
		// E.g. a front sensor at 270 gives (360-270)%360 = 90 and a back sensor at 90 stays 90;
		// the modulo keeps 0 at 0 instead of 360.
		m_Camera.setDisplayOrientation(m_UsingFront ? (360 - orientation) % 360 : orientation);
		try {
			m_Camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Debug.e("CameraPreview: setPreviewDisplay failed: " + e.getMessage());
		}
		// If setPreviewDisplay failed, only a log line was written and the preview is still
		// started.
		m_Camera.startPreview();
	}

	/**
	 * Sets the next supported mode of off, auto, on and returns it; off without flash.
	 */
	public String toggleFlashMode() {
		String newMode = Camera.Parameters.FLASH_MODE_OFF;
		if (m_Camera != null) {
			Camera.Parameters params = m_Camera.getParameters();
			List<String> supported = params.getSupportedFlashModes();
			int current = 0;
			// m_FlashMode only ever holds an entry of FLASH_MODES, since it starts at off and is
			// only assigned newMode, so this search always stops.
			while (!FLASH_MODES[current].equals(m_FlashMode)) {
				current++;
			}
			// Steps 1 to 3 end with the current mode itself. E.g. from off with only off and on
			// supported, auto is skipped and on is chosen; from on, the next step wraps to off.
			// With no supported list, the mode falls back to off.
			for (int i = 1; supported != null && i <= FLASH_MODES.length; i++) {
				String mode = FLASH_MODES[(current + i) % FLASH_MODES.length];
				if (supported.contains(mode)) {
					newMode = mode;
					params.setFlashMode(mode);
					m_Camera.setParameters(params);
					break;
				}
			}
		}
		m_FlashMode = newMode;
		return newMode;
	}

	public void takePicture() {
		if (m_Camera != null) {
			((CameraActivity)getContext()).createLoadingDialog(getContext().getString(R.string.taking_picture));
			// Shutter and raw callbacks are null, so only the JPEG stage runs, through
			// m_JpegCallback.
			m_Camera.takePicture(null, null, m_JpegCallback);
		}
	}

	/**
	 * CameraInfo.orientation of the open camera: CameraActivity opens the last camera of the
	 * facing in use.
	 */
	private int getCameraOrientation() {
		int facing = m_UsingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int orientation = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Keeps the last camera with the wanted facing; the result is 0 if none has it.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				orientation = info.orientation;
			}
		}
		return orientation;
	}

	private Camera.PictureCallback m_JpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			((CameraActivity)getContext()).setButtonsEnabled(false);
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null) {
				// Upright as the sensor is mounted; the front picture mirrored as its preview.
				Matrix matrix = new Matrix();
				matrix.postRotate(getCameraOrientation());
				if (m_UsingFront) {
					matrix.postScale(-1, 1);
				}
				// createBitmap fits the transformed bounds, so the rotation and mirror need no
				// translation. E.g. a 40x30 front picture at 270 becomes 30x40 with its top-left
				// corner at the bottom left, and the mirror then puts it at the bottom right.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				try {
					FileOutputStream out = new FileOutputStream(m_FileName);
					// Quality 90. A failed write is only logged, and the callback still gets the
					// bitmap.
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				} catch (IOException e) {
					Debug.e("CameraPreview: could not save " + m_FileName + ": " + e.getMessage());
				}
			} else {
				Debug.e("CameraPreview: the picture could not be decoded");
			}
			((CameraActivity)getContext()).hideLoadingDialog();
			if (m_PhotoTakenCallback != null) {
				m_PhotoTakenCallback.onPhotoTakenCallback(bmp);
			}
		}
	};

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs on each size change; with no camera yet, configureAndStartCamera returns at once
		// and setCamera starts the preview later.
		m_SurfaceReady = true;
		configureAndStartCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		m_SurfaceReady = false;
		// Only the preview stops; the camera is not released here.
		if (m_Camera != null) {
			m_Camera.stopPreview();
		}
	}
}
