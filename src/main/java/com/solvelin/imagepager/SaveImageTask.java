/*
 * Writes a bitmap to disk off the UI thread and reports the outcome. doInBackground takes the name
 * and folder, builds savedPath and calls BitmapSaver.save; onPostExecute turns the returned code
 * into a toast on the UI thread. A fresh save also records the path on the activity and connects
 * its media scanner.
 */
package com.solvelin.imagepager;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solvelin.hksilicon.R;

class SaveImageTask extends AsyncTask{
	
    private String savedPath;   
	private Bitmap bitmap;
    final ImagePagerActivity activity;
    
    public SaveImageTask(ImagePagerActivity activity, Bitmap bitmap){
        this.activity = activity;
    	this.bitmap = bitmap;
    }
    
    protected Integer saveBitmap(String... nameAndDir){
    	String name = nameAndDir[0];
    	String dir = nameAndDir[1];
    	// Set before saving so the toast and the media scan can show and use the full path, for
    	// example "dir/photo.jpg".
    	savedPath = dir + "/" + name;
        return BitmapSaver.save(bitmap, name, dir);
    }
    
    // 0: failed, 1: saved, 2: file already exists
    protected void showResult(Integer result){
    	super.onPostExecute(result);
        if(result.intValue() == 0){
    		Toast.makeText(activity.getApplicationContext(), 
    				R.string.text_toast_savepic_failed, Toast.LENGTH_SHORT).show();
        }else if(result.intValue() == 1){
        	String format = activity.getString(R.string.text_toast_savepic_succeed);
        	// The string resource takes the saved path as its format argument.
        	String information = String.format(format, savedPath);
    		Toast.makeText(activity.getApplicationContext(), 
    				information, Toast.LENGTH_SHORT).show();
    		// Only a fresh save triggers the media scan, of the saved file.
    		activity.savedImagePath = savedPath;
    		if(activity.mediaScanner != null) activity.mediaScanner.connect();
        }else if(result.intValue() == 2){
        	String format = activity.getString(R.string.text_toast_savepic_exist);
        	String information = String.format(format, savedPath);
    		Toast.makeText(activity.getApplicationContext(), 
    				information, Toast.LENGTH_SHORT).show();
        }

    }
    
	@Override
    protected Object doInBackground(Object... params) {
		return saveBitmap((String [])params);
    }

    @Override
    protected void onPostExecute(Object result) {	
    	showResult((Integer)result);
    }
}
