// Stand-in for the Facebook SDK's DialogError: an error of the sign-in dialog, with a message.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
