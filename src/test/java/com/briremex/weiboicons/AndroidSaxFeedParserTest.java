/*
 * Checks getVersion against a local HTTP server: a served feed yields its version text, and a path
 * with no feed makes it throw.
 */
package com.briremex.weiboicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class AndroidSaxFeedParserTest {

	@Test
	public void getVersionReadsTheFeedAndThrowsWhenItCantBeRead() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sysinfo.xml", exchange -> {
			byte[] feed = "<sysinfo><version>1.2</version></sysinfo>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, feed.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(feed);
			}
		});
		server.start();
		String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// sfeedUrl is a static field, so each assignment applies to the parser built right
			// after it.
			AndroidSaxFeedParser.sfeedUrl = feedUrl + "/sysinfo.xml";
			assertEquals("1.2", new AndroidSaxFeedParser().getVersion());
			// No context is registered for this path, so the server answers 404.
			AndroidSaxFeedParser.sfeedUrl = feedUrl + "/missing.xml";
			assertThrows(RuntimeException.class, () -> new AndroidSaxFeedParser().getVersion());
		} finally {
			server.stop(0);
		}
	}
}
