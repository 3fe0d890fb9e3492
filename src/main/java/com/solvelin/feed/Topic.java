/*
 * Plain holder for one topic's id, name, description, follower count, subscribe value and update
 * time, filled by TopicParser through the setters.
 */
package com.solvelin.feed;

/**
 * Topic record. followerCount is kept as the raw string read. TopicParser never reads subscribe or
 * updateTime from the stream. It sets them to fixed defaults on each <entry>.
 */
public class Topic {

    /**
     * All string fields are null after the no-arg constructor until set.
     */
    private String id;
    private String name;
    private String description;
    private String followerCount;
    /**
     * An int set only through setSubscribe or the full constructor.
     */
    private int subscribe;
    private String updateTime;

    public Topic() {
    }

    /**
     * Arguments follow the field order, with subscribe the only int.
     */
    public Topic(String id, String name, String description, String followerCount, int subscribe, String updateTime) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.followerCount = followerCount;
        this.subscribe = subscribe;
        // updateTime goes through its setter, which stores it as given, the same as the other
        // assignments.
        setUpdateTime(updateTime);
    }

    public String getId() {
        return id;
    }

    public void setSubscribe(int subscribe) {
        this.subscribe = subscribe;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(String followerCount) {
        this.followerCount = followerCount;
    }

    public int getSubscribe() {
        return subscribe;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
