/*
 * Posts a message with what 34 and the user ID in arg1 to the handler given at construction.
 */
package com.solvelin.login;

import android.os.Handler;
import android.os.Message;

public class LoginNotifier {
	private Handler handler;

	public LoginNotifier(Handler handler) {
		this.handler = handler;
	}

	public void loginSuccess(int userID) {
		Message msg = new Message();
		msg.what = 34;
		msg.arg1 = userID;
		handler.sendMessage(msg);
	}
}
