/*
 * Downloads an XML document from a fixed address and returns the text of the version element under
 * its sysinfo root. getVersion must set feedUrl before getInputStream runs, because that method
 * opens whatever URL the field holds.
 */
package com.briremex.weiboicons;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class AndroidSaxFeedParser {
	static String sfeedUrl = "http://updates.example/weiboicon/sysinfo.xml";
	private URL feedUrl;
 
	public String getVersion() {
		try {
			this.feedUrl = new URL(sfeedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
 
		RootElement root = new RootElement( "sysinfo" );
		Element version = root.getChild( "version" );
		// The following is equivalent to using XmlPullParser.nextText()
		
		final Sysinfo sysinfo = new Sysinfo();
		// Runs at each closing version tag with its text, so a later version element would
		// overwrite an earlier one.
		version.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				sysinfo.setVersion(body);
			}
		});
		
		// Network and parse failures, including those wrapped in getInputStream, are rethrown
		// unchecked rather than returned as null.
		try (InputStream in = this.getInputStream()) {
			Xml.parse( in, Xml.Encoding.UTF_8, root.getContentHandler() );
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
 
		return sysinfo.getVersion();
	}
 
 
	/**
	 * Establish a connection and return an InputStream
	 */
	protected InputStream getInputStream() {
		try {
			URLConnection conn = this.feedUrl.openConnection();
			// Only the connect timeout, 2000 ms, is set; reading the body has no timeout here.
			conn.setConnectTimeout( 2000 );
			return conn.getInputStream();
		} catch (UnknownHostException e1) {
			throw new RuntimeException(e1);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
