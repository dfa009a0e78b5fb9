/*
 * Tests ServiceDelegateImpl against a real HTTP server on the loopback interface, which echoes
 * back each request's method, raw query and body. Before each test a fresh server starts on a free
 * port and a delegate is pointed at its /api/ URL. After each test the delegate is disposed and
 * the server stopped. The tests check where GET and POST put the parameters, and that a 404 or an
 * unreachable server yields a severe response with no body.
 */
package com.galberio.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceDelegateImplTest {

	private HttpServer server;
	private ServiceDelegateImpl delegate;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so parallel runs do not clash.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers with the method, the query and the body it was sent; /missing answers 404.
		server.createContext("/api/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ body.toString(StandardCharsets.UTF_8);
			// Any path ending in "missing" gets 404, which lets one handler serve both the success
			// and the failure cases.
			int status = exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200;
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		delegate = new ServiceDelegateImpl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
	}

	@After
	public void stopServer() {
		delegate.dispose();
		server.stop(0);
	}

	/**
	 * LinkedHashMap keeps insertion order, so the encoded string is always a=1&b=x+y, with the
	 * space encoded as "+".
	 */
	private static Map<String, String> params() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("a", "1");
		map.put("b", "x y");
		return map;
	}

	@Test
	public void getAndPostReturnTheServersAnswer() {
		ServiceResponse get = delegate.get("check", params());
		assertTrue(get.isSuccess());
		// GET sends the parameters in the query, so the body is empty and the answer ends in a
		// space.
		assertEquals("GET a=1&b=x+y ", get.getResponse());

		ServiceResponse post = delegate.post("check", params());
		assertTrue(post.isSuccess());
		// POST sends no query string, so getRawQuery returns null, which prints as "null", and the
		// parameters arrive form-encoded in the body.
		assertEquals("POST null a=1&b=x+y", post.getResponse());
	}

	@Test
	public void failingRequestsComeBackSevere() {
		ServiceResponse notFound = delegate.get("missing", params());
		assertTrue(notFound.isSevere());
		assertNull(notFound.getResponse());

		// With the server stopped the connection fails outright, which checks the error path
		// separately from an HTTP error status.
		server.stop(0);
		ServiceResponse unreachable = delegate.post("check", params());
		assertTrue(unreachable.isSevere());
		assertNull(unreachable.getResponse());
	}
}
