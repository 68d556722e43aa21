/*
 * Runs one GET on the given URL when started on a thread. It opens the response body only on
 * status 200 and closes it unread. I/O failures are printed, not thrown.
 */
package com.example.sample;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A web request through HttpURLConnection. */
public class Loader implements Runnable {

	private final String url;

	public Loader(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() == 200) {
				InputStream in = connection.getInputStream();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
