/*
 * Wraps the Apache HttpClient for one-shot GET, POST, PUT and DELETE requests that return the
 * response body as an InputStream. Every method builds a new DefaultHttpClient, setting a
 * connection timeout only when timeout is above zero, adds the caller's headers and executes the
 * request on the calling thread. A status other than 200 (GETs also accept 100) throws
 * BadStatusException carrying the code and the body stream. The Auth variants fold the header map
 * into a single OAuth Authorization header built by getAuthHeader.
 */
package com.tortetro.util;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.CharArrayBuffer;

public final class HttpUtils {
	
	/**
	 * Form-encodes the map as a UTF-8 body with no extra headers; a null map sends an empty form.
	 */
	public static final InputStream requestPost(String url,
			HashMap<String, String> post,
			int timeout)
					throws IOException, BadStatusException {
		if( post == null ) post = new HashMap<String, String>();  
		
		List<NameValuePair> postList = new ArrayList<NameValuePair>();
		for (String key : post.keySet()) {
			postList.add(new BasicNameValuePair(key, post.get(key)));
		}
		
		return requestPost(url, null,
				new UrlEncodedFormEntity(postList, "UTF-8"),
				timeout);
	}
	
	/**
	 * Despite the name, getParams are form-encoded into the POST body, not the URL; header entries
	 * go out as plain headers.
	 */
	public static final InputStream requestPost(String url,
			HashMap<String, String> header,
			HashMap<String, String> getParams,
			int timeout)
					throws IOException, BadStatusException {
		if( getParams == null ) getParams = new HashMap<String, String>();  
		
		List<NameValuePair> postList = new ArrayList<NameValuePair>();
		for (String key : getParams.keySet()) {
			postList.add(new BasicNameValuePair(key, getParams.get(key)));
		}
		
		return requestPost(url, header,
				new UrlEncodedFormEntity(postList, "UTF-8"),
				timeout);
	}
	
	/**
	 * Sends entity as the body, or none when it is null. The timeout limits only connecting; zero
	 * or less keeps the library default.
	 */
	public static final InputStream requestPost(String url,
			HashMap<String, String> header,
			HttpEntity entity,
			int timeout)
					throws IOException, BadStatusException {

		BasicHttpParams params = new BasicHttpParams();
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}
		DefaultHttpClient client = new DefaultHttpClient(params);

		InputStream is = null;
		int statusCode = 0;

		HttpPost httpPost = new HttpPost(url);
			
		if (header != null) {
			for (String key : header.keySet()) {
				httpPost.addHeader(key, header.get(key));
			}
		}

		if (entity != null) {
			httpPost.setEntity(entity);
		}
		
		HttpResponse httpResponse = client.execute(httpPost);

		HttpEntity resEntity = httpResponse.getEntity();

		is = resEntity.getContent();

