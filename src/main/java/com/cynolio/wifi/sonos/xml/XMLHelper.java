package com.cynolio.wifi.sonos.xml;

import com.cynolio.wifi.util.Debug;

import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Parses event and DIDL-Lite XML with a namespace-aware SAX parser; a broken document is logged,
 * never thrown, as the callers do not catch.
 */
public class XMLHelper {

	public static void parseXML(String xml, DefaultHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Gives handlers the local name without its prefix, which StreamInfo's handler matches
			// on.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (Exception e) {
			// Not rethrown: the handler keeps whatever it had built before the error.
			Debug.e("XMLHelper", "unreadable XML: " + e);
		}
	}
}
