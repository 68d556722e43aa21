/*
 * Base for every DSS REST call: a subclass fixes the HTTP method and stores urlPath in its
 * constructor, and its execute calls fetchData with a fresh response object. fetchData joins the
 * command's server with urlPath and asks the injected ConnectionFactory for a connection. It sets
 * the content type, method and Basic credentials, streams the file first when the request is an
 * UploadRequest, then records status, body, headers or error text on the response and disconnects.
 * The connection field is shared state written by prepareConnection and read by fetchData, so one
 * instance serves one call at a time. Loading the class once installs JVM-wide HTTPS defaults.
 */
package com.dynatrace.diagnostics.dss.client.request;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.dynatrace.diagnostics.dss.client.response.AbstractResponse;
import com.dynatrace.diagnostics.dss.common.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

public abstract class AbstractRequest {
	protected static final String HTTP_GET = "GET";
	protected static final String HTTP_PUT = "PUT";
	protected static final String HTTP_DELETE = "DELETE";
	protected static final String HTTP_HEAD = "HEAD";

	protected static final String SLASH = "/";
	protected static final String SYMBOLFILES = "symbolfiles";
	protected static final String APPS = SLASH + "apps" + SLASH;
	protected static final String VERSIONS = SLASH + "versions" + SLASH;
	protected static final String BUILDS = SLASH + "builds" + SLASH;
	protected static final String TIME = SLASH + "time" + SLASH;

	protected static final String GENERAL_ERROR = "\nAn error occurred while processing the command %s with URL %s.\n";
	protected static final String URL_ERROR = "\nAn error occurred while parsing URL %s\n";
	protected static final String IO_ERROR = "\nAn IO error occurred while processing command %s with URL %s.\n";
	protected static final String UPLOAD_ERROR = "\nAn error occurred while uploading file %s to URL %s.\n";
	protected static final String AUTH_ERROR = "\nAn error occurred while authenticating user '%s'.  Please check your username and password and try again.\n";

	protected static final String VERSIONS_OLDER_THAN = "?versionsOlderThan=%s";

	protected final String requestMethod;
	protected final Command command;
	/**
	 * Path below the server root, set by each subclass constructor; it may carry a query string,
	 * as the delete path does.
	 */
	protected String urlPath;
	/**
	 * Package-visible and written by getConnection; left unchanged when URL parsing or opening
	 * fails.
	 */
	HttpURLConnection connection = null;
	private final ConnectionFactory connectionFactory;

	protected AbstractRequest(Command command, String method, ConnectionFactory connectionFactory) {
		this.command = command;
		requestMethod = method;
		this.connectionFactory = connectionFactory;
	}

	static {
		// Runs once when the class is first loaded, before any subclass instance exists, so even a
		// help request changes the process-wide HTTPS defaults.
		configureSsl();
	}
	
	public abstract AbstractResponse execute() throws MalformedURLException, IOException;

	protected HttpURLConnection getConnection(URL url) throws IOException {

		connection = connectionFactory.createConnection(url);
		// Zip uploads are sent as application/zip; every other request, including non-zip uploads,
		// declares UTF-8 plain text.
		if (command.isUpload() && command.isZipFile()) {
			connection.setRequestProperty("Content-Type", "application/zip");
		} else {
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
		}
		connection.setRequestMethod(requestMethod);
		// Basic auth: username and password are joined by a colon and Base64 encoded, so user and
		// pass are sent as the encoding of "user:pass".
		connection.setRequestProperty("Authorization",
				"Basic " + new String(Base64.encodeBase64((command.getUsername() + ":" + command.getPassword()).getBytes())));

		return connection;
	}

	protected URL getUrl(String strUrl) throws MalformedURLException {
		return new URL(strUrl);
	}

	protected void prepareConnection(AbstractResponse response) {
		String strUrl = command.getServer() + urlPath;

		try {
			URL url = getUrl(strUrl);
			// Failures are only recorded as error text; the caller goes on with whatever
			// connection the field held before.
			connection = getConnection(url);
		} catch (MalformedURLException e) {
			response.addErrorText(String.format(URL_ERROR, getUrlPath()));
		} catch (IOException e) {
			response.addErrorText(String.format(IO_ERROR, command.getOp(), getUrlPath()));
		}
	}

	protected void fetchData(AbstractResponse response) {
		prepareConnection(response);

		BufferedInputStream in = null;
		StringBuilder sbResponse = new StringBuilder();

		// uploads have to be handled differently than the other operations
		// because
		// we're writing an output stream here
		if (this instanceof UploadRequest) {
			// The file body has to be written before the response code is read, because reading it
			// sends the request; an upload failure is recorded, but the reply is still read.
			try {
				((UploadRequest) this).uploadFile(connection);
			} catch (Exception e) {
				response.addErrorText(String.format(UPLOAD_ERROR, command.getFile().getAbsolutePath(), getUrlPath()));
			}
		}

		try {
			// If preparation failed on the first call the connection is still null, so this throws
			// and the catch below adds the IO error plus the exception text.
			response.setResponseCode(connection.getResponseCode());
			response.setResponseMessage(connection.getResponseMessage());
			// Only 200 reads a body; 204 keeps the headers instead, 401 gets the credentials
			// message naming the user, and any other code gets the general error.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedInputStream(connection.getInputStream());
				sbResponse = Utility.copyInStreamBuffer(in);
				response.setResponseBody(sbResponse.toString());
			} else if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				response.setResponseHeaders(connection.getHeaderFields());
			} else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				response.addErrorText(String.format(AUTH_ERROR, command.getUsername()));
			} else {
				response.addErrorText(String.format(GENERAL_ERROR, command.getOp(), getUrlPath()));
			}

		} catch (Exception e) {
			response.addErrorText(String.format(IO_ERROR, command.getOp(), command.getServer() + urlPath));
			response.addErrorText("\n" + e.toString() + "\n");
		} finally {
			// the connection stays null when the URL could not be parsed or opened
			if (connection != null) {
				// Runs on every path so the connection is released even after an error.
				connection.disconnect();
			}
		}
	}

	public String getUrlPath() {
		return command.getServer() + urlPath;
	}

	/**
	 * Encodes the url so it can be passed to the DSS server
	 * 
	 * @param url
	 *            the url to encode
	 * @return the encoded url
	 */
	protected String encode(String url) {
		// Falls back to the raw value if the charset is rejected; URLEncoder uses form encoding,
		// so My App becomes My+App.
		String encoded = null;
		try {
			encoded = URLEncoder.encode(url, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			System.err.println("Error encoding url " + url);
			encoded = url;
		}
		return encoded;
	}
	
    /**
     * Builds a trust manager and a hostname verifier that forward every check to the JVM defaults,
     * and installs them as defaults for all later HTTPS connections in the process.
     */
    private static void configureSsl() {
        // certificates are checked against the JVM's default trust store, host names by the default checks
        final X509TrustManager defaultTrust;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first manager from the default algorithm is taken as the X509 one; if any lookup
            // fails, nothing is installed and the existing defaults remain.
            defaultTrust = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return;
        }
        // Captured before replacement so the new verifier delegates to the previous one instead of
        // to itself.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        TrustManager[] trustDefault = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrust.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrust.getAcceptedIssuers();
                }
            }
        };

        try {
            // prepare the SSL context
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustDefault, new SecureRandom());
            // Affects every HttpsURLConnection opened afterwards in this JVM, not only the ones
            // made here.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            // prepare the hostname verifier
            HostnameVerifier verifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return defaultVerifier.verify(hostname, sslSession);
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }	
}
