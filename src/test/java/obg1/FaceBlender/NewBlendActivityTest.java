/*
 * Covers the main screen: the nag dialog from the second start on and its skip countdown, face
 * slots filled from the working files, the blend button opening ResultActivity with the three
 * paths, the toast when a face is missing, and the Load button. The tests rely on the first build
 * in each test being the app's first run.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewBlendActivityTest {

	@Before
	public void setUp() throws Exception {
		TestFaces.setUp();
	}

	@Test
	public void laterStartShowsNagWhoseSkipEnablesAfterItsCountdown() {
		// On the first start, no dialog shows.
		Robolectric.buildActivity(NewBlendActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());

		// A second build in the same test is a later start, so the nag shows.
		Robolectric.buildActivity(NewBlendActivity.class).setup();
		Dialog nag = ShadowDialog.getLatestDialog();
		assertTrue(nag instanceof NagScreen && nag.isShowing());
		Button skip = (Button) nag.findViewById(R.id.buttonSkip);
		assertFalse(skip.isEnabled());
		// The countdown starts at 5, and the button stays disabled until it runs out.
		assertEquals("Skip 5", skip.getText().toString());
		// After 4 of the 5 seconds it is still disabled; the fifth second enables it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(skip.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(skip.isEnabled());
		skip.performClick();
		assertFalse(nag.isShowing());
	}

	@Test
	public void facesShowInTheirSlotsAndBlendOpensTheNewBlend() throws Exception {
		// With both faces written, onResume fills both slots with bitmaps.
		TestFaces.writeFaces();
		NewBlendActivity main = Robolectric.buildActivity(NewBlendActivity.class).setup().get();
		assertTrue(((ImageView) main.findViewById(R.id.ImageViewFaceA)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) main.findViewById(R.id.ImageViewFaceB)).getDrawable() instanceof BitmapDrawable);

		main.findViewById(R.id.ButtonBlend).performClick();
		// The test expects the blend task to have finished here, with its result screen started.
		TestFaces.idle();
		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(NewBlendActivity.activityCodeShowResult, result.getIntExtra(NewBlendActivity.actionKey, -1));
		assertEquals(PhotoStorage.getFilePath("FaceA.jpg"), result.getStringExtra("FaceA"));
		assertEquals(PhotoStorage.getFilePath("FaceB.jpg"), result.getStringExtra("FaceB"));
		// FaceC holds the blend at the 640 working height.
		assertEquals(640, BitmapFactory.decodeFile(result.getStringExtra("FaceC")).getHeight());
	}

	@Test
	public void blendWithAFaceMissingSaysSo() throws Exception {
		TestFaces.writeFaces();
		// Only face A remains, so the blend button must stop at the file check.
		new File(PhotoStorage.getFilePath("FaceB.jpg")).delete();
		NewBlendActivity main = Robolectric.buildActivity(NewBlendActivity.class).setup().get();
		main.findViewById(R.id.ButtonBlend).performClick();
		TestFaces.idle();
		assertEquals(main.getString(R.string.faces_missing), ShadowToast.getTextOfLatestToast());
		// No ResultActivity is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void loadOpensTheSavedBlends() {
		NewBlendActivity main = Robolectric.buildActivity(NewBlendActivity.class).setup().get();
		// The button shows the load string.
		assertEquals(main.getString(R.string.load), ((Button) main.findViewById(R.id.ButtonLoad)).getText());
		main.findViewById(R.id.ButtonLoad).performClick();
		assertEquals(LoadPhotoBlendActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
