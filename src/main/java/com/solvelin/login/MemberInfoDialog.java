/*
 * Dialog that shows the stored user name and offers logout or close. Logout starts the session's
 * logout request, resets the saved login state in the "config" preferences, then dismisses.
 * onCreate must run first, because it sets up the session, preferences and editor that
 * onCreateView and onClick rely on.
 */
package com.solvelin.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.hksilicon.R;

public class MemberInfoDialog extends DialogFragment implements View.OnClickListener {
	private LinearLayout layout;
	private Button logoutButton;
	private Button closeButton;
	private TextView nameTextView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private UserSession session;
	
	public MemberInfoDialog() {
    }

	// 监听Activity是否已经建立
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);    					
	}
	
	// 取得HKSilicionActivity的instance
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    }
      
    // 处理button事件
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.MemberLogoutBtn: {
			// session.logout only starts a background task, so the preferences below are reset
			// without waiting for its result.
			session.logout();
			editor.putString("CurUserName", "");
			// The ID is kept as text, so the reset value is the string "0".
			editor.putString("CurUserID", "0");
			editor.putString("CurUserPassword", "");
			// IsLogIn and AutoLoginSuccess go false, the two Replace flags are cleared, and
			// ClearLocalSubscription and NeedChangeHomepage are raised for whatever reads them
			// later.
			editor.putBoolean("IsLogIn", false);
			editor.putBoolean("ReplaceSubscribeAuthor", false);
			editor.putBoolean("ReplaceBookmark", false);
			editor.putBoolean("AutoLoginSuccess", false);
			editor.putBoolean("ClearLocalSubscription", true);
			editor.putBoolean("NeedChangeHomepage", true);			
			// commit writes synchronously and returns after the values are stored, so the toast
			// follows a finished write.
			editor.commit();			
			Toast.makeText(getActivity(), R.string.toast_logout, Toast.LENGTH_SHORT).show();
			dismiss();
			}
			break;
		case R.id.MemberInfoCloseBtn: {
			dismiss();
			}
			break;
		}
	}
	
	// 对象被建造時，会呼叫此函数
	@SuppressLint("InlinedApi") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		session  = UserSession.getInstance(getActivity());
		prefs    = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		// One editor is created per dialog and reused for every logout click.
		editor   = prefs.edit();

	    // Same theme choice as the login dialog, except that pre-Honeycomb uses Theme_Panel with
	    // no title.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    	setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Panel); 	    	
	    }
	    else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) &&
	    		(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
	    	setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
	    }
	    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
	    }
	}

	// 对象被叫用時，会呼叫此函数	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_fragment_memberinfo_layout, null, false);
		layout = (LinearLayout) view.findViewById(R.id.MemberInfoLayout);       
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			layout.setBackgroundColor(getResources().getColor(R.color.black));
        }

		nameTextView = (TextView) view.findViewById(R.id.MemberNameTextView);
		String username = prefs.getString("CurUserName", "");
		// The name comes from CurUserName, so after a logout it is empty and the format string
		// receives "".
		nameTextView.setText(String.format(getActivity().getString(R.string.dlg_text_membername), username));
		
		logoutButton = (Button) view.findViewById(R.id.MemberLogoutBtn);		
		closeButton  = (Button) view.findViewById(R.id.MemberInfoCloseBtn);	//关闭按钮
		logoutButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		return view;
	}
}
