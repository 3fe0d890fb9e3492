/*
 * Drives a side menu made of two stacked ExpandableListViews. The primary list shows top-level
 * categories, and the secondary list shows the sub-categories stored under one key in
 * subCategoriesByKey. mode ("1" or "2") records which list is showing, currentKey records which
 * sub-list, and catName/catId hold the selection that both adapters read to highlight rows. Group
 * and child clicks either slide to the secondary list or hand a Bundle with CatName, CatId and
 * ListBy to the MenuSelectListener, while footer buttons open search, bookmarks, the author list
 * or login. onAttach must run before onCreate because the stored context supplies the preferences,
 * and setCallback must be called before any click navigates.
 */
package com.solvelin.hksilicon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvelin.feed.Category;
import com.solvelin.login.LoginDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuFragment extends Fragment implements View.OnClickListener, Animation.AnimationListener,
ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	/**
	 * Both lists fill the same area; the methods below keep only one of them VISIBLE at a time.
	 */
	ExpandableListView primaryList, secondaryList;
	Context context;
	MenuAdapter primaryAdapter,secondaryAdapter;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	private View footerLayout;
	private ImageButton savedButton,authorListButton,loginButton;
	private TextView footerText;
	
	private String language = "zh-TW";
	
    private Animation leftInAnim;
    private Animation leftOutAnim;
    private Animation rightInAnim;
    private Animation rightOutAnim;
    
    private MenuSelectListener callback;
    
	/**
	 * The id of the level-3 group whose sub-categories the secondary list shows. It is reset to
	 * empty when the footer returns to the primary list.
	 */
	private String currentKey = "";
	/**
	 * "1" means the primary list is showing and "2" means the secondary list is showing. Any other
	 * value makes getExpandedGroups, restoreExpandedGroups and updateListVisibility do nothing.
	 */
	private String mode = "1";
	/**
	 * Space-separated group positions of the active list, for example "0 3", as written by
	 * getExpandedGroups.
	 */
	private String expandedGroups = "";
	private String selectedGroup = "";
	
	/**
	 * catName and catId are package-visible because MenuAdapter reads them directly when colouring
	 * rows.
	 */
	String catName = "";
	String catId = "";
	
	/**
	 * Set to true by onChildClick when the chosen child has the same name as its group.
	 */
	boolean isCatSelected = false;
	
	/**
	 * Maps a group id to a raw ArrayList of Category. A missing key gives null, which
	 * setCategories ignores, so the secondary adapter then keeps its previous list.
	 */
	HashMap subCategoriesByKey = new HashMap();
	
    
    /**
     * Shows a new login dialog when the user is logged out and the logout dialog otherwise. Hosts
     * other than HKSiliconActivity get neither.
     */
    public void onLoginRequested() {
    	if(this.getActivity() instanceof HKSiliconActivity) {
    			if(!((HKSiliconActivity)this.getActivity()).isLoggedIn()) {
    				LoginDialog loginDialog = new LoginDialog();
    				loginDialog.show(this.getActivity().getSupportFragmentManager(), "login");
    			}
    			else if((this.getActivity() instanceof HKSiliconActivity))
    				((HKSiliconActivity)this.getActivity()).showLogoutDialog();
    	}
    }
    
    public void setCallback(MenuSelectListener callback) {
    	this.callback = callback;
    }
    
    public void setExpandedGroups(String expandedGroups) {
    	this.expandedGroups = expandedGroups;
    }
    
    /**
     * Only expanded groups that have children are recorded. For example, if groups 0 and 2 are
     * expanded with children and group 1 is expanded but empty, the result is "0 2". trim drops
     * the trailing space.
     */
    public String getExpandedGroups() {
    	String expandedGroups = "";
    	if(mode.equals("1")) {
    		for(int i=0; i<primaryAdapter.getGroupCount(); i++) {
	    		if(primaryList.isGroupExpanded(i)) {
	    			if(primaryAdapter.getChildrenCount(i) > 0)
	    				expandedGroups += i+" ";
	    		}
	    	}
    	}
    	else if(mode.equals("2")) {
    		for(int i=0; i<secondaryAdapter.getGroupCount(); i++) {
	    		if(secondaryList.isGroupExpanded(i)) {
	    			if(secondaryAdapter.getChildrenCount(i) > 0)
	    				expandedGroups += i+" ";
	    		}
	    	}
    	}
		expandedGroups = expandedGroups.trim();
    	return expandedGroups;
    }
    
    public void setMode(String mode) {
    	this.mode = mode;
    }
    
    /**
     * Acts only when the active adapter already has groups, so a call made before the categories
     * arrive leaves expandedGroups in place for a later call.
     */
    public void restoreExpandedGroups() {
    	if(!expandedGroups.equals("")) {
    		String[] arr = expandedGroups.split("\\s");
    		
    		if(mode.equals("1")) {
    			if(primaryAdapter.getGroupCount() > 0) {
    				for(int i=0; i<arr.length; i++) {
		    			// Each token must be an integer, separated by single spaces as
		    			// getExpandedGroups writes them; any other token makes Integer.valueOf
		    			// throw NumberFormatException.
		    			primaryList.expandGroup(Integer.valueOf(arr[i]));
		    		}
	    			primaryList.invalidate();
    			}
    		}
    		else if(mode.equals("2")) {
    			if(secondaryAdapter.getGroupCount() > 0) {
    				for(int i=0; i<arr.length; i++) {
		    			secondaryList.expandGroup(Integer.valueOf(arr[i]));
		    		}
	    			secondaryList.invalidate();
	    		}
    		}
    	}
    }
    
    public void setCurrentKey(String currentKey) {
    	this.currentKey = currentKey;
    }

    public String getMode() {
    	return mode;
    }
    
	public void setCatName(String catName) {
		this.catName = catName;
	}
    
	public String getCurrentKey() {
		return currentKey;
	}
	
	public void setCatId(String catId) {
		this.catId = catId;
	}
	
	public String getCatName() {
		return catName;
	}
	
	public String getCatId() {
		return catId;
	}
	
	/**
	 * Invalidating both adapters makes every visible row re-read catName and catId, so the
	 * highlight moves to a new selection.
	 */
	public void refreshAdapters() {
		primaryAdapter.notifyDataSetInvalidated();
		secondaryAdapter.notifyDataSetInvalidated();
		primaryList.invalidate();
		secondaryList.invalidate();
	}
	
	/**
	 * Reapplies the current mode. In mode "2" it reloads the sub-list for currentKey, rebinds the
	 * adapter, enables the footer text and restores the expanded groups before switching
	 * visibility.
	 */
	public void updateListVisibility() {
        if(mode.equals("1")) {
        	primaryAdapter.notifyDataSetInvalidated();
            primaryList.invalidate();
            restoreExpandedGroups();
            primaryList.setVisibility(View.VISIBLE);
            secondaryList.setVisibility(View.INVISIBLE);
        }
        else if(mode.equals("2")) {
        	footerText.setEnabled(true);
        	secondaryAdapter.setCategories((ArrayList) subCategoriesByKey.get(currentKey));
        	secondaryList.setAdapter(secondaryAdapter);
        	
            secondaryAdapter.notifyDataSetInvalidated();
            secondaryList.invalidate();
            
            restoreExpandedGroups();
            
            primaryList.setVisibility(View.INVISIBLE);
            secondaryList.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	}
	/**
	 * Any slide animation ending redraws both lists' rows.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
    	primaryAdapter.notifyDataSetInvalidated();
    	secondaryAdapter.notifyDataSetInvalidated();
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept as the context; onCreate and onCreateView both depend on it being
		// set here first.
		context = activity;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Category loadCategory = null;
		if(parent.equals(primaryList))
			loadCategory = primaryAdapter.getCategory(groupPosition);
		else if(parent.equals(secondaryList))
			loadCategory = secondaryAdapter.getCategory(groupPosition);
        // The child's name and id are read from its group's Category by child position.
        String catName = loadCategory.getItemName(childPosition);
    	String catId = loadCategory.getItemId(childPosition);
    	Bundle loadArts = new Bundle();
    	boolean isReload = false;
    	
    	if(loadCategory.getName().equals(catName)) {
    		this.isCatSelected = true;
    	}
    	else
    		this.isCatSelected = false;
    	
    	// isReload is false only when the same child is tapped again. For example, tapping id "5"
    	// twice sends true and then false, and only the first tap stores the new selection.
    	if(catId.equals(getCatId()) && catName.equals(getCatName()))
    		isReload = false;
    	else {
    		isReload = true;
    		
        	setCatName(catName);
        	setCatId(catId);
    	}
    	
        loadArts.putString("CatName", catName);
        loadArts.putString("CatId", catId);
        
        loadArts.putInt("ListBy", ArticleListFragment.LIST_BY_CATEGORY);
    	callback.onNavigate(loadArts, isReload);
		
		refreshAdapters();
		// The expanded groups are saved after each child tap so that updateListVisibility can
		// restore them later.
		expandedGroups = getExpandedGroups();
		// Returning false leaves the list's default child-click handling in place.
		return false;
	}
	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch(v.getId()) {
			case R.id.FooterTxt:
				// Acts as a back step only while the secondary list is showing: the primary list
				// slides in from the left, the secondary list slides out to the right, and mode,
				// currentKey and the footer text are reset.
				if(secondaryList.isShown()) {
					primaryList.setVisibility(View.VISIBLE);
					primaryList.startAnimation(leftInAnim);
					secondaryList.startAnimation(rightOutAnim);
					secondaryList.setVisibility(View.INVISIBLE);
					
					footerText.setEnabled(false);
					mode = "1";
					currentKey = "";	
				}
				break;
			case R.id.FooterSearchImgBtn:
				getActivity().onSearchRequested();
				break;
			case R.id.FooterSavedImgBtn:
				// The selection is cleared so that no menu row stays highlighted, which also means
				// the bundle's CatId is empty.
				setCatName("");
				setCatId("");
				refreshAdapters();

				bundle = new Bundle();
				bundle.putString("CatId", getCatId());
				bundle.putString("CatName", this.context.getString(R.string.text_saved_articles));
				bundle.putInt("ListBy", ArticleListFragment.LIST_BY_BOOKMARK);
				
				callback.onNavigate(bundle, true);
				
				break;
			case R.id.FooterAuthorListImgBtn:
				Intent authorsIntent = new Intent(context, AuthorlistActivity.class);
				authorsIntent.putExtra("intent_title", context.getString(R.string.text_subscribe_author));
				// The current catId is passed to the author list, so it is empty after Saved was
				// tapped.
				authorsIntent.putExtra("CategoryID", catId);
		    	authorsIntent.putExtra("AuthorListType", 2);
		    	
		    	context.startActivity(authorsIntent);
		    	this.getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
		    	
				
				break;
			case R.id.FooterLoginImgBtn:
				onLoginRequested();
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Preferences come from the private "config" file, the same name the language is read from
		// below.
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		language = prefs.getString("Language", "zh-TW");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		primaryAdapter = new MenuAdapter(this);
		secondaryAdapter = new MenuAdapter(this);
		
		leftInAnim = AnimationUtils.loadAnimation(context, R.anim.menu_left_in);
		leftOutAnim = AnimationUtils.loadAnimation(context, R.anim.menu_left_out);
		rightInAnim = AnimationUtils.loadAnimation(context, R.anim.menu_right_in);
		rightOutAnim = AnimationUtils.loadAnimation(context, R.anim.menu_right_out);
		
		leftInAnim.setAnimationListener(this);
		leftOutAnim.setAnimationListener(this);
		rightInAnim.setAnimationListener(this);
		rightOutAnim.setAnimationListener(this);
        View v = inflater.inflate(R.layout.component_menu_layout, null);
        
        primaryList = (ExpandableListView)v.findViewById(R.id.MenuExList1);
        primaryList.setOnGroupClickListener(this);
        primaryList.setOnChildClickListener(this);
        primaryList.setVerticalScrollBarEnabled(false);
        
        secondaryList = (ExpandableListView)v.findViewById(R.id.MenuExList2);
        secondaryList.setOnGroupClickListener(this);
        secondaryList.setOnChildClickListener(this);
        secondaryList.setVerticalScrollBarEnabled(false);
        secondaryList.setVisibility(View.INVISIBLE);

        footerLayout = v.findViewById(R.id.MenuListFooterLayout);
        ImageButton searchButton = (ImageButton) footerLayout.findViewById(R.id.FooterSearchImgBtn);
        searchButton.setOnClickListener(this);
        savedButton = (ImageButton) footerLayout.findViewById(R.id.FooterSavedImgBtn);
        savedButton.setOnClickListener(this);
        authorListButton = (ImageButton) footerLayout.findViewById(R.id.FooterAuthorListImgBtn);
        authorListButton.setOnClickListener(this);
        loginButton = (ImageButton) footerLayout.findViewById(R.id.FooterLoginImgBtn);
        loginButton.setOnClickListener(this);
        
        footerText = (TextView) footerLayout.findViewById(R.id.FooterTxt);
		footerText.setEnabled(false);
		footerText.setOnClickListener(this);
        
		// Starts loading the categories for "cat_index"; the adapters stay empty until that load
		// fills them.
		new CategoryLoadTask(this, false, false, "0").execute(new String[]{"cat_index"});
		
        return v;
	}
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
    	Category loadCategory = null;
		if(parent.equals(primaryList))
			loadCategory = primaryAdapter.getCategory(groupPosition);
		else if(parent.equals(secondaryList))
			loadCategory = secondaryAdapter.getCategory(groupPosition);
		
		// getThirdlevel must parse as an int, or this throws NumberFormatException. Level 3 opens
		// the sub-list, level 1 navigates, and any other level only returns false.
		int categoryLevel = Integer.parseInt(loadCategory.getThirdlevel());
		if(categoryLevel == 3) {
			selectedGroup = loadCategory.getType();
			currentKey = loadCategory.getId();
    		mode = "2";
			
    		secondaryAdapter.setCategories((ArrayList) subCategoriesByKey.get(currentKey));
    		secondaryList.setAdapter(secondaryAdapter);
    		secondaryAdapter.notifyDataSetInvalidated();
    		secondaryList.invalidate();
    		
			// The slide animation runs only when moving from the primary list; if the secondary
			// list is already shown, its content is swapped in place.
			if(!secondaryList.isShown()) {
        		footerText.setEnabled(true);
        		
        		primaryList.setVisibility(View.INVISIBLE);
        		primaryList.startAnimation(leftOutAnim);
        		secondaryList.setVisibility(View.VISIBLE);
	            secondaryList.startAnimation(rightInAnim);
        	}
			
			
			// Returning false lets the list also do its default expand or collapse.
			return false;
		}
		else if(categoryLevel == 1) {
			String catName = loadCategory.getName();
			String catId = loadCategory.getId();
			boolean isReload = false;
			if(catId.equals(getCatId()) && catName.equals(getCatName()))
	    		isReload = false;
	    	else {
	    		isReload = true;
	    		
	        	setCatName(catName);
	        	setCatId(catId);
	    	}
	    	Bundle catInfo = new Bundle();

	    	catInfo.putString("CatName", catName);
	    	catInfo.putString("CatId", catId);
	    	// Category id "0" with HomepageMode 2 lists the user's subscriptions, and anything
	    	// else lists by category. For example, id "0" with no stored HomepageMode defaults to
	    	// 1 and gives LIST_BY_CATEGORY.
	    	catInfo.putInt("ListBy", catId.equals("0") && (prefs.getInt("HomepageMode", 1) == 2) ? ArticleListFragment.LIST_BY_MY_SUBSCRIBE : ArticleListFragment.LIST_BY_CATEGORY);
	    	
	        callback.onNavigate(catInfo, isReload);
		}
		return false;
	}
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}
}
