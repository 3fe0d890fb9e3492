/*
 * Models a category as a head CategoryItem for its own id, name and modify time, plus an ordered
 * list of child CategoryItems. CategoryParser builds it: it sets subcats, thirdlevel and type from
 * entry attributes and appends children with addItem. The index getters read children back by
 * position.
 */
package com.solvelin.feed;

import java.util.ArrayList;

public class Category {
    /**
     * Created with the empty-string constructor, so getId and getName return an empty string, not
     * null, until set.
     */
    private CategoryItem head;
    private String type;
    private String subcats;
    private String thirdlevel;
    private ArrayList items;

    public Category() {
        this.head = new CategoryItem(this);
        this.items = new ArrayList();
    }

    public String getId() {
        return head.getId();
    }

    /**
     * idx must be within 0 to getItemCount() minus 1, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public String getItemId(int idx) {
        CategoryItem item = (CategoryItem) this.items.get(idx);
        return item.getId();
    }

    /**
     * Builds an item owned by this category and inserts it at index, shifting later items up.
     * index may equal getItemCount() to append.
     */
    public void insertItem(int index, String id, String name, String modifyTime) {
        CategoryItem item = new CategoryItem(this, id, name, modifyTime);
        this.items.add(index, item);
    }

    public void addItem(CategoryItem item) {
        this.items.add(item);
    }

    public void setId(String id) {
        this.head.setId(id);
    }

    public String getName() {
        return this.head.getName();
    }

    public String getItemName(int idx){
        CategoryItem item = (CategoryItem) this.items.get(idx);
        return item.getName();
    }

    public void setName(String name) {
        this.head.setName(name);
    }

    public int getItemCount() {
        return this.items.size();
    }

    public void setModifyTime(String modifyTime) {
        this.head.setModifyTime(modifyTime);
    }

    public CategoryItem getItem(int idx) {
        return (CategoryItem)this.items.get(idx);
    }

    public String getSubcats() {
        return subcats;
    }

    public void setSubcats(String subcats) {
        this.subcats = subcats;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThirdlevel() {
        return thirdlevel;
    }

    public void setThirdlevel(String thirdlevel) {
        this.thirdlevel = thirdlevel;
    }
}
