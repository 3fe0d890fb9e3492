/*
 * Holds the list-level fields of one article, fewer than Article has: there is no description,
 * source URL or score. ArticleSummaryParser fills it one tag at a time through the setters. The
 * list tasks pass getId together with the summary to host.pageStore.cacheTitle. It implements
 * Serializable and declares no serialVersionUID, so the runtime derives one from the class shape,
 * and changing the fields changes it.
 */
package com.solvelin.feed;

import java.io.Serializable;

public class ArticleSummary implements Serializable {
    private String id;
    private String name;
    private String url;
    private String thumbUrl;
    private String catName;
    private String catId;
    private String authorName;
    private String authorId;
    private String pubDate;
    private String lastModified;
    /**
     * An int here, unlike Article. ArticleSummaryParser sets it to 0 for every entry and reads no
     * views tag.
     */
    private int views;

    public ArticleSummary() {
    }

    /**
     * Argument order follows the field order, with views last.
     */
    public ArticleSummary(String id, String name, String url, String thumbUrl, String catName, String catId, String authorName, String authorId, String pubDate, String lastModified, int views) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.thumbUrl = thumbUrl;
        this.catName = catName;
        this.catId = catId;
        this.authorName = authorName;
        this.authorId = authorId;
        this.pubDate = pubDate;
        this.lastModified = lastModified;
        this.views = views;
    }

    /**
     * The list tasks send this value in the StringList bundle, so it is what the handler receives
     * for each summary.
     */
    public String getId() {
        return id;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public int getViews() {
        return views;
    }

}
