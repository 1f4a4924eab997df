/*
 * Tests the browser end to end against one shared request handler, which is mounted on a plain
 * HTTP server and on an HTTPS server, both on 127.0.0.1. serve runs once and fills the static base
 * URLs and image bytes that every test reads. build gives each test a fresh browser with 2000 ms
 * connect, read and script timeouts, and shutdown closes it. Most tests load a page, run one
 * browser call, and then check the title, URL, HTML, window components, screenshot pixels or
 * traced network entries.
 */
package com.lorreren.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// drives the browser as a caller does, against pages served here on 127.0.0.1 over http and https
public class LorrerenBrowserTest {
	/**
	 * Served gzipped at "/". The 3000px body height makes the page scrollable. The script is split
	 * by newlines, so its "//" comment ends at its own line; without them the status and
	 * data-script lines would be commented out. The image's onload writes its natural width, 20,
	 * into data-width. The trace test compares the recorded content with this exact string.
	 */
	private static final String HOME = "<html><head><title>Home</title></head><body style='background:#ff0000;height:3000px'>"
			+ "<form action='/next'><input name='q'><button id='go'>Go</button></form><h1>Home</h1>\n<script>\n"
			+ "// a comment: the script stops here if the lines are joined\n"
			+ "window.status = 'ready'; document.body.setAttribute('data-script', 'ran');\n</script>\n"
			+ "<img src='/pic.png' onload=\"document.body.setAttribute('data-width', this.naturalWidth)\"></body></html>";

	private static String http;
	private static String https;
	/**
	 * Bytes of a 20 by 10 PNG, served at /pic.png.
	 */
	private static byte[] png;

	/**
	 * Replaced before each test by build.
	 */
	private LorrerenBrowser browser;

