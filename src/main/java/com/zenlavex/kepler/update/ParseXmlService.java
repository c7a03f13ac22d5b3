/*
 * Turns a flat XML document into a map in a single pull-parser pass.
 */
package com.zenlavex.kepler.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the update XML: every child element of the root becomes one entry, element name to its
 * trimmed text, for example &lt;version&gt;2&lt;/version&gt; gives "version" -&gt; "2".
 */
public class ParseXmlService {

	/**
	 * The encoding comes from the XML declaration. Bad XML, or a child of the root that has
	 * elements of its own, throws, which checkVersion treats as "no update".
	 */
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream, null);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Depth 1 is the root, depth 2 its children.
			if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				String name = parser.getName();
				// nextText leaves the parser on this child's END_TAG, so the next() below moves on
				// to the sibling; a repeated name keeps only its last value.
				hashMap.put(name, parser.nextText().trim());
			}
			eventType = parser.next();
		}
		// A root with no children gives an empty map.
		return hashMap;
	}
}
