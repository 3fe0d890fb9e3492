/*
 * Keeps page loads inside the login WebView and shows the dialog's loading indicator while pages
 * load.
 */
package com.solvelin.login;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LoginWebViewClient extends WebViewClient {
	final WebLoginDialog dialog;
    LoginWebViewClient(WebLoginDialog dialog){
    	this.dialog = dialog;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	// Shows the indicator only when none is up, and never for the dashboard page.
    	if(dialog.loadingDialog == null && !url.matches(".*/authors/dashboard.*")){
    		dialog.showLoadingDialog();
    	}
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	// Pages on the login host leave the indicator up. Any other finished page dismisses it and
    	// clears the field so the next load can show it again.
    	if(!url.matches("^https?://login.example.*") && dialog.loadingDialog != null && dialog.loadingDialog.isShowing()){
    		dialog.loadingDialog.dismiss();
    		dialog.loadingDialog = null;
    	}
    }
}
