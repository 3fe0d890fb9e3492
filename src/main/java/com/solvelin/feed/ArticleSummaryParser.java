/*
 * Turns an XML stream of entry elements into a list of ArticleSummary objects by walking every
 * parser event to the end of the document. A start tag either opens a new summary or reads one
 * field's text into the current summary. The matching end of an entry appends that summary. The
 * returned list is never null and is empty when no entry closes.
 */
package com.solvelin.feed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArticleSummaryParser extends XmlParserBase {

    public ArticleSummaryParser(InputStream inputStream) {

        super(inputStream);
    }

    /**
     * Adds one ArticleSummary per </entry>, in stream order. Tags not listed below, such as views
     * or description, are ignored.
     */
    public ArrayList readText() throws IOException, XmlPullParserException {
        ArrayList summaries = new ArrayList<>();
        // Null until the first entry start tag. Field tags are stored in whichever summary is
        // open.
        ArticleSummary articleSummary = null;
        int state = this.parser.getEventType();
        while (state != XmlPullParser.END_DOCUMENT) {
            switch (state) {
                case XmlPullParser.START_TAG:

                    if (isTag("entry")) {
                        articleSummary = new ArticleSummary();
                        // views has no tag here, so it is fixed at 0 for each summary.
                        articleSummary.setViews(0);
                    } else if (isTag("id")) {
                        articleSummary.setId(readTextElement("id"));
                    } else if (isTag("last_modified")) {
                        articleSummary.setLastModified(readTextElement("last_modified"));
                    } else if (isTag("name")) {
                        articleSummary.setName(readTextElement("name"));
                    } else if (isTag("url")) {
                        articleSummary.setUrl(readTextElement("url"));
                    } else if (isTag("thumb_url")) {
                        articleSummary.setThumbUrl(readTextElement("thumb_url"));

                    } else if (isTag("cat_name")) {
                        articleSummary.setCatName(readTextElement("cat_name"));
                    } else if (isTag("cat_id")) {
                        articleSummary.setCatId(readTextElement("cat_id"));
                    } else if (isTag("author_name")) {
                        articleSummary.setAuthorName(readTextElement("author_name"));
                    } else if (isTag("author_id")) {
                        articleSummary.setAuthorId(readTextElement("author_id"));
                    } else if (isTag("pub_date")) {
                        articleSummary.setPubDate(readTextElement("pub_date"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (isTag("entry")) {
                        // Because summaries are appended on the end tag, an entry left unclosed at
                        // the end of the stream is not returned.
                        summaries.add(articleSummary);
                    }
                    break;
            }
            // The loop steps one event each pass. After readTextElement, this moves past the
            // field's end tag.
            this.parser.next();
            state = this.parser.getEventType();
        }
        return summaries;
    }

}
