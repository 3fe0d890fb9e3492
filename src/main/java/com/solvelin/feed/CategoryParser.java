/*
 * Builds a list of Category objects from an XML stream in which each entry holds its own id, name
 * and modifytime tags plus nested item elements. One pass over the parser events keeps the current
 * category, the current item and an inItem flag. The flag decides whether a field tag belongs to
 * the category head or to the item. Items join their category at the item end tag, and categories
 * join the result at the entry end tag.
 */
package com.solvelin.feed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryParser extends XmlParserBase {

    public CategoryParser(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Each </item> adds the current item to the current category. Each </entry> adds that
     * category to the result.
     */
    public ArrayList readText() throws IOException, XmlPullParserException {
        ArrayList categories = new ArrayList();
        // Placeholders, so field and item tags before the first entry have an object to write
        // into.
        Category category = new Category();
        CategoryItem item = new CategoryItem(category);
        int state = parser.getEventType();

        // true while inside an <item> element of the current entry
        boolean inItem = false;
        while (state != XmlPullParser.END_DOCUMENT) {
            switch (state) {
                case XmlPullParser.START_DOCUMENT:
                default:
                    break;
                case XmlPullParser.START_TAG:
                    if (isTag("entry")) {
                        category = new Category();
                        // getAttributeValue returns null for an absent attribute, so these fields
                        // may be null.
                        category.setSubcats(parser.getAttributeValue(
                                null, "subcats"));
                        category.setThirdlevel(parser.getAttributeValue(
                                null, "thirdlevel"));
                        category.setType(parser.getAttributeValue(null,
                                "type"));
                        inItem = false;
                    } else if (isTag("id")) {
                        if (!inItem) {
                            category.setId(readTextElement("id"));
                        } else {
                            item.setId(readTextElement("id"));
                        }

                    } else if (isTag("name")) {
                        if (!inItem) {
                            category.setName(readTextElement("name"));
                        } else {
                            item.setName(readTextElement("name"));
                        }
                    } else if (isTag("item")) {
                        // A new item for each item tag keeps each child's fields separate before
                        // addItem stores the reference.
                        item = new CategoryItem(category);
                        inItem = true;
                    } else if (isTag("modifytime")) {
                        if (!inItem) {
                            category.setModifyTime(readTextElement("modifytime"));
                        } else {
                            item.setModifyTime(readTextElement("modifytime"));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // inItem is not cleared here, so field tags that follow an item but are still
                    // inside the same entry go to that item.
                    if (isTag("item")) {
                        category.addItem(item);
                    } else if (isTag("entry")) {
                        categories.add(category);
                        inItem = false;
                    }
                    break;
            }
            parser.next();
            state = parser.getEventType();
        }
        return categories;
    }
}
