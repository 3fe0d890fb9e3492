/*
 * Shows a login page in a full-screen WebView dialog. Before the view is created, setArguments
 * must supply the URL under "WebLoginUrl", and setHandler must supply the handler, because
 * onCreateView reads both. onCreate clears session cookies before the page loads. The page can
 * call a LoginNotifier, exposed as "Solvelin" and built on that handler, and a LoginWebViewClient
 * follows the navigation.
 */
package com.solvelin.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.solvelin.hksilicon.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebLoginDialog extends DialogFragment {
	
	private String loginUrl;
	private WebView webView;
	AlertDialog loadingDialog;
	private Handler handler;

	public WebLoginDialog() {

	}
		
	/**
	 * Needs the fragment to be attached, because it uses getActivity for the inflater and the
	 * builder.
	 */
	public void showLoadingDialog(){
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View dlgView = inflater.inflate(R.layout.dlg_loading_layout,null);
		
		loadingDialog = new AlertDialog.Builder(this.getActivity()).setView(dlgView).create();
		// Not cancelable, so only code holding loadingDialog can close it.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}
	
	/**
	 * Must be called before onCreateView, which passes the handler to LoginNotifier.
	 */
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Valid only after onCreateView has set webView.
	 */
	public void stopLoading(){
		webView.stopLoading();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);	
		// Removing session cookies makes each login start without the session cookies of an
		// earlier login.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dlg = inflater.inflate(R.layout.dlg_fragment_weblogin_layout, null);
		webView = (WebView)dlg.findViewById(R.id.LoginWebview);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.loadUrl(loginUrl);
		// The name "Solvelin" is the object the page's JavaScript sees; it is available only
		// because JavaScript is enabled above.
		webView.addJavascriptInterface(new LoginNotifier(handler), "Solvelin");
		webView.setWebViewClient(new LoginWebViewClient(this));	
		return dlg;		
	}

	@Override
	public void setArguments(Bundle args) {
		// A null Bundle leaves loginUrl as it was.
		if(args != null){
			loginUrl = args.getString("WebLoginUrl");
		}
	}
}
