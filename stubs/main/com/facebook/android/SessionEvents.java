// Stand-in for the Facebook SDK sample's SessionEvents: tells the registered listeners whether
// sign-in succeeded or failed. Nothing in the app signs out, so logout listeners are never told.
package com.facebook.android;

import java.util.LinkedList;

public class SessionEvents {

	private static LinkedList<AuthListener> m_AuthListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		m_AuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		m_AuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		// No sign-out exists to report.
	}

	public static void removeLogoutListener(LogoutListener listener) {
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : m_AuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : m_AuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
