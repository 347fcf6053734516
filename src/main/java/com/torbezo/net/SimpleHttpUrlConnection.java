/*
 * Opens an HttpURLConnection to a URL in the constructor, optionally setting the method and
 * sending a body there, and openStreamToString then reads the reply. The body is written before
 * any response is read, so construction has to finish before openStreamToString is called. Only a
 * 200 reply yields text, and the connection is disconnected after the whole body has been read.
 */
package com.torbezo.net;

import com.torbezo.util.HttpUtils.BadStatusException;
import com.torbezo.zimly.ZimlyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleHttpUrlConnection {
	
	private URL mURL = null;
	private HttpURLConnection mHttpURLConnection = null;
	
	/**
	 * A null method leaves the connection's default method in place, and only a method containing
	 * POST enables output. The body is encoded with the platform default charset.
	 */
	public SimpleHttpUrlConnection(String aUrl, String aMethod, String aBody) throws IOException {
		mURL = new URL(aUrl);
		mHttpURLConnection = (HttpURLConnection)mURL.openConnection();
		mHttpURLConnection.setDoInput(true);
		if(aMethod != null) {
			mHttpURLConnection.setRequestMethod(aMethod);
			if(aMethod.contains("POST")) {
				mHttpURLConnection.setDoOutput(true);
			}
		}
		if(aBody != null) {
			mHttpURLConnection.getOutputStream().write(aBody.getBytes());
			mHttpURLConnection.getOutputStream().flush();
			mHttpURLConnection.getOutputStream().close();
		}
		
	}
	
    public final String openStreamToString()
    throws IOException, BadStatusException {
    	int tStatusCode = mHttpURLConnection.getResponseCode();
    	// Any status but 200, other 2xx codes included, throws BadStatusException before the body
    	// is touched.
    	switch(tStatusCode) {
    	case 200:
    		break;
    	default:
    		throw new BadStatusException(tStatusCode, null);
    	}
    	
    	InputStream tIn =
    		new BufferedInputStream(mHttpURLConnection.getInputStream());
    	char[] cbuf = new char[4096];
    	int r;
    	BufferedReader lReader = new BufferedReader(new InputStreamReader(tIn));
    	StringBuffer lBuf = new StringBuffer();
    	//read returns -1 at the end of the stream
    	while((r=lReader.read(cbuf))>=0) {
    		lBuf.append(cbuf,0,r);
    	}
    	mHttpURLConnection.disconnect();
    	ZimlyLog.d("httputil", "connection disclosed for "+mURL.toString());
    	return lBuf.toString();
    }
}
