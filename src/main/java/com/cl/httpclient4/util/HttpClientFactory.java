/*
 * Builds Apache HttpClient clients and requests, runs them, and pulls headers, status, bodies and
 * charsets out of responses. A caller gets a client from getHttpClient and a request from
 * getRequest, which share defaultRequestConfig; per-request timeouts and proxy go onto a copy of
 * it. The request then runs through one of the doexcute methods. Response text is decoded with the
 * Content-Type charset, else a charset declared in the HTML meta tags, else UTF-8, and any
 * GB-family name becomes GBK. Proxies are checked by isProxyValid, which may send a live probe,
 * and saved cookies are read back from an XML file after an expiry check.
 */
package com.cl.httpclient4.util;

import com.cl.httpclient4.entity.ProxyParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * httpClient工厂
 * @ClassName HttpClientFactory
 */
public class HttpClientFactory {
	
	private static Logger logger = Logger.getLogger(HttpClientFactory.class);
	
	/**
	 * Private so the class is only used through its static members.
	 */
	private HttpClientFactory(){
		super();
	}
	
	/** utf-8字符编码 */
	private static final String CHARSET_UTF8 = "UTF-8";
	/** gbk字符编码 */
	private static final String CHARSET_GBK = "GBK";
	//网络地址合法判定
	private static final String IPregex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
	// SimpleDateFormat is not thread-safe, so each thread parses with its own.
	private static final ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	/*
	 * Request的设置
	 */
	private static final RequestConfig defaultRequestConfig = RequestConfig.custom()
	        .setCookieSpec("compatibility")
	        .setExpectContinueEnabled(true)
	        .setStaleConnectionCheckEnabled(true)
	        .setTargetPreferredAuthSchemes(Arrays.asList("NTLM", "Digest"))
	        .setProxyPreferredAuthSchemes(Arrays.asList("Basic"))
	        .build();

