package obg1.FaceBlender;

import android.util.Log;

/**
 * Log output of the app, under one tag.
 */
public class Debug {
	private static final String TAG = "FaceBlender";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
