/*
 * Runs the native blend on the face pair from TestFaces and compares FaceC.jpg with face A region
 * by region. Null rects leave finding the faces to detection. Given rects, with boxes from
 * UpdateFaceData, fix the exact feature areas, and the feature flags choose which boxes take B's
 * pixels. A picture without a face must come back unchanged.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the native blend rests on, at its 480x640 working size.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceBlendTest {
	private final String m_FaceA = PhotoStorage.getFilePath("FaceA.jpg");
	private final String m_FaceB = PhotoStorage.getFilePath("FaceB.jpg");
	private final String m_FaceC = PhotoStorage.getFilePath("FaceC.jpg");

	@Before
	public void setUp() throws Exception {
		TestFaces.setUp();
		TestFaces.writeFaces();
	}

	/**
	 * eyes sets both eye flags; the result is read back from FaceC.jpg.
	 */
	private Bitmap blend(boolean eyes, boolean nose, boolean mouth, FaceRect faceA, FaceRect faceB) {
		FaceBlend.BlendImagesWrapper(RuntimeEnvironment.getApplication(), m_FaceA, m_FaceB, m_FaceC,
				eyes, eyes, nose, mouth, faceA, faceB);
		return BitmapFactory.decodeFile(m_FaceC);
	}

	private static FaceRect rect(int x, int y, int w, int h) {
		FaceRect r = new FaceRect();
		r.x = x;
		r.y = y;
		r.w = w;
		r.h = h;
		return r;
	}

	/**
	 * FaceRect holds width and height, Rect holds right and bottom: (100,380,240,240) becomes
	 * (100,380,340,620).
	 */
	private static Rect toRect(FaceRect r) {
		return new Rect(r.x, r.y, r.x + r.w, r.y + r.h);
	}

	@Test
	public void detectedFacesGetBsFeaturesAndKeepTheRestOfA() {
		Bitmap c = blend(true, true, true, null, null);
		Bitmap a = TestFaces.faceAScaled();
		// The output keeps the 480x640 working size.
		assertEquals(480, c.getWidth());
		// Mona's face lies within x 140..290, y 90..230 at this size.
		assertTrue(TestFaces.difference(a, c, new Rect(140, 90, 290, 230)) > 1);
		// From y 300 down, the image must stay close to A: only the face region changes.
		assertTrue(TestFaces.difference(a, c, new Rect(0, 300, 480, 640)) < 0.5);
	}

	@Test
	public void givenRectsBlendUpdateFaceDataBoxesAndFlagsChooseThem() {
		FaceRect face = rect(100, 380, 240, 240);
		FaceRect eye1 = new FaceRect(), eye2 = new FaceRect(), nose = new FaceRect(), mouth = new FaceRect();
		// Fills the four feature boxes from the given face rect.
		FaceBlend.UpdateFaceData(face, eye1, eye2, nose, mouth);
		// Only the mouth flag is set, and the same rect in the lower part of the picture is given
		// for both faces.
		Bitmap c = blend(false, false, true, face, rect(100, 380, 240, 240));
		Bitmap a = TestFaces.faceAScaled();
		assertTrue(TestFaces.difference(a, c, toRect(mouth)) > 1);
		assertTrue(TestFaces.difference(a, c, toRect(eye1)) < 0.5);
		assertTrue(TestFaces.difference(a, c, toRect(nose)) < 0.5);
		// The face that detection would find is left alone.
		assertTrue(TestFaces.difference(a, c, new Rect(140, 90, 290, 230)) < 0.5);
	}

	@Test
	public void noFaceFoundGivesACopyOfA() throws Exception {
		Bitmap plain = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		plain.eraseColor(Color.rgb(200, 120, 40));
		TestFaces.save(plain, m_FaceA);
		Bitmap c = blend(true, true, true, null, null);
		// A plain orange picture has no face; a difference under 1 allows a small pixel drift.
		assertTrue(TestFaces.difference(plain, c, new Rect(0, 0, 480, 640)) < 1);
	}
}
