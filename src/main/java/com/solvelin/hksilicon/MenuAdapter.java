/*
 * Feeds an ExpandableListView of side-menu categories: each group is a Category and its children
 * are that category's items, read from a list that setCategories swaps in. Row views are reused
 * when one is passed in. Rows are coloured against the owning MenuFragment's catName, catId and
 * isCatSelected, so the highlight follows the fragment's current selection once the fragment
 * invalidates the adapter. Group icons are found by a drawable name built from the category id.
 */
package com.solvelin.hksilicon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvelin.customview.MarqueeTextView;
import com.solvelin.feed.Category;
import com.solvelin.feed.CategoryItem;

import java.util.ArrayList;

public class MenuAdapter extends BaseExpandableListAdapter {
	final MenuFragment menu;
	/**
	 * A raw list whose elements are cast to Category, so any other element type throws
	 * ClassCastException when read.
	 */
	private ArrayList items = new ArrayList();
    private LayoutInflater inflater;
    
	public MenuAdapter(MenuFragment menu) {
        this.menu = menu;
        inflater = LayoutInflater.from(menu.context);
    }
    
    public Category getCategory(int position) {
        return (Category)items.get(position);
    }
    
    /**
     * Returns null instead of reaching getItem when the category has no items or childPos is at or
     * past its item count.
     */
    public CategoryItem getCategoryItem(int groupPos, int childPos) {
        Category category = (Category)items.get(groupPos);
        if(!(category.getItemCount() > 0)) {
        	return null;
        }
        if(childPos >= category.getItemCount()) {
        	return null;
        }
        return category.getItem(childPos);
    }
    
    public void setCategories(ArrayList categories) {
        // A null argument is ignored and the previous list stays. The list is held by reference,
        // not copied.
        if(categories != null)
            items = categories;
    }
 
    @Override
    public Object getChild(int groupPos, int childPos) {
        return getCategoryItem(groupPos, childPos);
    }
 
    @Override
    public long getChildId(int groupPos, int childPos) {
        // Ids are just positions, which is consistent with hasStableIds returning false.
        return childPos;
    }
 
    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
    	RelativeLayout itemLayout;
    	if((getCategoryItem(groupPos, childPos)) == null) {
    		itemLayout = null;
    	}
    	else {
	        // A recycled row is restyled in full below, because its text and colour still belong
	        // to the item it showed before.
	        if(convertView == null) {
	            itemLayout = (RelativeLayout)inflater.inflate(R.layout.menulist_child_item_layout, null);
	        }
	        else {
	            itemLayout = (RelativeLayout)convertView;
	        }
	        CategoryItem item = getCategoryItem(groupPos, childPos);
	
	        
	        MarqueeTextView nameTxt = (MarqueeTextView)itemLayout.findViewById(R.id.itemNameTxt);
	        String itemName = item.getName();
	        nameTxt.setText(itemName);
	        String categoryName = menu.catName;
	       
	        // A child is highlighted only when both its name and its id match the fragment's
	        // selection; the same name with a different id keeps the normal colour.
	        if(itemName.equals(categoryName) && item.getId().equals(menu.catId))
	        	nameTxt.setTextColor(menu.context.getResources().getColor(R.color.text_color_highlight));
	        else
	        	nameTxt.setTextColor(menu.context.getResources().getColorStateList(R.drawable.sidemenu_child_text_color));
    	}
        return itemLayout;
    }
 
    @Override
    public int getChildrenCount(int groupPos) {
        int count = (((Category)items.get(groupPos)).getItemCount());
        // Negative item counts are clamped to 0 children.
        return (count > 0 ? count : 0);
    }
 
    @Override
    public Object getGroup(int groupPos) {
        return getCategory(groupPos);
    }
 
    @Override
    public int getGroupCount() {
        return items.size();
    }
 
    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }
 
    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
        RelativeLayout itemLayout;
        
        if(convertView == null)
            itemLayout = (RelativeLayout)inflater.inflate(R.layout.menulist_item_layout, null, false);
        else
            itemLayout = (RelativeLayout)convertView;
        
        Category category = getCategory(groupPos);
        MarqueeTextView nameTxt = (MarqueeTextView)itemLayout.findViewById(R.id.itemNameTxt);
        String categoryName = category.getName();
        String categoryId = category.getId();
        nameTxt.setText(categoryName);
        
        ImageView itemRightPart = (ImageView)itemLayout.findViewById(R.id.itemPoint);
        
        String categoryType = category.getType();
        
        // getIdentifier returns 0 when no drawable has this name. For example, id "12" looks up
        // ic_cat_12, and if that drawable is absent the row falls back to ic_cat_default.
        int resId = menu.context.getResources().getIdentifier("ic_cat_"+category.getId(), "drawable",
        		menu.context.getPackageName());
        itemRightPart.setVisibility(View.VISIBLE);
        if(resId != 0)
        	itemRightPart.setImageResource(resId);
        else
        	itemRightPart.setImageResource(R.drawable.ic_cat_default);

        // The group is highlighted only when it matches the selected name and id and isCatSelected
        // is false. isCatSelected is true when a child with the group's own name was chosen, so
        // the child row carries the highlight instead.
        if(!(categoryName.equals(menu.catName) && categoryId.equals(menu.catId)) 
        		|| menu.isCatSelected) {
        	nameTxt.setTextColor(menu.context.getResources().getColorStateList(R.drawable.sidemenu_text_color));
        	
        	if(categoryType.equals("article")) {
        		
        	}
        }
        else {
        	nameTxt.setTextColor(menu.context.getResources().getColor(R.color.text_color_highlight));
        	if(categoryType.equals("article"))
        		return itemLayout;
        }
        return itemLayout;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }
	
}
