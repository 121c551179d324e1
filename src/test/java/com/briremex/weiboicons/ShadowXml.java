/*
 * Each call builds a new JDK SAX reader, attaches the caller's handler and parses the whole
 * stream, so every handler callback has run before the method returns.
 */
package com.briremex.weiboicons;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part: Robolectric lacks Android's native expat parser, so Xml.parse hands the
 * stream to the JDK's SAX parser.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace processing the JDK reader may pass an empty localName to startElement,
		// which handlers that read localName would not expect.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		InputSource source = new InputSource(in);
		// The enum name becomes a charset name here: UTF_8 becomes UTF-8, and ISO_8859_1 becomes
		// ISO-8859-1.
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
