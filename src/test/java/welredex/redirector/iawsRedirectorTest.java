/*
 * Runs the iawsRedirector servlet in an embedded Jetty server, reading a config file written to a
 * temporary folder that names Backend echo servers. Each test sends HTTP requests through it and
 * asserts on what those servers echo back: the first line names the server that answered, and the
 * header lines and body are the ones the redirector forwarded. The fields jetty, port and backends
 * hold the running servers, and stop() closes them after each test. Start the redirector before
 * calling request, which reads port.
 */
package welredex.redirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The redirector hosted as web.xml hosts it, at /redirector/*, in front of
// the stand-in servers of stubs/.
public class iawsRedirectorTest {
	/**
	 * Each test gets a fresh directory for its config files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by host(); stop() checks it for null because a test may fail before hosting.
	 */
	private Server jetty;
	private int port;
	/**
	 * Every server made by backend() is added here so stop() closes it.
	 */
	private List<Backend> backends = new ArrayList<Backend>();

	/**
	 * Status, body (read from the input or error stream) and the first Set-Cookie header of one
	 * response.
	 */
	private static class Answer {
		int status;
		String body;
		String setCookie;

		// the name of the server that answered, from the echo's first line
		String server() {
			// For a body of "iaws1 GET /app/x\n..." this returns "iaws1"; an empty body gives ""
			// instead of calling substring with an end of -1.
			return body.length() == 0 ? "" : body.substring(0, body.indexOf(' '));
		}
	}

	@After
	public void stop() throws Exception {
		if ( jetty != null ) jetty.stop();
		for ( Backend b : backends ) b.close();
	}

	/**
	 * Port 0 lets the system choose a free port, which getPort() reports.
	 */
	private Backend backend(int onPort, String name) throws IOException {
		Backend b = new Backend(onPort, name);
		b.start();
		backends.add(b);
		return b;
	}

	/**
	 * Binds an ephemeral port and releases it at once, giving a port with no listener to configure
	 * as a server that is down.
	 */
	private static int closedPort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/**
	 * configLines must end in a newline. The fixed lines after them supply the proxyhost:8080
	 * address and the admin credentials that the tests assert on.
	 */
	private void startRedirector(String configLines) throws Exception {
		File config = folder.newFile();
		FileWriter w = new FileWriter(config);
		w.write("# test\n" + configLines + "REDIRECTOR_HOST=proxyhost\nREDIRECTOR_PORT=8080\n"
			+ "ADMIN_USERID=admin\nADMIN_PASSWORD=secret\n");
		w.close();
		host(config.getPath());
	}

	// a redirector in front of two stand-in servers of the key, NAME1 and NAME2
	private void startBehindTwo(String key, String name) throws Exception {
		Backend one = backend(0, name + "1");
		Backend two = backend(0, name + "2");
		// Two lines with the same key list both servers under it, in this order, so NAME1 is the
		// first to be chosen.
		startRedirector(key + "=localhost:" + one.getPort() + "\n" + key + "=localhost:" + two.getPort() + "\n");
	}

	/**
	 * With a null configFile the ConfigFile parameter is left unset, a case that
	 * badPathsAndConfigFilesAreRefused expects to fail.
	 */
	private void host(String configFile) throws Exception {
		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = new ServletHolder(iawsRedirector.class);
		if ( configFile != null ) holder.setInitParameter("ConfigFile", configFile);
		// A positive init order starts the servlet inside jetty.start(), so a config error throws
		// from host() rather than on the first request.
		holder.setInitOrder(1);
		context.addServlet(holder, "/redirector/*");
		jetty.setHandler(context);
		jetty.start();
		// The port that Jetty actually bound for the port-0 connector.
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	// headers go as name, value pairs; chunked sends the body in 100-byte chunks
	private Answer request(String method, String path, String body, boolean chunked,
			String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		// Headers are read two at a time: headers[i] is a name and headers[i + 1] is its value.
		for ( int i = 0; i < headers.length; i += 2 ) c.setRequestProperty(headers[i], headers[i + 1]);
		if ( body != null ) {
			c.setDoOutput(true);
			// Without this the body is sent with a Content-Length; with it, in Transfer-Encoding
			// chunked pieces of 100 bytes.
			if ( chunked ) c.setChunkedStreamingMode(100);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes());
			out.close();
		}
		Answer a = new Answer();
		a.status = c.getResponseCode();
		a.setCookie = c.getHeaderField("Set-Cookie");
		// getInputStream throws for error statuses, so those read the error stream. That stream
		// can be null, and the loop below then leaves the body "".
		InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ( in != null && (b = in.read()) != -1 ) bytes.write(b);
		a.body = bytes.toString();
		return a;
	}

	private Answer get(String path, String... headers) throws IOException {
		return request("GET", path, null, false, headers);
	}

	private static String alias(Answer a) {
		// 20 is the length of "iAWS-Machine-Alias: "; the alias runs to the end of that echoed
		// line.
		int at = a.body.indexOf("iAWS-Machine-Alias: ") + 20;
		return a.body.substring(at, a.body.indexOf('\n', at));
	}

	@Test
	public void iawsRequestsGoRoundRobinWithTheRedirectorHeaders() throws Exception {
		startBehindTwo("IAWS", "iaws");

		// The /redirector/iaws prefix is stripped, so the server sees /app/x?q=1, and the first
		// request goes to iaws1.
		Answer first = get("/redirector/iaws/app/x?q=1");
		assertEquals(200, first.status);
		assertTrue(first.body, first.body.startsWith("iaws1 GET /app/x?q=1\n"));
		assertTrue(first.body, first.body.contains("\niAWS-Redirector-Prefix: /redirector/iaws\n"));
		assertTrue(first.body, first.body.contains("\niAWS-Redirector-Addr-Port: proxyhost:8080\n"));
		assertTrue(first.body, alias(first).length() > 0);
		// Round robin then alternates: iaws2, then iaws1 again.
		assertEquals("iaws2", get("/redirector/iaws/app/x?q=1").server());
		assertEquals("iaws1", get("/redirector/iaws/app/x?q=1").server());
		// an encoded line break stays encoded in the request line
		assertTrue(get("/redirector/iaws/app/a%20b%0D%0AX:%20y").body.startsWith("iaws2 GET /app/a%20b%0D%0AX:%20y\n"));
	}

	@Test
	public void iawsSessionStaysOnItsServerByCookieAndByUrl() throws Exception {
		startBehindTwo("IAWS", "iaws");

		Answer first = get("/redirector/iaws/app/x");
		// The server issued "iaws1.1", and the redirector appended "@" and the machine alias.
		String session = "iaws1.1@" + alias(first);
		assertTrue(first.setCookie, first.setCookie.trim().startsWith("JSESSIONID=" + session + ";"));
		// The server's "Path=/app" is rewritten under the prefix it reports through
		// iAWS-Redirector-ContextPath.
		assertTrue(first.setCookie, first.setCookie.contains("Path=/redirector/iaws/app"));

		for ( int i = 0; i < 3; i += 1 ) {
			Answer a = get("/redirector/iaws/app/x", "Cookie", "JSESSIONID=" + session);
			assertEquals("iaws1", a.server());
			// The alias is stripped before forwarding. The server sees a JSESSIONID, so it issues
			// no new session.
			assertTrue(a.body, a.body.contains("\nCookie: JSESSIONID=iaws1.1\n"));
		}
		assertEquals("iaws1", get("/redirector/iaws/app/x;jsessionid=" + session).server());
		Answer more = get("/redirector/iaws/app/x", "Cookie", "JSESSIONID=" + session + "; lang=en");
		assertTrue(more.body, more.body.contains("\nCookie: JSESSIONID=iaws1.1; lang=en\n"));
	}

	@Test
	public void everyCookieOfTheServerReachesTheClient() throws Exception {
		// A raw socket is used because Backend sends at most one Set-Cookie, and this needs two in
		// one response.
		final ServerSocket server = new ServerSocket(0);
		startRedirector("IAWS=localhost:" + server.getLocalPort() + "\n");
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while ( in.readLine().length() > 0 ) ;
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: JSESSIONID=s1; Path=/\r\n"
						+ "Set-Cookie: lang=en; Path=/\r\nContent-Length: 0\r\n\r\n").getBytes());
					s.close();
					server.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}.start();

		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/redirector/iaws/x").openConnection();
		List<String> cookies = new ArrayList<String>();
		for ( String cookie : c.getHeaderFields().get("Set-Cookie") ) cookies.add(cookie.trim());
		Collections.sort(cookies);
		assertEquals(2, cookies.size());
		// After sorting, JSESSIONID comes first. It gains "@digits", and both Path=/ values become
		// the prefix.
		assertTrue(cookies.get(0), cookies.get(0).matches("JSESSIONID=s1@\\d+;Path=/redirector/iaws"));
		assertEquals("lang=en;Path=/redirector/iaws", cookies.get(1));
	}

	@Test
	public void requestBodiesArriveWhole() throws Exception {
		Backend one = backend(0, "iaws1");
		startRedirector("IAWS=localhost:" + one.getPort() + "\n");
		StringBuffer body = new StringBuffer();
		while ( body.length() < 1300 ) body.append("line ").append(body.length()).append('\n');

		Answer sized = request("POST", "/redirector/iaws/app/form", body.toString(), false);
		// The echo puts the body after the empty line that ends the headers.
		assertTrue(sized.body, sized.body.endsWith("\n\n" + body));
		Answer chunked = request("POST", "/redirector/iaws/app/form", body.toString(), true);
		assertTrue(chunked.body, chunked.body.contains("\nTransfer-Encoding: chunked\n"));
		assertTrue(chunked.body, chunked.body.endsWith("\n\n" + body));
		// A chunk is its size in hex, CRLF, the data, then CRLF.
		assertEquals("2\r\nab\r\n", new String(ChunkEncoder.createChunk("ab".getBytes(), 0, 2)));
	}

	@Test
	public void mlClientStaysOnTheServerItWasFirstGiven() throws Exception {
		startBehindTwo("ML", "ml");

		// Client "a" is pinned to ml1 and "b" to ml2. A request with no ml-client-id gets an empty
		// body.
		assertEquals("ml1", get("/redirector/ml/svc", "ml-client-id", "a").server());
		assertEquals("ml1", get("/redirector/ml/svc", "ml-client-id", "a").server());
		assertEquals("ml2", get("/redirector/ml/svc", "ml-client-id", "b").server());
		assertEquals("ml1", get("/redirector/ml/svc", "ml-client-id", "a").server());
		assertEquals("ml2", get("/redirector/ml/svc", "ml-client-id", "b").server());
		assertEquals("", get("/redirector/ml/svc").body);
	}

	@Test
	public void downServersAreSkippedUntilThePingSeesThemUp() throws Exception {
		Backend two = backend(0, "iaws2");
		int twoPort = two.getPort();
		// The closed port is listed first, yet every request reaches iaws2.
		startRedirector("IAWS=localhost:" + closedPort() + "\nIAWS=localhost:" + twoPort + "\nSLEEP=1\n");

		for ( int i = 0; i < 3; i += 1 ) {
			assertEquals("iaws2", get("/redirector/iaws/app/x").server());
		}
		two.close();
		// join() waits until run() has left its accept loop, so the port is really closed before
		// the next request.
		two.join(); // its port is closed once its accept has ended
		// With every configured server unreachable, the answer is 504.
		assertEquals(504, get("/redirector/iaws/app/x").status);

		backend(twoPort, "iaws2again");
		// Polls up to 50 times, 100 ms apart, for the restarted server on the same port to be used
		// again.
		for ( int i = 0; i < 50; i += 1 ) {
			Answer a = get("/redirector/iaws/app/x");
			if ( a.status == 200 ) {
				assertEquals("iaws2again", a.server());
				return;
			}
			assertEquals(504, a.status);
			Thread.sleep(100);
		}
		fail("the restarted server was never used again");
	}

	@Test
	public void badPathsAndConfigFilesAreRefused() throws Exception {
		Backend one = backend(0, "iaws1");
		startRedirector("IAWS=localhost:" + one.getPort() + "\n");
		// A prefix that is not configured, or no prefix at all, gets 400.
		assertEquals(400, get("/redirector/other/x").status);
		assertEquals(400, get("/redirector").status);
		jetty.stop();

		// Each pair is a ConfigFile value and the text the startup exception must contain; a
		// missing file and an absent parameter both fail.
		String[][] cases = { { null, "ConfigFile parameter MUST be provided" },
			{ new File(folder.getRoot(), "missing.config").getPath(), "Failed to read config file" } };
		for ( String[] config : cases ) {
			try {
				host(config[0]);
				fail("the servlet started with ConfigFile " + config[0]);
			} catch ( Exception e ) {
				assertTrue(e.toString(), e.toString().contains(config[1]));
			}
			// host() created a new server even when start threw, so it is stopped before the next
			// case.
			jetty.stop();
		}
	}

	@Test
	public void adminListsTheServersToTheAdminOnly() throws Exception {
		Backend two = backend(0, "iaws2");
		Backend ml = backend(0, "ml1");
		int closed = closedPort();
		startRedirector("IAWS=localhost:" + closed + "\nIAWS=localhost:" + two.getPort()
			+ "\nML=localhost:" + ml.getPort() + "\n");
		Answer served = get("/redirector/iaws/app/x");
		assertEquals("iaws2", served.server());

		Answer all = get("/redirector/admin?userid=admin&password=secret");
		assertEquals(200, all.status);
		// One line per configured server, in config order: prefix, key, host:port, alias, UP or
		// DOWN.
		String[] lines = all.body.split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].matches("iaws IAWS localhost:" + closed + " \\d+ DOWN"));
		// The alias listed for iaws2 matches the one it received in the forwarded header.
		assertEquals("iaws IAWS localhost:" + two.getPort() + " " + alias(served) + " UP", lines[1]);
		assertTrue(lines[2], lines[2].matches("ml ML localhost:" + ml.getPort() + " \\d+ UP"));

		// /admin/ml narrows the list to servers under the ml prefix.
		assertEquals(lines[2] + "\n", get("/redirector/admin/ml?userid=admin&password=secret").body);
		// Wrong or absent credentials get 401.
		assertEquals(401, get("/redirector/admin?userid=admin&password=wrong").status);
		assertEquals(401, get("/redirector/admin").status);
	}
}
