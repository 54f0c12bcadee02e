/*
 * Runs HttpClientFactory's helpers against a JDK HttpServer bound once per class to a free port on
 * 127.0.0.1. The handler records each request's method, URI, body and Cookie header in last. It
 * then picks the response by path: charset cases, a cookie, a proxy login challenge, 404 or 204,
 * and otherwise an echo of last. Because the server answers whatever URI the request line holds,
 * it also works as an HTTP proxy, where last shows the absolute URI. Separate ServerSocket
 * listeners act as a SOCKS proxy that never replies and as a server that closes every connection
 * unanswered.
 */
package com.cl.httpclient4.util;

import static com.cl.httpclient4.util.HttpClientFactory.*;
import static org.junit.Assert.*;

import com.cl.httpclient4.entity.ProxyParam;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 每个任务经HttpClientFactory对127.0.0.1上的服务器运行；服务器同时充当HTTP代理，
 * 回显请求行中的URI（经代理时为绝对URI）
 */
public class HttpClientFactoryTest {

	/** GBK中有而GB2312中没有的字 */
	private static final String TEXT = "镕";
	/**
	 * Shared by every test: started before the first one and stopped after the last.
	 */
	private static HttpServer server;
	private static String base;
	/** 最近一次请求：方法 URI 请求体 Cookie */
	private static volatile String last;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the OS choose a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The single "/" context receives every path, so handle does all the routing.
		server.createContext("/", HttpClientFactoryTest::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// The body is decoded as UTF-8, and a missing Cookie header appears as "null". last is set
		// before routing, so even 404 and 407 replies are recorded.
		last = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(read(ex.getRequestBody()), "UTF-8")
				+ " " + ex.getRequestHeaders().getFirst("Cookie");
		Headers headers = ex.getResponseHeaders();
		int status = 200;
		// By default the reply is last itself, which lets tests read from the response what the
		// server saw.
		byte[] out = last.getBytes("UTF-8");
		if ("/gbk".equals(path)) {
			headers.add("Content-Type", "text/html; charset=gb2312");
			// The header says gb2312, the meta says UTF-8, and the bytes are GBK. The character
			// lies outside GB2312, so it decodes only if gb2312 is widened to GBK and the header
			// beats the meta.
			out = ("<meta charset=\"UTF-8\">" + TEXT).getBytes("GBK");
		} else if ("/meta".equals(path)) {
			headers.add("Content-Type", "text/html");
			// The header has no charset here, so only the meta names GBK.
			out = ("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\">" + TEXT).getBytes("GBK");
		} else if ("/plain".equals(path)) {
			// There is no Content-Type at all, just raw UTF-8 bytes.
			out = TEXT.getBytes("UTF-8");
		} else if ("/cookie".equals(path)) {
			headers.add("Set-Cookie", "sid=abc; Path=/");
		} else if ("/auth".equals(path) && ex.getRequestHeaders().getFirst("Proxy-Authorization") == null) {
			headers.add("Proxy-Authenticate", "Basic realm=\"proxy\"");
			status = 407;
		} else if ("/missing".equals(path)) {
			status = 404;
		} else if ("/empty".equals(path)) {
			status = 204;
			out = null;
		}
		// A length of -1 tells HttpServer there is no body, which the 204 case needs.
		ex.sendResponseHeaders(status, out == null ? -1 : out.length);
		if (out != null) {
			ex.getResponseBody().write(out);
		}
		// Closing ends the exchange, so the client sees the complete response.
		ex.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	/**
	 * Each call gets a fresh pool, so tests share no connections.
	 */
	private static CloseableHttpClient client() {
		return getHttpClient(new PoolingHttpClientConnectionManager());
	}

	private static String get(CloseableHttpClient client, String url) throws IOException {
		// Uses a 5000 ms timeout and no context.
		return doexcute4str(client, getRequest(url, "GET", null, null, 5000), null);
	}

	private static ProxyParam proxy(Integer typeId, String proxyIP, Integer port) {
		ProxyParam proxy = new ProxyParam();
		proxy.setTypeId(typeId);
		proxy.setProxyIP(proxyIP);
		proxy.setPort(port);
		return proxy;
	}

	@Test
	public void buildsClientsThatRunRequests() throws IOException {
		assertTrue(get(client(), base + "/echo").startsWith("GET /echo "));
		HttpClientContext context = getHttpClientContext();
		CloseableHttpClient client = getHttpClient(null, null, context, null, new PoolingHttpClientConnectionManager());
		doexcute4str(client, new HttpGet(base + "/echo"), context);
		// After a run, the context holds a request config whose cookie spec is "compatibility".
		assertEquals("compatibility", context.getRequestConfig().getCookieSpec());
	}

	@Test
	public void buildsRequests() throws IOException {
		Map<String, String> params = Collections.singletonMap("a", "b");
		// One timeout value fills all three timeouts, as the next asserts check.
		HttpRequestBase get = getRequest(base + "/echo", "GET", Collections.singletonMap("X-Test", "1"), params, 1234);
		assertEquals("1", get.getFirstHeader("X-Test").getValue());
		assertEquals(1234, get.getConfig().getSocketTimeout());
		assertEquals(1234, get.getConfig().getConnectTimeout());
		assertEquals(1234, get.getConfig().getConnectionRequestTimeout());
		// For GET, the parameters go into the query string.
		assertTrue(doexcute4str(client(), get, null).startsWith("GET /echo?a=b "));
		HttpRequestBase post = getRequest(base + "/echo", "POST", null, params, 0);
		// A timeout of 0 leaves the socket timeout at -1, meaning not set.
		assertEquals(-1, post.getConfig().getSocketTimeout());
		// For POST, the parameters become a form body, which the echo shows after the URI.
		assertTrue(doexcute4str(client(), post, null).startsWith("POST /echo a=b "));
		NullPointerException e = assertThrows(NullPointerException.class,
				() -> getRequest(base, null, null, null, null));
		assertTrue(e.getMessage().startsWith("requestMethod can not be null"));
	}

	@Test
	public void decodesTextByCharsetOrder() throws IOException {
		CloseableHttpClient client = client();
		// Content-Type的gb2312读作GBK，优先于页面的meta
		assertTrue(get(client, base + "/gbk").endsWith(TEXT));
		// With no charset in the header, the meta's GBK is used.
		assertTrue(get(client, base + "/meta").endsWith(TEXT));
		// With neither a header charset nor a meta, the bytes still decode as UTF-8.
		assertEquals(TEXT, get(client, base + "/plain"));
	}

	@Test
	public void rejectsOtherStatusesAndEmptyBodies() {
		ClientProtocolException e = assertThrows(ClientProtocolException.class, () -> get(client(), base + "/missing"));
		assertEquals("Unexpected response status: 404", e.getMessage());
		// A 204 is rejected for its missing body rather than for its status.
		e = assertThrows(ClientProtocolException.class, () -> get(client(), base + "/empty"));
		assertEquals("Response contains no content", e.getMessage());
	}

	@Test
	public void readsResponses() throws IOException {
		HttpRequestBase request = getRequest(base + "/meta", "GET", null, null, null);
		CloseableHttpResponse response = doexcute(client(), request, null);
		assertEquals(Integer.valueOf(200), getStatusCode(response));
		assertTrue(getResponseHeaders(response).length > 1);
		assertEquals("text/html", getResponseHeader(response, "Content-Type").getValue());
		assertNull(getResponseHeader(response, "X-None"));
		// The header carries no charset, so the response-based lookup finds none, while the
		// byte-based one reads GBK from the meta.
		assertNull(getCharSet(response));
		HttpEntity entity = getHttpResponseAsEntity(response);
		byte[] bytes = getHttpEntityAsBytes(entity);
		assertEquals("GBK", getCharSet(bytes));
		// Reading the bytes does not use up the entity: a later stream or string read still starts
		// at the first byte.
		assertEquals(bytes[0], getHttpEntityAsInputStream(entity).read());
		assertTrue(getHttpEntityAsString(entity).endsWith(TEXT));
		NullPointerException e = assertThrows(NullPointerException.class, () -> getStatusCode(null));
		assertTrue(e.getMessage().contains("CloseableHttpResponse can not be null"));
		e = assertThrows(NullPointerException.class, () -> getHttpEntityAsString(null));
		assertTrue(e.getMessage().contains("HttpEntity can not be null"));
	}

	@Test
	public void sendsWithoutReading() throws IOException {
		HttpRequestBase request = getRequest(base + "/echo?void", "GET", null, null, null);
		// Clearing last makes the next assert prove that this request reached the server.
		last = null;
		doexcute4void(client(), request, null);
		assertTrue(last.startsWith("GET /echo?void "));
		// doexcute4void aborts the request after sending it, without reading the reply.
		assertTrue(request.isAborted());
	}

	@Test
	public void goesThroughHttpProxy() throws IOException {
		ProxyParam proxy = proxy(ConmanagerInterface.CON_DEFAULLT, "127.0.0.1", server.getAddress().getPort());
		CloseableHttpClient routed = getHttpClient(null, null, null, proxy, new PoolingHttpClientConnectionManager());
		// The test server is the proxy here, so the echoed request line carries the absolute URI.
		assertTrue(get(routed, base + "/echo").startsWith("GET " + base + "/echo "));
		// A proxy can also be set per request, through the six-argument getRequest on a client
		// built without one.
		HttpRequestBase request = getRequest(base + "/echo", "GET", null, null, null, proxy);
		assertTrue(doexcute4str(client(), request, null).startsWith("GET " + base + "/echo "));
	}

	@Test
	public void goesThroughSocksProxy() throws Exception {
		// Accepts connections but never replies, so only the start of the SOCKS handshake can be
		// observed.
		try (ServerSocket socks = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			socks.setSoTimeout(5000);
			ProxyParam proxy = proxy(ConmanagerInterface.CON_SOCKS, null, null);
			proxy.setSocksaddr(new InetSocketAddress("127.0.0.1", socks.getLocalPort()));
			HttpClientContext context = getHttpClientContext();
			PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory>create().register("http", new SocksConnectionSocketFactory()).build());
			CloseableHttpClient client = getHttpClient(null, null, context, proxy, connManager);
			HttpRequestBase request = getRequest(base + "/echo", "GET", null, null, 2000);
			last = null;
			// The call runs on a daemon thread because the silent SOCKS end leaves it blocked
			// until its 2000 ms timeout.
			Thread caller = new Thread(() -> {
				try {
					doexcute4str(client, request, context);
				} catch (IOException e) {
					// 测试的SOCKS端不作答
				}
			});
			caller.setDaemon(true);
			caller.start();
			try (Socket greeting = socks.accept()) {
				int version = greeting.getInputStream().read();
				// The first byte a SOCKS client sends is its protocol version, 4 or 5.
				assertTrue(version == 4 || version == 5);
			}
			// A null last shows that the request did not bypass the proxy to reach the HTTP
			// server.
			assertNull(last);
		}
	}

