/*
 * Reads topic XML by walking parser events to the end of the document, building one Topic per
 * entry from its id, name, description and follower_count tags. readText collects every completed
 * entry into a list, while parseTopic keeps only a single Topic. Both set the same fixed subscribe
 * value and update time on each new Topic before its field tags arrive.
 */
package com.solvelin.feed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TopicParser extends XmlParserBase {

    public TopicParser(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Adds one Topic per </entry>, in stream order. Every topic gets subscribe 0 and the same
     * constant update time, so neither tells topics apart.
     */
    public ArrayList<Topic> readText() throws IOException, XmlPullParserException {
        ArrayList topics = new ArrayList();
        // Null until the first entry start tag. Each field tag writes into the topic that is
        // currently open.
        Topic topic = null;
        int state = this.parser.getEventType();
        while (state != XmlPullParser.END_DOCUMENT) {
            switch (state) {

                case XmlPullParser.START_TAG:
                    if (isTag("entry")) {
                        topic = new Topic();
                        topic.setSubscribe(0);
                        topic.setUpdateTime("2013-05-02 00:00:00");
                    } else if (isTag("id")) {
                        topic.setId(readTextElement("id"));
                    } else if (isTag("name")) {
                        topic.setName(readTextElement("name"));
                    } else if (isTag("description")) {
                        topic.setDescription(readTextElement("description"));
                    } else if (isTag("follower_count")) {
                        topic.setFollowerCount(readTextElement("follower_count"));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (isTag("entry")) {
                        // A topic is added only when its entry closes, so an unclosed final entry
                        // is left out. A stream with no entries gives an empty list.
                        topics.add(topic);
                    }
                    break;

                // Entity references need no action, and the loop just steps past them.
                case XmlPullParser.ENTITY_REF:
                    break;
            }
            this.parser.next();
            state = this.parser.getEventType();
        }
        return topics;
    }

    /**
     * Has no END_TAG case, so it returns the topic from the last entry start tag whether or not
     * that entry closed, or null when there is none.
     */
    public Topic parseTopic() throws IOException, XmlPullParserException {
        Topic topic = null;
        int state = this.parser.getEventType();
        while (state != XmlPullParser.END_DOCUMENT) {
            switch (state) {

                case XmlPullParser.START_TAG:
                    // A later entry replaces the earlier topic, so only the last one survives.
                    if (isTag("entry")) {
                        topic = new Topic();
                        topic.setSubscribe(0);
                        topic.setUpdateTime("2013-05-02 00:00:00");
                    } else if (isTag("id")) {
                        topic.setId(readTextElement("id"));
                    } else if (isTag("name")) {
                        topic.setName(readTextElement("name"));
                    } else if (isTag("description")) {
                        topic.setDescription(readTextElement("description"));
                    } else if (isTag("follower_count")) {
                        topic.setFollowerCount(readTextElement("follower_count"));
                    }
                    break;

                case XmlPullParser.ENTITY_REF:
                    break;

            }
            this.parser.next();
            state = this.parser.getEventType();
        }
        return topic;
    }

}
