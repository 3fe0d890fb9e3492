/*
 * Applies messages from AuthorManager and from the fragment itself to AuthorListFragment, changing
 * its views, id list, paging fields and stored sync times directly. Each code is one step of the
 * paging or subscription-sync flow, and several steps start the next one. Code 25 runs startSync,
 * 26 with arg1 3 fetches changes since the last sync, and 28 with result 1 commits the merged
 * subscriptions.
 */
package com.solvelin.hksilicon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

class AuthorListHandler extends Handler {
	final AuthorListFragment fragment;
	
	AuthorListHandler(AuthorListFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle data = null;
		
		switch(msg.what){
		case 21: // authors ready
			// Ids already present are shown at the saved scroll position. An empty paged list
			// starts the first page fetch; an empty subscribed list loads local subscriptions and,
			// when logged in, syncs them with the listener told.
			if(fragment.authors.size() > 0){
				fragment.progressBar.setVisibility(View.INVISIBLE);
				fragment.authorListView.setAdapter(fragment.adapter);
				fragment.authorListView.setVisibility(View.VISIBLE);
				
				fragment.authorListView.setSelectionFromTop(fragment.listVisiblePos, fragment.listChildTop);
				fragment.authorListView.invalidate();
			}else{
				if(fragment.listType == 1){
					fragment.loadMore();
				}else if(fragment.listType == 2){		
					fragment.loadAuthors();
					if(fragment.autoLogin){
						fragment.syncAuthors(true, 50);
					}
				}
			}
			break;
		case 22: // page loaded
			// arg2 is the page just loaded, so arg2 3 makes page 4 next; its pending mark stays,
			// so that page is not requested again.
			fragment.lastPage = msg.arg2 + 1;
			fragment.footerView.setVisibility(View.INVISIBLE);
			
			data = msg.getData();
			fragment.loadLastPage = data.getBoolean("LoadLastPage");
			ArrayList authorList = data.getStringArrayList("StringList");
			fragment.appendAuthors(authorList);
			if(fragment.loadLastPage){
				fragment.footerView.setVisibility(View.INVISIBLE);
			}
			break;
		case 15: // page load failed
			int pageId = msg.arg2;
			// Clearing the mark lets loadMore retry. A failed first page leaves nothing to show,
			// so the info text replaces the spinner; a failed later page brings back the manual
			// next-page footer.
			fragment.loadingPages.delete(pageId);
			
			if(pageId == 1){
				fragment.footerView.setVisibility(View.INVISIBLE);
				fragment.progressBar.setVisibility(View.INVISIBLE);
				fragment.infoTextView.setText(R.string.text_no_author_record);
				fragment.infoTextView.setVisibility(View.VISIBLE);
			}else{
				fragment.footerLayout.setVisibility(View.INVISIBLE);
				fragment.footerNextPageTextView.setVisibility(View.VISIBLE);
				fragment.footerWarnTextView.setVisibility(View.INVISIBLE);
			}
			break;
		case 23: // removed from subscription
			String id = (String)msg.obj;
			// Removes the first entry equal to the id string.
			fragment.authors.remove(id);
			fragment.adapter.notifyDataSetInvalidated();
			break;
		case 24: // show ads
			int enableAd = fragment.prefs.getInt("banner_enable_author_list", 1);
			if(enableAd == 1){
				fragment.adView.loadAd(fragment.adRequestBuilder.build());
			}else{
				fragment.adLayout.setVisibility(View.GONE);
			}
			break;
		case 25: // subscription submit loop finished
			fragment.startSync();
			break;
		case 26: // subscription submit done
			if(msg.arg1 == 3){
				fragment.syncFromLastTime();
				break;
			}
			// A positive arg2 shows the replace notice once, guarded by a stored flag; after that,
			// loading is cleared and the manager refreshes.
			if(msg.arg2 > 0){
				boolean isReplace = fragment.prefs.getBoolean("ReplaceSubscribeAuthor", false);
				if(!isReplace){
					fragment.prefs.edit().putBoolean("ReplaceSubscribeAuthor", true).commit();
					Toast.makeText(fragment.context, R.string.toast_sync_replace, Toast.LENGTH_LONG).show();
				}
			}
			fragment.authorDataManager.setLoading(false);
			fragment.authorDataManager.refresh();
			break;
		case 27: // subscription delta ready
			int result = msg.arg1;
			if(result == 1){				
				String lastSyncKey = "LastSyncTime_" + fragment.userId;
				String lastTime = (String)msg.obj;
				// The same time is stored under both keys; a stored UserSyncAuthors other than "0"
				// is what lets syncAuthors run later.
				fragment.prefs.edit().putString("UserSyncAuthors", lastTime).commit();
				fragment.prefs.edit().putString(lastSyncKey, lastTime).commit();
			}else{
				Toast.makeText(fragment.context, R.string.toast_sync_failed, Toast.LENGTH_SHORT).show();
			}
			if(fragment.syncDialog != null){
				fragment.syncDialog.dismiss();
			}
			fragment.loadAuthors();
			break;
		case 28: // merged delta ready
			result = msg.arg1;
			if(result == 1){
				String lastSyncKey = "LastSyncTime_" + fragment.userId;
				String lastTime = fragment.prefs.getString(lastSyncKey, "2013-05-02 00:00:00");
				fragment.authorDataManager.submitSubscriptionCommit(fragment.userId,lastTime);
			}else if(result == 2){
				if(fragment.syncDialog != null){
					fragment.syncDialog.dismiss();
				}
				fragment.prefs.edit().putBoolean("AutoLoginSuccess", false).commit();
				Toast.makeText(fragment.context, R.string.toast_sync_needlogin, Toast.LENGTH_SHORT).show();
			}
			break;
		case 50: // subscription sync ready
			if(msg.arg1 == 1){
				String lastSyncKey = "LastSyncTime_" + fragment.userId;
				String lastTime = (String)msg.obj;
				fragment.prefs.edit().putString("UserSyncAuthors", lastTime).commit();
				fragment.prefs.edit().putString(lastSyncKey, lastTime).commit();
			}
			// The listener hears that syncing ended, whatever the result.
			fragment.loadAuthors();
			fragment.listener.onSyncStateChanged(false);
			break;
		default:
			break;
		}
	}

}
