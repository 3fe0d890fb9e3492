/*
 * Turns numbered messages into changes on an ArticleListFragment, reading and writing its public
 * fields directly. Each case either updates the fragment's views, stores sync results in its
 * SharedPreferences, or starts the next fragment or data-manager step, so a loading or sync flow
 * often passes through several codes in turn. The cases also pass work to one another: code 3
 * schedules code 17, and code 7 sets the preference flag that code 2 checks. Messages run on the
 * thread whose looper this Handler is bound to, so every view change here happens on that thread.
 */
package com.solvelin.hksilicon;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.solvelin.util.ServerConfig;

import java.util.ArrayList;

class ArticleMessageHandler extends Handler {
   final ArticleListFragment fragment;
   
   ArticleMessageHandler(ArticleListFragment fragment) {
      this.fragment = fragment;
   }
   
   @Override
   public void handleMessage(Message msg) {
      // Codes with no case fall through to default and are ignored.
      switch (msg.what) {
         case 15:{                  
            // With titles already listed, only the page request failed, so the footer goes back to
            // its "next page" text. With none listed, the full-screen spinner is hidden instead.
            if (fragment.titleIds.size() > 0) {
               // The page key is arg2 written as a decimal string; for example, arg2 = 3 removes
               // "3". Code 6 removes the key the same way.
               fragment.requestedPages.remove("" + msg.arg2);
               fragment.footerLayout.setVisibility(View.INVISIBLE);
               fragment.footerNextPageText.setVisibility(View.VISIBLE);
            } else {
               fragment.loadingSpinner.setVisibility(View.INVISIBLE);
            }
            
            String url = (String) msg.obj;
            
            // The failed URL arrives in msg.obj and is reported as an analytics event with value
            // 0.
            fragment.tracker.trackEvent("api_error", "articles", url, 0L);
                  
            if (fragment.menuListener != null)
               fragment.menuListener.setSlideEnabled(true);
            fragment.setLoadingState(false);
            // an author's page shows its own refresh indicator, which stops here too
            if (fragment.listBy == ArticleListFragment.LIST_BY_MY_AUTHOR) {
               FragmentActivity parentActivity = fragment.getActivity();
               if (parentActivity != null && parentActivity instanceof AuthorActivity)
                  ((AuthorActivity)parentActivity).setRefreshing(false);
            }
            // getActivity() is null once the fragment has detached, so the toast is skipped then.
            if (fragment.getActivity() != null)
               Toast.makeText(fragment.getActivity(), R.string.toast_connect_error, Toast.LENGTH_SHORT).show();
            
            break;
         }
         
         case 4:{
            if (fragment.listBy == ArticleListFragment.LIST_BY_MY_AUTHOR) {
               FragmentActivity parentActivity = fragment.getActivity();
               if (parentActivity != null && parentActivity instanceof AuthorActivity)
                  ((AuthorActivity)parentActivity).setRefreshing(false);
            }
            
            // hide the info text while the login prompt is shown
            if (fragment.loginPromptText.isShown()) {
               fragment.infoText.setVisibility(View.INVISIBLE);
            }
            
            // The data bundle must carry "LoadLastPage" and "StringList"; arg1 and arg2 go to
            // onTitlesLoaded unchanged.
            fragment.loadLastPage = msg.getData().getBoolean("LoadLastPage");               
            // The footer stays visible only when loadLastPage is true.
            fragment.setFooterVisible(fragment.loadLastPage);
            
            fragment.onTitlesLoaded(msg.arg1, msg.arg2, msg.getData().getStringArrayList("StringList"));               
            break;
         }
         
         case 41:{
            // Shows the needs-subscription text in place of the list and hides the login prompt
            // that code 42 shows.
            fragment.loginPromptText.setVisibility(View.INVISIBLE);
            fragment.listView.setVisibility(View.INVISIBLE);
            fragment.infoText.setText(R.string.text_feeds_needsubscribe);
            fragment.infoText.setVisibility(View.VISIBLE);
            fragment.loadingSpinner.setVisibility(View.INVISIBLE);
            fragment.setLoadingState(false);
            break;
         }
         
         case 3:{
            fragment.refreshList();
            // Code 17 runs three seconds after the refresh starts.
            sendEmptyMessageDelayed(17, 3000L);
            break;
         }
         
         case 17:{
            // Reapplies the server URL saved under "cdn_1", or a built-in default when the key is
            // absent.
            ServerConfig.setUrl(fragment.prefs.getString("cdn_1", "http://api.example"));
            break;
         }
         
         case 2:{
            // Once "MoveSavedArticle" is true, saved articles are not moved again; the current
            // listing is simply redrawn.
            if (fragment.prefs.getBoolean("MoveSavedArticle", false)) {
               if (fragment.listBy == ArticleListFragment.LIST_BY_BOOKMARK) {
                  fragment.loadBookmarks();
               } else {
                  fragment.showList();
               }
            } else {
               // Code 7 sets the flag after the move, so later code 2 messages skip this branch.
               fragment.dataManager.moveSavedArticles();
            }               
            break;
         }
         
         case 7:{
            fragment.prefs.edit().putBoolean("MoveSavedArticle", true).commit();
            if (fragment.listBy == ArticleListFragment.LIST_BY_BOOKMARK) {
               fragment.loadBookmarks();
            } else {
               fragment.showList();
            }
            break;
         }
         
         case 8:{
            // The replace-articles toast shows at most once. After the flag is set, later messages
            // with arg2 > 0 only redraw the list.
            if (msg.arg2 > 0 && !fragment.prefs.getBoolean("ReplaceBookmark", false)) {
               fragment.prefs.edit().putBoolean("ReplaceBookmark", true).commit();
               Toast.makeText(fragment.getActivity(), R.string.toast_sync_replacearticles, Toast.LENGTH_SHORT).show();
            }
            fragment.showList();
            break;
         }
         
         case 5:{
            if (fragment.listBy == ArticleListFragment.LIST_BY_MY_AUTHOR) {
               // The ad switch is read per listing type and defaults to 1. Any other value hides
               // the ad area with GONE, so it takes no layout space.
               fragment.enableAd = fragment.prefs.getInt("banner_enable_article_list_byauthor", 1);
            } else {
               fragment.enableAd = fragment.prefs.getInt("banner_enable_article_list_bycat", 1);
            }
            if (fragment.enableAd == 1) {
               fragment.adView.loadAd(fragment.adRequestBuilder.build());
            } else {
               fragment.adLayout.setVisibility(View.GONE);                  
            }
            break;
         }
         
         case 1:{
            fragment.reloadAll();
            break;
         }
         
         case 20:{
            fragment.pullBookmarks();
            break;
         }
         
         case 19:{
            // arg1 == 1 means success. The server sync time in msg.obj is stored under a per-user
            // key and a shared key, and the list is cleared before bookmarks are fetched again.
            // Any arg1 other than 1 or 0 only closes the dialog.
            if (msg.arg1 == 1) {
               String syncArticleKey = "ArticleSyncTime_" + fragment.userId;                  
               fragment.prefs.edit().putString(syncArticleKey, (String)msg.obj).commit();
               fragment.prefs.edit().putString("UserSyncArticles", (String)msg.obj).commit();
               fragment.titleIds.clear();
               fragment.listView.setVisibility(View.INVISIBLE);                  
               fragment.dataManager.fetchBookmarks(fragment.userId);
            } else if (msg.arg1 == 0) {
               Toast.makeText(fragment.getActivity(), R.string.toast_sync_failed, Toast.LENGTH_SHORT).show();
            }
            
            // The sync dialog is closed for every arg1 value.
            if (fragment.syncDialog != null)
               fragment.syncDialog.dismiss();
            
            break;
         }
         
         case 16:{
            // Marks that the last page has been reached and hides the footer row.
            fragment.loadLastPage = true;
            fragment.footerView.setVisibility(View.INVISIBLE);
            break;
         }
         
         case 6:{
            fragment.requestedPages.remove("" + msg.arg2);
            fragment.footerLayout.setVisibility(View.INVISIBLE);
            fragment.footerNextPageText.setVisibility(View.VISIBLE);
            break;
         }
         
         case 43:{
            // Only arg1 == 1 stores the author sync time and refreshes. Any other value leaves
            // preferences and the list unchanged.
            if (msg.arg1 == 1) {
               String syncFeedsKey = "LastSyncTime_" + fragment.userId;
               String responseSyncTime = (String)msg.obj;
               fragment.prefs.edit().putString("UserSyncAuthors", responseSyncTime).commit();
               fragment.prefs.edit().putString(syncFeedsKey, responseSyncTime).commit();
               fragment.refreshList();                  
            }
            break;
         }
         
         case 42:{
            // Replaces the list with the needs-login text and shows the login prompt, which case 4
            // checks before hiding infoText.
            fragment.listView.setVisibility(View.INVISIBLE);
            fragment.infoText.setText(R.string.text_feeds_needLogin);
            fragment.infoText.setVisibility(View.VISIBLE);
            fragment.loadingSpinner.setVisibility(View.INVISIBLE);
            fragment.loginPromptText.setVisibility(View.VISIBLE);
            fragment.setLoadingState(false);
            break;
         }
         
         case 9:{
            // arg1 == 1 keeps the sync dialog open while local bookmarks sync. Values 2 and 0
            // close it with different toasts, and any other value does nothing.
            if (msg.arg1 == 1) {
               fragment.syncLocalBookmarks();
            } else if (msg.arg1 == 2) {
               if (fragment.syncDialog != null)
                  fragment.syncDialog.dismiss();
               Toast.makeText(fragment.getActivity(), R.string.toast_sync_needlogin, Toast.LENGTH_SHORT).show();
            } else if (msg.arg1 == 0) {
               if (fragment.syncDialog != null)
                  fragment.syncDialog.dismiss();
               Toast.makeText(fragment.getActivity(), R.string.toast_sync_failed, Toast.LENGTH_SHORT).show();
            }
            break;
         }
         
         case 44:{
            if (fragment.listBy == ArticleListFragment.LIST_BY_MY_AUTHOR) {
               FragmentActivity parentActivity = fragment.getActivity();
               if (parentActivity != null && parentActivity instanceof AuthorActivity)
                  ((AuthorActivity)parentActivity).setRefreshing(false);
            }
            
            ArrayList<String> listString = msg.getData().getStringArrayList("StringList");
            // onTitlesLoaded always gets 5 and 1 here, regardless of the message's arguments.
            fragment.onTitlesLoaded(5, 1, listString);               
            break;
         }
         
         default:
            break;
      }
   }
   
}