	/**
	 * Static, so the keystore written in serve and the screenshots share one directory for the
	 * whole class.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void serve() throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		png = image.toByteArray();

		// Pages not matched below get a default page titled "Next" whose body is the request path,
		// so /next, /typed and /secure all load with title "Next" and contain their path.
		HttpHandler pages = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = ("<html><head><title>Next</title></head><body>" + path + "</body></html>").getBytes();
				exchange.getResponseHeaders().set("Cache-Control", "no-store");
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				if (path.equals("/")) {
					// gzip, so that the engine is seen to get the body as served
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
						gzip.write(HOME.getBytes());
					}
					body = zipped.toByteArray();
					exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				} else if (path.equals("/pic.png")) {
					body = png;
					exchange.getResponseHeaders().set("Content-Type", "image/png");
				} else if (path.equals("/busy")) {
					// After 4 s, this script spins for 5 s. That is longer than the 2000 ms script
					// timeout, so browser calls made during the spin are expected to time out.
					body = "<script>setTimeout(function() { var t = Date.now(); while (Date.now() - t < 5000); }, 4000)</script>"
							.getBytes();
				} else if (path.equals("/busy-on-scroll")) {
					// Each scroll event spins for 3 s, past the 2000 ms script timeout.
					body = "<body style='height:3000px' onscroll='var t = Date.now(); while (Date.now() - t < 3000);'>"
							.getBytes();
				} else if (path.equals("/slow")) {
					// Sleeps past the 2000 ms read timeout and then sends the default page. If
					// interrupted, it returns without any response.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						return;
					}
				}
				// The length is taken from the bytes actually sent, so for "/" it is the
				// compressed length.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};

		// Port 0 picks a free port. The cached thread pool lets a sleeping /slow request run
		// alongside other requests.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", pages);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		http = "http://127.0.0.1:" + server.getAddress().getPort();

		// a certificate for 127.0.0.1, made here and trusted by this JVM
		File store = new File(dir, "test.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
				"RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", store.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "secret".toCharArray());
		// The same keystore serves as the server's key material and as the clients' trust store.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// Applies to every HttpsURLConnection in this JVM that uses the default factory, including
		// the browser's https loads.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
		secure.createContext("/", pages);
		secure.start();
		https = "https://127.0.0.1:" + secure.getAddress().getPort();
	}

	@BeforeEach
	void build() throws Exception {
		// The tests rely on these 2000 ms values in their assertions and in the delays of the
		// served pages.
		browser = new LorrerenBrowser.LorrerenBrowserBuilder().setConnectTimeout(2000).setReadTimeout(2000)
				.setJavascriptTimeout(2000).build();
		browser.setVisible(true);
	}

	@AfterEach
	void shutdown() {
		// browserAfterShutdownWorks calls build again, so this closes the second browser too.
		browser.shutdown();
	}

	/**
	 * Depth-first search in component order. It returns the first child of the given type, or null
	 * if none is found.
	 */
	private <T> T component(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			T found = type.isInstance(child) ? type.cast(child)
					: child instanceof Container ? component((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * invokeAndWait returns only after every event queued before it on the event thread has run,
	 * so UI updates posted by a load are applied.
	 */
	private void swingSettles() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Test
	void timeoutsReachConnectionsAndScripts() throws Exception {
		for (String base : new String[] { http, https }) {
			// Checks both schemes: the engine's later values (30000 and 3600000) must be replaced
			// by the configured 2000.
			URLConnection connection = new URL(base + "/").openConnection();
			// as the engine does after opening
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(3600000);
			assertEquals(2000, connection.getConnectTimeout());
			assertEquals(2000, connection.getReadTimeout());
		}

		browser.loadURL(http + "/busy");
		// Polls every 200 ms for up to 15 s. The page starts spinning 4 s after load, so some html
		// call should throw TimeoutException, and that ends the test as a pass.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			try {
				browser.html();
			} catch (TimeoutException e) {
				return;
			}
			Thread.sleep(200);
		}
		fail("a script on a busy page never timed out");
	}

	@Test
	void loadWithoutSchemeFollowsThePage() throws Exception {
		browser.loadURL(http.substring("http://".length()) + "/");
		swingSettles();

		assertEquals(http + "/", browser.url());
		assertEquals("Home", browser.getTitle());
		// The label is expected to show the window.status value set by HOME's script, and the
		// progress bar to reach 100.
		assertEquals("ready", component(browser.getContentPane(), JLabel.class).getText());
		assertEquals(100, component(browser.getContentPane(), JProgressBar.class).getValue());
	}

	@Test
	void browseByHandWithEnter() throws Exception {
		final JTextField field = component(browser.getContentPane(), JTextField.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				field.setText(http + "/typed");
				// postActionEvent notifies the field's action listeners, as pressing Enter does.
				field.postActionEvent();
			}
		});
		swingSettles();

