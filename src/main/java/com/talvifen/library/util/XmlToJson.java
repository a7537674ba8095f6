/*
 * Builds a JSONObject from XML with a pull parser: build() skips to the first element, reads it
 * recursively through readElement and wraps the result under the root element's name. Each
 * readElement call consumes events up to its own END_TAG, so nested end tags are consumed by the
 * recursive calls. Any parse error, or a document with no element, leaves the result null.
 */
package com.talvifen.library.util;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.StringReader;

/**
 * XML 转 JSON：元素名为 key，属性和文本为值，同名元素合为数组；只有文本的元素取文本，
 * 既有属性又有文本时文本放在 "content" 下。解析失败时 toJson() 返回 null。
 */
public class XmlToJson {

    private static final String CONTENT = "content";

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /** 转换结果，解析失败为 null */
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json == null ? null : json.toString();
    }

    public static class Builder {

        private String xml;
        private InputStream inputStream;
        private String charset;

        public Builder(String xml) {
            this.xml = xml;
        }

        public Builder(InputStream inputStream, String charset) {
            this.inputStream = inputStream;
            this.charset = charset;
        }

        public XmlToJson build() {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A stream set by the second constructor wins; a null xml string is read as empty,
                // which ends with a null result.
                if (inputStream != null) {
                    parser.setInput(inputStream, charset);
                } else {
                    parser.setInput(new StringReader(xml == null ? "" : xml));
                }
                JSONObject root = new JSONObject();
                int event = parser.getEventType();
                while (event != XmlPullParser.START_TAG) {
                    if (event == XmlPullParser.END_DOCUMENT) {
                        return new XmlToJson(null);
                    }
                    event = parser.next();
                }
                // Example: <a><b>1</b><b>2</b></a> becomes {"a":{"b":["1","2"]}}.
                root.put(parser.getName(), readElement(parser));
                return new XmlToJson(root);
            } catch (Exception e) {
                return new XmlToJson(null);
            }
        }

        /** parser 在 START_TAG，读到对应的 END_TAG */
        private Object readElement(XmlPullParser parser) throws Exception {
            JSONObject object = new JSONObject();
            // Attributes go in first, so a child with an attribute's name turns that pair into an
            // array, and an attribute named content is overwritten by the text.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    Object child = readElement(parser);
                    Object old = object.opt(name);
                    if (old == null) {
                        object.put(name, child);
                    } else if (old instanceof JSONArray) {
                        ((JSONArray) old).put(child);
                    } else {
                        // The second same-named child replaces the single value with a two-element
                        // array; later ones append to it.
                        object.put(name, new JSONArray().put(old).put(child));
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Text from every gap between children is concatenated and trimmed once at the
                    // end, so whitespace-only text disappears.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new Exception("unexpected end of document");
                }
            }
            String content = text.toString().trim();
            if (object.length() == 0) {
                // With no attributes and no children the element is just its text, so <d/> becomes
                // "".
                return content;
            }
            if (content.length() > 0) {
                object.put(CONTENT, content);
            }
            return object;
        }
    }
}
