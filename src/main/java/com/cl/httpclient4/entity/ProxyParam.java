/*
 * Holds the settings of one proxy: a type code, a host and port for an HTTP proxy, a SOCKS socket
 * address, and an optional account and password. Every field is a nullable wrapper or reference
 * with a plain getter and setter, and nothing is checked on the way in.
 */
package com.cl.httpclient4.entity;

import java.net.InetSocketAddress;

/**
 * 代理参数
 * @ClassName ProxyParam
 */
public class ProxyParam {
	
	/** 代理类型，见ConmanagerInterface */
	private Integer typeId;
	/**
	 * Host and port may both stay null when only socksaddr is used, as the SOCKS test leaves them.
	 */
	private String proxyIP;
	private Integer port;
	/** SOCKS代理地址 */
	private InetSocketAddress socksaddr;
	/**
	 * getCredentialsProvider returns null while only the account is set, so the account and
	 * password must both be filled for a proxy login.
	 */
	private String account;
	private String password;
	
	public Integer getTypeId() {
		return typeId;
	}
	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}
	public String getProxyIP() {
		return proxyIP;
	}
	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public InetSocketAddress getSocksaddr() {
		return socksaddr;
	}
	public void setSocksaddr(InetSocketAddress socksaddr) {
		this.socksaddr = socksaddr;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
