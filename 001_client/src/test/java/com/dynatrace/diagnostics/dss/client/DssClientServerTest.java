/*
 * Exercises the client end to end. Each test starts a DssServer on a free port over a fresh data
 * folder whose conf/dss.properties holds the credentials u and p. It then runs DssMain.main or the
 * Ant task against that server and checks the text the client prints. Standard output and error
 * are redirected into byte buffers in start and restored in stop, and run clears only the output
 * buffer, so error text builds up across calls within one test. Several tests depend on earlier
 * calls in the same method, such as uploads that later lists and deletes count.
 */
package com.dynatrace.diagnostics.dss.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dynatrace.diagnostics.dss.client.command.Command;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dss.server.DssServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the client's commands and its Ant task against the DSS server stand-in on a free port. */
public class DssClientServerTest {

	/**
	 * Gives each test its own folder for the server data and the upload files, removed after the
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test object is built, so stop can put back the JVM-wide streams that start
	 * replaces.
	 */
	private final PrintStream oldOut = System.out;
	private final PrintStream oldErr = System.err;
	/**
	 * Collect what the client prints; run resets out before each call, while err is never reset.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * start sets both fields; untrustedCertificateIsRefused swaps url for an HTTPS address for
	 * that one test.
	 */
	private HttpServer server;
	private String url;

