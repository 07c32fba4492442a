/*
 * Builds paths inside the FaceBlender folder of external storage, creating that folder on each
 * lookup, and moves image files in and out of it. Saved blends are found as sub-folders that hold
 * FaceC.jpg. Asset files are copied into the app's private cascades folder, whose path, with a
 * trailing slash, goes to the native blend. getBitmapFromFile decodes an image reduced to fit a
 * box, so large photos are not loaded at full size.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app folder on external storage holds the working FaceA.jpg, FaceB.jpg and FaceC.jpg; each
 * saved blend is a sub-folder holding the same three names.
 */
public class PhotoStorage {
	public static final String TempFileName = "Temp.jpg";
	private static final String FaceAFileName = "FaceA.jpg";
	private static final String FaceBFileName = "FaceB.jpg";
	private static final String FaceCFileName = "FaceC.jpg";

	private static File getAppFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "FaceBlender");
		// The mkdirs result is ignored; whether the folder already existed or could not be made,
		// the path is returned as is.
		folder.mkdirs();
		return folder;
	}

	/**
	 * fileName may include a sub-folder, as in "Beach/FaceA.jpg"; that sub-folder is not created
	 * here.
	 */
	public static String getFilePath(String fileName) {
		return new File(getAppFolder(), fileName).getPath();
	}

	public static String getFaceAFilePath(String folderName) {
		return getFilePath(folderName + "/" + FaceAFileName);
	}

	public static String getFaceBFilePath(String folderName) {
		return getFilePath(folderName + "/" + FaceBFileName);
	}

	public static String getBlendedFilePath(String folderName) {
		return getFilePath(folderName + "/" + FaceCFileName);
	}

	/**
	 * Names of the saved blends: the sub-folders of the app folder that hold a blended image.
	 */
	public static String[] getSavedDirsList() {
		ArrayList<String> names = new ArrayList<String>();
		// listFiles returns null when the folder cannot be read, which yields an empty list.
		File[] files = getAppFolder().listFiles();
		if (files != null) {
			for (File file : files) {
				// Folders without a blended image are left out.
				if (file.isDirectory() && new File(file, FaceCFileName).exists()) {
					names.add(file.getName());
				}
			}
		}
		String[] result = names.toArray(new String[names.size()]);
		// Sorted by name, so "Beach" comes before "Zoo"; String order puts upper case before lower
		// case.
		Arrays.sort(result);
		return result;
	}

	/**
	 * Also true when the folder already existed; false when it cannot be made, for example when a
	 * file of that name is in the way.
	 */
	public static boolean canCreateFolder(String folderName) {
		File folder = new File(getFilePath(folderName));
		folder.mkdirs();
		return folder.isDirectory();
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Read-only media count as available here, unlike in isExternalStorageWriteable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The folder that the native blend reads the cascade files from.
	 */
	public static String getAssetsPath(Context context) {
		// The trailing slash lets a file name be appended directly.
		return new File(context.getFilesDir(), "cascades").getPath() + "/";
	}

	public static void copyAssetsFile(Context context, String fileName) throws IOException {
		File folder = new File(getAssetsPath(context));
		folder.mkdirs();
		// An existing copy is overwritten.
		copyStream(context.getAssets().open(fileName), new FileOutputStream(new File(folder, fileName)));
	}

	public static void copyFile(File src, File dst) throws IOException {
		copyStream(new FileInputStream(src), new FileOutputStream(dst));
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Both streams are closed on success and on error, so callers pass newly opened
			// streams and keep no reference to them.
			in.close();
			out.close();
		}
	}

	/**
	 * Deletes children depth first, since File.delete removes only empty folders. The result is
	 * that of the folder itself, false if any child was left behind.
	 */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Decodes the file scaled down by a power of two until it fits width x height.
	 */
	public static Bitmap getBitmapFromFile(String filePath, int width, int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		int sampleSize = 1;
		// Doubles the divisor until both sides fit: a 480x640 file into 240x320 tries 1, then 2
		// (240x320 fits), so sampleSize is 2.
		while (opt.outWidth / sampleSize > width || opt.outHeight / sampleSize > height) {
			sampleSize *= 2;
		}
		// The first pass only read the size; this one decodes the pixels at that sample size.
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, opt);
	}
}
