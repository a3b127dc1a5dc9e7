/*
 * Walks a VAST XML document once with a pull parser and copies the text of each tag of interest
 * into a VastAd.Builder: impression, click-through, click tracking, the first media file, and the
 * quartile, complete and close tracking events. Tags are matched by name wherever they sit in the
 * tree, and an ad is built only if an Ad element was seen.
 */
package com.google.androzd.youtube.core.converter;

import android.net.Uri;
import android.util.Xml;

import com.google.androzd.youtube.core.model.VastAd;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the first linear ad of a VAST 2 document.
 */
public final class VastParser {
    private VastParser() {
    }

    public static VastAd parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        VastAd.Builder builder = new VastAd.Builder();
        // Records whether any Ad element occurred; without one the method returns null even if
        // other tags were read.
        boolean found = false;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("Ad".equals(name)) {
                found = true;
            } else if ("Impression".equals(name)) {
                builder.impressionUri = uri(parser);
            } else if ("ClickThrough".equals(name)) {
                builder.clickthroughUri = uri(parser);
            } else if ("ClickTracking".equals(name)) {
                builder.clickthroughPingUri = uri(parser);
            } else if ("MediaFile".equals(name) && builder.streamUri == null) {
                builder.streamUri = uri(parser);
            } else if ("Tracking".equals(name)) {
                // The event attribute is read before nextText moves the parser past the start tag.
                // A Tracking tag with any other event is still consumed, but its URI is dropped.
                String event = parser.getAttributeValue(null, "event");
                Uri uri = uri(parser);
                if ("firstQuartile".equals(event)) {
                    builder.firstQuartilePingUri = uri;
                } else if ("midpoint".equals(event)) {
                    builder.midpointPingUri = uri;
                } else if ("thirdQuartile".equals(event)) {
                    builder.thirdQuartilePingUri = uri;
                } else if ("complete".equals(event)) {
                    builder.completePingUri = uri;
                } else if ("close".equals(event)) {
                    builder.closePingUri = uri;
                }
            }
        }
        return found ? builder.build() : null;
    }

    private static Uri uri(XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextText reads the element's text and leaves the parser on the end tag; text that is
        // only whitespace becomes a null URI.
        String text = parser.nextText().trim();
        return text.isEmpty() ? null : Uri.parse(text);
    }
}
