/*
 * Checks the saved blends screen as reached from the main screen's Load button. Blends are written
 * as folders of three images. The list must show them by name in sorted order, each with a
 * thumbnail loaded in the background. Clicking a row must open ResultActivity for an old blend
 * with that folder's FaceC path; with nothing saved, a dialog's OK must close the screen.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadPhotoBlendActivityTest {

	@Before
	public void setUp() throws Exception {
		TestFaces.setUp();
	}

	private static LoadPhotoBlendActivity openFromMainScreen() {
		NewBlendActivity main = Robolectric.buildActivity(NewBlendActivity.class).setup().get();
		main.findViewById(R.id.ButtonLoad).performClick();
		return Robolectric.buildActivity(LoadPhotoBlendActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * Each blend gets its own width, so a thumbnail's size tells which folder's image it came
	 * from.
	 */
	private static void saveBlend(String name, int width) throws Exception {
		new File(PhotoStorage.getFilePath(name)).mkdirs();
		Bitmap face = Bitmap.createBitmap(width, 80, Bitmap.Config.ARGB_8888);
		TestFaces.save(face, PhotoStorage.getFaceAFilePath(name));
		TestFaces.save(face, PhotoStorage.getFaceBFilePath(name));
		TestFaces.save(face, PhotoStorage.getBlendedFilePath(name));
	}

	@Test
	public void savedBlendsAreListedWithThumbnailsAndOpenAsOldBlends() throws Exception {
		saveBlend("Zoo", 40);
		saveBlend("Beach", 64);
		LoadPhotoBlendActivity load = openFromMainScreen();
		ListView list = (ListView) load.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Both folders hold a blended image, so both are listed.
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, list);
		// Row 0 is Beach because names are sorted, even though Zoo was saved first.
		assertEquals("Beach", ((TextView) row.findViewById(R.id.text)).getText().toString());
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.image);
		// The thumbnail loads off the UI thread, so the test waits until a bitmap drawable is set;
		// the 64-wide Beach image gives 16, where Zoo's would give 10.
		TestFaces.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return thumbnail.getDrawable() instanceof BitmapDrawable;
			}
		});
		// ImageLoader decodes the blended image at a quarter of its size.
		assertEquals(16, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(load).getNextStartedActivity();
		assertEquals(NewBlendActivity.activityCodeShowResult_Old, open.getIntExtra(NewBlendActivity.actionKey, -1));
		// The intent carries the Beach folder's blended path, not the working FaceC.jpg.
		assertEquals(PhotoStorage.getBlendedFilePath("Beach"), open.getStringExtra("FaceC"));
		ResultActivity result = TestFaces.openResult(open);
		// Back on an old blend closes the result screen.
		result.onBackPressed();
		assertTrue(result.isFinishing());
	}

	@Test
	public void withNoSavedBlendsADialogsOkCloses() {
		LoadPhotoBlendActivity load = openFromMainScreen();
		// With no saved blends, the screen shows an alert whose positive button ends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestFaces.idle();
		assertTrue(load.isFinishing());
	}
}
