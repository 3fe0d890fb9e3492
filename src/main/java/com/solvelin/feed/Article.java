/*
 * Holds the full fields of one article as read by ArticleParser, which can fill every field except
 * score through the setters, one per matching tag. Every value except score is kept as the string
 * read, views included. score can only be given through the full constructor and is otherwise 0.
 */
package com.solvelin.feed;

public class Article {
    /**
     * After the no-arg constructor every field is null, or 0 for score, and the getters return
     * those defaults until a setter runs.
     */
    private String id;
    private String name;
    private String url;
    private String description;
    private String catName;
    private String catId;
    private String authorName;
    private String authorId;
    /**
     * pubDate and lastModified stay unparsed strings, so any ordering or formatting of them is up
     * to the caller.
     */
    private String pubDate;
    private String lastModified;
    /**
     * A string here, while ArticleSummary stores views as an int.
     */
    private String views;
    private String sourceUrl;
    /**
     * No setter exists, so an Article built by ArticleParser keeps score at 0.
     */
    private int score;
    private String thumbUrl;

    public Article() {
    }

    /**
     * Argument order matches the field order above. score is the only int and thumbUrl comes last.
     */
    public Article(String id, String name, String url, String description, String catName, String catId, String authorName, String authorId, String pubDate, String lastModified, String views, String sourceUrl, int score, String thumbUrl) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.description = description;
        this.catName = catName;
        this.catId = catId;
        this.authorName = authorName;
        this.authorId = authorId;
        this.pubDate = pubDate;
        this.lastModified = lastModified;
        this.views = views;
        this.sourceUrl = sourceUrl;
        this.score = score;
        this.thumbUrl = thumbUrl;
    }

    public String getId() {
        return id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public int getScore() {
        return score;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