		assertEquals("Next", browser.getTitle());
		assertTrue(browser.html().contains("/typed"));
	}

	@Test
	void readThePage() throws Exception {
		browser.loadURL(http + "/");

		assertTrue(browser.html().contains("<h1>Home</h1>"));
		assertEquals(http + "/", browser.url());
		assertNotNull(browser.find("input[name='q']"));
		assertNull(browser.find("#missing"));
	}

	@Test
	void fillEscapesQuotesAndClickWaitsForTheLoad() throws Exception {
		browser.loadURL(http + "/");
		// The apostrophe and backslash test quoting. The submitted form is expected to encode them
		// as %27 and %5C, with spaces as "+".
		browser.value("input[name='q']", "it's a \\ test");
		browser.click("#go");
		swingSettles();

		assertEquals(http + "/next?q=it%27s+a+%5C+test", browser.url());
		assertEquals("Next", browser.getTitle());
	}

	@Test
	void scrollWaitsForThePosition() throws Exception {
		browser.loadURL(http + "/");
		assertTrue(browser.scrollableHieght() >= 3000);
		long start = System.currentTimeMillis();
		browser.scrollTo(0, 500);
		// Scrolling to the bottom is followed by scrolls that leave the page where it is. All four
		// calls must finish well inside 10 s, so none of them may wait out a timeout.
		browser.scrollToBottom();
		// already at the bottom, and beyond it: the page does not move
		browser.scrollToBottom();
		browser.scrollTo(0, 100000);
		assertTrue(System.currentTimeMillis() - start < 10000, "scrolling waited for its timeout");

		// The scroll handler spins for 3 s, past the 2 s script timeout, so scrollTo must fail
		// with a wrapped TimeoutException.
		browser.loadURL(http + "/busy-on-scroll");
		try {
			browser.scrollTo(0, 500);
			fail("a poll that timed out was shown as done");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof TimeoutException);
		}
	}

	@Test
	void backWalksTheHistory() throws Exception {
		browser.loadURL(http + "/");
		browser.loadURL(http + "/next");
		browser.back(-1);
		swingSettles();
		assertEquals(http + "/", browser.url());
		assertEquals("Home", browser.getTitle());

		// before the first entry: no load starts, nothing to wait for
		long start = System.currentTimeMillis();
		// Already at the first history entry, so this call must return quickly.
		browser.back(-1);
		assertTrue(System.currentTimeMillis() - start < 10000, "back waited for its timeout");
	}

	@Test
	void screenshotShowsThePage() throws Exception {
		browser.loadURL(http + "/");
		File file = new File(dir, "shot.png");
		browser.screenshot(file, "png");

		BufferedImage image = ImageIO.read(file);
		// The page background is #ff0000. The mask drops the alpha byte before comparing the
		// centre pixel.
		assertEquals(0xff0000, image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff);
	}

	@Test
	void traceRecordsEachPairOwnLoadsUnchanged() throws Exception {
		// Before traceNetwork is called, there is nothing recorded (null), and the /next load made
		// before tracing starts must not appear later.
		assertNull(browser.networkAndClean());
		browser.loadURL(http + "/next");

		browser.traceNetwork();
		browser.loadURL(http + "/");
		Map<String, Map<String, String>> network = browser.networkAndClean();

		// The key "" holds the status line, and header names appear with only the first letter
		// upper-case. content holds the decompressed HOME text, while the PNG entry has no
		// content. The checks on the script and data-width show the engine still received the body
		// intact.
		assertEquals("HTTP/1.1 200 OK", network.get(http + "/").get(""));
		assertEquals("gzip", network.get(http + "/").get("Content-encoding"));
		assertEquals(HOME, network.get(http + "/").get("content"));
		assertEquals("image/png", network.get(http + "/pic.png").get("Content-type"));
		assertFalse(network.get(http + "/pic.png").containsKey("content"));
		assertFalse(network.containsKey(http + "/next"));
		String html = browser.html();
		assertTrue(html.contains("data-script=\"ran\""));
		assertTrue(html.contains("data-width=\"20\""));

		browser.traceNetwork();
		browser.loadURL(https + "/secure");
		network = browser.networkAndClean();
		// Exactly one entry over https. Taking the network clears it, so a second call returns
		// null.
		assertEquals(1, network.size());
		assertEquals("HTTP/1.1 200 OK", network.get(https + "/secure").get(""));
		assertNull(browser.networkAndClean());
	}

	@Test
	void failedLoadIsLogged() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures standard error and restores it in finally. The failed load is expected to log
		// its URL followed by "=> ".
		System.setErr(new PrintStream(log, true));
		try {
			// answered after the read timeout: loadURL returns when Waiter's 30 s run out
			browser.loadURL(http + "/slow");
			swingSettles();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains(http + "/slow=> "), log.toString());
	}

	@Test
	void browserAfterShutdownWorks() throws Exception {
		browser.loadURL(http + "/next");
		browser.shutdown();
		// After shutdown the window is no longer displayable. A new browser from build must still
		// load pages.
		assertFalse(browser.isDisplayable());

		build();
		browser.loadURL(http + "/");
		swingSettles();
		assertEquals("Home", browser.getTitle());
	}
}
