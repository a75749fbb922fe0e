/*
 * Base for network worker threads tied to MobiService. Each instance owns its own HTTP client and
 * builds GET or POST requests with per-request socket and connection timeouts. Subclasses supply
 * run and the proxy handling.
 */
package com.garvefen.mobipower.circleview;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * 网络的连接
 */
public abstract class HttpConn extends Thread {

	protected DefaultHttpClient mHttpclient = new DefaultHttpClient();
	/**
	 * Stays null until a subclass's setProxy assigns a proxy.
	 */
	protected HttpHost mProxy = null;
	protected MobiService mService = null;

	protected HttpConn(MobiService ct) {
		mService = ct;
	}

	public abstract void setProxy();

	public abstract void removeProxy();

	/**
	 * Both timeouts are set on the request's own parameters, in milliseconds as Apache HttpClient
	 * reads them.
	 */
	public HttpPost generateHttpPost(String url, int socket_timeout,
			int connection_timeout) {
		HttpPost httppost = new HttpPost(url);
		httppost.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,
				socket_timeout);
		httppost.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				connection_timeout);
		return httppost;
	}

	public HttpGet generateHttpGet(String url, int socket_timeout,
			int connection_timeout) {
		HttpGet httpget = new HttpGet(url);
		httpget.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,
				socket_timeout);
		httpget.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				connection_timeout);
		return httpget;
	}
}
