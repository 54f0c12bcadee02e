/*
 * Opens sockets that tunnel through a SOCKS proxy, for registration under a scheme in an
 * HttpClient connection manager's Registry. createSocket builds an unconnected socket aimed at the
 * proxy read from the context attribute "socks.address". connectSocket optionally binds it locally
 * and then connects to the target. That attribute must be in the context before the first
 * connection is made.
 */
package com.cl.httpclient4.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * 经上下文中"socks.address"的SOCKS代理建立连接，注册到连接管理器的Registry中使用
 * @ClassName SocksConnectionSocketFactory
 */
public class SocksConnectionSocketFactory implements ConnectionSocketFactory {

	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		// SOCKS代理地址由HttpClientFactory.getHttpClient写入上下文
		InetSocketAddress socksaddr = (InetSocketAddress) context.getAttribute("socks.address");
		// The socket is still unconnected here, and the SOCKS handshake happens inside connect. A
		// null attribute makes the Proxy constructor throw IllegalArgumentException.
		return new Socket(new Proxy(Proxy.Type.SOCKS, socksaddr));
	}

	@Override
	public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		// Reuses a socket the manager already created; otherwise it makes a new one through the
		// proxy.
		Socket sock = socket != null ? socket : createSocket(context);
		if (localAddress != null) {
			sock.bind(localAddress);
		}
		// The proxy reaches remoteAddress for us. A connectTimeout of 0 waits without limit, as
		// Socket.connect does.
		sock.connect(remoteAddress, connectTimeout);
		return sock;
	}
}