	@Test
	public void logsInToProxy() throws IOException {
		ProxyParam proxy = proxy(ConmanagerInterface.CON_DEFAULLT, "127.0.0.1", server.getAddress().getPort());
		proxy.setAccount("user");
		assertNull(getCredentialsProvider(proxy));
		proxy.setPassword("pass");
		CloseableHttpClient client = getHttpClient(null, getCredentialsProvider(proxy),
				getHttpClientContext(), proxy, new PoolingHttpClientConnectionManager());
		// The first attempt gets a 407. The client then retries with Proxy-Authorization, and the
		// echo shows the absolute URI.
		assertTrue(get(client, base + "/auth").startsWith("GET " + base + "/auth "));
	}

	@Test
	public void checksProxies() {
		StringWriter log = new StringWriter();
		// Captures HttpClientFactory's log4j output so the rejection message can be checked.
		Logger.getLogger(HttpClientFactory.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		int port = server.getAddress().getPort();
		last = null;
		// A null proxy, a null type, an empty host, an impossible IP and a null port are all
		// rejected.
		assertFalse(isProxyValid(null, base + "/echo"));
		assertFalse(isProxyValid(proxy(null, "127.0.0.1", port), base + "/echo"));
		assertFalse(isProxyValid(proxy(0, "", port), base + "/echo"));
		assertFalse(isProxyValid(proxy(0, "127.0.0.256", port), base + "/echo"));
		assertFalse(isProxyValid(proxy(0, "127.0.0.1", null), base + "/echo"));
		// No request reached the server, so those proxies were refused before any connection was
		// made.
		assertNull(last);
		assertTrue(log.toString().contains("Proxy[127.0.0.1:null] is not valid"));
		assertTrue(isProxyValid(proxy(0, "127.0.0.1", port), base + "/echo"));
		// A working proxy still counts as invalid when the check URL returns 404.
		assertFalse(isProxyValid(proxy(0, "127.0.0.1", port), base + "/missing"));
	}

	@Test
	public void keepsCookies() throws IOException {
		CookieStore cookieStore = getCookieStore();
		CloseableHttpClient client = getHttpClient(cookieStore, null, null, null, new PoolingHttpClientConnectionManager());
		get(client, base + "/cookie");
		assertEquals("abc", getCookies(cookieStore).get(0).getValue());
		// The stored cookie is sent back on the next request, as the echoed Cookie header shows.
		assertTrue(get(client, base + "/echo").endsWith(" sid=abc"));
		assertThrows(NullPointerException.class, () -> getCookies(null));
	}

	@Test
	public void loadsSavedCookies() throws Exception {
		// The trailing separator matters because each file is named prefix plus "Cookies.xml", and
		// loadCookies is given the name and directory separately.
		String dir = folder.getRoot().getPath() + File.separator;
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		saveCookies(dir + "fresh", now, "1");
		// Same limit as "fresh" but created long ago, so loadCookies treats it as expired and
		// returns null.
		saveCookies(dir + "old", "2000-01-01 00:00:00", "1");
		// A blank limit gives an empty list rather than null.
		saveCookies(dir + "blank", now, " ");
		CookieStore cookieStore = getCookieStore();
		for (BasicClientCookie cookie : loadCookies("fresh", dir)) {
			cookieStore.addCookie(cookie);
		}
		CloseableHttpClient client = getHttpClient(cookieStore, null, null, null, new PoolingHttpClientConnectionManager());
		assertTrue(get(client, base + "/echo").endsWith(" sid=saved"));
		assertNull(loadCookies("old", dir));
		assertTrue(loadCookies("blank", dir).isEmpty());
		// A missing file also returns null.
		assertNull(loadCookies("none", dir));
	}

	private static void saveCookies(String prefix, String createtime, String limittime) throws IOException {
		Files.write(new File(prefix + "Cookies.xml").toPath(), ("<cookies><createtime>" + createtime + "</createtime><limittime>"
				+ limittime + "</limittime><cookie version=\"0\" name=\"sid\" value=\"saved\" domain=\"127.0.0.1\" path=\"/\"/></cookies>")
				.getBytes("UTF-8"));
	}

	@Test
	public void retriesDroppedConnectionThreeTimes() throws Exception {
		try (ServerSocket dropper = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			AtomicInteger reached = new AtomicInteger();
			Thread server = new Thread(() -> {
				try {
					while (true) {
						try (Socket socket = dropper.accept()) {
							reached.incrementAndGet();
							// Reads the request once and then closes without replying, so the
							// client gets no response.
							socket.getInputStream().read(new byte[4096]);
						}
					}
				} catch (IOException e) {
					// 测试结束时关闭
				}
			});
			server.setDaemon(true);
			server.start();
			assertThrows(NoHttpResponseException.class, () -> get(client(), "http://127.0.0.1:" + dropper.getLocalPort() + "/"));
			// Four connections means the first try plus three retries before
			// NoHttpResponseException escapes.
			assertEquals(4, reached.get());
		}
	}

	@Test
	public void retriesOnlyWhatTheRulesAllow() {
		HttpClientContext context = getHttpClientContext();
		context.setAttribute(HttpCoreContext.HTTP_REQUEST, new HttpGet("/"));
		// SSL handshake failures are never retried, while a plain IOException on a GET is.
		assertFalse(requestRetryHandler.retryRequest(new SSLHandshakeException("handshake"), 1, context));
		assertTrue(requestRetryHandler.retryRequest(new IOException(), 1, context));
		context.setAttribute(HttpCoreContext.HTTP_REQUEST, new HttpPost("/"));
		// A POST is not retried after a generic IOException.
		assertFalse(requestRetryHandler.retryRequest(new IOException(), 1, context));
		// NoHttpResponseException is still retried at count 3, even for POST.
		assertTrue(requestRetryHandler.retryRequest(new NoHttpResponseException(""), 3, context));
	}

	@Test
	public void releasesItAll() throws IOException {
		CloseableHttpClient client = client();
		HttpRequestBase request = getRequest(base + "/echo", "GET", null, null, null);
		CloseableHttpResponse response = doexcute(client, request, null);
		HttpEntity entity = response.getEntity();
		shutdown(client, request, getHttpEntityAsInputStream(entity), response, entity);
		// Once shut down, the client refuses further requests with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> get(client, base + "/echo"));
		// An all-null call completes without throwing.
		shutdown(null, null, null, null, null);
	}
}
