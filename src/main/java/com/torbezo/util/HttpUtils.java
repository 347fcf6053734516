/*
 * Synchronous helpers that send one GET, POST, PUT or DELETE through Apache HttpClient and return
 * the response body stream. Each call builds a fresh DefaultHttpClient whose only configured
 * parameter is the connect timeout, set when timeout is positive. It then adds headers from a map,
 * executes the request, and checks the status. Any status other than 200 (GET also admits 100)
 * raises BadStatusException, which carries the body stream so the caller can read the error
 * response. Form overloads URL-encode a map as UTF-8, and the Auth variants fold a map into one
 * OAuth Authorization header via getAuthHeader.
 */
package com.torbezo.util;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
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
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * HTTP general utility class 
 */
public final class HttpUtils {
    /**
     * HTTP state error
     */
    public static class BadStatusException extends Exception {
        /**
         * The exception sets no message, so getMessage returns null. Its payload is the status
         * code and the unread response body.
         */
        private static final long serialVersionUID = 1L;
        private int statusCode;
        private InputStream inputStream;

        /**
         * Keeps the body stream open and unread so whoever catches the exception can inspect the
         * server's error response.
         */
        public BadStatusException(int statusCode, InputStream inputStream) {
            this.statusCode = statusCode;
            this.inputStream = inputStream;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }

    /**
     * HTTP POST
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      parameters application/x-www-form-urlencoded parameter
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestPost(String uri, HashMap<String, String> parameters, int timeout) throws IOException, BadStatusException {
        // A null map is treated as empty, which sends an empty form body.
        if (parameters == null)
            parameters = new HashMap<String, String>();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Iteration follows HashMap order, so the field order in the body is not the order in
        // which keys were put.
        for (String key : parameters.keySet())
            nameValuePairs.add(new BasicNameValuePair(key, parameters.get(key)));

        // Passing null headers means the entity overload adds none.
        return requestPost(uri, null, new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8), timeout);
    }

    /**
     * HTTP POST
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      header HTTP header (optional)
     *      parameters application/x-www-form-urlencoded parameter
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestPost(String uri, HashMap<String, String> header, HashMap<String, String> parameters, int timeout) throws IOException, BadStatusException {
        if (parameters == null)
            parameters = new HashMap<String, String>();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (String key : parameters.keySet())
            nameValuePairs.add(new BasicNameValuePair(key, parameters.get(key)));

        // Same encoding as above, but the caller's headers are forwarded.
        return requestPost(uri, header, new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8), timeout);
    }

    /**
     * HTTP POST
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      header HTTP header (optional)
     *      httpEntity HTTP entity
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestPost(String uri, HashMap<String, String> header, HttpEntity httpEntity, int timeout) throws IOException, BadStatusException {
        HttpParams httpParams = new BasicHttpParams();
        // Zero or negative keeps the library default. Only connecting is bounded, since no socket
        // read timeout is set.
        if (timeout > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        }

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(uri);
        if (header != null) {
            for (String key : header.keySet()) {
                httpPost.addHeader(key, header.get(key));
            }
        }
        // A null entity sends the POST without a body.
        if (httpEntity != null) {
            httpPost.setEntity(httpEntity);
        }

        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity entity = httpResponse.getEntity();

        // The body stream is taken before the status check so an error response body can travel in
        // the exception.
        InputStream inputStream = entity.getContent();
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Only 200 counts as success; a 201 or 204, for example, throws BadStatusException.
        if (statusCode != HttpStatus.SC_OK) {
            throw new BadStatusException(statusCode, inputStream);
        }

        return inputStream;
    }

    /**
     * HTTP POST oauth
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      header HTTP header (optional)
     *      parameters application/x-www-form-urlencoded parameter
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestPostAuth(String uri, HashMap<String, String> header, HashMap<String, String> parameters, int timeout) throws IOException, BadStatusException {
        // Builds its own client instead of delegating, because the header map becomes a single
        // OAuth header rather than one header per entry.
        HttpParams httpParams = new BasicHttpParams();
        if (timeout > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        }

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(uri);
        if (header != null) {
            // getAuthHeader returns null for an empty map, and then no Authorization header is
            // sent.
            Header authHeadr = getAuthHeader(header);
            if (authHeadr != null) {
                httpPost.addHeader(authHeadr);
            }
        }
        
        // Unlike the entity overload, this always attaches a form body, which is empty when
        // parameters is null or empty.
        if (parameters == null)
            parameters = new HashMap<String, String>();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (String key : parameters.keySet())
            nameValuePairs.add(new BasicNameValuePair(key, parameters.get(key)));

        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

        // execute blocks until the response arrives; redirects and retries follow the client's
        // default handlers.
        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity entity = httpResponse.getEntity();

        InputStream inputStream = entity.getContent();
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new BadStatusException(statusCode, inputStream);
        }

        return inputStream;
    }

    /**
     * HTTP GET
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestGet(String uri, int timeout) throws IOException, BadStatusException {
        // Delegates with no extra headers.
        return requestGet(uri, null, timeout);
    }

    /**
     * HTTP GET
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      header HTTP header (optional)
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestGet(String uri, HashMap<String, String> header, int timeout) throws IOException, BadStatusException {
        HttpParams httpParams = new BasicHttpParams();
        if (timeout > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        }

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // HttpGet carries no entity, so only the URI and headers are sent.
        HttpGet httpGet = new HttpGet(uri);
        if (header != null) {
            for (String key : header.keySet()) {
                httpGet.addHeader(key, header.get(key));
            }
        }

        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity entity = httpResponse.getEntity();

        InputStream inputStream = entity.getContent();

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // A final status of 100 Continue is accepted along with 200.
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CONTINUE) { // pass
                                                                                       // "100
                                                                                       // Continue"
            throw new BadStatusException(statusCode, inputStream);
        }

        return inputStream;
    }

    /**
     * Like requestGet, but the header map is folded into one OAuth Authorization header instead of
     * being sent entry by entry.
     */
    public static final InputStream requestGetAuth(String uri, HashMap<String, String> header, int timeout) throws IOException, BadStatusException {
        HttpParams httpParams = new BasicHttpParams();
        if (timeout > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        }

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(uri);
        if (header != null) {
            Header authHeadr = getAuthHeader(header);
            httpGet.addHeader(authHeadr);
        }

        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity entity = httpResponse.getEntity();

        InputStream inputStream = entity.getContent();

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CONTINUE) { // pass
            // "100
            // Continue"
            throw new BadStatusException(statusCode, inputStream);
        }

