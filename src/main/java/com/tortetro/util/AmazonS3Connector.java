/*
 * Uploads image bytes to one fixed S3 bucket and returns the object's public URL, reusing an
 * object that already exists. stageImageResource builds the URL and probes it with checkExists. It
 * sends a signed PUT only when the probe fails, with encryptHmacSHA1 supplying the signature. Null
 * data returns the default image URL without touching the network, and a failed upload returns
 * null.
 */
package com.tortetro.util;

import android.util.Base64;

import com.torbezo.lib.util.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AmazonS3Connector {
  private static final String API_URL = "s3.amazonaws.com";
  private static final String BUCKET_NAME = "staging-resources";
  private static final String DEFAULT_IMAGE_NAME = "default_image";
  private static final String ACCESS_KEY = "YOUR_ACCESS_KEY";
  private static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";

  public static String stageImageResource(String imagePath, byte[] data) {
    String url;

    // A null payload maps to the default image object, so callers always get a URL for that case.
    if (data == null)
      return String.format("http://%s.%s/%s", BUCKET_NAME, API_URL, DEFAULT_IMAGE_NAME);

    url = String.format("http://%s.%s/%s", BUCKET_NAME, API_URL, imagePath);
    // The probe and the upload share this client, so the connection left open by checkExists can
    // serve the PUT.
    DefaultHttpClient httpClient = new DefaultHttpClient();
    if (checkExists(url, httpClient)) {
      return url;
    }

    // The single currDate value goes into both the x-amz-date header and the string to sign, so
    // the two always match.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss Z", Locale.US);
    String currDate = simpleDateFormat.format(new Date());
    DebugLogger.d("stageImageResource", currDate + " " + data.length);

    // The string to sign is the verb, an empty Content-MD5, the content type, an empty Date
    // (x-amz-date is sent instead), the amz headers and then /bucket/key. Each part must match a
    // header added below, or the server rejects the signature.
    String stringToSign = String.format("PUT\n\n%s\n\n%s\n%s\n/%s/%s", "image/jpeg", "x-amz-acl:public-read", "x-amz-date:" + currDate, BUCKET_NAME, imagePath);
    String signature = encryptHmacSHA1(ACCESS_KEY_SECRET, stringToSign);
    HttpPut put = new HttpPut(url);
    put.addHeader("x-amz-acl", "public-read");
    put.addHeader("x-amz-date", currDate);
    put.addHeader("Content-Type", "image/jpeg");
    put.addHeader("Authorization", String.format("AWS %s:%s", ACCESS_KEY, signature));
    put.setEntity(new ByteArrayEntity(data));
    try {
      HttpResponse response = httpClient.execute(put);
      int resCode = response.getStatusLine().getStatusCode();
      InputStream is = response.getEntity().getContent();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String read;
      // The response body is only read and logged; the status code alone decides the result.
      while ((read = br.readLine()) != null) {
        DebugLogger.d("stageImageResource", read);
      }
      // Only 200 counts as success; any other status falls through to return null.
      if (resCode == HttpStatus.SC_OK) {
        return url;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  private static boolean checkExists(String url, DefaultHttpClient httpClient) {
    HttpGet get = new HttpGet(url);
    // Asking for bytes 0-0 fetches at most one byte of an existing object, so the check stays
    // cheap even for large images.
    get.addHeader("Range", "bytes=0-0");
    get.addHeader("Connection", "Keep-Alive");

    try {
      HttpResponse response = httpClient.execute(get);
      int resCode = response.getStatusLine().getStatusCode();
      // The body is drained so the kept-alive connection can be reused by the following PUT.
      response.getEntity().consumeContent();
      // A server that ignores Range answers 200 instead of 206, so both codes mean the object
      // exists.
      if (resCode == HttpStatus.SC_OK || resCode == HttpStatus.SC_PARTIAL_CONTENT) {
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Returns the Base64 HMAC-SHA1 of baseString, or null if the algorithm or key is rejected.
   * NO_WRAP keeps the value on one line for the Authorization header. Both strings are turned to
   * bytes with the platform default charset.
   */
  private static String encryptHmacSHA1(String key, String baseString) {
    String signature = null;
    try {
      SecretKey secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(secretKey);
      byte[] hmacBytes = mac.doFinal(baseString.getBytes());
      signature = new String(Base64.encode(hmacBytes, Base64.NO_WRAP));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }

    return signature;
  }
}
