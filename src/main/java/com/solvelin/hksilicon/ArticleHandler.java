/*
 * Applies messages to an ArticleActivity's pager state, switching on msg.what. One case loads or
 * hides the banner ad, one appends text to the current pager entry, and one re-runs
 * onPageSelected. One merges a fetched page of ArticleItem objects into the parallel titleIds and
 * stringList lists and refreshes ArticlePagerAdapter. One starts a page load at most once per page
 * number; ArticlePagerAdapter sends that message when it meets a placeholder entry ending in "0".
 */
package com.solvelin.hksilicon;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solvelin.datafunc.ArticleItem;

import java.util.ArrayList;

class ArticleHandler extends Handler {
    final ArticleActivity activity;

    ArticleHandler(ArticleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case 13:
                // The preference defaults to 1, so the ad loads unless a stored value says
                // otherwise.
                activity.enableAd = activity.prefs.getInt("banner_enable_article_detail", 1);
                if (activity.enableAd == 1) {
                    activity.adView.loadAd(activity.adRequestBuilder.build());
                } else {
                    activity.adLayout.setVisibility(View.GONE);
                }
                break;

            case 10:
                int pos = activity.viewPager.getCurrentItem();
                String entry = activity.stringList.get(pos);
                // The pager reads an entry's article id as its last whitespace-separated token, so
                // appending changes the id of the current page. For example, "x 0" plus "123"
                // becomes "x 0 123", whose id is "123".
                entry += " " + msg.obj;
                activity.stringList.set(pos, entry);
                break;

            case 14:
                activity.onPageSelected(activity.viewPager.getCurrentItem());
                break;

            case 11:

                // Kept on the activity; ArticlePagerAdapter.createFragment sends it back as arg2
                // when it reaches a placeholder.
                activity.page = msg.arg2;

                activity.loadLastPage = msg.getData().getBoolean("LoadLastPage");
                int itemCount = activity.titleIds.size();
                int startIndex;
                // With loadLastPage set, the placeholder leaves both lists and new items go at the end.
                // Otherwise they go before the final entry so it stays last. For example, with
                // size 5, insertion starts at index 4.
                if (activity.loadLastPage) {
                    activity.titleIds.remove(itemCount - 1);
                    activity.stringList.remove(itemCount - 1);
                    startIndex = activity.titleIds.size();

                    activity.addedEmptyItem = false;
                } else {
                    startIndex = activity.titleIds.size() - 1;
                }

                ArrayList<ArticleItem> newItems = (ArrayList<ArticleItem>) msg.getData()
                        .getSerializable("TitleIdList");

                for (int i = 0; i < newItems.size(); i++) {
                    ArticleItem item = newItems.get(i);
                    // Both lists get the item at the same index, which keeps titleIds and
                    // stringList aligned position by position.
                    activity.titleIds.add(startIndex, item);
                    activity.stringList.add(startIndex, item.getId());
                    startIndex++;
                }

                activity.pagerAdapter.setItems(activity.stringList);
                // An IllegalStateException from the pager is printed and swallowed, so the merged
                // lists stay as they are.
                try {
                    activity.pagerAdapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }


                break;

            case 12:

                // Starts at most one load per page number: the page is marked in requestedPages before
                // loadPage. Ignored while loadLastPage is set.
                if (!activity.loadLastPage) {
                    if (activity.requestedPages.get(msg.arg2) == null) {
                        activity.requestedPages.put(msg.arg2, (String) msg.obj);
                        activity.loadPage(msg.arg2, (String) msg.obj);
                    }
                }
                break;

        }

    }
}
