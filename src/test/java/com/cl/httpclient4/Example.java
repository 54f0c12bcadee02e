/*
 * Command-line demo that builds a client with HttpClientFactory, optionally through an HTTP or
 * SOCKS proxy, GETs one URL, and prints the page and the cookies it set. Proxy settings and
 * credentials are assembled first. For SOCKS, a socket-factory registry is assembled as well. One
 * shared context carries them into getHttpClient and the request run.
 */
package com.cl.httpclient4;

import com.cl.httpclient4.entity.ProxyParam;
import com.cl.httpclient4.util.ConmanagerInterface;
import com.cl.httpclient4.util.HttpClientFactory;
import com.cl.httpclient4.util.SocksConnectionSocketFactory;

import java.net.InetSocketAddress;

import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 示例：GET一个URL并打印页面与cookie
 * 参数：url [代理类型 代理IP 代理端口 [账号 密码]]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ProxyParam proxyParam = null;
		CredentialsProvider credentialsProvider = null;
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		// With four or more arguments, args[1] is the type, args[2] the host and args[3] the port.
		// The same host and port also fill the SOCKS address, so either kind of proxy works from
		// one command line.
		if (args.length >= 4) {
			proxyParam = new ProxyParam();
			proxyParam.setTypeId(Integer.valueOf(args[1]));
			proxyParam.setProxyIP(args[2]);
			proxyParam.setPort(Integer.valueOf(args[3]));
			proxyParam.setSocksaddr(new InetSocketAddress(args[2], proxyParam.getPort()));
			// Account and password are taken only as a pair: a fifth argument alone is ignored.
			if (args.length >= 6) {
				proxyParam.setAccount(args[4]);
				proxyParam.setPassword(args[5]);
			}
			credentialsProvider = HttpClientFactory.getCredentialsProvider(proxyParam);
			// For SOCKS, the default pool is replaced by one whose registry holds only the http
			// scheme, with every connection opened by SocksConnectionSocketFactory.
			if (proxyParam.getTypeId() == ConmanagerInterface.CON_SOCKS) {
				// SOCKS代理经上下文由连接层打开
				connManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", new SocksConnectionSocketFactory()).build());
			}
		}
		CookieStore cookieStore = HttpClientFactory.getCookieStore();
		// The same context must go to getHttpClient and to doexcute4str, because the SOCKS factory
		// reads its address from it.
		HttpClientContext context = HttpClientFactory.getHttpClientContext();
		CloseableHttpClient httpclient = HttpClientFactory.getHttpClient(cookieStore, credentialsProvider, context, proxyParam, connManager);
		// The 10000 ms value sets the socket, connect and connection-request timeouts alike.
		HttpRequestBase request = HttpClientFactory.getRequest(args[0], "GET", null, null, 10000);
		try {
			System.out.println(HttpClientFactory.doexcute4str(httpclient, request, context));
			System.out.println(HttpClientFactory.getCookies(cookieStore));
		} finally {
			// Runs even when the GET throws. The three null slots are the input stream, response
			// and entity.
			HttpClientFactory.shutdown(httpclient, request, null, null, null);
		}
	}
}
