/*
 * Drives CameraActivity as a user would, starting it from the main screen's Camera A intent so it
 * gets the real FileName extra for FaceA.jpg. setUp writes a 40x30 JPEG with a red top-left
 * quarter and puts its path in a system property. The picture tests then check that the saved
 * FaceA.jpg is 30x40 with red only in the quarter that follows from the camera's orientation and
 * mirroring. The other tests cover switching cameras, a flash cycle limited to supported modes,
 * and closing when extras are missing.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;

import obg1.FaceBlender.shadows.ShadowPhotoCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	/** The stand-in's photo: 40x30, blue with a red top-left quadrant. */
	@Before
	public void setUp() throws Exception {
		// External storage must read as mounted for the app folder paths.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// Red fills x 0..19 and y 0..14, the top-left quarter of 40x30.
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 15; y++) {
				photo.setPixel(x, y, Color.RED);
			}
		}
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The shutter in these tests yields this file, and each saved result is checked against
		// its layout.
		System.setProperty(ShadowPhotoCamera.PHOTO_PROPERTY, file.getPath());
	}

	/** From the main screen's Camera A button, as the app runs. */
	private CameraActivity openCameraA() {
		NewBlendActivity main = Robolectric.buildActivity(NewBlendActivity.class).setup().get();
		main.findViewById(R.id.ButtonCameraA).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
	}

	/**
	 * Resource id the button's current drawable was loaded from, which identifies the flash icon.
	 */
	private int flashIcon(ImageButton flash) {
		return shadowOf(flash.getDrawable()).getCreatedFromResId();
	}

	/** The saved JPEG is 30x40 with red in the given quarter (upright photo). */
	private void assertSavedRedAt(CameraActivity camera, int redX, int redY) {
		String fileName = PhotoStorage.getFilePath("FaceA.jpg");
		BitmapFactory.Options opt = new BitmapFactory.Options();
		Bitmap saved = BitmapFactory.decodeFile(fileName, opt);
		assertEquals("image/jpeg", opt.outMimeType);
		assertEquals(30, saved.getWidth());
		assertEquals(40, saved.getHeight());
		// Samples x 7 and 22 with y 10 and 30: one point per quarter of 30x40, away from the edges
		// where JPEG blurs colours. Exactly one point must be red.
		for (int x = 7; x < 30; x += 15) {
			for (int y = 10; y < 40; y += 20) {
				boolean red = Color.red(saved.getPixel(x, y)) > 128;
				assertEquals("red at " + x + "," + y, x == redX && y == redY, red);
			}
		}
		// A finished save closes the camera screen.
		assertTrue(camera.isFinishing());
	}

	@Test
	public void frontFirstToggleFlashCycleAndShutterSavesUprightMirroredJpeg() {
		CameraActivity camera = openCameraA();
		assertFalse(camera.isFinishing());
		// Camera 1 opens first; the toggle switches to 0 and back again.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.buttonToggleCamera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.buttonToggleCamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		ImageButton flash = (ImageButton) camera.findViewById(R.id.ButtonFlashMode);
		assertEquals(R.drawable.btn_flash_off, flashIcon(flash));
		// From off, the clicks give auto, on, off and auto again, showing that the cycle wraps.
		int[] icons = { R.drawable.btn_flash_auto, R.drawable.btn_flash_on, R.drawable.btn_flash_off, R.drawable.btn_flash_auto };
		for (int icon : icons) {
			flash.performClick();
			assertEquals(icon, flashIcon(flash));
		}

		// Front camera (270) turned and mirrored as its preview: the red quarter ends bottom right.
		camera.findViewById(R.id.ButtonTakePicture).performClick();
		// The loading dialog carries the taking_picture message while the shot is processed.
		assertEquals(camera.getString(R.string.taking_picture), shadowOf(camera.m_LoadingDialog).getMessage());
		assertSavedRedAt(camera, 22, 30);
	}

	@Test
	public void onlyBackCameraOpensItAndTheCameraKeyTakesAPictureTurnedBy90() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Registers a single back camera at 90, so only id 0 opens and the toggle is disabled.
		ShadowCamera.addCameraInfo(0, back);
		CameraActivity camera = openCameraA();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(camera.findViewById(R.id.buttonToggleCamera).isEnabled());
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// Turning 90 clockwise moves the red top-left corner to the top right, sample (22,10); the
		// back camera is not mirrored.
		assertSavedRedAt(camera, 22, 10);
	}

	@Test
	public void flashCyclesOnlyTheSupportedModes() {
		Camera front = Camera.open(1);
		// Limits camera 1 to off and on; the activity opens camera 1 afterwards and sees these
		// parameters.
		shadowOf(front.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
		front.release();
		ImageButton flash = (ImageButton) openCameraA().findViewById(R.id.ButtonFlashMode);
		flash.performClick();
		// Auto is skipped, so the first click goes from off to on and also sets the camera itself
		// to on.
		assertEquals(R.drawable.btn_flash_on, flashIcon(flash));
		assertEquals(Camera.Parameters.FLASH_MODE_ON, front.getParameters().getFlashMode());
		flash.performClick();
		// The next step wraps back to off.
		assertEquals(R.drawable.btn_flash_off, flashIcon(flash));
	}

	@Test
	public void launchWithoutFileNameOrExtrasCloses() {
		// An intent with the action but no FileName, and one with no extras at all, each finish at
		// once.
		Intent intent = new Intent().putExtra(NewBlendActivity.actionKey, NewBlendActivity.activityCodeTakeImage);
		assertTrue(Robolectric.buildActivity(CameraActivity.class, intent).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(CameraActivity.class).setup().get().isFinishing());
	}
}
