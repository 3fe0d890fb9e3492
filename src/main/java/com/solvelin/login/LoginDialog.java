/*
 * Login dialog that validates the typed username and password and checks the network. It then
 * closes itself and starts UserSession.login with the MD5 of the password, or it hands off to web
 * login on the host. A name passed in the "UserName" argument is prefilled. When the host is
 * HKSiliconActivity, touch is disabled first.
 */
package com.solvelin.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvelin.hksilicon.HKSiliconActivity;
import com.solvelin.hksilicon.R;
import com.solvelin.image.NetworkUtils;

public class LoginDialog extends DialogFragment implements View.OnClickListener {
	private LinearLayout layout;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private Button socialLoginButton;
	private String presetUserName;
	private Activity activity;	//instance of HKSilicionActivity
	private Context context;

	public LoginDialog() {
		// Empty constructor required for DialogFragment
	}

	// 监听Activity是否已经建立
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-empty preset fills the username and moves focus to the password; no preset focuses
		// the username; an empty preset focuses neither field.
		if (presetUserName != null) {
			if (!presetUserName.equals("")) {
				usernameEdit.setText(presetUserName);
				// 聚焦到密码栏
				passwordEdit.requestFocus();
			}
		}
		else {
			// 聚焦到用户名栏
			usernameEdit.requestFocus();
		}
	}

	// 取得HKSilicionActivity的instance
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The same activity serves as the Context for toasts, network checks and
		// UserSession.getInstance.
		this.activity = activity;
		this.context = activity;
	}

	// 处理button事件
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.LoginBtn: {
			// Both fields are trimmed, so a password of only spaces counts as empty, and
			// surrounding spaces are never hashed.
			String username = usernameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			// Checks run in the order username, password, network, and only the first failure is
			// toasted.
			if (username.length() == 0) {
				Toast.makeText(context, R.string.toast_enter_username, Toast.LENGTH_SHORT).show();
            }
			else if (password.length() == 0) {
				Toast.makeText(context, R.string.toast_enter_password, Toast.LENGTH_SHORT).show();
            }
			else if (!NetworkUtils.isNetworkAvailable(context)){
				Toast.makeText(context, R.string.toast_no_network, Toast.LENGTH_SHORT).show();				
			}
			else {
				// The dialog closes before the login request starts, so nothing here reacts to its
				// result.
				dismiss();					//关闭Login dialog
				//让user不能短时间内点击屏幕
				if (activity instanceof HKSiliconActivity) {
					((HKSiliconActivity) activity).disableTouch();
					//显示loading
					((HKSiliconActivity) activity).showLoginDialog();
				}
				UserSession session = UserSession.getInstance(context);
				// Only the hash reaches login, which keeps it as passwordHash and passes it to
				// LoginTask.
				session.login(username, session.md5(password));
			}
			}
			break;
		case R.id.SocialLoginBtn: {
			// Web login needs only a network; the fields are not checked.
			if (!NetworkUtils.isNetworkAvailable(context)){
				Toast.makeText(context, R.string.toast_no_network, Toast.LENGTH_SHORT).show();	
			}
			else {
				if (activity instanceof HKSiliconActivity) {
					((HKSiliconActivity) activity).disableTouch();
					((HKSiliconActivity) activity).showWebLogin();
				}
			}
			}
			break;
		}
	}

	// 对象被建造時，会呼叫此函数
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Pre-Honeycomb uses a light panel theme with the normal style, API 11 to 13 the Holo
	    // dialog without an action bar, and API 14 and above the device default dialog, both of
	    // these without a title.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    	setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);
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
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_fragment_login_layout, container, false);
		layout = (LinearLayout) view.findViewById(R.id.LoginDlgLayout);       
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb the panel theme gets an explicit black background on the root
			// layout.
			layout.setBackgroundColor(getResources().getColor(R.color.black));
        }
		
		usernameEdit = (EditText) view.findViewById(R.id.LoginUsernameEdit); 
		passwordEdit = (EditText) view.findViewById(R.id.LoginPasswordEdit); 
		loginButton  = (Button) view.findViewById(R.id.LoginBtn);	//登入按钮
		// Both buttons route to onClick, which tells them apart by view id.
		loginButton.setOnClickListener(this);
		socialLoginButton = (Button) view.findViewById(R.id.SocialLoginBtn);
		socialLoginButton.setOnClickListener(this);
		return view;
	}

	// 取得呼叫此Fragment时传入的參数
	@Override
	public void setArguments(Bundle args) {
		if (args != null) {
			// Reads the preset name from the "UserName" key; a null bundle leaves any earlier
			// value.
			presetUserName = args.getString("UserName");				
		}
	}
}
