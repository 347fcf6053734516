/*
 * A generic AsyncTaskLoader that pairs an HTTP request with a JSONParser. loadInBackground first
 * asks the parser for cached data. Only when that is null does it send the request, pass the
 * response text to parse and return getData. A malformed URL, an I/O error or a bad status makes
 * the load return null.
 */
package com.torbezo.zimly.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.torbezo.net.SimpleHttpUrlConnection;
import com.torbezo.util.HttpUtils.BadStatusException;

import java.io.IOException;
import java.net.MalformedURLException;

public class KpopHttpJsonLoader<T> extends AsyncTaskLoader<T> {

	/**
	 * Parsers keep their own results: parse fills internal state, getData returns it, and
	 * getDataFromCache returns null when a network fetch is needed.
	 */
	public static interface JSONParser<T> {
		void parse(String jsonString);
		T getData();
		T getDataFromCache();
	}


	private final String mRequestURL, mMethod, mParameterString;
	private volatile boolean mIsDataInvalidated = true;
	private final JSONParser<T> mJSONParser;
	private T mParsedData;




	public KpopHttpJsonLoader(Context context, String url, String method, String param, JSONParser<T> parser) {
		super(context);
		mRequestURL = url;
		mMethod = method;
		mParameterString = param;
		mJSONParser = parser;
	}



	public KpopHttpJsonLoader(Context context, String url, String param, JSONParser<T> parser) {
		this(context, url, "GET", param, parser);
	}



	@Override
	public T loadInBackground() {
		T ret = mJSONParser.getDataFromCache();

		if(ret == null) {
			try {
				final SimpleHttpUrlConnection conn = new SimpleHttpUrlConnection(mRequestURL,
						mMethod, mParameterString);
				final String output = conn.openStreamToString();

				if(mJSONParser == null) {
					return null;
				}

				mJSONParser.parse(output);

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (BadStatusException e) {
				e.printStackTrace();
				return null;
			}


			// Only a network result is kept for redelivery. A cache hit leaves the flag true, so
			// the next start loads again.
			mIsDataInvalidated = false;
			mParsedData = mJSONParser.getData();
			ret = mParsedData;
		}

		return ret;
	}




	@Override
	protected void onStartLoading() {
		if(mIsDataInvalidated)
			forceLoad();
		else
			deliverResult(mParsedData);
	}


}
