/*
 * Robolectric tests of the result screen, each run on a real blend of two faces. setUp makes
 * AsyncTask background work run inline, writes face A and face B, presses Blend on the main
 * screen, and waits until the result activity's current tab holds a loaded bitmap. Tests then act
 * through menu item ids, alert dialog buttons and hand-built touch events. They check files on
 * disk, started intents and whether the activity is finishing, and idle the main looper after each
 * action so that posted results get delivered.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
	// ResultActivity's menu ids
	private static final int MENU_SHARE = 1;
	/**
	 * Ids 1, 3, 4 and 5 must match the ids ResultActivity gives its menu items, because
	 * clickMenuItem selects by id.
	 */
	private static final int MENU_EXPORT = 3;
	private static final int MENU_REBLEND = 4;
	private static final int MENU_EDIT_MODE = 5;

	@Rule
	public TemporaryFolder m_Temp = new TemporaryFolder();
	private ResultActivity m_Result;
	/**
	 * Path of the blended output; tests compare it byte for byte, or delete it so that export
	 * fails or a reblend must write it again.
	 */
	private final String m_FaceC = PhotoStorage.getFilePath("FaceC.jpg");

	@Before
	public void setUp() throws Exception {
		// Must come first: it mounts external storage and sets up the AsyncTask executor before
		// any face is written or blended.
		TestFaces.setUp();
		TestFaces.writeFaces();
		m_Result = TestFaces.openNewBlend();
	}

	/** The result screen's shadow as an activity: RealTabs leaves TabActivity unshadowed. */
	private ShadowActivity shadow() {
		return shadowOf((Activity) m_Result);
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Idles after the click so that work posted by the button's handler, such as the next dialog
	 * or a finish, has run when this returns.
	 */
	private static AlertDialog clickLatestDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		TestFaces.idle();
		return dialog;
	}

	private static void typeInLatestDialog(String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditTextFileName)).setText(text);
	}

	@Test
	public void tabsShowTheThreeImagesOpeningOnTheBlendUnderTheAdBanner() {
		TabHost tabs = m_Result.getTabHost();
		// Tab 2 is the blend; the edit-mode test shows tab 0 is face A and tab 1 is face B.
		assertEquals(2, tabs.getCurrentTab());
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			assertTrue(((ImageView) tabs.getCurrentView()).getDrawable() instanceof BitmapDrawable);
		}
		assertTrue(m_Result.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void launchWithoutTheActionCodeOrAFileNameCloses() {
		Intent intent = new Intent().putExtra(NewBlendActivity.actionKey, NewBlendActivity.activityCodeShowResult)
				.putExtra("FaceA", "a.jpg").putExtra("FaceB", "b.jpg");
		assertTrue(Robolectric.buildActivity(ResultActivity.class, intent).setup().get().isFinishing());
		intent.putExtra("FaceC", "c.jpg").putExtra(NewBlendActivity.actionKey, NewBlendActivity.activityCodeTakeImage);
		assertTrue(Robolectric.buildActivity(ResultActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void shareSendsACopyOfTheCurrentTabsImage() throws Exception {
		// Tab 0 is chosen so the shared bytes must equal face A rather than the blend.
		m_Result.getTabHost().setCurrentTab(0);
		shadow().clickMenuItem(MENU_SHARE);
		Intent chooser = shadow().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream points at the temp file, not at FaceA.jpg, so a copy is what gets shared.
		assertEquals(PhotoStorage.getFilePath(PhotoStorage.TempFileName), stream.getPath());
		assertArrayEquals(bytes(PhotoStorage.getFilePath("FaceA.jpg")), bytes(stream.getPath()));
	}

	@Test
	public void exportCopiesTheCurrentTabsImageAndAMissingSourceGivesTheError() throws Exception {
		// The screen opens on the blend tab, so the exported bytes must equal FaceC.
		shadow().clickMenuItem(MENU_EXPORT);
		EditText path = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditTextFileName);
		assertTrue(path.getText().toString().contains("/FaceBlenderExport/Blend_"));
		// The folders in this path don't exist yet, so the byte check shows that export creates
		// them.
		String target = m_Temp.getRoot() + "/made/folders/blend.jpg";
		path.setText(target);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(bytes(m_FaceC), bytes(target));

		// With the source gone, the second export must show the save error dialog while the
		// activity stays open.
		new File(m_FaceC).delete();
		shadow().clickMenuItem(MENU_EXPORT);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(m_Result.getString(R.string.save_error_dialog),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(m_Result.isFinishing());
	}

	@Test
	public void backAsksToSaveAndSaveCopiesTheThreeImagesIntoTheNamedFolder() throws Exception {
		// Back asks whether to save; Yes opens the name dialog, and the typed name picks the
		// folder for all three images.
		m_Result.onBackPressed();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		typeInLatestDialog("Holiday");
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(bytes(m_FaceC), bytes(PhotoStorage.getBlendedFilePath("Holiday")));
		assertArrayEquals(bytes(PhotoStorage.getFilePath("FaceA.jpg")), bytes(PhotoStorage.getFaceAFilePath("Holiday")));
		assertArrayEquals(bytes(PhotoStorage.getFilePath("FaceB.jpg")), bytes(PhotoStorage.getFaceBFilePath("Holiday")));
		assertTrue(m_Result.isFinishing());
	}

	@Test
	public void saveWithAnEmptyNameGivesTheErrorAndNoClosesUnsaved() {
		m_Result.onBackPressed();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// An empty name must bring the error; a second back followed by No closes the screen and
		// leaves no saved folder.
		typeInLatestDialog("");
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(m_Result.getString(R.string.save_error_dialog),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		m_Result.onBackPressed();
		clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(m_Result.isFinishing());
		assertEquals(0, PhotoStorage.getSavedDirsList().length);
	}

	@Test
	public void reblendBlendsAgainAndReopensTheNewBlend() {
		// Deleting FaceC first means its reappearance proves that a new blend was written.
		new File(m_FaceC).delete();
		shadow().clickMenuItem(MENU_REBLEND);
		TestFaces.idle();
		assertTrue(new File(m_FaceC).exists());
		assertTrue(m_Result.isFinishing());
		Intent again = shadow().getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(NewBlendActivity.activityCodeShowResult, again.getIntExtra(NewBlendActivity.actionKey, -1));
		assertEquals(m_FaceC, again.getStringExtra("FaceC"));
	}

	/**
	 * The view must be laid out first, since Bitmap.createBitmap throws on a width or height of
	 * zero.
	 */
	private static Bitmap draw(View view) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	private static MotionEvent pinch(float x1, float y1, float x2, float y2) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		// The second pointer gets id 1 so the two pointers have different ids.
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x1;
		coords[0].y = y1;
		coords[1].x = x2;
		coords[1].y = y2;
		// A two-pointer ACTION_MOVE; the span between the points is what the view takes as the
		// rect size.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void editModeMovesAndSizesTheFaceRectsAndSavesABlendWithThem() {
		View save = m_Result.findViewById(R.id.ButtonEditSave);
		// Edit mode shows the save button, and discard hides it again.
		shadow().clickMenuItem(MENU_EDIT_MODE);
		assertEquals(View.VISIBLE, save.getVisibility());
		m_Result.findViewById(R.id.ButtonEditDiscard).performClick();
		assertEquals(View.INVISIBLE, save.getVisibility());

		shadow().clickMenuItem(MENU_EDIT_MODE);
		// Entering edit mode switches to tab 0, face A.
		assertEquals(0, m_Result.getTabHost().getCurrentTab());
		ImageViewFace faceA = (ImageViewFace) m_Result.getTabHost().getCurrentView();
		// Robolectric draws no frame here: each face view is laid out by hand.
		int w = 320, h = 400;
		faceA.layout(0, 0, w, h);
		// With w = 320 and h = 400, the pinch spans 106 by 100, so the rect becomes w / 3 by h /
		// 4.
		faceA.onTouchEvent(pinch(0, 0, w / 3, h / 4));
		faceA.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// Drags from (50, 50) down to (50, 450), past the image, so the bottom check shows the
		// rect is stopped at m_Height.
		faceA.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 50 + h, 0));
		Bitmap shot = draw(faceA);
		// Sized by the pinch, then dragged down to the bottom of the image.
		assertEquals(w / 3, faceA.m_DrawingRect.width());
		assertEquals(h / 4, faceA.m_DrawingRect.height());
		assertEquals(faceA.m_Height, faceA.m_DrawingRect.bottom);
		// The mouth box drawn is the one the native UpdateFaceData gives.
		FaceRect mouth = faceA.m_FaceMouth;
		// Samples the top centre of the mouth box, which must be drawn in red.
		assertEquals(Color.RED, shot.getPixel(mouth.x + mouth.w / 2, mouth.y));

		FaceRect rectA = faceA.getFaceRect();
		FaceRect used = new FaceRect(), eye1 = new FaceRect(), eye2 = new FaceRect(), nose = new FaceRect();
		used.x = rectA.x;
		used.y = rectA.y;
		used.w = rectA.w;
		used.h = rectA.h;
		// Reassigning mouth keeps the pinched and dragged rect's own mouth box from UpdateFaceData
		// for the comparison below.
		FaceBlend.UpdateFaceData(used, eye1, eye2, nose, mouth = new FaceRect());

		// The first save moves on to face B; face B is laid out and drawn, and the second save
		// starts the blend and closes the screen.
		save.performClick();
		assertEquals(1, m_Result.getTabHost().getCurrentTab());
		View faceB = m_Result.getTabHost().getCurrentView();
		faceB.layout(0, 0, w, h);
		draw(faceB);
		save.performClick();
		TestFaces.idle();
		assertTrue(m_Result.isFinishing());
		Bitmap c = BitmapFactory.decodeFile(m_FaceC);
		Bitmap a = TestFaces.faceAScaled();
		// difference averages per channel on a 0 to 255 scale, so a mean above 1 inside the mouth
		// box shows that face B's mouth was blended in.
		assertTrue(TestFaces.difference(a, c, new Rect(mouth.x, mouth.y, mouth.x + mouth.w, mouth.y + mouth.h)) > 1);
		assertTrue(TestFaces.difference(a, c, new Rect(140, 90, 290, 230)) < 0.5);
	}
}