		// The body stream is taken before the status check so an error response's body reaches the
		// caller through the exception.
		statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != 200) {

			throw new BadStatusException(statusCode, is);
		}

		return is;
	}	
	
	/**
	 * Header entries become one OAuth Authorization header, and an empty header map adds none; the
	 * post map is form-encoded as in requestPost.
	 */
	public static final InputStream requestPostAuth( String url,  HashMap<String, String> header,  HashMap<String, String> post,  int timeout) 
			throws IOException, BadStatusException {
		
		BasicHttpParams params = new BasicHttpParams();
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}		
		DefaultHttpClient client = new DefaultHttpClient(params);
		
		HttpPost httpPost = new HttpPost(url);
		
		if( header != null ) {
			BufferedHeader buffHeader = getAuthHeader(header);

			if( buffHeader != null ) {
				httpPost.addHeader(buffHeader);
			}
		}
		
		if( post == null ) post = new HashMap<String, String>(); 
		List<NameValuePair> postList = new ArrayList<NameValuePair>();
		for (String key : post.keySet()) {
			postList.add(new BasicNameValuePair(key, post.get(key)));
		}
		
		httpPost.setEntity( new UrlEncodedFormEntity(postList, "UTF-8") );		
		
		HttpResponse httpResponse = client.execute(httpPost);
		HttpEntity resEntity = httpResponse.getEntity();
		
		InputStream is = resEntity.getContent();
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();		
		if (statusCode != 200) {
			
			throw new BadStatusException(statusCode, is);
		}
		
		return is;		
	}	
	
	/**
	 * A GET with no extra headers.
	 */
	public static final InputStream requestGet(String url, int timeout)
			throws IOException, BadStatusException {
		
		return requestGet(url, null, timeout);
	}

	public static final InputStream requestGet(String url,
			HashMap<String, String> header, int timeout) throws IOException,
			BadStatusException {
		
		BasicHttpParams params = new BasicHttpParams();
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}
		DefaultHttpClient client = new DefaultHttpClient(params);

		InputStream is = null;
		int statusCode = 0;
		HttpGet req = new HttpGet(url);
		
		if (header != null) {
			for (String key : header.keySet()) {
				req.addHeader(key, header.get(key));
			}
		}

		HttpResponse res = client.execute(req);

		HttpEntity resEntity = res.getEntity();

		is = resEntity.getContent();

		statusCode = res.getStatusLine().getStatusCode();
		// Both 200 and 100 count as success for GETs.
		if (statusCode != 200 && statusCode != 100) {
			throw new BadStatusException(statusCode, is);
		}

		return is;
	}
	
	/**
	 * Like requestGet, but the header map becomes one OAuth Authorization header.
	 */
	public static final InputStream requestGetAuth( String url,  HashMap<String, String> header, int timeout) 
			throws IOException, BadStatusException {
		BasicHttpParams params = new BasicHttpParams();
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}
		DefaultHttpClient client = new DefaultHttpClient(params);		
				
		HttpGet req = new HttpGet(url);
		
		if (header != null) {			
			BufferedHeader authHeader = getAuthHeader(header);
			
			req.addHeader(authHeader);
		}
		
		HttpResponse res = client.execute(req);

		HttpEntity resEntity = res.getEntity();

		InputStream is = resEntity.getContent();

		int statusCode = res.getStatusLine().getStatusCode();
		if (statusCode != 200 && statusCode != 100) {
			throw new BadStatusException(statusCode, is);
		}

		return is;		
	}
	
	/**
	 * Builds a raw "Authorization: OAuth" line listing every entry as key="value", joined by ", ",
	 * with each value percent-encoded by Uri.encode and keys left as given; order follows HashMap
	 * iteration. Each entry is prefixed with ", " and substring(2) drops the first one, so {token:
	 * "a b"} yields Authorization: OAuth token="a%20b". BufferedHeader splits name and value at
	 * the colon.
	 */
	private static BufferedHeader getAuthHeader( HashMap<String, String> header ) {
		String token = "Authorization: OAuth ";		
		StringBuffer sb = new StringBuffer();		
		
		for (String key : header.keySet()) {
			sb.append(", ");
			sb.append(key);
			sb.append("=");
			sb.append("\"");
			sb.append(Uri.encode(header.get(key)));
			sb.append("\"");
		}
		
		BufferedHeader authHeader = null;
		// Only an empty map leaves sb this short, and null is then returned.
		if( sb.length() > 2 ) {
			String fields = sb.substring(2);
			
			CharArrayBuffer cab = new CharArrayBuffer(token.length() + fields.length());
			cab.append(token);
			cab.append(fields);
			
			authHeader = new BufferedHeader(cab);
		}
		
		return authHeader;
	}	

	/**
	 * Same flow as the entity POST, sent as PUT.
	 */
	public static final InputStream requestPut(String url,
			HashMap<String, String> header,
			HttpEntity entity,
			int timeout)
					throws IOException, BadStatusException {

		BasicHttpParams params = new BasicHttpParams();
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}
		DefaultHttpClient client = new DefaultHttpClient(params);

		InputStream is = null;
		int statusCode = 0;

		HttpPut httpPut = new HttpPut(url);

		if (header != null) {
			for (String key : header.keySet()) {
				httpPut.addHeader(key, header.get(key));
			}
		}

		if (entity != null) {
			httpPut.setEntity(entity);
		}
		HttpResponse httpResponse = client.execute(httpPut);
		HttpEntity resEntity = httpResponse.getEntity();

		is = resEntity.getContent();

		statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != 200) {

			throw new BadStatusException(statusCode, is);
		}

		return is;
	}
	
	public static final InputStream requestDelete(String url,
			HashMap<String, String> header,
			StringEntity entity,
			int timeout)
					throws IOException, BadStatusException {

		BasicHttpParams params = new BasicHttpParams();
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}
		DefaultHttpClient client = new DefaultHttpClient(params);

		InputStream is = null;
		int statusCode = 0;

		HttpPost httpPost = new HttpPost(url);

		// The entity goes on the underlying POST before wrapping, and the wrapper takes it from
		// there.
		if (entity != null) {
			httpPost.setEntity(entity);
		}

		// a POST wrapped and relabelled as DELETE, so the request can carry a body
		EntityEnclosingRequestWrapper wrapper = null;
		try {
			wrapper = new EntityEnclosingRequestWrapper( httpPost );
			wrapper.setMethod("DELETE");
		} catch( ProtocolException e ) {
			e.printStackTrace();
		}

		if (header != null) {
			for (String key : header.keySet()) {
				wrapper.addHeader(key, header.get(key));
			}
		}

		HttpResponse httpResponse = client.execute(wrapper);
		HttpEntity resEntity = httpResponse.getEntity();
		// Prints the status line to standard output; a response without an entity leaves is null,
		// including inside the exception.
		System.out.println( httpResponse.getStatusLine() );
		is = resEntity != null ? resEntity.getContent() : null;

		statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != 200) {

			throw new BadStatusException(statusCode, is);
		}

		return is;
	}

	/**
	 * Signals a non-success status; the unread body stream it holds passes to whoever catches it,
	 * who should close it.
	 */
	public static class BadStatusException extends Exception {
		private static final long serialVersionUID = 1L;
		private int statusCode;
		private InputStream inputStream;

		public BadStatusException(int statusCode, InputStream is) {
			this.statusCode = statusCode;
			this.inputStream = is;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public InputStream getInputStream() {
			return inputStream;
		}
	}
}