	@Before
	public void start() throws Exception {
		// The server reads its credentials from conf/dss.properties in the data folder, and these
		// must match the username and password that run passes.
		File data = tmp.newFolder("data");
		new File(data, "conf").mkdir();
		Files.write(new File(data, "conf/dss.properties").toPath(), "username=u\npassword=p\n".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which is read back from the server address to
		// build url.
		server = DssServer.start(0, data);
		url = "http://localhost:" + server.getAddress().getPort();
		// Redirected after the server has started, so the buffers hold only output from the test's
		// own calls; autoflush keeps them current for each assertion.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void stop() {
		System.setOut(oldOut);
		System.setErr(oldErr);
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Prefixes every call with server, username and password, so tests pass only the flag and its
	 * options. wrongPasswordIsReported relies on a later password= argument taking the place of
	 * this one. Returns only what this one call printed to standard output.
	 */
	private String run(String... args) throws Exception {
		out.reset();
		String[] all = new String[args.length + 3];
		all[0] = "server=" + url;
		all[1] = "username=u";
		all[2] = "password=p";
		System.arraycopy(args, 0, all, 3, args.length);
		DssMain.main(all);
		return out.toString();
	}

	/**
	 * Writes the text as UTF-8 to a new temporary file and returns its absolute path for a -file=
	 * argument; newFile fails on a name already used in the folder.
	 */
	private String file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getAbsolutePath();
	}

	@Test
	public void statusAndInfo() throws Exception {
		// The expected text spans two lines joined by \n, so the match depends on the client
		// ending its lines that way.
		assertTrue(run("-status").contains("Operation status: 1\nDSS Server Status: DSS Service running"));
		run("-file=" + file("m.txt", "a -> b:\n"), "os=android", "appname=A", "version=1");
		String info = run("-info");
		assertTrue(info, info.contains("Desymbolication Server Version 1.0.0"));
		assertTrue(info, info.contains("Symbol file count: 1\tStorage Quota: "));
		// After one upload of the 8-byte mapping text, used storage is 8 / 1024 = 0.0078 KiB,
		// printed rounded to three decimals as 0.008.
		assertTrue(info, info.contains("Storage Used: 0.008 KiB"));
	}

	@Test
	public void uploadAndList() throws Exception {
		// The mapping text is 12 ASCII bytes, so the reported Bytes Uploaded equals its character
		// count.
		assertTrue(run("-file=" + file("mapping.txt", "com.A -> a:\n"), "os=android", "appname=My App", "version=1.0")
				.contains("Bytes Uploaded: 12"));
		// A zip with a single 4-byte entry; the reported 4 shows that the entry's content, not the
		// size of the archive, is what gets counted.
		File zip = tmp.newFile("app.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("App.dSYM"));
			z.write("dsym".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(run("-file=" + zip, "os=iOS", "appname=App", "version=2", "uuid=U-1", "buildtime=1480000000")
				.contains("Bytes Uploaded: 4"));

		assertTrue(run("-list").contains("Total files: 2"));
		String android = run("-list", "os=android");
		// The list is a table of space-padded columns: app name (here containing a blank),
		// version, OS and length. (?s) lets .* run across lines up to the closing total.
		assertTrue(android, android.matches("(?s).*\nMy App +1\\.0 +android +12 .*Total files: 1\\s*"));
		String ios = run("-list", "os=ios", "appname=App", "version=2");
		// The row shows ios for an upload sent as iOS. Its last two columns are the build time and
		// the uuid given at upload.
		assertTrue(ios, ios.matches("(?s).*\nApp +2 +ios +4 .* 1480000000 +U-1\n.*Total files: 1\\s*"));
		// A filter on a version that was never uploaded matches nothing instead of failing.
		assertTrue(run("-list", "os=ios", "appname=App", "version=3").contains("Total files: 0"));
	}

	@Test
	public void deleteVersionAndOlderVersions() throws Exception {
		String f = file("m.txt", "a -> b:\n");
		// As strings, 1.9 sorts after 1.10, so deleting versions older than 1.10 would remove
		// nothing. Removing exactly one file shows that versions are compared by their numeric
		// parts.
		for (String v : new String[] { "1.9", "1.10", "2.0" }) {
			run("-file=" + f, "os=android", "appname=A", "version=" + v);
		}
		assertTrue(run("-delete", "os=android", "appname=A", "versionsOlderThan=1.10").contains("Files Deleted: 1"));
		assertTrue(run("-delete", "os=android", "appname=A", "version=2.0").contains("Files Deleted: 1"));
	}

	@Test
	public void antTaskUploadsAndFailsTheBuildOnError() throws Exception {
		// The task must be bound to an initialised Project before execute is called.
		Project project = new Project();
		project.init();
		DssUploaderTask task = new DssUploaderTask();
		task.setProject(project);
		task.setServer(url);
		task.setUsername("u");
		task.setPassword("p");
		task.setAppname("A");
		task.setVersion("3");
		// No os is set, yet the later list finds the upload under android. The 8 bytes are the
		// length of the mapping text.
		task.setFile(file("m.txt", "a -> b:\n"));
		task.execute();
		assertTrue(out.toString().contains("Bytes Uploaded: 8"));
		assertTrue(run("-list", "os=android", "appname=A", "version=3").contains("Total files: 1"));

		// The same task instance is reused with only the password changed. In the task, an
		// authentication failure surfaces as a BuildException instead of printed text.
		task.setPassword("wrong");
		try {
			task.execute();
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("An error occurred while authenticating user 'u'"));
		}
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		// From the command line the same failure is printed together with the HTTP 401 code, not
		// thrown.
		String result = run("-list", "password=wrong");
		assertTrue(result, result.contains("An error occurred while authenticating user 'u'"));
		assertTrue(result, result.contains("HTTP Response code: 401"));
	}

	@Test
	public void passwordKeepsItsEqualsSigns() throws Exception {
		// The value of an argument is everything after its first '=', so a password that itself
		// contains '=' survives whole; a null second argument is accepted.
		Command command = Command.processArgs(new String[] { "server=" + url, "username=u", "password=a=b", "-list" }, null);
		assertEquals("a=b", command.getPassword());
	}

	@Test
	public void untrustedCertificateIsRefused() throws Exception {
		// Generates a self-signed RSA key pair with the keytool of the running JDK for the HTTPS
		// server below.
		File keys = new File(tmp.getRoot(), "keys.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "s",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret")
				.inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the defaults; a server needs only the
		// key managers.
		context.init(kmf.getKeyManagers(), null, null);
		// The HTTPS server has no handlers, because the client must fail during the handshake
		// before any request would be served.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.start();
		try {
			// url is changed for this test only; JUnit builds a new test object, and start a new
			// url, for each test.
			url = "https://localhost:" + https.getAddress().getPort();
			String result = run("-status");
			assertTrue(result, result.contains("javax.net.ssl.SSLHandshakeException"));
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void invalidArgumentsSendNoRequest() throws Exception {
		// A delete without a version is rejected by processArgs itself, which returns null and
		// writes the reason to standard error, so no request is sent.
		String[] delete = { "server=" + url, "username=u", "password=p", "-delete", "os=android", "appname=A" };
		assertNull(Command.processArgs(delete, null));
		assertTrue(err.toString().contains("The -delete flag requires an operating system, appname, and app version."));

		File missing = new File(tmp.getRoot(), "missing.txt");
		// A missing file and an empty file both fail validation: the usage text is printed and
		// standard error names the file.
		assertTrue(run("-file=" + missing, "os=android", "appname=A", "version=1").contains("SYNOPSIS"));
		assertTrue(run("-file=" + file("empty.txt", ""), "os=android", "appname=A", "version=1").contains("SYNOPSIS"));
		assertTrue(err.toString().contains("File " + missing + " does not exist or is not accessible."));
		assertTrue(err.toString().contains("empty.txt does not exist or is not accessible."));
		// The final list shows that neither rejected upload reached the server.
		assertTrue(run("-list").contains("Total files: 0"));
	}
}
