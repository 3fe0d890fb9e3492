/*
 * Pulls one Article out of an XML stream by walking every parser event until the end of the
 * document. Start tags drive all the work. An entry tag creates a fresh Article, and each known
 * field tag has its text read through readTextElement and stored with the matching setter.
 */
package com.solvelin.feed;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArticleParser extends XmlParserBase {

    public ArticleParser(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Returns the Article from the last <entry> in the stream, or null if none appears. Unlisted
     * tags are ignored, and end tags need no handling.
     */
    public Article readText() throws IOException, XmlPullParserException {
        // Stays null until an entry start tag is seen, so a stream without one yields null.
        Article article = null;
        int state = this.parser.getEventType();
        while (state != XmlPullParser.END_DOCUMENT) {
            switch (state) {
                case XmlPullParser.START_TAG:
                    // Each entry replaces the object and drops the fields read so far from the
                    // previous one.
                    if (isTag("entry")) {
                        article = new Article();
                    } else if (isTag("id")) {
                        // readTextElement leaves the parser on the field's end tag, and the next()
                        // call below then steps past it.
                        article.setId(readTextElement("id"));
                    } else if (isTag("name")) {
                        article.setName(readTextElement("name"));
                    } else if (isTag("url")) {
                        article.setUrl(readTextElement("url"));
                    } else if (isTag("thumb_url")) {
                        article.setThumbUrl(readTextElement("thumb_url"));
                    } else if (isTag("description")) {
                        article.setDescription(readTextElement("description"));
                    } else if (isTag("cat_name")) {
                        article.setCatName(readTextElement("cat_name"));
                    } else if (isTag("cat_id")) {
                        article.setCatId(readTextElement("cat_id"));
                    } else if (isTag("author_name")) {
                        article.setAuthorName(readTextElement("author_name"));
                    } else if (isTag("author_id")) {
                        article.setAuthorId(readTextElement("author_id"));
                    } else if (isTag("pub_date")) {
                        article.setPubDate(readTextElement("pub_date"));
                    } else if (isTag("last_modified")) {
                        article.setLastModified(readTextElement("last_modified"));
                    } else if (isTag("views")) {
                        article.setViews(readTextElement("views"));
                    } else if (isTag("source_url")) {
                        article.setSourceUrl(readTextElement("source_url"));
                    }
                    break;
                default:
                    break;
            }
            // next() advances one event. getEventType then re-reads it, so the while test sees
            // END_DOCUMENT after the last event.
            parser.next();
            state = this.parser.getEventType();
        }
        return article;
    }
}
