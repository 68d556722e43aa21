/*
 * Stands in for the monitoring agent's Callback class: exactly the static methods that the
 * instrumentation injects (LifecycleMethodInjector, ListenerHooks, OkHttpCallbackListeners,
 * HttpTargetFilter). Each logs the call; where the injected call replaces the app's own call
 * (stream, response code, execute), it also makes that call and returns its result.
 */
package com.dynatrace.android.callback;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class Callback {

	// Lifecycle methods of activities (LifecycleMethodInjector, ActivityClassFilter.LIFECYCLE_METHODS)

	public static void onCreate(Activity activity) {
		Log.i("Callback", "onCreate " + activity);
	}

	public static void onPostCreate(Activity activity) {
		Log.i("Callback", "onPostCreate " + activity);
	}

	public static void onStart(Activity activity) {
		Log.i("Callback", "onStart " + activity);
	}

	public static void onRestart(Activity activity) {
		Log.i("Callback", "onRestart " + activity);
	}

	public static void onResume(Activity activity) {
		Log.i("Callback", "onResume " + activity);
	}

	public static void onPostResume(Activity activity) {
		Log.i("Callback", "onPostResume " + activity);
	}

	public static void onPause(Activity activity) {
		Log.i("Callback", "onPause " + activity);
	}

	public static void onStop(Activity activity) {
		Log.i("Callback", "onStop " + activity);
	}

	public static void onDestroy(Activity activity) {
		Log.i("Callback", "onDestroy " + activity);
	}

	public static void onCreate(Application application) {
		Log.i("Callback", "onCreate " + application);
	}

	// Listener entry and exit (ListenerHooks, OkHttpCallbackListeners)

	public static void onClick_ENTER(View view) {
		Log.i("Callback", "onClick_ENTER " + view);
	}

	public static void onClick_EXIT() {
		Log.i("Callback", "onClick_EXIT");
	}

	public static void onItemClick_ENTER(View view, int position) {
		Log.i("Callback", "onItemClick_ENTER " + view + " " + position);
	}

	public static void onItemClick_EXIT() {
		Log.i("Callback", "onItemClick_EXIT");
	}

	public static void onItemSelected_ENTER(View view, int position) {
		Log.i("Callback", "onItemSelected_ENTER " + view + " " + position);
	}

	public static void onItemSelected_EXIT() {
		Log.i("Callback", "onItemSelected_EXIT");
	}

	public static void onMenuItemClick_ENTER(Object item) {
		Log.i("Callback", "onMenuItemClick_ENTER " + item);
	}

	public static void onMenuItemClick_EXIT() {
		Log.i("Callback", "onMenuItemClick_EXIT");
	}

	public static void onOptionsItemSelected_ENTER(Object item) {
		Log.i("Callback", "onOptionsItemSelected_ENTER " + item);
	}

	public static void onOptionsItemSelected_EXIT() {
		Log.i("Callback", "onOptionsItemSelected_EXIT");
	}

	public static void onPageSelected_ENTER(int position) {
		Log.i("Callback", "onPageSelected_ENTER " + position);
	}

	public static void onPageSelected_EXIT() {
		Log.i("Callback", "onPageSelected_EXIT");
	}

	public static void onRefresh_ENTER() {
		Log.i("Callback", "onRefresh_ENTER");
	}

	public static void onRefresh_EXIT() {
		Log.i("Callback", "onRefresh_EXIT");
	}

	public static void handleResponse_ENTER(ResponseHandler<?> handler, HttpResponse response) {
		Log.i("Callback", "handleResponse_ENTER " + handler + " " + response);
	}

	public static void handleResponse_EXIT(ResponseHandler<?> handler, HttpResponse response) {
		Log.i("Callback", "handleResponse_EXIT " + handler + " " + response);
	}

	// Web requests (HttpTargetFilter); the injected call takes the place of the app's call

	public static void openConnection(URLConnection connection) {
		Log.i("Callback", "openConnection " + connection);
	}

	public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
		Log.i("Callback", "getInputStream " + connection);
		return connection.getInputStream();
	}

	public static OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
		Log.i("Callback", "getOutputStream " + connection);
		return connection.getOutputStream();
	}

	public static int getResponseCode(HttpURLConnection connection) throws IOException {
		Log.i("Callback", "getResponseCode " + connection);
		return connection.getResponseCode();
	}

	public static InputStream getInputStream(URLConnection connection) throws IOException {
		Log.i("Callback", "getInputStream " + connection);
		return connection.getInputStream();
	}

	public static OutputStream getOutputStream(URLConnection connection) throws IOException {
		Log.i("Callback", "getOutputStream " + connection);
		return connection.getOutputStream();
	}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
		Log.i("Callback", "execute " + request.getURI());
		return client.execute(request);
	}

	public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request) throws IOException {
		Log.i("Callback", "execute " + target);
		return client.execute(target, request);
	}

	public static Object execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<?> handler) throws IOException {
		Log.i("Callback", "execute " + target);
		return client.execute(target, request, handler);
	}

	public static Object execute(HttpClient client, HttpUriRequest request, ResponseHandler<?> handler) throws IOException {
		Log.i("Callback", "execute " + request.getURI());
		return client.execute(request, handler);
	}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context) throws IOException {
		Log.i("Callback", "execute " + request.getURI());
		return client.execute(request, context);
	}

	public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		Log.i("Callback", "execute " + target);
		return client.execute(target, request, context);
	}

	public static Object execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<?> handler, HttpContext context) throws IOException {
		Log.i("Callback", "execute " + target);
		return client.execute(target, request, handler, context);
	}

	public static Object execute(HttpClient client, HttpUriRequest request, ResponseHandler<?> handler, HttpContext context) throws IOException {
		Log.i("Callback", "execute " + request.getURI());
		return client.execute(request, handler, context);
	}

	public static void newInstance(HttpRequestBase request) {
		Log.i("Callback", "newInstance " + request);
	}

	public static void newInstance(HttpURLConnection connection) {
		Log.i("Callback", "newInstance " + connection);
	}

	// Cookie restoration after CookieManager remove calls (MethodCallInstrumenter)

	public static void restoreCookies() {
		Log.i("Callback", "restoreCookies");
	}
}
