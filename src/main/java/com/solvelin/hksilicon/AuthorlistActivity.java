/*
 * Hosts an AuthorListFragment for a list type and category taken from the intent, under a bar with
 * back and sync buttons. onSyncStateChanged, the AuthorListCallback method, swaps the sync icon
 * for a spinner. The sync button is hidden for list type 1. A sync needs the login flags in
 * preferences and a network connection. On recreation the saved bundle becomes the new fragment's
 * arguments.
 */
package com.solvelin.hksilicon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.image.NetworkUtils;

public class AuthorlistActivity extends FragmentActivity implements View.OnClickListener, AuthorListCallback {
	private SharedPreferences prefs;
	private AuthorListFragment listFragment;
	private TextView titleText;
	private ImageView backImg;
	private FrameLayout listFrame;
	private ImageView syncImg;
	private ProgressBar syncProgress;
	private String categoryId;
	private int listType;
	
	private void finishWithTransition() {
		finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);				
	}
		
	@Override
	public void onSyncStateChanged(boolean isSync) {
		if (isSync) {
			syncProgress.setVisibility(View.VISIBLE);
			syncImg.setVisibility(View.INVISIBLE);
		} else {
			syncProgress.setVisibility(View.INVISIBLE);
			syncImg.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		finishWithTransition();
	}
	
	@Override
	public void onClick(View v) {
		boolean isLogIn, isAutoLoginSuccess;
		
		switch (v.getId()) {
			case R.id.AuthorListBackImgView: {
				finishWithTransition();
				break;
			}
			case R.id.AuthorListSyncImgView: {
				// Both preference flags must be true and the device online before the fragment is
				// asked to sync; otherwise a toast asks the user to log in.
				isLogIn = prefs.getBoolean("IsLogIn", false);
				isAutoLoginSuccess = prefs.getBoolean("AutoLoginSuccess", false);
				if (isLogIn && isAutoLoginSuccess && NetworkUtils.isOnline(this)) {
					if (listFragment != null) {
						listFragment.requestSync();
					}
				} else {
					Toast.makeText(this, R.string.toast_sync_needlogin, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorlist);
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("intent_title");
		// The type defaults to 1 when the intent lacks it, and type 1 hides the sync button below.
		listType = intent.getIntExtra("AuthorListType", 1);
		categoryId = intent.getStringExtra("CategoryID");

		titleText = (TextView) findViewById(R.id.AuthorListTitleTextView);
		titleText.setText(title);
		backImg = (ImageView) findViewById(R.id.AuthorListBackImgView);
		backImg.setOnClickListener(this);
		listFrame = (FrameLayout) findViewById(R.id.AuthorListFrameLayout);
		syncImg = (ImageView) findViewById(R.id.AuthorListSyncImgView);
		syncImg.setOnClickListener(this);
		if (listType == 1) {
			syncImg.setVisibility(View.INVISIBLE);
		}
		syncProgress = (ProgressBar) findViewById(R.id.AuthorListSyncProgressBar);
		syncProgress.setVisibility(View.INVISIBLE);
		
		listFragment = new AuthorListFragment();
		// After recreation the saved bundle is passed as the arguments. onSaveInstanceState
		// therefore writes AuthorListType and CatId under the keys a fresh start uses, plus the
		// list position and paging fields.
		if (savedInstanceState != null) {
			listFragment.setArguments(savedInstanceState);
		} else {
			Bundle arguments = new Bundle();
			arguments.putInt("AuthorListType", listType);
			arguments.putString("CatId", categoryId);
			listFragment.setArguments(arguments);			
		}
		FragmentTransaction fragT = getSupportFragmentManager().beginTransaction();
		fragT.replace(R.id.AuthorListFrameLayout, listFragment);
		fragT.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A spinner still showing on resume is reset to the icon, so the bar does not stay in the
		// syncing state after the screen comes back.
		if (syncProgress.isShown()) {
			syncProgress.setVisibility(View.INVISIBLE);
			syncImg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (listFragment != null) {
			outState.putStringArrayList("StringList", listFragment.getAuthors());
			outState.putInt("AuthorListType", listFragment.getListType());
			outState.putBoolean("LoadLastPage", listFragment.isLoadLastPage());
			outState.putInt("ListVisiblePos", listFragment.getListVisiblePos());
			outState.putInt("ListChildTop", listFragment.getListChildTop());
			outState.putInt("StartLoadIndex", listFragment.getStartLoadIndex());
			outState.putString("CatId", listFragment.getCatId());
			outState.putInt("LastPage", listFragment.getLastPage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
