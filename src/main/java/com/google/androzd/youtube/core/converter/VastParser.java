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
        VastAd.Builder ad = new VastAd.Builder();
        boolean found = false;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("Ad".equals(name)) {
                found = true;
            } else if ("Impression".equals(name)) {
                ad.impressionUri = uri(parser);
            } else if ("ClickThrough".equals(name)) {
                ad.clickthroughUri = uri(parser);
            } else if ("ClickTracking".equals(name)) {
                ad.clickthroughPingUri = uri(parser);
            } else if ("MediaFile".equals(name) && ad.streamUri == null) {
                ad.streamUri = uri(parser);
            } else if ("Tracking".equals(name)) {
                String event = parser.getAttributeValue(null, "event");
                Uri uri = uri(parser);
                if ("firstQuartile".equals(event)) {
                    ad.firstQuartilePingUri = uri;
                } else if ("midpoint".equals(event)) {
                    ad.midpointPingUri = uri;
                } else if ("thirdQuartile".equals(event)) {
                    ad.thirdQuartilePingUri = uri;
                } else if ("complete".equals(event)) {
                    ad.completePingUri = uri;
                } else if ("close".equals(event)) {
                    ad.closePingUri = uri;
                }
            }
        }
        return found ? ad.build() : null;
    }

    private static Uri uri(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = parser.nextText().trim();
        return text.isEmpty() ? null : Uri.parse(text);
    }
}