        return inputStream;
    }

    /**
     * Builds Authorization: OAuth k1="v1", k2="v2" from the map. Each value is percent-encoded
     * with Uri.encode but the keys are not, and pair order follows HashMap iteration. For {realm=a
     * b} the builder holds , realm="a%20b" and the header value becomes OAuth realm="a%20b".
     */
    private static BufferedHeader getAuthHeader(HashMap<String, String> authParams) {
        StringBuffer sbAuthHeader = new StringBuffer();
        String strTmp = "Authorization: OAuth ";
        for (String key : authParams.keySet()) {
            // Every pair gets a leading comma and space; the first two characters are dropped at
            // the end instead of tracking which pair comes first.
            sbAuthHeader.append(", ");
            sbAuthHeader.append(key);
            sbAuthHeader.append("=");
            sbAuthHeader.append("\"");
            sbAuthHeader.append(Uri.encode(authParams.get(key)));
            sbAuthHeader.append("\"");
        }

        BufferedHeader bufferedHeader = null;
        // An empty map leaves the builder empty, so the method returns null.
        if (sbAuthHeader.length() > 2) {
            // Capacity is the exact final length: the prefix plus the pairs, minus the stripped
            // leading comma and space.
            CharArrayBuffer buffer = new CharArrayBuffer(sbAuthHeader.length() - 2 + strTmp.length());
            buffer.append(strTmp);
            buffer.append(sbAuthHeader.substring(2));
            // BufferedHeader splits the text at its first colon, so the header name is
            // Authorization and the value is the OAuth part.
            bufferedHeader = new BufferedHeader(buffer);
        }
        return bufferedHeader;
    }

    /**
     * HTTP PUT
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      header HTTP header (optional)
     *      httpEntity HTTP entity 
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestPut(String uri, HashMap<String, String> header, HttpEntity httpEntity, int timeout) throws IOException, BadStatusException {
        // Same flow as the entity POST: an optional connect timeout, map headers, an optional
        // body, and only 200 accepted.
        HttpParams httpParams = new BasicHttpParams();
        if (timeout > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        }

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPut httpPut = new HttpPut(uri);
        if (header != null) {
            for (String key : header.keySet()) {
                httpPut.addHeader(key, header.get(key));
            }
        }
        if (httpEntity != null) {
            httpPut.setEntity(httpEntity);
        }

        HttpResponse httpResponse = httpClient.execute(httpPut);
        HttpEntity entity = httpResponse.getEntity();

        InputStream inputStream = entity.getContent();
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new BadStatusException(statusCode, inputStream);
        }

        return inputStream;
    }

    /**
     * HTTP DELETE
     * 
     * <pre>
     * INPUT:
     *      uri HTTP URL
     *      header HTTP header (optional)
     *      httpEntity HTTP entity 
     *      timeout request timeout (msec)
     * OUTPUT: 
     *      HTTP InputStream 
     * </pre>
     * 
     */
    public static final InputStream requestDelete(String uri, HashMap<String, String> header, StringEntity httpEntity, int timeout) throws IOException, BadStatusException {
        HttpParams httpParams = new BasicHttpParams();
        if (timeout > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        }

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // The DELETE is built by wrapping a POST, whose class can carry an entity, and renaming
        // the method; the library's HttpDelete accepts no body.
        EntityEnclosingRequestWrapper httpDelete = null;

        HttpPost httpPost = new HttpPost(uri);
        if (httpEntity != null) {
            httpPost.setEntity(httpEntity);
        }

        try {
            httpDelete = new EntityEnclosingRequestWrapper(httpPost);
            // setMethod changes only the method name sent in the request line. The URI, entity and
            // headers come from the wrapped POST.
            httpDelete.setMethod("DELETE");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

        // Headers go on the wrapper, which is the request actually executed.
        if (header != null) {
            for (String key : header.keySet()) {
                httpDelete.addHeader(key, header.get(key));
            }
        }

        HttpResponse httpResponse = httpClient.execute(httpDelete);
        HttpEntity entity = httpResponse.getEntity();

        // Writes the status line to standard output on every call.
        System.out.println(httpResponse.getStatusLine());

        // Unlike the other methods, a response without an entity yields a null stream, which is
        // returned on 200 or placed in the exception.
        InputStream inputStream = entity != null ? entity.getContent() : null;
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Only 200 counts as success, so a 204 No Content reply to a DELETE throws
        // BadStatusException.
        if (statusCode != HttpStatus.SC_OK) {
            throw new BadStatusException(statusCode, inputStream);
        }

        return inputStream;
    }
}
