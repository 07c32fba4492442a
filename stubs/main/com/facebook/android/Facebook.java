// Stand-in for the Facebook SDK's Facebook class, with only what this app calls. Sign-in is a
// plain stand-in: authorize signs in at once. The Graph API is a server we cannot reach, so
// request answers from a local folder of Graph replies named by the system property
// faceblender.graph.dir: the reply to path P is the content of the file <dir>/P.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;

public class Facebook {

	private String m_AppId;
	private String m_AccessToken = null;

	public Facebook(String appId) {
		m_AppId = appId;
	}

	public boolean isSessionValid() {
		return m_AccessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		m_AccessToken = m_AppId + "-" + System.currentTimeMillis();
		Bundle values = new Bundle();
		values.putString("access_token", m_AccessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize completes at once, so no result is awaited.
	}

	public String getAccessToken() {
		return m_AccessToken;
	}

	public void setAccessToken(String token) {
		m_AccessToken = token;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle());
	}

	/**
	 * The params are ignored. A missing reply file throws FileNotFoundException, as a failed
	 * request would.
	 */
	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		File replyFile = new File(System.getProperty("faceblender.graph.dir"), graphPath);
		StringBuilder reply = new StringBuilder();
		Reader input = new InputStreamReader(new FileInputStream(replyFile), "UTF-8");
		try {
			char[] buffer = new char[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				reply.append(buffer, 0, count);
			}
		} finally {
			input.close();
		}
		return reply.toString();
	}

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
