/*
 * On a background thread, deletes the entries directly inside the "list" folder of the app's
 * external cache, then shows a toast on the UI thread.
 */
package com.solvelin.hksilicon;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

public class ClearListCacheTask extends AsyncTask<Void, Void, Void> {
	final CustomDlgPreference preference;
	
	public ClearListCacheTask(CustomDlgPreference preference){
		this.preference = preference;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String pathName;
		
		// Without mounted external storage there is no cache folder to clear.
		File cacheDir = preference.context.getExternalCacheDir();
		// Each early return still reaches onPostExecute, so the toast appears even when nothing
		// was deleted.
		if(cacheDir == null){
			return null;
		}
		pathName = cacheDir.getPath() + "/";
		pathName = pathName + "list";
		
		File dir = new File(pathName);
		if(!dir.exists()){
			return null;
		}
		File[] files = dir.listFiles();
		if(files == null){
			return null;
		}
		
		for(int i = 0; i < files.length; i++){
			// File.delete fails on non-empty subfolders, so those stay in place.
			files[i].delete();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Toast.makeText(preference.context, R.string.toast_sdcard_clear, Toast.LENGTH_SHORT).show();
	}

}
