package com.garvefen.mobipower.internet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app's HTTP calls: JSON posts to its server, and GET/form POST requests whose reply is read
 * as JSON.
 */
public class HttpClient {

	/** A reply's body. */
	public static class Response {
		private final String body;

		Response(String body) {
			this.body = body;
		}

		public JSONObject asJSONObject() throws JSONException {
			return new JSONObject(body);
		}
	}

	/**
	 * POSTs the object as JSON; returns the parsed reply on HTTP 200, otherwise (or on any error)
	 * null.
	 */
	public JSONObject uploadJsonObject(String url, JSONObject body) {
		JSONObject result = null;
		try {
			HttpPost post = new HttpPost(url);
			post.addHeader("Content-Type", "application/json");
			if (body != null) {
				post.setEntity(new StringEntity(body.toString(), "utf-8"));
			}
			HttpResponse response = new DefaultHttpClient().execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = new JSONObject(EntityUtils.toString(response.getEntity(), "utf-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Response get(String url) throws IOException {
		return get(url, null);
	}

	/** GET with the parameters appended as a query string. */
	public Response get(String url, PostParameter[] params) throws IOException {
		if (params != null && params.length > 0) {
			url += (url.indexOf("?") == -1 ? "?" : "&") + encodeParameters(params);
		}
		return execute(new HttpGet(url));
	}

	/** POST with the parameters form-encoded in the body. */
	public Response post(String url, PostParameter[] params) throws IOException {
		HttpPost post = new HttpPost(url);
		StringEntity entity = new StringEntity(encodeParameters(params), "utf-8");
		entity.setContentType("application/x-www-form-urlencoded");
		post.setEntity(entity);
		return execute(post);
	}

	/** name=value pairs joined by "&", each part URL-encoded as UTF-8. */
	public static String encodeParameters(PostParameter[] params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < params.length; i++) {
				if (i > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(params[i].name, "UTF-8")).append("=")
						.append(URLEncoder.encode(params[i].value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private Response execute(HttpUriRequest request) throws IOException {
		HttpResponse response = new DefaultHttpClient().execute(request);
		return new Response(EntityUtils.toString(response.getEntity(), "utf-8"));
	}
}
