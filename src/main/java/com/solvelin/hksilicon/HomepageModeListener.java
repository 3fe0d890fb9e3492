/*
 * Handles the choice made in the homepage-mode dialog. It finds the chosen label by index and
 * switches the fragment's listing only when that listing is not already active.
 */
package com.solvelin.hksilicon;

import android.content.DialogInterface;

class HomepageModeListener implements DialogInterface.OnClickListener {
   final ArticleListFragment fragment;
   
   HomepageModeListener(ArticleListFragment fragment) {
      this.fragment = fragment;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      String[] homepageModeArrays = fragment.context.getResources().getStringArray(R.array.array_text_homepage_mode);
      // Labels are compared as text, so a label that matches neither string changes nothing.
      if (homepageModeArrays[which].equals(fragment.context.getString(R.string.text_homepage_latestnews))) {
         if (fragment.listBy != ArticleListFragment.LIST_BY_CATEGORY)
            fragment.setHomepageMode(1, true);
      }
      else if (homepageModeArrays[which].equals(fragment.context.getString(R.string.text_homepage_feedsnews))) {
         if (fragment.listBy != ArticleListFragment.LIST_BY_MY_SUBSCRIBE)
            fragment.setHomepageMode(2, true);
      }
   }
}
