/*
 * Holds an id, name and modify time for either a category head or one of its child entries, linked
 * to its Category by owner.
 */
package com.solvelin.feed;

public class CategoryItem {

    final Category owner;
    private String id;
    private String name;
    private String modifyTime;


    /**
     * Fields start as empty strings, so a head whose tags never arrive reads back as empty rather
     * than null.
     */
    public CategoryItem(Category owner) {
        this.owner = owner;
        this.id = "";
        this.name = "";
        this.modifyTime = "";
    }

    public CategoryItem(Category owner, String id, String name, String modifyTime) {
        this.owner = owner;
        this.id = id;
        this.name = name;
        this.modifyTime = modifyTime;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
