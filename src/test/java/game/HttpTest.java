package game;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tools.network.CustomHttpConnection;
import com.tools.network.NetTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	/**
	 * A cached pool lets a handler blocked in hold() keep its thread while later requests still
	 * get new ones.
	 */
	final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Counted down once, by a test or by stop. hold() waits on it for at most ten seconds, so a
	 * held handler ends even if nobody releases it.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * The /slow handler releases one permit per arrival, so the test can tell how many requests
	 * are inside it.
	 */
	final Semaphore arrived = new Semaphore(0);
	HttpServer server;
	String url;

	@Before
	public void serve() throws Exception {
		Game.play();
		// Port 0 lets the system pick a free port; url is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		// Answers with method, X-Game header, Cookie header and body joined by colons. An absent
		// header prints as null, so a bare GET gives GET:null:null:.
		server.createContext("/echo", x -> reply(x, "text/plain", (x.getRequestMethod() + ":" + x.getRequestHeaders().getFirst("X-Game") + ":"
				+ x.getRequestHeaders().getFirst("Cookie") + ":" + new String(x.getRequestBody().readAllBytes())).getBytes()));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Opening the latch first lets handlers still in hold() finish instead of sitting out
		// their ten seconds.
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	@Test
	public void getAndPostReachTheEngineAsTextOnTheGlThread() throws Exception {
		// Format 0 ends in the text callback, and so does format 1 below.
		send("/echo", 0);
		got("jniCallLuaTextCallback(200, GET:null:null:)");
		// The method is set in lowercase, yet the echo shows POST.
		send("/echo", 1, c -> {
			c.setRequestMethod("post");
			c.setHeaderValue("X-Game", "v1");
			c.setRequestBody("a=1".getBytes());
		});
		got("jniCallLuaTextCallback(200, POST:v1:null:a=1)");
	}

	@Test
	public void jsonIsDecryptedWithTheEngineKeyAndAnUndecryptableBodyIsAnError() throws Exception {
		// /json is served as text/plain, yet format 3 still decrypts the body with Engine.AES_KEY
		// and reports it as JSON, so the format, not the content type, decides here.
		route("/json", "text/plain", enc(Engine.AES_KEY, "{\"gold\":5}").getBytes());
		route("/bad", "application/json", "bm90IGFlcw==".getBytes());
		send("/json", 3);
		got("jniCallLuaJsonCallback(200, {\"gold\":5})");
		send("/bad", 0);
		// The awaited text has no closing parenthesis because it is matched as a start. A body
		// that does not decrypt ends in the error callback with status 200.
		got("jniCallLuaErrorCallback(200, Connection get null json");
	}

	@Test
	public void unknownFormatFollowsContentTypeGzipIsUnwrappedAndEmptyBodyIsSilent() throws Exception {
		route("/empty", "text/plain", new byte[0]);
		// reply sends an empty body with length -1, and the finished connection must post no
		// jniCallLua call at all.
		CustomHttpConnection empty = send("/empty", 0);
		Game.until(empty::isFinished);
		// Two frames give any posted callback a chance to run before counting.
		Game.frames(2);
		assertEquals(0, Engine.count("jniCallLua"));
		route("/bin", "text/plain", new byte[3]);
		route("/png", "image/png", new byte[5]);
		route("/raw", "application/octet-stream", new byte[7]);
		route("/xml", "text/xml", "<x/>".getBytes());
		route("/js", "application/javascript", enc(Engine.AES_KEY, "[1]").getBytes());
		route("/html", "text/html", "<p>".getBytes());
		route("/gz", "text/plain", gzip("zipped"), "Content-Encoding", "gzip");
		route("/none", null, "bare".getBytes());
		// Format 2 treats even a text/plain body as binary. Under format 0 the Content-Type
		// chooses: image and octet-stream are binary and report a byte count, xml and html are
		// text, and javascript is decrypted as JSON. A gzip Content-Encoding is unwrapped before
		// the text callback, and a missing Content-Type falls back to text.
		send("/bin", 2);
		for (String p : new String[] { "/png", "/raw", "/xml", "/js", "/html", "/gz", "/none" }) {
			send(p, 0);
		}
		// Each pattern has %s replaced by "Callback(200, ", so "Binary%s3 bytes" becomes
		// jniCallLuaBinaryCallback(200, 3 bytes).
		for (String s : new String[] { "Binary%s3 bytes", "Binary%s5 bytes", "Binary%s7 bytes", "Text%s<x/>", "Json%s[1]", "Text%s<p>",
				"Text%szipped", "Text%sbare" }) {
			got("jniCallLua" + String.format(s, "Callback(200, ") + ")");
		}
	}

	@Test
	public void cookiesSetByTheServerGoBackOnLaterRequests() throws Exception {
		// Echoes the query and sets it as a cookie, so each request stores one name=value pair.
		server.createContext("/login", x -> {
			String q = x.getRequestURI().getQuery();
			reply(x, "text/plain", q.getBytes(), "Set-Cookie", q + "; Path=/");
		});
		for (String q : new String[] { "sid=a", "lang=en", "sid=b" }) {
			send("/login?" + q, 0);
			got("jniCallLuaTextCallback(200, " + q + ")");
		}
		send("/echo", 0);
		// The second sid replaces the first while lang stays, so the Cookie header reads sid=b;
		// lang=en.
		got("jniCallLuaTextCallback(200, GET:null:sid=b; lang=en:)");
	}

	@Test
	public void downloadGoesThroughATempFileWithProgressThenReportsThePath() throws Exception {
		byte[] data = new byte[2000];
		Arrays.fill(data, (byte) 7);
		server.createContext("/dl", x -> {
			// Declares 2000 bytes but sends only the first 1000 before blocking, which holds the
			// download at half.
			x.sendResponseHeaders(200, 2000);
			x.getResponseBody().write(data, 0, 1000);
			x.getResponseBody().flush();
			hold();
			x.getResponseBody().write(data, 1000, 1000);
			x.close();
		});
		String path = new File(Game.activity.getFilesDir(), "dl/pack.bin").getPath();
		Consumer<CustomHttpConnection> download = c -> {
			c.setRequestMode(1);
			c.setLocalPath(path);
			c.setHasProgressCallBack(true);
		};
		send("/dl", 0, download);
		// 1000 of 2000 bytes traces to 50.0 while the handler is held.
		got("jniCallLuaProgressCallback(50.0, 0 bytes)");
		// During the transfer, data goes to the path plus _temp, and the final path does not exist
		// yet.
		assertTrue(new File(path + "_temp").exists());
		assertFalse(new File(path).exists());
		release.countDown();
		// After release, the remaining 1000 bytes arrive and the download callback reports the
		// final path. By then 100.0 has been reported, the file holds all 2000 bytes, and the temp
		// file is gone.
		got("jniCallLuaDownloadCallback(200, " + path + ")");
		assertTrue(Engine.calls().contains("jniCallLuaProgressCallback(100.0, 0 bytes)"));
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(path + "_temp").exists());

		// past 21 MB, progress still runs up to 100
		route("/big", "application/octet-stream", new byte[22_000_000]);
		send("/big", 0, download);
		Game.until(() -> Engine.count("jniCallLuaDownloadCallback") == 2);
		// No progress call for the 22,000,000-byte body may carry a negative value.
		assertEquals(0, Engine.count("jniCallLuaProgressCallback(-"));
	}

	@Test
	public void timeoutCancelNotFoundBadUrlAndHttpsTakeTheirPaths() throws Exception {
		server.createContext("/slow", x -> {
			arrived.release();
			hold();
			reply(x, "text/plain", "late".getBytes());
		});
		// With setTimeOut(1) against a handler that waits for the latch, the request ends with
		// status 0 and the Connection Timout message.
		send("/slow", 0, c -> c.setTimeOut(1));
		got("jniCallLuaErrorCallback(0, Connection Timout)");
		CustomHttpConnection slow = send("/slow", 0);
		// Two permits mean that both the timed-out request and this one reached the handler, so
		// the cancel below hits a pending request.
		assertTrue(arrived.tryAcquire(2, 10, SECONDS));
		// cancle is called from another thread and must also end in a status-0 error callback, the
		// second one counted below.
		Thread t = new Thread(slow::cancle);
		t.start();
		t.join();
		Game.until(() -> Engine.count("jniCallLuaErrorCallback(0, ") == 2);
		send("/missing", 0);
		got("jniCallLuaErrorCallback(404, ");
		release.countDown();
		// A port that is not a number makes the constructor itself report through jniLuaLError.
		new CustomHttpConnection("http://127.0.0.1:x/", "bad");
		Engine.await("jniLuaLError(");
		CustomHttpConnection tls = new CustomHttpConnection("https://127.0.0.1:1/", "tls");
		// The private connection field is read by reflection. This shows that an https URL gets
		// the default SSL socket factory and the class's static hostnameVerifier.
		Field f = CustomHttpConnection.class.getDeclaredField("connection");
		f.setAccessible(true);
		HttpsURLConnection https = (HttpsURLConnection) f.get(tls);
		assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), https.getSSLSocketFactory());
		assertSame(CustomHttpConnection.hostnameVerifier, https.getHostnameVerifier());
		Game.frames(5);
		// The timeout, the cancel and the 404 make exactly three error callbacks. The /slow
		// replies released earlier must not add a text callback.
		assertEquals(1, Engine.count("jniCallLuaErrorCallback(0, Connection Timout)"));
		assertEquals(3, Engine.count("jniCallLuaErrorCallback"));
		assertEquals(0, Engine.count("jniCallLuaTextCallback"));
	}

	@Test
	public void netToolsEncryptDecryptEncodeHashAndGunzip() throws Exception {
		String s = "gold=5&name=Ann Lee";
		// An empty key selects Engine.AES_KEY and a 16-character key is used as given.
		// aesDefaultEncrypt is the URL-encoded form of the NoURL result.
		String b64 = NetTools.aesDefaultEncryptNoURL(s, "");
		assertEquals(enc(Engine.AES_KEY, s), b64);
		assertEquals(enc("0123456789abcdef", s), NetTools.aesDefaultEncryptNoURL(s, "0123456789abcdef"));
		assertEquals(NetTools.urlEncode(b64), NetTools.aesDefaultEncrypt(s, ""));
		assertEquals(s, NetTools.aesDefaultDecrypt(b64.getBytes()));
		assertEquals(s, new String(NetTools.aesDefaultDecryptC(b64)));
		assertEquals("a%20b%2Bc%26", NetTools.urlEncode("a b+c&"));
		assertEquals("a b+c&", NetTools.urlDecode("a%20b%2Bc%26"));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", NetTools.md5Encode("abc"));
		// ISO-8859-1 maps each byte to one char and back, so the gzip bytes pass through a String
		// unchanged and its length is the byte count.
		String zipped = new String(gzip("héllo"), ISO_8859_1);
		assertEquals("héllo", NetTools.UnGZIP(zipped, zipped.length()));
	}

	@SafeVarargs
	final CustomHttpConnection send(String path, int format, Consumer<CustomHttpConnection>... setup) throws InterruptedException {
		CustomHttpConnection[] c = new CustomHttpConnection[1];
		Thread engine = new Thread(() -> {
			c[0] = new CustomHttpConnection(url + path, path);
			c[0].setRequestMode(0);
			c[0].setRequsetFormat(format);
			c[0].setHasCommonCallBack(true);
			for (Consumer<CustomHttpConnection> s : setup) {
				s.accept(c[0]);
			}
			c[0].start();
		});
		engine.start();
		engine.join();
		return c[0];
	}

	void route(String path, String type, byte[] body, String... headers) {
		server.createContext(path, x -> reply(x, type, body, headers));
	}

	/**
	 * Headers come as name, value pairs, and a null type leaves Content-Type unset.
	 */
	static void reply(HttpExchange x, String type, byte[] body, String... headers) throws IOException {
		for (int i = 0; i < headers.length; i += 2) {
			x.getResponseHeaders().add(headers[i], headers[i + 1]);
		}
		if (type != null) {
			x.getResponseHeaders().set("Content-Type", type);
		}
		// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
		x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	/**
	 * An interruption, such as one from pool.shutdownNow, ends the wait and restores the interrupt
	 * flag.
	 */
	void hold() {
		try {
			release.await(10, SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits until the engine log has an entry matching line, and requires the returned entry to
	 * begin with GLThread.
	 */
	static void got(String line) throws InterruptedException {
		assertTrue(line, Engine.await(line).startsWith("GLThread"));
	}

	/**
	 * Reference AES/CBC/PKCS5Padding encryption with a fixed IV, Base64-encoded, used as the
	 * expected NetTools output.
	 */
	static String enc(String key, String s) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec("gamever933445527".getBytes()));
		return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(UTF_8)));
	}

	static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(b)) {
			g.write(s.getBytes(UTF_8));
		}
		return b.toByteArray();
	}
}