	/**
	 * Installed on every client from getHttpClient; the checks run in order, so a dropped
	 * connection is retried even for a POST.
	 */
	public final static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
	    @Override
	    public boolean retryRequest(final IOException exception,
	            final int executionCount, final HttpContext context) {
	        // executionCount counts attempts made so far, so retries happen after attempts 1 to 3
	        // and a request is sent at most four times.
	        if (executionCount > 3) {// Do not retry if over max retry count
	            return false;
	        }
	        if (exception instanceof NoHttpResponseException) {// Retry if the server dropped connection on us
	            return true;
	        }
	        if (exception instanceof SSLHandshakeException) {// Do not retry on SSL handshake exception
	            return false;
	        }
	        HttpClientContext clientContext = HttpClientContext.adapt(context); 
	        HttpRequest request = clientContext.getRequest();
	        // Requests that carry a body (POST, PUT) count as non-idempotent and are not retried
	        // for other I/O errors; GET, HEAD and DELETE are.
	        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
	        if (idempotent) {// Retry if the request is considered idempotent 
	            return true;
	        }
	        return false;
	    }
	};
	
	/**
	 * Used by doexcute4str; because the client runs it through execute(request, handler, context),
	 * the response is released after it returns.
	 */
	public final static ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
	    @Override
	    public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
	        int status = response.getStatusLine().getStatusCode();
	        // Only 2xx bodies are decoded; a 3xx that was not followed, or any 4xx/5xx, surfaces
	        // as ClientProtocolException with the code.
	        if (status >= 200 && status < 300) {
	            return getContent((CloseableHttpResponse) response);
	        } else {
	            throw new ClientProtocolException("Unexpected response status: " + status);
	        }
	    }
	    
	    private String getContent(CloseableHttpResponse response) throws IOException {
	        String respstr = null;
	        HttpEntity entity = response.getEntity();
	        if(entity != null) {
	            // The whole body is read into memory first because the HTML charset sniffing below
	            // needs the raw bytes before decoding.
	            byte[] bytes = EntityUtils.toByteArray(entity);
	            String charset = getCharSet(response);
	            //如果没有发现解码字符，就依据httpEntity本身进行探测
	            if (charset == null) {
	            	charset = getCharSet(bytes);
	            }
	            if (charset == null) {
	            	charset = CHARSET_UTF8;
	            }
	            respstr = new String(bytes, charset);
	            EntityUtils.consume(entity);
	        } else {
	            throw new ClientProtocolException("Response contains no content");
	        }
	        return respstr;
	    }
	};

	/*
	 * Keep-Alive 时长策略，固定返回0
	 */
	public final static ConnectionKeepAliveStrategy keepAlive = new ConnectionKeepAliveStrategy() {
	    @Override
	    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
	        return 0;
	    }
	};

	/**
	 * Builds a client with only the given connection manager; no cookie store, credentials,
	 * context or proxy.
	 */
	public static CloseableHttpClient getHttpClient(HttpClientConnectionManager connManager) {
		return getHttpClient(null, null, null, null, connManager);
	}
	
	/**
	 * setConnectionManager与setDefaultRequestConfig属性在HttpClientBuilder中设置  
	 * @param cookieStore
	 * @param credentialsProvider
	 * @param context
	 * @param proxyParam
	 * @param connManager
	 * @return
	 */
	public static CloseableHttpClient getHttpClient(CookieStore cookieStore, CredentialsProvider credentialsProvider, HttpContext context, ProxyParam proxyParam, HttpClientConnectionManager connManager) {
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		
		httpClientBuilder.setRetryHandler(requestRetryHandler);
		
		// With a null manager the builder creates its own connection pool for this client.
		if (connManager != null) {
			httpClientBuilder.setConnectionManager(connManager);			
		}
		
		if(null != proxyParam){
			// Typed as an HTTP proxy: the route planner sends every request through proxyIP:port.
			if(proxyParam.getTypeId()==ConmanagerInterface.CON_DEFAULLT) {
				HttpHost proxy = new HttpHost(proxyParam.getProxyIP(), proxyParam.getPort());
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
				httpClientBuilder.setRoutePlanner(routePlanner);
				
				httpClientBuilder.setProxy(proxy);
			} 
			// For a SOCKS proxy nothing is set on the builder; the address is only stored under
			// "socks.address" in the given context, so context must be non-null for this type and
			// the same context must be passed when executing.
			if(proxyParam.getTypeId() ==ConmanagerInterface.CON_SOCKS) {
				// SOCKS代理地址写入上下文
				context.setAttribute("socks.address", proxyParam.getSocksaddr());
			}
		}
		
		if (cookieStore != null) {
			httpClientBuilder.setDefaultCookieStore(cookieStore);
		}
		
		// 密码认证
		if(null != credentialsProvider){
			httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		}
		
		CloseableHttpClient httpclient = httpClientBuilder
				.setDefaultRequestConfig(defaultRequestConfig).build();
		return httpclient;
	}
	
	/**
	 * Same as the full overload without a per-request proxy.
	 */
	public static HttpRequestBase getRequest(String requestUri, String requestMethod, Map<String,String> headers, Map<String,String> paramters, Integer timeParm){
		return getRequest(requestUri, requestMethod, headers, paramters, timeParm, null);
	}
		
	/**
	 * 生成HttpRequest
	 * @param requestUri
	 * @param requestMethod
	 * @param headers
	 * @param paramters
	 * @param timeParm
	 * @param proxyParam 
	 * @return HttpRequestBase
	 */
	public static HttpRequestBase getRequest(String requestUri, String requestMethod, Map<String,String> headers, Map<String,String> paramters, Integer timeParm, ProxyParam proxyParam) {
		RequestBuilder requestBuilder = null;
		
		// The method name is required because RequestBuilder.create needs it; the URI may be left
		// unset.
		if (requestMethod == null) {
			throw new NullPointerException("requestMethod can not be null in HttpClientFactory : " + " " + requestMethod );
		} else {
			requestBuilder = RequestBuilder.create(requestMethod);
		}
		
		if (requestUri != null) {
			requestBuilder.setUri(requestUri);	
		} 
		
		if ((null != headers) && (!headers.isEmpty())) {
			Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
            while (iter.hasNext()) {  
            	Map.Entry<String, String> entry = iter.next();
            	// addHeader appends, so a header already set by the client is sent in addition
            	// rather than replaced.
            	requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }   
		}
		
		if ((null != paramters) && (!paramters.isEmpty())) {
			Iterator<Map.Entry<String, String>> iter = paramters.entrySet().iterator();
            while (iter.hasNext()) {  
            	Map.Entry<String, String> entry = iter.next();
            	// RequestBuilder places these in the URI query string for methods without a body,
            	// and in a URL-encoded form body for POST and PUT when no entity is set.
            	requestBuilder.addParameter(entry.getKey(), entry.getValue());
            }   
		}
		
		// Starting from a copy keeps the shared defaults while letting timeouts and proxy differ
		// per request.
		RequestConfig.Builder builder = RequestConfig.copy(defaultRequestConfig);
		// Null or 0 leaves the defaults; for example 5000 sets read, connect and pool-wait
		// timeouts all to 5000 ms.
		if (isIntegerValid(timeParm)) {		
			/** 读取数据超时 */
			builder.setSocketTimeout(timeParm);
			/** 连接超时 */
			builder.setConnectTimeout(timeParm);
			/** 从连接池获取连接超时 */
			builder.setConnectionRequestTimeout(timeParm);
		}
		
		// A proxy here is always treated as HTTP and applies to this request only, overriding any
		// proxy set on the client.
		if(null != proxyParam){
			HttpHost proxy = new HttpHost(proxyParam.getProxyIP(), proxyParam.getPort(), "http");
			
			builder.setProxy(proxy);
		}
		HttpRequestBase request = (HttpRequestBase)requestBuilder.build();		
		request.setConfig(builder.build());
		return request;
	}
	
	
	/**
	 * 执行请求
	 * @param httpclient
	 * @param request 
	 * @param context
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public static CloseableHttpResponse doexcute(CloseableHttpClient httpclient, HttpRequestBase request, HttpContext context) throws ClientProtocolException, IOException {
		// The caller owns the returned response and must close it, for example through shutdown,
		// or the connection stays leased.
		CloseableHttpResponse httpResponse = httpclient.execute(request, context);
		return httpResponse;
	}
	
	/**
	 * 应用handler简化了调用代码。
	 * 确保Response对象中内容实体的所有分配的资源被释放
	 * @param httpclient
	 * @param request
	 * @param context
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String doexcute4str(CloseableHttpClient httpclient, HttpRequestBase request, HttpContext context) throws ClientProtocolException, IOException {
		// Decoding and release are done by responseHandler, so non-2xx or empty bodies come back
		// as ClientProtocolException.
		String respStr = httpclient.execute(request, responseHandler, context);
		return respStr;
	}
	
	/**
	 * 执行请求后中止，不读取响应
	 * @param httpclient
	 * @param request
	 * @param context
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static void doexcute4void(CloseableHttpClient httpclient, HttpRequestBase request, HttpContext context) throws ClientProtocolException, IOException {
		// The response is dropped without being read; abort closes the underlying connection
		// instead of returning it to the pool.
		httpclient.execute(request, context);
		request.abort();
	}
	

	/**
	 * function:从响应头Content-Type中获取charset
	 * @param response
	 */
	public static String getCharSet(CloseableHttpResponse response) {
		String charset = null;
		// Only the first Content-Type header is looked at; no header means null and the caller
		// falls back to sniffing.
		Header ContentType = getResponseHeader(response, "Content-Type");
		if (ContentType == null) {
			return null;
		}
		String value = ContentType.getValue();
		// Takes everything after "charset=", so "text/html; charset=gb2312" gives "gb2312", which
		// the GB check below turns into "GBK"; "charset=utf-8" stays "utf-8".
		if (value.contains("charset"))
			charset = StringUtils.substringAfter(value, "charset=");
		if (charset != null && charset.toUpperCase().contains("GB")) {
			charset = CHARSET_GBK;
		} 
		return charset;
	}

	/**
	 * function:进一步获取html代码head中的charset
	 */
	public static String getCharSet(byte[] bytes) {
		String charset = null;
		// The platform default charset is good enough here because only the ASCII meta tags are
		// inspected, not the text.
		String html = new String(bytes);	// 用默认字符集解码 
		Document doc = Jsoup.parse(html);
		//先看是否有content-type字段
		Elements elements = doc.select("meta[http-equiv=content-type]");//content-type
		// The http-equiv form takes priority; only if none exists is the HTML5 <meta charset> form
		// checked, and in both cases only the first matching element is read.
		if (elements == null || elements.isEmpty()) {//没有content-type字段,直接解析charset
			elements = doc.select("meta[charset]");
			for (ListIterator<Element> ite = elements.listIterator(); ite.hasNext();) {
				Element element = ite.next();
				String content = element.attr("charset");
				if (content != null) {
					charset = content;
				}
				break;
			}
		}else {
			for (ListIterator<Element> ite = elements.listIterator(); ite.hasNext();) {
				Element element = ite.next();
				String content = element.attr("content");
				if (content != null && content.contains("charset")) {
					// For <meta http-equiv="Content-Type" content="text/html; charset=gb2312">
					// this yields "gb2312", later mapped to "GBK".
					charset = StringUtils.substringAfter(content, "charset=");
				}
				break;
			}
		}
		// Any name containing "GB" (GB2312, GB18030, GBK) is widened to GBK.
		if (charset != null && charset.toUpperCase().contains("GB")) {
			charset = CHARSET_GBK;
		}
		return charset;		
	}
	
	/**
	 * 获取全部的headers
	 * @param httpResponse
	 * @return
	 */
	public static Header[] getResponseHeaders(CloseableHttpResponse httpResponse) {
		if (null == httpResponse) {
			throw new NullPointerException(" CloseableHttpResponse can not be null in HttpClientFactory : " + " "
					+ httpResponse);
		}
		return httpResponse.getAllHeaders();
	}

	/**
	 * 获取具体的header
	 * 
	 * @param httpResponse
	 * @param headerName
	 * @return
	 */
	public static Header getResponseHeader(CloseableHttpResponse httpResponse, String headerName) {
		if (null == httpResponse) {
			throw new NullPointerException(" CloseableHttpResponse can not be null in HttpClientFactory : " + " "
					+ httpResponse);
		}
		// Returns the first header with that name, or null when none exists.
		for (HeaderIterator ite = httpResponse.headerIterator(headerName); ite.hasNext();) {
			Header header = (Header) ite.next();
			return header;
		}
		return null;
	}

	/**
	 * 获取状态
	 * @param httpResponse
	 * @return
	 */
	public static Integer getStatusCode(CloseableHttpResponse httpResponse) {
		if (null == httpResponse) {
			throw new NullPointerException(" CloseableHttpResponse can not be null in HttpClientFactory : " + " "
					+ httpResponse);
		} else {
			return httpResponse.getStatusLine().getStatusCode();
		}
	}

	/**
	 * 获取ENTITY
	 * 
	 * @param httpResponse
	 * @return
	 * @throws IOException 
	 */
	public static HttpEntity getHttpResponseAsEntity(CloseableHttpResponse httpResponse) throws IOException {
		if (null == httpResponse) {
			throw new NullPointerException(" CloseableHttpResponse can not be null in HttpClientFactory : " + " "
					+ httpResponse);
		}
		HttpEntity entity = httpResponse.getEntity();
		if (entity == null) {
			return null;
		}else {
			//返回可重复读取的实体
			entity = new BufferedHttpEntity(entity);
		} 
		return entity;
	}

	/**
	 * 获取byte数组
	 * 
	 * @param entity
	 * @return
	 */
	public static byte[] getHttpEntityAsBytes(HttpEntity entity) throws IOException {
		if (null == entity) {
			throw new NullPointerException(" HttpEntity can not be null in HttpClientFactory : " + " " + entity);
		}
		// Reads the entity's stream to the end, so a non-repeatable entity cannot be read again
		// afterwards.
		byte[] bytes = EntityUtils.toByteArray(entity);
		return bytes;	
	}

	/**
	 * 获取ENTITY的流
	 * @param entity
	 * @return
	 * @throws IOException
	 */
	public static InputStream getHttpEntityAsInputStream(HttpEntity entity) throws IOException {
		if (null == entity) {
			throw new NullPointerException(" HttpEntity can not be null in HttpClientFactory : " + " " + entity);
		}
		// The stream belongs to the caller; close it (shutdown accepts it) so the connection can
		// be released.
		InputStream is = entity.getContent();
		return is;
	}
	
	/**
	 * 将entity转为字符串，字符集由html探测，默认utf-8
	 * 
	 * @param entity
	 * @return
	 */
	public static String getHttpEntityAsString(HttpEntity entity) throws IOException {
		if (entity == null) {
			throw new NullPointerException(" HttpEntity can not be null in HttpClientFactory : " + " " + entity);
		}
		
		byte[] bytes = getHttpEntityAsBytes(entity);
		// Unlike responseHandler, no response header is consulted: UTF-8 is used unless the HTML
		// meta tags declare another charset, e.g. a gb2312 meta tag gives GBK, and no meta tag
		// keeps UTF-8.
		String charset = CHARSET_UTF8;
		
		if (CHARSET_UTF8.equals(charset) && (!CHARSET_UTF8.equals(getCharSet(bytes)))) {
			// getCharSet(bytes) reparses the whole document on each of these calls.
			if (null != getCharSet(bytes)) {
				charset = getCharSet(bytes);
			}
		}
		
		String respstr = new String(bytes, charset);
		return respstr;
	}

	/* 
	 * 创建HttpClientContext
	 */
	public static HttpClientContext getHttpClientContext() {
		return HttpClientContext.create();
	}
	
	/**
	 * 创建cookieStore
	 * @return BasicCookieStore
	 */
	public static CookieStore getCookieStore() {
		return new BasicCookieStore();
	}
	
	/**
	 * 获取List<Cookie>
	 * @param cookieStore
	 * @return
	 */
	public static List<Cookie> getCookies(CookieStore cookieStore) {
		if (cookieStore == null) {
			throw new NullPointerException(" cookieStore can not be null ");
		}
		return cookieStore.getCookies();
	}

	private static boolean isIntegerValid(Integer num){
		// Zero counts as unset, so a timeout of 0 cannot be requested through getRequest.
		if(num == null || num == 0){
			return false;
		}
		return true;
	}
	
	public static boolean isProxyValid(ProxyParam proxy, String targetUrl) {
		// Every check runs even after one fails, so both log lines can still report the IP and
		// port.
		Boolean result = true;
		if(null == proxy){
			return false;
		}
		// A null type fails here, which keeps the later == comparison from unboxing null because
		// it only runs while result is still true.
		if(null == proxy.getTypeId()){
			result = false;
		}
		if(StringUtils.isEmpty(proxy.getProxyIP())){
			result = false;
		}else if(result){
			// The format check is skipped once result is already false, e.g. a null type with a
			// non-empty IP.
			result = proxy.getProxyIP().matches(IPregex);
		}
		if(null == proxy.getPort()){
			result = false;
		}
		// Only a CON_DEFAULLT proxy that passed the checks above is probed with a real request to targetUrl.
		if(result && proxy.getTypeId() == ConmanagerInterface.CON_DEFAULLT) {
			result = isProxyAvailable(proxy, targetUrl);
		}
		// A SOCKS proxy that passes the field checks is reported valid without any network probe.
		if(result){
			logger.info("Proxy["+proxy.getProxyIP()+":"+proxy.getPort()+"] is valid...");
		}else{
			logger.info("Proxy["+proxy.getProxyIP()+":"+proxy.getPort()+"] is not valid...");			
		}
		return result;
	}
	
	/**
	 * Opens a throwaway default client, so the probe uses none of the settings or pool of clients
	 * built here.
	 */
	private static Boolean isProxyAvailable(ProxyParam proxyParam, String targetUrl) {
		Boolean result = false;
		CloseableHttpClient client = HttpClients.createDefault();
		HttpHost proxy = new HttpHost(proxyParam.getProxyIP(), proxyParam.getPort(), "http");
		// Allows 10 s to connect and 10 s between reads; a proxy slower than that counts as
		// unavailable.
		RequestConfig config = RequestConfig.custom()
				.setProxy(proxy)
				.setSocketTimeout(10 * 1000)
				.setConnectTimeout(10 * 1000)
				.build();
		
		HttpGet request = new HttpGet(targetUrl);
		request.setConfig(config);
		
		CloseableHttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (IOException e) {
			logger.error("",e);
		} finally {
			try {
				if (null != response) {
					int code = response.getStatusLine().getStatusCode();
					// Any status below 400 counts as reachable: a 302 redirect passes, while 407
					// (proxy auth required) or 503 fails.
					if (code < 400) {
						result = true;
					}
					response.close();
				}
				if (null != request) {
					request.releaseConnection();
				}
				// Cleanup sits in finally so the response and client are closed whether or not
				// execute threw; an I/O error only leaves result false.
				if (null != client) {
					client.close();
				}			
			} catch (IOException e) {
				logger.error("",e);
			}
		}
		return result;
	}

	/**
	 * 根据账号密码生成
	 * @param proxy
	 * @return
	 */
	public static CredentialsProvider getCredentialsProvider(ProxyParam proxy) {
		// The proxy argument must be non-null; a missing account or password returns null, which
		// getHttpClient treats as no credentials.
		if(StringUtils.isEmpty(proxy.getAccount()) ||
				StringUtils.isEmpty(proxy.getPassword())){
			logger.info(" did not need CredentialsProvider... OR your account/password is null... ");
			return null;
		}else{
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// AuthScope.ANY makes these credentials answer challenges from any host or proxy, not
			// just the given proxy.
			credsProvider.setCredentials(
				    AuthScope.ANY,
				    new UsernamePasswordCredentials(proxy.getAccount(), proxy.getPassword()));
			return credsProvider;
		}
	}
	
	/*
	 * 读取cookie信息
	 */
	public static List<BasicClientCookie> loadCookies(String accountType, String COOKIE_DIR) throws DocumentException, ParseException {
		List<BasicClientCookie> cookies = null;
		// The directory is joined without a separator, so it needs a trailing one: "/tmp/" and
		// "main" give "/tmp/mainCookies.xml".
		String filePath = COOKIE_DIR+accountType+"Cookies.xml";
		File file = new File(filePath);
		// A missing file returns null rather than an empty list.
		if(file.exists()){
			cookies = addCookies(file);
		}
		return cookies;
	}
	
	/**
	 * 将cookies文件变成cookies对象
	 * @param file
	 * @return
	 * @throws DocumentException
	 * @throws ParseException
	 */
	private static List<BasicClientCookie> addCookies(File file) throws DocumentException, ParseException {
		if(!file.exists()){
			return null;
		}
		List<BasicClientCookie> cookies = new ArrayList<BasicClientCookie>();
		SAXReader reader = new SAXReader();
		org.dom4j.Document doc = reader.read(file);  
		// Expects <limittime> (days) and <createtime> in "yyyy-MM-dd HH:mm:ss"; a file without
		// limittime throws NullPointerException from getText.
		Node limittimeNode = doc.selectSingleNode("//limittime");
		String limittime = limittimeNode.getText();
		// A blank limittime returns an empty list, so no cookies are read in that case.
		if(limittime == null || limittime.trim().equals("")){
			return cookies;
		}else{
			Node createtimeNode = doc.selectSingleNode("//createtime");
			String createtime = createtimeNode.getText();
			Date create = format.get().parse(createtime);
			// limittime 以天为单位
			create.setTime(create.getTime() + Integer.parseInt(limittime)*24L*3600*1000);
			// Expired files give null, the same result as a missing file.
			if(create.before(new Date())){
				return null;
			}
			
			List<org.dom4j.Element> nodes = doc.selectNodes("//cookie");
			for (org.dom4j.Element node : nodes) {
				String version = node.attributeValue("version");
				String name = node.attributeValue("name");
				String value = node.attributeValue("value");
				String domain = node.attributeValue("domain");
				String path = node.attributeValue("path");
				BasicClientCookie cookie = new BasicClientCookie(name, value);
				// Each <cookie> must carry a numeric version attribute; a missing or non-numeric
				// one throws NumberFormatException and no list is returned.
				cookie.setVersion(Integer.parseInt(version));
	            cookie.setDomain(domain);
	            cookie.setPath(path);
	            cookies.add(cookie);
			}
		}
		return cookies;
	}
	
	/**
	 * 释放请求、流、响应、实体和客户端
	 * @param httpclient
	 * @param request
	 * @param is
	 * @param response
	 * @param entity
	 * @throws IOException 
	 */
	public static void shutdown(CloseableHttpClient httpclient, HttpRequestBase request, InputStream is, CloseableHttpResponse response, HttpEntity entity) throws IOException{
		// Each argument may be null and is skipped; an IOException from one step stops the later
		// ones, so the client may stay open.
		if(null != request){
			request.releaseConnection();
		}
		if(null != is){
			is.close();
		}
		if(null != response){
			response.close();
		}
		if(null != entity){
			EntityUtils.consume(entity);
		}
		if(null != httpclient){
			httpclient.close();
		}
	}

}
