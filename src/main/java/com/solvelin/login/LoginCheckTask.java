/*
 * Asks the server whether the session is still logged in, through httpGet type 2 on a background
 * thread. On the UI thread it posts the numeric answer to the session's handler as a message with
 * what 35 and the value in arg1.
 */
package com.solvelin.login;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

public class LoginCheckTask extends AsyncTask<String, Void, String> {
     final UserSession session;
     
     public LoginCheckTask(UserSession session) {
         this.session = session;
     }

     protected String requestStatus(String... params) {
         String strURL = params[0];       
         return session.httpGet(2, strURL, null);
     }

     protected void handleResult(String strResult) {
         if (strResult != null) {
        	  Log.i("LoginCheckTask", "login = " + strResult);
        	  Message msg = new Message();
       		  msg.what = 35;
       		  // The body must be an integer in text form, such as "1", and UserSession.setHandler
       		  // must have been called beforehand.
       		  msg.arg1 = Integer.parseInt(strResult);
       		  session.handler.sendMessage(msg);				  
               }
     }

     @Override
     protected String doInBackground(String... params) {
         return requestStatus(params);
     }

     @Override
     protected void onPostExecute(String result) {
         handleResult(result);
     }
 }
