/*
 * Runs on the Handler's looper and reacts to login-related message codes for the activity. Code 35
 * decides whether to auto-login, 34 turns a web login cookie into a login call, 33 and 31 report a
 * busy or rejected login, 32 and 30 change the slide state, and 30 also stores the logged-in
 * user's details. It reads and writes the activity's prefs, prefsEditor, loginDialog and
 * contentFragment directly, so all of them must already be set up when messages arrive.
 */
package com.solvelin.hksilicon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.solvelin.login.LoginDialog;

class MessageHandler extends Handler {
	final HKSiliconActivity activity;
	
	MessageHandler(HKSiliconActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		boolean autoLoginSuccess;
		
		switch(msg.what) {
			case 35:
				autoLoginSuccess = activity.prefs.getBoolean("AutoLoginSuccess", false);
				// Auto-login runs when arg1 is 0, or when arg1 is 1 and the last auto-login did
				// not succeed. For example, arg1 1 with AutoLoginSuccess true does nothing.
				if((msg.arg1 == 0 || (msg.arg1 == 1 && !autoLoginSuccess))) {
					activity.autoLogin();
				}
				break;
			case 34: {
				// Both the native and the web login dialogs are closed first, found by the tags
				// they were shown under.
				DialogFragment loginDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
				if(loginDialog != null) {
					loginDialog.dismiss();
				}
				
				DialogFragment webLoginFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("web_login");
				if(webLoginFragment != null) {
					webLoginFragment.dismiss();
				}

				if(activity.prefs.getString("Language", "zh-TW").equals("zh-CN")) {
					if(msg.arg1 == 1 || msg.arg1 != 2) {
					}
				}
				else if(msg.arg1 == 1 || msg.arg1 != 2) {
				}
				
				String callbackUrl = "http://www.newsportal.example/janrain/callback";
				String cookies = CookieManager.getInstance().getCookie(callbackUrl);
				
				Log.e(HKSiliconActivity.class.getSimpleName(), "web preform cookie");

				// The web login stores the user name and password in a cookie; a cookie without them
				// comes back from replaceAll unchanged, and then no login is made.
				String uname = cookies == null ? null : cookies.replaceAll(".*uname%22%3A%22(.[^%]*)%22%2C.*", "$1");
				// Both captures stop before the next percent sign because the class [^%] excludes
				// it.
				String unumber = cookies == null ? null : cookies.replaceAll(".*unum%22%3A%22(.[^%]*)%22.*", "$1");

				if(uname != null && unumber != null && !uname.equals(cookies) && !unumber.equals(cookies)) {
					Log.e(HKSiliconActivity.class.getSimpleName(), "web preform login");
					CookieManager.getInstance().removeSessionCookie();
					
					activity.loginManager.login(uname, unumber);
				}
				break;
			}
			case 33:
				if(activity.loginDialog != null) {
					activity.loginDialog.dismiss();
				}

				// Clearing AutoLoginSuccess means a later code 35 message with arg1 1 will try
				// again.
				activity.prefsEditor.putBoolean("AutoLoginSuccess", false).commit();
				
				Toast.makeText(activity.getApplicationContext(), R.string.toast_login_busy, Toast.LENGTH_SHORT).show();
				break;
			case 32:
				if(activity.contentFragment != null) {
					activity.handleSlideState(false);
				}
				break;
			case 31:
				if(activity.loginDialog != null) {
					activity.loginDialog.dismiss();
				}
				LoginDialog loginDialog;
				
				Toast.makeText(activity.getApplicationContext(), R.string.toast_login_incorrect, Toast.LENGTH_SHORT).show();
				
				// The failed attempt's data becomes the arguments of a fresh login dialog, shown
				// under the "login" tag that code 34 looks up.
				Bundle bundle = msg.getData();
				
				loginDialog = new LoginDialog();
				loginDialog.setArguments(bundle);
				
				loginDialog.show(activity.getSupportFragmentManager(), "login");
				break;
			case 30:
				if(activity.loginDialog != null) {
					activity.loginDialog.dismiss();
				}
				
				Bundle loginInfo = msg.getData();
				// A null data bundle still marks the user as logged in but keeps whatever user
				// fields were stored before.
				if(loginInfo != null) {
					String userId = loginInfo.getString("UserID");
					
					activity.prefsEditor.putString("CurUserName", loginInfo.getString("UserName"));
					activity.prefsEditor.putString("CurUserID", userId);
					activity.prefsEditor.putString("CurUserPassword", loginInfo.getString("Password"));
					activity.prefsEditor.putString("UserSyncAuthors", loginInfo.getString("LastSyncSubscriptionTime"));
					activity.prefsEditor.putString("UserSyncArticles", loginInfo.getString("LastSyncBookmarkTime"));
					activity.prefsEditor.putLong("TimeOffset", loginInfo.getLong("TimeOffset"));
				}
				
				activity.prefsEditor.putBoolean("IsLogIn", true);
				activity.prefsEditor.putBoolean("AutoLoginSuccess", true);

				activity.prefsEditor.commit();
				
				if(activity.contentFragment != null) {
					// NeedChangeHomepage defaults to true, so the first successful login calls
					// handleSlideState(true) once and clears the flag. After that, only
					// HomepageMode 2 does so, and 2 is the default here.
					if(activity.prefs.getBoolean("NeedChangeHomepage", true)) {
						activity.prefsEditor.putBoolean("NeedChangeHomepage", false).commit();
						activity.handleSlideState(true);
					}
					else {
						int mode = activity.prefs.getInt("HomepageMode", 2);
						if(mode == 2) {
							activity.handleSlideState(true);
						}
					}
				}
				break;
		}
	}
}
