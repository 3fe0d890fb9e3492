/*
 * Supplies ArticleFragment pages to a ViewPager from a list of strings whose last
 * whitespace-separated token is the article id, with "0" marking a placeholder. Making a
 * placeholder page sends message 12 to the activity's handler to fetch more items. After the
 * handler merges them and calls notifyDataSetChanged, getItemPosition drops fragments still
 * showing "0" so they are rebuilt with real ids. setItems must be called before the pager asks for
 * getCount.
 */
package com.solvelin.hksilicon;

import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ArticlePagerAdapter extends FragmentPagerAdapter {

    /**
     * The handler sets this to ArticleActivity.stringList, so its edits to that list show up here
     * directly.
     */
    ArrayList<String> items;
    final ArticleActivity activity;
    // The fragments handed out by instantiateItem, by position.
    private SparseArray<ArticleFragment> fragments = new SparseArray<ArticleFragment>();

    public ArticlePagerAdapter(ArticleActivity parent, FragmentManager fm) {
        super(fm);
        activity = parent;
    }

    public ArticleFragment createFragment(int pos) {
        String item = items.get(pos);
        String[] parts = item.split("\\s");
        // Example: "a b 0" splits to [a, b, 0], and the last token "0" makes the handler load
        // activity.page for activity.categoryId.
        if (parts[parts.length - 1].equals("0")) {
            Message m = new Message();
            m.what = 12;
            m.arg2 = activity.page;
            m.obj = activity.categoryId;
            activity.handler.sendMessage(m);
        }
        return ArticleFragment.newInstance(parts[parts.length - 1], activity.fontSize);
    }

    /**
     * The fragment of page pos, with its id set from the current entry. A page not instantiated
     * yet gets a fragment made without sending message 12.
     */
    public ArticleFragment getFragment(int pos) {
        String item = items.get(pos);
        String[] parts = item.split("\\s");
        ArticleFragment fragment = fragments.get(pos);
        if (fragment == null) {
            return ArticleFragment.newInstance(parts[parts.length - 1], activity.fontSize);
        }
        fragment.setArticleId(parts[parts.length - 1], pos);
        return fragment;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int pos) {
        return createFragment(pos);
    }

    @Override
    public int getItemPosition(Object object){
        if (object instanceof ArticleFragment){
            if (((ArticleFragment) object).getArticleId().equals("0")){
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        } else {
            return POSITION_UNCHANGED;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment it already holds, so the article id is reset from
        // the current entry.
        ArticleFragment fragment = (ArticleFragment) super.instantiateItem(container, position);
        String item = items.get(position);
        String[] parts = item.split("\\s");
        fragment.setArticleId(parts[parts.length - 1], position);
        fragments.put(position, fragment);

        activity.tracker.trackScreen("/article/"+parts[parts.length - 1]);

        return fragment;
    }
}
