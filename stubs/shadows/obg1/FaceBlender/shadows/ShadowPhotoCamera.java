/*
 * Stand-in for the camera device in the tests: a Robolectric shadow of android.hardware.Camera.
 * takePicture hands the JPEG callback the bytes of the photo file named by the system property
 * faceblender.camera.photo (Robolectric's own shadow hands empty bytes, as this one does when the
 * property is unset). When no camera info was added, it presents a back camera (id 0,
 * orientation 90) and a front camera (id 1, orientation 270), whose orientations stay fixed.
 */
package obg1.FaceBlender.shadows;

import android.hardware.Camera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
	public static final String PHOTO_PROPERTY = "faceblender.camera.photo";

	@RealObject private Camera m_RealCamera;

	@Implementation
	protected static int getNumberOfCameras() {
		if (ShadowCamera.getNumberOfCameras() == 0) {
			addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
			addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		}
		return ShadowCamera.getNumberOfCameras();
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		addCameraInfo(id, info);
	}

	/**
	 * A device keeps CameraInfo.orientation fixed; Robolectric's shadow writes the display
	 * orientation into it, so the display orientation is not passed on.
	 */
	@Implementation
	protected void setDisplayOrientation(int degrees) {
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		String photo = System.getProperty(PHOTO_PROPERTY);
		if (jpeg != null) {
			try {
				jpeg.onPictureTaken(photo == null ? new byte[0] : Files.readAllBytes(Paths.get(photo)), m_RealCamera);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
