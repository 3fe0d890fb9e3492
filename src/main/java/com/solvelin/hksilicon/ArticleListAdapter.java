/*
 * Feeds a list view from the titleIds list of its owning ArticleListFragment, reading size and
 * items from that list on each call. Each row is inflated or recycled, then filled by the owner's
 * dataManager.loadTitleImage, which is given the fragment's list mode, its category, and the
 * item's page and id.
 */
package com.solvelin.hksilicon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvelin.datafunc.ArticleItem;

public class ArticleListAdapter extends BaseAdapter {

    final ArticleListFragment owner;

    public ArticleListAdapter(ArticleListFragment parent) {
        owner = parent;
    }

    public ArticleItem getTitleItem(int position) {
        // Elements are cast here, so an element that is not an ArticleItem throws
        // ClassCastException.
        return (ArticleItem) owner.titleIds.get(position);
    }

    @Override
    public int getCount() {
        return owner.titleIds.size();
    }

    @Override
    public Object getItem(int position) {
        return getTitleItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts when items are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout row;
        // Recycled rows keep their previous content, so loadTitleImage has to set every field it
        // uses for the new item.
        if (convertView == null) {
            row = (LinearLayout) owner.inflater.inflate(R.layout.titlelist_item_layout, null);
        } else {
            row = (LinearLayout) convertView;
        }

        ArticleItem item = getTitleItem(position);

        FrameLayout flTextFrame = (FrameLayout) row.findViewById(R.id.TitleTextFrameLayout);
        ImageView titleImage = (ImageView) row.findViewById(R.id.TitleImageview);

        owner.dataManager.loadTitleImage(owner.listBy, owner.catId, item.getPage(), item.getId(), flTextFrame, titleImage);

        return row;
    }

}
