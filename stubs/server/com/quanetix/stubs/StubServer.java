/*
 * Stub content server: a small working replacement, for runs and tests on 127.0.0.1, of the
 * content server the app talks to (which can't be had here). Each area of the app installs the
 * routes it calls (see Routes); every reply is computed from the request and the sample data.
 */
package com.quanetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

	public interface Route {
		Reply handle(Request request) throws Exception;
	}

	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, List<String>> params = new LinkedHashMap<>();
		public final byte[] body;

		Request(String method, String path, String query, byte[] body, String contentType) {
			this.method = method;
			this.path = path;
			this.body = body;
			parse(query);
			if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8));
		}

		private void parse(String text) {
			if (text == null || text.isEmpty())
				return;
			for (String pair : text.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = decode(eq < 0 ? pair : pair.substring(0, eq));
				String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		/** The first value of a parameter, or "" when it wasn't sent. */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? "" : values.get(0);
		}

		public List<String> params(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<>() : values;
		}
	}

	public static class Reply {
		public final int status;
		public final String type;
		public final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply text(String s) {
			return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply html(String s) {
			return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply json(Object o) {
			return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Reply bytes(byte[] b, String type) {
			return new Reply(200, type, b);
		}

		public static Reply status(int code) {
			return new Reply(code, "text/plain", new byte[0]);
		}
	}

	/** Routes by path prefix; the longest prefix that matches wins. */
	private final java.util.concurrent.ConcurrentSkipListMap<String, Route> routes = new java.util.concurrent.ConcurrentSkipListMap<>();
	private HttpServer server;
	public final SampleData data;
	/** Milliseconds each reply waits, as a server over the network takes to answer (the start's --latency). */
	public volatile int latency;

	public StubServer(SampleData data) {
		this.data = data;
		Routes.installAll(this);
	}

	public void route(String pathPrefix, Route route) {
		routes.put(pathPrefix, route);
	}

	/** The route installed at exactly this prefix, or null (tests wrap one and put it back). */
	public Route routeAt(String pathPrefix) {
		return routes.get(pathPrefix);
	}

	/** Starts on 127.0.0.1 at port (0 picks a free one) and returns the base URL, ending in "/". */
	public String start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", this::serve);
		server.start();
		CoreData.setBase(data, baseUrl());
		return baseUrl();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void serve(HttpExchange ex) {
		try {
			// A path that starts with "//" (a base URL ending in "/" joined to "/apis/...") parses
			// as an authority; it is put back in front of the path.
			java.net.URI uri = ex.getRequestURI();
			String rawPath = (uri.getScheme() == null && uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "") + uri.getRawPath();
			String path = rawPath.replaceAll("/{2,}", "/");
			byte[] body = readAll(ex.getRequestBody());
			Request request = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
					body, ex.getRequestHeaders().getFirst("Content-Type"));
			Route route = null;
			for (Map.Entry<String, Route> e : routes.descendingMap().entrySet())
				if (path.startsWith(e.getKey())) {
					route = e.getValue();
					break;
				}
			Thread.sleep(latency);
			Reply reply = route == null ? Reply.status(404) : route.handle(request);
			ex.getResponseHeaders().set("Content-Type", reply.type);
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (!head)
					out.write(reply.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
