/*
 * Stands in for the monitoring agent's okhttp3 callback class: exactly the static methods that
 * HttpTargetFilter and OkHttpCallbackListeners inject. Each logs the call; enqueue and execute
 * take the place of the app's own call, so they also make it.
 */
package com.dynatrace.android.callback;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class OkCallback {

	public static void enqueue(Call call, okhttp3.Callback callback) {
		Log.i("OkCallback", "enqueue " + call.request());
		call.enqueue(callback);
	}

	public static Response execute(Call call) throws IOException {
		Log.i("OkCallback", "execute " + call.request());
		return call.execute();
	}

	public static void onFailure_ENTER(Call call, IOException e) {
		Log.i("OkCallback", "onFailure_ENTER " + call.request() + " " + e);
	}

	public static void onFailure_EXIT() {
		Log.i("OkCallback", "onFailure_EXIT");
	}

	public static void onResponse_ENTER(Call call, Response response) {
		Log.i("OkCallback", "onResponse_ENTER " + call.request() + " " + response);
	}

	public static void onResponse_EXIT() {
		Log.i("OkCallback", "onResponse_EXIT");
	}
}
