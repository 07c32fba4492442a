package obg1.FaceBlender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: a mounted SD card, the two faces (A is the opencv npm package's Mona Lisa,
 * B the same face mirrored and tinted), the way from the main screen to a new blend, and waits.
 */
class TestFaces {
	static final String MONA = "target/package/examples/files/mona.png";

	static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run their background part at once; their results still wait for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void writeFaces() throws IOException {
		Bitmap mona = BitmapFactory.decodeFile(MONA);
		save(mona, PhotoStorage.getFilePath("FaceA.jpg"));
		Matrix mirror = new Matrix();
		mirror.setScale(-1, 1);
		Bitmap faceB = Bitmap.createBitmap(mona, 0, 0, mona.getWidth(), mona.getHeight(), mirror, false)
				.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(faceB).drawColor(Color.argb(60, 0, 0, 255));
		save(faceB, PhotoStorage.getFilePath("FaceB.jpg"));
	}

	static void save(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	/** Main screen, Blend, and the result screen it opens, with its images loaded. */
	static ResultActivity openNewBlend() throws Exception {
		NewBlendActivity main = Robolectric.buildActivity(NewBlendActivity.class).setup().get();
		main.findViewById(R.id.ButtonBlend).performClick();
		idle();
		return openResult(shadowOf(main).getNextStartedActivity());
	}

	static ResultActivity openResult(Intent intent) throws Exception {
		final ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) result.getTabHost().getCurrentView()).getDrawable() instanceof BitmapDrawable;
			}
		});
		return result;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Mean absolute difference of the colour channels of two same-sized bitmaps inside rect. */
	static double difference(Bitmap a, Bitmap b, Rect rect) {
		long sum = 0;
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int p = a.getPixel(x, y);
				int q = b.getPixel(x, y);
				sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
						+ Math.abs(Color.blue(p) - Color.blue(q));
			}
		}
		return sum / (3.0 * rect.width() * rect.height());
	}

	/** Face A as the native blend sees it: a blend of no features. */
	static Bitmap faceAScaled() {
		String unblended = PhotoStorage.getFilePath("Unblended.jpg");
		FaceBlend.BlendImagesWrapper(RuntimeEnvironment.getApplication(), PhotoStorage.getFilePath("FaceA.jpg"),
				PhotoStorage.getFilePath("FaceB.jpg"), unblended, false, false, false, false, null, null);
		return BitmapFactory.decodeFile(unblended);
	}
}
