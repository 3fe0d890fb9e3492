/*
 * Fetches a JSON configuration string from the first URL on a background thread, then on the UI
 * thread copies seven fields into the activity's shared preferences and marks the application as
 * loaded. If the fetch yields null or the reply lacks any field, it points ServerConfig at a fixed
 * fallback host and asks the activity to start over through requestInit. doInBackground and
 * onPostExecute only delegate to fetchConfig and applyConfig.
 */
package com.solvelin.hksilicon;

import android.os.AsyncTask;

import com.solvelin.util.HttpUtil;
import com.solvelin.util.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigLoadTask extends AsyncTask<String, Integer, String> {
	final HKSiliconActivity activity;
	
	ConfigLoadTask(HKSiliconActivity activity) {
		this.activity = activity;
	}
	
	protected String fetchConfig(String... urls) {
		// Only urls[0] is used, so execute must be given at least one URL or this throws
		// ArrayIndexOutOfBoundsException.
		return HttpUtil.fetchString(urls[0]);
	}
	
	protected void applyConfig(String json) {
		if(json != null) {
			JSONObject jobj;
			try {
				jobj = new JSONObject(json);
				int banner_enable_home,banner_enable_article_list_bycat,banner_enable_article_detail,banner_enable_article_list_byauthor,item_per_page,banner_enable_author_list;
				String cdn_1;
				
				// All reads come before any write, so if one key is missing or not a number, the
				// JSONException skips every put below and no field is stored.
				banner_enable_home = jobj.getInt("banner_enable_home");
				banner_enable_article_list_bycat = jobj.getInt("banner_enable_article_list_bycat");
				banner_enable_article_detail = jobj.getInt("banner_enable_article_detail");
				banner_enable_article_list_byauthor = jobj.getInt("banner_enable_article_list_byauthor");
				item_per_page = jobj.getInt("item_per_page");
				cdn_1 = jobj.getString("cdn_1");
				banner_enable_author_list = jobj.getInt("banner_enable_author_list");
				
				activity.prefsEditor.putInt("banner_enable_home", banner_enable_home);
				activity.prefsEditor.putInt("banner_enable_article_list_bycat", banner_enable_article_list_bycat);
				activity.prefsEditor.putInt("banner_enable_article_detail", banner_enable_article_detail);
				activity.prefsEditor.putInt("banner_enable_article_list_byauthor", banner_enable_article_list_byauthor);
				activity.prefsEditor.putInt("item_per_page", item_per_page);
				activity.prefsEditor.putString("cdn_1", cdn_1);
				activity.prefsEditor.putInt("banner_enable_author_list", banner_enable_author_list);
				// commit writes synchronously before the application is marked loaded.
				activity.prefsEditor.commit();
				
				SiliconApplication globalApp = (SiliconApplication) activity.getApplication();
				globalApp.setLoaded(true);

			} catch (JSONException e) {
				e.printStackTrace();
				// a reply without the config fails as no reply does
				ServerConfig.setUrl("http://app.newsportal.example");
				activity.requestInit();
			}
		}
		else {
			// A null string means the fetch returned nothing.
			ServerConfig.setUrl("http://app.newsportal.example");
			
			activity.requestInit();
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		return fetchConfig(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		applyConfig(result);
	}
}
