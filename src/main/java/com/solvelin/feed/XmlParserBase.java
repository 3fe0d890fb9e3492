package com.solvelin.feed;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared pull-parser setup with namespace processing off. Tag names are compared as written,
 * prefixes included.
 */
public abstract class XmlParserBase {

    XmlPullParser parser;

    public XmlParserBase(InputStream inputStream) {
        this.parser = Xml.newPullParser();
        try {
            this.parser.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#process-namespaces", false);

            // A null encoding lets the parser detect it. A setup error is only printed, and the
            // parser is still used.
            this.parser.setInput(inputStream, null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * getName() is null on text events, so call this only on tag events.
     */
    public boolean isTag(String tag) {
        return parser.getName().equals(tag);
    }

    private String readText() throws IOException, XmlPullParserException {
        String str = "";
        // An element with no text returns an empty string and leaves the parser
        // on its end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            str = parser.getText();
            parser.nextTag();
        }
        return str;
    }

    protected String readTextElement(String tag) throws IOException,
            XmlPullParserException {
        // Requires the parser on the start tag. Returns with it on the matching end tag; require
        // throws otherwise.
        this.parser.require(XmlPullParser.START_TAG, null, tag);
        String str = readText();
        this.parser.require(XmlPullParser.END_TAG, null, tag);
        return str;
    }
}
