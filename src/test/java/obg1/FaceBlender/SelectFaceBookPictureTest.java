/*
 * Robolectric tests of the Facebook friend picker, with the Graph answered from files in a temp
 * folder. setUp points the faceblender.graph.dir property, which Facebook.request reads, at that
 * folder, and makes URL content arrive as an input stream. Each test writes replies with reply,
 * gets the intent that face A's Facebook button starts, launches the picker and idles the looper.
 * The tests then check the sorted names, the Friends.txt cache against the friends reply, the JPEG
 * saved at the FileName extra, and the result id.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.SessionStore;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectFaceBookPictureTest {
	/**
	 * Listed out of name order so the sorted display can be checked; reply turns the single quotes
	 * into double quotes.
	 */
	static final String FRIENDS = "{'data':[{'name':'Zoe','id':'3'},{'name':'Adam','id':'1'},{'name':'Mia','id':'2'}]}";
	static final String NEW_FRIENDS = "{'data':[{'name':'Bob','id':'4'}]}";

	@Rule
	public TemporaryFolder m_Temp = new TemporaryFolder();
	File m_Graph;
	/**
	 * Static because URLConnection.setContentHandlerFactory may be set only once per JVM; a second
	 * call throws an Error.
	 */
	static boolean s_StreamContent;

	@Before
	public void setUp() throws Exception {
		TestFaces.setUp();
		// On Android URL.getContent() gives a picture as a stream; the JVM gives an AWT image.
		if (!s_StreamContent) {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
			s_StreamContent = true;
		}
		m_Graph = m_Temp.newFolder("graph");
		System.setProperty("faceblender.graph.dir", m_Graph.getPath());
	}

	@Test
	public void signsInListsFriendsByNameAndTakesTheFirstProfileAlbumPhoto() throws Exception {
		// Mia, id 2, lands at row 1 after sorting; her profile-type album 21 wins over the wall
		// album, and its first photo is taken rather than the second or the large picture.
		reply("me/friends", FRIENDS);
		reply("2/albums", "{'data':[{'id':'20','name':'Wall','type':'wall'},{'id':'21','name':'Profile','type':'profile'}]}");
		reply("21/photos", "{'data':[{'source':'" + picture("first", 40, 30, Color.RED)
				+ "'},{'source':'" + picture("second", 10, 10, Color.BLUE) + "'}]}");
		reply("2/picture", picture("large", 8, 8, Color.GREEN));
		Intent intent = pickerIntent();
		SelectFaceBookPicture picker = launch(intent);
		assertArrayEquals(new String[] { "Adam", "Mia", "Zoe" }, shownNames(picker));
		assertCacheIsTheGraphReply(picker);

		((ListView) picker.findViewById(R.id.list)).performItemClick(null, 1, 1);
		TestFaces.idle();
		// The 40 by 30 red PNG must come back as a JPEG of the same size at the path the caller
		// named.
		assertPicture(intent.getStringExtra("FileName"), 40, 30, Color.RED);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("2", shadowOf(picker).getResultIntent().getStringExtra(SelectFaceBookPicture.RESULT_FB_ID));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void withoutProfileAlbumTakesTheLargePicture() throws Exception {
		// Adam, id 1, is row 0; his only album is a wall album, so the 12 by 16 green large
		// picture is taken.
		reply("me/friends", FRIENDS);
		reply("1/albums", "{'data':[{'id':'10','name':'Wall','type':'wall'}]}");
		reply("10/photos", "{'data':[{'source':'" + picture("wall", 10, 10, Color.BLUE) + "'}]}");
		reply("1/picture", picture("large", 12, 16, Color.GREEN));
		Intent intent = pickerIntent();
		SelectFaceBookPicture picker = launch(intent);
		((ListView) picker.findViewById(R.id.list)).performItemClick(null, 0, 0);
		TestFaces.idle();
		assertPicture(intent.getStringExtra("FileName"), 12, 16, Color.GREEN);
		assertEquals("1", shadowOf(picker).getResultIntent().getStringExtra(SelectFaceBookPicture.RESULT_FB_ID));
	}

	@Test
	public void friendsCacheIsUsedUnderTwoDaysAndDroppedAtTwo() throws Exception {
		reply("me/friends", FRIENDS);
		SelectFaceBookPicture picker = launch(pickerIntent());
		reply("me/friends", NEW_FRIENDS);
		// The cache directory is app-wide, so this file is shared by every picker launched in the
		// test.
		File cache = new File(picker.getCacheDir(), "Friends.txt");
		long hour = 60 * 60 * 1000;
		// 47 hours old keeps the cached names; at 48 hours the cache is dropped and the new reply,
		// Bob, is shown.
		cache.setLastModified(System.currentTimeMillis() - 47 * hour);
		assertArrayEquals(new String[] { "Adam", "Mia", "Zoe" }, shownNames(launch(pickerIntent())));
		cache.setLastModified(System.currentTimeMillis() - 48 * hour);
		assertArrayEquals(new String[] { "Bob" }, shownNames(launch(pickerIntent())));
		// The cache has been rewritten with the new friends reply.
		assertCacheIsTheGraphReply(picker);
	}

	@Test
	public void refreshMenuReloadsFromTheGraph() throws Exception {
		reply("me/friends", FRIENDS);
		SelectFaceBookPicture picker = launch(pickerIntent());
		reply("me/friends", NEW_FRIENDS);
		// Menu item 0 is the refresh item; it runs in the background, hence the idle before
		// checking.
		shadowOf(picker).clickMenuItem(0);
		TestFaces.idle();
		assertArrayEquals(new String[] { "Bob" }, shownNames(picker));
		assertCacheIsTheGraphReply(picker);
	}

	@Test
	public void aClosedPickerIsNotReloadedByALaterSignIn() throws Exception {
		reply("me/friends", FRIENDS);
		// This first picker is set up and then destroyed; it must still show the old names after a
		// later picker signs in and fetches Bob.
		ActivityController<SelectFaceBookPicture> closed = Robolectric.buildActivity(SelectFaceBookPicture.class, pickerIntent()).setup();
		TestFaces.idle();
		closed.pause().stop().destroy();
		// Signed out and cache gone, so the next picker signs in and asks the Graph again.
		SessionStore.clear(closed.get());
		SelectFaceBookPicture.trimCache(closed.get());
		reply("me/friends", NEW_FRIENDS);
		assertArrayEquals(new String[] { "Bob" }, shownNames(launch(pickerIntent())));
		assertArrayEquals(new String[] { "Adam", "Mia", "Zoe" }, shownNames(closed.get()));
	}

	@Test
	public void launchWithoutFileNameFinishes() throws Exception {
		Intent intent = pickerIntent();
		intent.removeExtra("FileName");
		assertTrue(launch(intent).isFinishing());
	}

	/** The intent the main screen's Facebook button for face A starts. */
	Intent pickerIntent() {
		// The picker intent comes from the main screen, so it carries the extras the app really
		// sends, including FileName.
		NewBlendActivity main = Robolectric.buildActivity(NewBlendActivity.class).setup().get();
		main.findViewById(R.id.ButtonFacebookA).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	SelectFaceBookPicture launch(Intent intent) {
		SelectFaceBookPicture picker = Robolectric.buildActivity(SelectFaceBookPicture.class, intent).setup().get();
		TestFaces.idle();
		return picker;
	}

	/** The names in the list's rows, in list order. */
	String[] shownNames(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			// Passing null as convertView builds a fresh row for each position.
			names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString();
		}
		return names;
	}

	/** Writes the Graph reply to graphPath, with ' for " in content. */
	void reply(String graphPath, String content) throws Exception {
		File file = new File(m_Graph, graphPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.replace('\'', '"').getBytes());
	}

	void assertCacheIsTheGraphReply(Activity activity) throws Exception {
		assertArrayEquals(Files.readAllBytes(new File(m_Graph, "me/friends").toPath()),
				Files.readAllBytes(new File(activity.getCacheDir(), "Friends.txt").toPath()));
	}

	/** A PNG of one colour; its file:// URL. */
	String picture(String name, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// TemporaryFolder.newFile throws if the file already exists, so picture names must differ
		// within one test.
		File file = m_Temp.newFile(name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A file URI, fetched through the stream content handler set in setUp.
		return file.toURI().toString();
	}

	void assertPicture(String path, int width, int height, int color) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap saved = BitmapFactory.decodeFile(path, options);
		// outMimeType is filled in by decodeFile and shows the PNG source was saved as a JPEG.
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(width + "x" + height, saved.getWidth() + "x" + saved.getHeight());
		// Checks the centre pixel with a summed channel tolerance of 12, which leaves room for
		// JPEG loss.
		int pixel = saved.getPixel(width / 2, height / 2);
		assertTrue(Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
				+ Math.abs(Color.blue(pixel) - Color.blue(color)) < 12);
	}
}
