/*
 * Runs a region-picker dialog over four fixed regions. Choices load from default SharedPreferences
 * in onCreate and are saved again on every row tap. After each change, a posted
 * RegionRefreshRunnable calls updateSelection, which locks the row of the only selected region so
 * at least one stays chosen. The OK button closes the dialog, reports the locale and chosen region
 * numbers to analytics, and tells an HKSiliconActivity parent that the region is set.
 */
package com.solvelin.hksilicon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvelin.util.AnalyticsTracker;

import java.util.Locale;

public class RegionDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

   LayoutInflater inflater;
   private LinearLayout regionLayout;
   private ListView regionListView;
   private RegionAdapter regionAdapter;
   private Button okButton;
   /**
    * This is the index of the one selected region, or -1 when two or more or none are selected. It
    * is the row RegionAdapter disables.
    */
   int selectedPos = 0;
   int[] regionLabels = new int[] { R.string.preference_region_hongkong, R.string.preference_region_china,
        R.string.preference_region_taiwan, R.string.preference_region_oversea };
   /**
    * Indices follow regionLabels. The same index order is used for the preference keys in onCreate
    * and onItemClick.
    */
   boolean[] selected = new boolean[regionLabels.length] ;
   private SharedPreferences prefs;
   private AnalyticsTracker tracker;

   /**
    * Counts selected regions and remembers the last index found. For example, with only index 2
    * selected, selCount = 1 and selectedPos = 2. With indices 0 and 2 selected, selCount = 2 and
    * selectedPos = -1. This uses regionAdapter, so it needs onCreate to have run first.
    */
   final void updateSelection() {
      int selCount = 0;
      int currentPos = -1;
      for (int i = 0; i < selected.length; i++) {
         if (selected[i]) {
            selCount++;
            currentPos = i;
         }
      }
      if (selCount > 1)
         selectedPos = -1;
      else
         selectedPos = currentPos;
      regionAdapter.notifyDataSetInvalidated();      
   }
   
   private Runnable refreshRunnable = new RegionRefreshRunnable(this);
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }
   
   @Override
   public void onAttach(Activity activity) {      
      super.onAttach(activity);
   }
   
   @Override
   public void onClick(View v) {      
      if (v.getId()==R.id.RegionOkBtn) {
         dismiss();
         Resources res = getResources();
         Configuration configuration = res.getConfiguration();
         Locale locale = configuration.locale;
         String language = locale.getLanguage();
         String country = locale.getCountry();
         // The identifier starts with the locale and then adds each selected index plus one. For
         // example, zh-HK with indices 0 and 2 gives "zh-HK,1,3," and the last loop pass trims it
         // to "zh-HK,1,3". With nothing selected, it becomes "zh-HK".
         String identifier = language + "-" + country + ",";
         for (int i=0; i<selected.length; i++) {               
            if (selected[i]) {
               identifier += (i+1) + ",";
            }
            if (i == selected.length - 1) {
               identifier = identifier.substring(0, identifier.length()-1);
            }
         }
         tracker.trackEvent("ui_action", "startup_choose_region", identifier, 0L);
         FragmentActivity parentActivity = getActivity();         
         if (parentActivity != null && parentActivity instanceof HKSiliconActivity) {
            ((HKSiliconActivity) parentActivity).onRegionSet();
         }
      }      
   }
   
   @SuppressLint("InlinedApi") 
   @Override
   public void onCreate(Bundle savedInstanceState) {      
      super.onCreate(savedInstanceState);
      tracker = new AnalyticsTracker(getActivity(), R.xml.tracker);
      // Picks a title-less dialog theme for the running API level.
      if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
         // API 10 and below
         setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Panel);
      } else if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         // API 11 to 13
         setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
      } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         // API 14 and above
         setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
      }
      // The adapter is created here, before onCreateView attaches it and before any
      // updateSelection call.
      regionAdapter = new RegionAdapter(this);
      prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // A region with no stored value counts as not selected.
      selected[0] = prefs.getBoolean(getString(R.string.key_region_hongkong), false);
      selected[1] = prefs.getBoolean(getString(R.string.key_region_china), false);
      selected[2] = prefs.getBoolean(getString(R.string.key_region_taiwan), false);
      selected[3] = prefs.getBoolean(getString(R.string.key_region_oversea), false);
      
      if (savedInstanceState != null) {
         // Restores the locked row index saved in onSaveInstanceState. The posted refresh in
         // onCreateView later recomputes it from the loaded selections.
         selectedPos = savedInstanceState.getInt("NotClickPos");
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {      
      this.inflater = inflater;
      View v = inflater.inflate(R.layout.dlg_fragment_region_layout, null);
      regionLayout = (LinearLayout)v.findViewById(R.id.RegionLayout);
      // Below API 11 the layout gets an explicit black background.
      if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
         regionLayout.setBackgroundColor(getResources().getColor(R.color.black));   
      } 
      regionListView = (ListView)v.findViewById(R.id.RegionListView);
      regionListView.setOnItemClickListener(this);
      okButton = (Button)v.findViewById(R.id.RegionOkBtn);
      okButton.setOnClickListener(this);
      regionListView.setAdapter(regionAdapter);
      // Posting defers updateSelection until the list's message queue runs it after the view is
      // set up.
      regionListView.post(refreshRunnable);
      return v;
   }
   
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {      
      // Toggles the tapped region and writes only that region's key to preferences at once.
      selected[position] = !selected[position];
      switch(position) {
      case 0:
         prefs.edit().putBoolean(getString(R.string.key_region_hongkong), selected[position]).commit();
         break;
      case 1:
         prefs.edit().putBoolean(getString(R.string.key_region_china), selected[position]).commit();
         break;
      case 2:
         prefs.edit().putBoolean(getString(R.string.key_region_taiwan), selected[position]).commit();
         break;
      case 3:
         prefs.edit().putBoolean(getString(R.string.key_region_oversea), selected[position]).commit();
         break;
      }
      // The immediate redraw shows the new checkbox state. The posted refresh then recomputes the
      // locked row; for example, unticking China while Hong Kong stays ticked locks row 0.
      regionAdapter.notifyDataSetInvalidated();      
      regionListView.post(refreshRunnable);
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("NotClickPos", selectedPos);
   }
   
   @Override
   public void onStart() {      
      super.onStart();
   }
   
   @Override
   public void setArguments(Bundle args) {      
      super.setArguments(args);
   }
   
}
