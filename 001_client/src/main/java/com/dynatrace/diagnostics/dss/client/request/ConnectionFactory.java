/*
 * Supplies the HttpURLConnection for a URL, so callers choose how connections are opened.
 */
package com.dynatrace.diagnostics.dss.client.request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ConnectionFactory {
    HttpURLConnection createConnection(URL url) throws IOException;
}
