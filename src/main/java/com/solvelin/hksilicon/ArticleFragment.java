/*
 * Shows one article inside a layout whose WebView is set up here, while ArticleManager does the
 * actual loading. newInstance packs the id and font size into arguments, and the setArguments
 * override copies them into fields right away, before any view exists. onCreateView then asks the
 * manager to load the article into the frame layout. For id "0" it loads nothing and only shows a
 * spinner or an offline warning. The id is saved with instance state and read back in
 * onCreateView, and onStart reports the screen to the host ArticleActivity's tracker.
 */
package com.solvelin.hksilicon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.datafunc.ArticleManager;
import com.solvelin.image.NetworkUtils;
import com.solvelin.util.AnalyticsTracker;

public class ArticleFragment extends Fragment {
	private ArticleManager loader;
	private String articleId;
	private WebView webView;
	private ProgressBar loadProgressBar;
	private TextView warnTextView;
	private FrameLayout frameLayout;
	private RelativeLayout relLayout;
	
	/**
	 * Static, so every instance shares one value; whichever setArguments or setFontSize call ran
	 * last decides the size applied in onCreateView.
	 */
	private static int fontSize;

	static ArticleFragment newInstance(String articleId, int fontSize) {
		ArticleFragment fragment = new ArticleFragment();
		
		Bundle bundle = new Bundle();
    	bundle.putString("ArticleId", articleId);
    	bundle.putInt("FontSize", fontSize);
    	fragment.setArguments(bundle);
		return fragment;
	}
	
	public static void setFontSize(int size){
		fontSize = size;
	}
	
	public String getArticleId(){
		return articleId;
	}
	
	public void setArticleId(String id,int position){
		articleId = id;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article_layout, null);
		frameLayout = (FrameLayout)view.findViewById(R.id.ArticleFrameLayout);
		relLayout = (RelativeLayout)view.findViewById(R.id.ArticleWebRelLayout);
		relLayout.setVisibility(View.INVISIBLE);
		
		loadProgressBar = (ProgressBar)view.findViewById(R.id.ArticleLoadProgressBar);
		
		warnTextView = (TextView)view.findViewById(R.id.ArticleWarnTextView);
		warnTextView.setVisibility(View.INVISIBLE);
		
		webView = (WebView)view.findViewById(R.id.ArticleWebView);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);    	
    	webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
    	// Uses a cached copy whenever one exists, even an expired one, and goes to the network
    	// otherwise.
    	webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	webView.getSettings().setDefaultFontSize(fontSize);
		
		loader = ArticleManager.getInstance(getActivity());
		// After recreation the saved id wins over the id from the arguments.
		if(savedInstanceState != null){
			articleId = savedInstanceState.getString("ArticleId");
		}
		
		// Id "0" loads nothing: the spinner stays up when online, and the warning replaces it when
		// offline.
		if(!articleId.equals("0")){
			loader.loadArticleInto(articleId, frameLayout);
		}else{
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
				loadProgressBar.setVisibility(View.INVISIBLE);
				warnTextView.setVisibility(View.VISIBLE);
			}else{
				loadProgressBar.setVisibility(View.VISIBLE);
				warnTextView.setVisibility(View.INVISIBLE);
			}
		}
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("ArticleId", articleId);
	}
	@Override
	public void onStart() {
		super.onStart();
		// The cast needs the host to be ArticleActivity; any other host throws ClassCastException.
		// Id "57" is tracked as "/article/57".
		AnalyticsTracker tracker = ((ArticleActivity)getActivity()).getTracker();
		tracker.trackScreen("/article/" + articleId);
	}
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		articleId = args.getString("ArticleId");
		fontSize = args.getInt("FontSize");
	}
}
