/*
 * Process-wide login session. The first getInstance call builds it and installs a CookieManager as
 * the default cookie handler, so HttpURLConnection requests in the app share its cookies. login,
 * logout and checkLogin each start an AsyncTask; LoginCheckTask calls httpGet and reports through
 * the handler set by setHandler.
 */
package com.solvelin.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.solvelin.image.NetworkUtils;
import com.solvelin.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

public class UserSession {
    Handler handler;
    String  passwordHash;
    String  sessionCookie = null;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Context context;
    private static UserSession instance;
    private CookieManager cookieManager;
    
    private UserSession(Context context) {
    	// The first caller's context is kept in the static instance; later getInstance calls
    	// ignore their argument.
    	this.context = context;
        if (cookieManager == null) {
        	cookieManager = new CookieManager();
        	CookieHandler.setDefault(cookieManager);
        } 
    }    
     
    public static UserSession getInstance(Context context) {
        if (instance == null) {
        	instance = new UserSession(context);
        }
        return instance;
    }  
    
    // http get request
    // type: 1 (login), 2 (check_login)
    @SuppressLint("NewApi")
	final String httpGet(int type, String serviceUrl, String data) {
		URL url;
		BufferedInputStream inputS = null;
		HttpURLConnection urlConnection = null;
		byte[] byteBuffer = null;

		NetworkUtils.prepareNetwork();
		try {
			url = new URL(serviceUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			//根据不同的 request type 加不同的data
			if ((type == 1) && (data != null)) {
		    	urlConnection.setRequestProperty("Unum", data);
 		    }
			urlConnection.setReadTimeout(10 * 1000);
			urlConnection.setConnectTimeout(10 * 1000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			if (type == 1)
				sessionCookie = urlConnection.getHeaderField("Set-Cookie");
			inputS = new BufferedInputStream(urlConnection.getInputStream());
			// getContentLength gives -1 when the server sends no length, and that value goes to
			// HttpUtil.readBytes unchanged.
			int fileSize = urlConnection.getContentLength();
			byteBuffer = HttpUtil.readBytes(fileSize, inputS);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, releasing the connection and the stream.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (inputS != null) {
				try {
					inputS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (byteBuffer != null) {
			// The bytes are decoded with the platform default charset.
			return new String(byteBuffer);
		}
		else
			return null;
	}

	public String md5(String text) {
	    String rlt = null;    
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset; the 128-bit digest is then rendered as
	        // lowercase hex through BigInteger.
	        digest.update(text.getBytes());
	        byte messageDigest[] = digest.digest();
	     
	        // Create Hex String
	        BigInteger bigInt = new BigInteger(1,messageDigest);
	        rlt = bigInt.toString(16);
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	
	    return rlt;
	}

	public void logout() {
		LogoutTask logoutTask = new LogoutTask(this);	
		String strURL = "http://api.newsportal.example/user/logout";
		// Starts a LogoutTask; nothing waits for its result.
		logoutTask.execute(strURL);	
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}	

	// a background task working to login
	@SuppressLint("NewApi")
	public void login(String username, String passwordHash) {
		//store password hash
		this.passwordHash = passwordHash;
		// Uri.encode escapes spaces and reserved characters, so a name containing spaces or '&'
		// stays a single query value.
		String serviceUrl = "http://api.newsportal.example" + String.format("/user/login?username=%1s", Uri.encode(username));
		LoginTask loginTask = new LoginTask(this, username);
	    // From API 11, execute runs tasks one at a time on a shared serial queue, so login uses
	    // the thread pool to run beside other tasks; older versions already run them in parallel.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	    	loginTask.execute(serviceUrl, passwordHash);
	    else
	    	loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serviceUrl, passwordHash);
	}	
	
	public void checkLogin() {	//used to check if the session is login 
		LoginCheckTask loginCheckTask = new LoginCheckTask(this);	
		String strURL = "http://api.newsportal.example/user/check_login";
		// Plain execute, so on API 11 and above this waits behind any other serially queued
		// AsyncTask.
		loginCheckTask.execute(strURL);		
	}
}
