/*
 * Integer codes compared against ProxyParam.getTypeId() to pick the proxy kind: 0 for a plain HTTP
 * proxy, 1 for SOCKS.
 */
package com.cl.httpclient4.util;

public interface ConmanagerInterface {
    public int CON_DEFAULLT = 0;
    /*socks代理*/
    public int CON_SOCKS = 1;
}
