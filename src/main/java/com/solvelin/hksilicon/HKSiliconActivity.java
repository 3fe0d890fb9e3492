/*
 * The main screen: a SlideViewGroup holding a MenuFragment and an ArticleListFragment. The menu
 * reports choices through onNavigate, and the slide group reports its state to the list. onCreate
 * sets the server address from the cached "cdn_1" value, derives zh-CN or zh-TW from the device
 * locale, and seeds region preferences on first run. It then either builds a home-page bundle or
 * hands saved state back to the list, requests server config and checks the login. Login results
 * reach uiHandler through UserSession and WebLoginDialog, search intents arrive in onNewIntent,
 * and onSaveInstanceState writes the keys that onCreate reads back.
 */
package com.solvelin.hksilicon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvelin.datafunc.ArticleDatabase;
import com.solvelin.image.NetworkUtils;
import com.solvelin.login.WebLoginDialog;
import com.solvelin.login.MemberInfoDialog;
import com.solvelin.login.UserSession;
import com.solvelin.slidecomponent.SlideViewGroup;
import com.solvelin.util.AnalyticsTracker;
import com.solvelin.util.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class HKSiliconActivity extends FragmentActivity implements MenuSelectListener {

    SlideViewGroup slideGroup;
    MenuFragment menuFragment;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    AlertDialog loginDialog;
    UserSession loginManager;
    /**
     * Set in onStop; onRestart compares against it to decide whether to recheck the login.
     */
    private long lastStopTime;
    private String loginUrl;
    /**
     * Counts requestInit calls, so config is requested at most twice; later calls return at once.
     */
    private int autoInitCount = 0;
    ArticleListFragment contentFragment;
    ArticleDatabase dataStore;
    private Handler uiHandler = new MessageHandler(this);

    private AnalyticsTracker tracker;

    final void autoLogin() {
        String userName = prefs.getString("CurUserName", "");
        String password = prefs.getString("CurUserPassword", "");
        // With no stored name or password, nothing is attempted and AutoLoginSuccess is left
        // unchanged.
        if (userName.equals("") || password.equals("")) {
            return;
        } else {
            if (NetworkUtils.isNetworkAvailable(this)) {
                loginManager.login(userName, password);
            } else {
                // When offline, the attempt is recorded as failed and not retried here.
                prefsEditor.putBoolean("AutoLoginSuccess", false).commit();
            }
        }
    }

    @SuppressLint("NewApi")
    final void requestInit() {
        autoInitCount++;
        if (autoInitCount > 2) {
            return;
        }
        PackageInfo pi;
        // Falls back to version 1 when the package lookup fails.
        int version = 1;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pi = null;
        }
        if (pi != null) {
            version = pi.versionCode;
        }
        // Example: with versionCode 7 this is the server URL followed by
        // "/init/?deviceType=1&version=7".
        String initUrl = ServerConfig.getUrl() + "/init/?deviceType=1&version=" + version;

        // executeOnExecutor exists only from Honeycomb on. There the pool executor keeps this task
        // from queuing behind other AsyncTasks, which plain execute runs one at a time on those
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new ConfigLoadTask(this).execute(initUrl);
        } else {
            new ConfigLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, initUrl);
        }
    }

    final void logoutAndExit() {
        // Clears every cookie and the auto-login flag before finishing, then fades out with no
        // enter animation.
        CookieManager.getInstance().removeAllCookie();
        prefsEditor.putBoolean("AutoLoginSuccess", false).commit();
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out_fast);
    }

    private void loginIfNeeded() {
        if (isLoggedIn()) {
            // The manager may not exist yet, so it is created before checkLogin; with no network,
            // no check is made.
            ensureLoginManager();
            if (NetworkUtils.isNetworkAvailable(this)) {
                loginManager.checkLogin();
            }
        }
    }

    public void showLoginDialog() {
        View loginView = getLayoutInflater().inflate(R.layout.dlg_login_layout, null);
        loginDialog = new AlertDialog.Builder(this).setView(loginView).create();
        loginDialog.setCancelable(true);
        loginDialog.show();
    }

    @Override
    public void onNavigate(Bundle catInfo, boolean autoSync) {
        if (contentFragment != null) {
            // The menu is closed before the list loads the chosen category.
            if (slideGroup.isOpened()) {
                slideGroup.close();
            }
            contentFragment.loadCategory(catInfo, autoSync, true);
        }
    }

    /**
     * listBy 4 always goes to reloadBookmarks. Otherwise only the home category "0" is handled, and
     * other categories are left alone.
     */
    public void handleSlideState(boolean loggedIn) {

        if (contentFragment != null) {
            int listBy = contentFragment.getListBy();
            String catId = contentFragment.getCatId();

            if (listBy == ArticleListFragment.LIST_BY_BOOKMARK) {
                contentFragment.reloadBookmarks();
            } else {
                if (catId.equals("0")) {
                    // When logged in, the menu is closed if open and the home list switches to
                    // mode 2.
                    if (loggedIn) {
                        if (slideGroup.isOpened()) {
                            slideGroup.toggle();
                        }

                        contentFragment.setHomepageMode(2, false);
                    } else {
                        // When logged out, the menu is toggled, and the list falls back to mode 1
                        // only if it was showing subscriptions.
                        slideGroup.toggle();
                        if (listBy == ArticleListFragment.LIST_BY_MY_SUBSCRIBE) {
                            contentFragment.setHomepageMode(1, false);
                        }
                    }

                }

            }

        }
    }

    public void ensureLoginManager() {

        if (loginManager == null) {
            // Obtained once with the application context; uiHandler is attached only at that first
            // creation.
            loginManager = UserSession.getInstance(this.getApplicationContext());
            loginManager.setHandler(uiHandler);
        }
    }

    /**
     * Locks the slide menu while a login runs; the list's next load unlocks it.
     */
    public void disableTouch() {
        slideGroup.setSlideEnabled(false);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLogIn", false);
    }

    public boolean isAutoLoginSuccess() {
        return prefs.getBoolean("AutoLoginSuccess", false);
    }

    public void showLogoutDialog() {
        MemberInfoDialog dialog = new MemberInfoDialog();
        dialog.show(getSupportFragmentManager(), "logout");

    }

    public void showWebLogin() {
        // Defaults to "zh-TW". Only "zh-CN" selects the address with the cn language parameter,
        // which reaches the dialog through its arguments under "WebLoginUrl".
        String applocale = prefs.getString("Language", "zh-TW");
        WebLoginDialog dialog = new WebLoginDialog();
        dialog.setHandler(uiHandler);
        if (applocale.equals("zh-CN")) {
            loginUrl = "https://www.portal.example/mobiapp/login?lang=cn";
        } else {
            loginUrl = "https://www.portal.example/mobiapp/login";
        }
        Bundle dialogInfo = new Bundle();
        dialogInfo.putString("WebLoginUrl", loginUrl);
        dialog.setArguments(dialogInfo);
        dialog.show(getSupportFragmentManager(), "web_login");
    }

    public void showRegionDialog() {
        // The tag check keeps repeated onResume calls from stacking dialogs; because it is not
        // cancelable, back presses and outside touches do not dismiss it.
        if (getSupportFragmentManager().findFragmentByTag("region") == null) {
            RegionDialogFragment regionDialog = new RegionDialogFragment();
            regionDialog.setCancelable(false);
            regionDialog.show(getSupportFragmentManager(), "region");
        }
    }

    public void onRegionSet() {
        // Setting InitRegion stops onResume from showing the region dialog again, and the list
        // reloads everything for the new setting.
        prefs.edit().putBoolean("InitRegion", true).commit();
        if (contentFragment != null) {
            contentFragment.reloadAll();
        }
    }

    @Override
    public void onBackPressed() {

        // An open web login is stopped and its session cookies removed before the back press is
        // handled.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("web_login");
        if (dialog != null) {
            ((WebLoginDialog) dialog).stopLoading();
            CookieManager.getInstance().removeSessionCookie();
        }

        // Back on the open menu asks to quit; back on the content toggles the menu open.
        if (slideGroup.isOpened()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.dlg_text_quit)
                    .setPositiveButton(R.string.dlg_text_ok, new ExitClickListener(this))
                    .setNegativeButton(R.string.dlg_text_cancel, new DismissClickListener(this))
                    .setCancelable(false)
                    .create().show();
        } else {
            slideGroup.toggle();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created up front because CookieSyncManager.getInstance needs an existing instance.
        CookieSyncManager.createInstance(this);

        tracker = new AnalyticsTracker(this, R.xml.tracker);

        Uri uri = getIntent().getData();
        if (uri != null) {
            // The path of a launching link is reported as a campaign.
            tracker.trackCampaign(uri.getPath());
        }

        String siliconLocale;

        prefs = getSharedPreferences("config", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The server address comes from the stored "cdn_1" value, with a fixed default until one
        // is stored.
        ServerConfig.setUrl(prefs.getString("cdn_1", "http://app.portal.example"));

        dataStore = new ArticleDatabase(this);

        SiliconApplication app = (SiliconApplication) getApplication();

        // check locale
        Locale loc = getResources().getConfiguration().locale;
        String language = loc.getLanguage();
        String country = loc.getCountry();

        // Every locale maps to a Chinese variant: country CN gives "zh-CN", and any other country,
        // including non-Chinese locales, gives "zh-TW".
        siliconLocale = "zh-";
        // default = zh-TW
        if (country.equals("CN")) {
            siliconLocale += "CN";
        } else {
            siliconLocale += "TW";
        }

        app.setLanguage(siliconLocale);
        prefsEditor.putString("Language", siliconLocale);
        prefsEditor.commit();

        setContentView(R.layout.activity_hksilicon);

        slideGroup = (SlideViewGroup) findViewById(R.id.HksiliconSlideViewGroup);
        // put menu fragment to slide group
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        menuFragment = new MenuFragment();
        // Menu choices come back to this activity through onNavigate.
        menuFragment.setCallback(this);
        fragmentTransaction.replace(R.id.MenuFrameLayout, menuFragment);

        // create content fragment;
        contentFragment = new ArticleListFragment();
        // The wiring runs both ways: the list is given the slide group as its menu listener, and
        // the slide group reports its state changes to the list.
        contentFragment.setMenuListener(slideGroup);
        slideGroup.setOnSlideStateListener(contentFragment);

        String homeStr = getResources().getString(R.string.text_homepage);
        final String homeCatId = "0";
        menuFragment.setCatName(homeStr);
        menuFragment.setCatId(homeCatId);

        Bundle homeBundle;
        if (savedInstanceState == null) {

            // This happens only on a fresh start before a region is chosen. Language zh with
            // country CN checks only key_region_china; other zh locales check key_region_hongkong
            // and key_region_taiwan; every other language checks only key_region_oversea.
            if (!prefs.getBoolean("InitRegion", false)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                if (language.equals("zh")) {
                    if (country.equals("CN")) {
                        sp.edit().putBoolean(getString(R.string.key_region_china), true).commit();
                        sp.edit().putBoolean(getString(R.string.key_region_hongkong), false).commit();
                        sp.edit().putBoolean(getString(R.string.key_region_taiwan), false).commit();
                        sp.edit().putBoolean(getString(R.string.key_region_oversea), false).commit();
                    } else {
                        sp.edit().putBoolean(getString(R.string.key_region_china), false).commit();
                        sp.edit().putBoolean(getString(R.string.key_region_hongkong), true).commit();
                        sp.edit().putBoolean(getString(R.string.key_region_taiwan), true).commit();
                        sp.edit().putBoolean(getString(R.string.key_region_oversea), false).commit();
                    }
                } else {
                    sp.edit().putBoolean(getString(R.string.key_region_china), false).commit();
                    sp.edit().putBoolean(getString(R.string.key_region_hongkong), false).commit();
                    sp.edit().putBoolean(getString(R.string.key_region_taiwan), false).commit();
                    sp.edit().putBoolean(getString(R.string.key_region_oversea), true).commit();
                }

            }
            // The home list shows subscriptions only when logged in with HomepageMode 2; the
            // default mode 1, or a logged-out user, gets the category list.
            final int homepageMode = prefs.getInt("HomepageMode", 1);
            final boolean isLogIn = prefs.getBoolean("IsLogIn", false);
            homeBundle = new Bundle();
            homeBundle.putString("CatName", homeStr);
            homeBundle.putString("CatId", homeCatId);
            if (isLogIn && homepageMode == 2) {
                homeBundle.putInt("ListBy", ArticleListFragment.LIST_BY_MY_SUBSCRIBE);
            } else {
                homeBundle.putInt("ListBy", ArticleListFragment.LIST_BY_CATEGORY);
            }
            contentFragment.setArguments(homeBundle);

        } else {

            // Menu state comes back from the keys written in onSaveInstanceState.
            menuFragment.setCatName(savedInstanceState.getString("CatName"));
            menuFragment.setCatId(savedInstanceState.getString("CatId"));
            menuFragment.setMode(savedInstanceState.getString("MenuLevel"));
            menuFragment.setCurrentKey(savedInstanceState.getString("LevelId"));
            menuFragment.setExpandedGroups(savedInstanceState.getString("ExpandState"));
            boolean showMenu = savedInstanceState.getBoolean("ShowMenu");
            // The whole saved bundle, including TitleIdList and the list positions, becomes the
            // list fragment's arguments.
            contentFragment.setArguments(savedInstanceState);
            // RefreshRunnable runs 500 ms later and receives whether the menu was open when state
            // was saved.
            slideGroup.postDelayed(new RefreshRunnable(this, showMenu), 500);
        }

        // Both fragment replacements go into the one transaction committed here.
        fragmentTransaction.replace(R.id.ContentFrameLayout, contentFragment);
        fragmentTransaction.commit();

        requestInit();
        ensureLoginManager();
        loginIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hksilicon, menu);
        return true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            // A search clears the menu's selected category before the results load.
            menuFragment.setCatName("");
            menuFragment.setCatId("");
            menuFragment.refreshAdapters();

            String query = intent.getStringExtra(SearchManager.QUERY);

            // Uses the same authority and mode as SearchSuggestionProvider, so the query appears
            // in later suggestions.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.solvelin.hksilicon.SearchSuggestionProvider", SearchSuggestionProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(query, null);

            String catName = String.format(getResources().getString(R.string.text_search_result), "\"" + query + "\"");
            String catId = null;
            try {
                // The encoded query serves as the category id; for example, "a b" becomes "a+b".
                // If encoding threw, catId would stay null.
                catId = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (contentFragment != null) {

                Bundle searchBundle = new Bundle();
                searchBundle.putString("CatName", catName);
                searchBundle.putString("CatId", catId);
                searchBundle.putInt("ListBy", ArticleListFragment.LIST_BY_KEYWORD);
                // The menu's open state is read before toggling and passed on to loadCategory.
                boolean slideState = slideGroup.isOpened();
                if (slideState) {
                    slideGroup.toggle();
                }
                contentFragment.loadCategory(searchBundle, true, slideState);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.item_settings:

                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;

            case R.id.item_search:

                this.onSearchRequested();
                break;

            default:
                break;

        }

        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Login is rechecked only after the app has been stopped for more than 30 minutes
        // (1,800,000 ms).
        if ((System.currentTimeMillis() - lastStopTime) > 30 * 60 * 1000) {
            loginIfNeeded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on each resume until onRegionSet stores InitRegion.
        if (!prefs.getBoolean("InitRegion", false)) {
            showRegionDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // These keys must match those read back in onCreate and from the list fragment's
        // arguments. Nothing is written when there is no list fragment.
        if (contentFragment != null) {
            outState.putSerializable("TitleIdList", contentFragment.getTitleIds());
            outState.putInt("ListChildTop", contentFragment.getListChildTop());
            outState.putInt("ListVisiblePos", contentFragment.getListVisiblePos());
            outState.putInt("ListBy", contentFragment.getListBy());
            outState.putString("CatId", contentFragment.getCatId());
            outState.putString("CatName", contentFragment.getCatName());
            outState.putInt("StartLoadIndex", contentFragment.getStartLoadIndex());
            outState.putString("MenuLevel", menuFragment.getMode());
            outState.putBoolean("ShowMenu", slideGroup.isOpened());
            outState.putString("LevelId", menuFragment.getCurrentKey());
            outState.putString("ExpandState", menuFragment.getExpandedGroups());
            outState.putBoolean("LoadLastPage", contentFragment.isLoadLastPage());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Read by onRestart to measure how long the activity was stopped.
        lastStopTime = System.currentTimeMillis();
    }

}
