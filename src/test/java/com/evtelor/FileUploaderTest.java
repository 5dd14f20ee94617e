/*
 * Drives FileUploader only through execute, with external storage marked mounted and a loopback
 * HTTP server receiving uploads. Each test writes a real JPEG, calls one action through run, which
 * insists on exactly one callback result, and checks the string answer, the files under evtelor,
 * or the width the server decoded. Failures come back as the string upderr, not as exceptions.
 */
package com.evtelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class FileUploaderTest extends AppTest {

	private FileUploader uploader;
	private File evtelor;
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Actions depend on this state (see storageNotMounted), so every test starts mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		uploader = (FileUploader) plugin("FileUploader");
		evtelor = new File(Environment.getExternalStorageDirectory(), "evtelor");
		// 服务端核对字段名、文件名、cookie，图片能解码则回答其宽度
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// ISO-8859-1 turns each byte into one char, so indexes found in text are also byte
			// offsets into body.
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String answer = "bad";
			// Passes only if the part header has exactly this text, with no space after the
			// semicolon, and the Cookie header equals the cookie set for url in setUp; anything
			// else answers bad.
			if (text.contains("name=\"evteLor\";filename=\"record.jpg\"")
					&& "sid=42".equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
				// Image bytes start after the first blank line, which ends the part headers, and
				// stop before the last CRLF ahead of the closing boundary; this holds for a
				// single-part request.
				int start = text.indexOf("\r\n\r\n") + 4;
				int end = text.lastIndexOf("\r\n--");
				answer = String.valueOf(ImageIO.read(new ByteArrayInputStream(body, start, end - start)).getWidth());
			}
			exchange.sendResponseHeaders(200, answer.length());
			exchange.getResponseBody().write(answer.getBytes(StandardCharsets.ISO_8859_1));
			exchange.close();
		});
		server.start();
		// Port 0 let the system pick a free port, so the URL can only be built from the real one
		// after start.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		CookieManager.getInstance().setCookie(url, "sid=42");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** 用Bitmap.compress做一张真的JPEG */
	private File photo(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private String run(String action, Object... args) throws Exception {
		results.clear();
		uploader.execute(action, new JSONArray(args), callback);
		assertEquals(1, results.size());
		return results.get(0).getStrMessage();
	}

	private void assertSaved(String name) throws Exception {
		BufferedImage saved = ImageIO.read(new File(evtelor, name));
		// Saved copies are scaled down keeping the aspect ratio of the 1000x600 photo: 600 * 514 /
		// 1000 = 308.4, cut to 308.
		assertEquals(514, saved.getWidth());
		assertEquals(308, saved.getHeight());
	}

	@Test
	public void save() throws Exception {
		// save takes an absolute path and answers the new file's name, which assertSaved looks up
		// under evtelor.
		assertSaved(run("save", photo(new File(activity.getCacheDir(), "a.jpg")).getPath()));
	}

	@Test
	public void saveByUri() throws Exception {
		assertSaved(run("saveByUri", Uri.fromFile(photo(new File(activity.getCacheDir(), "b.jpg"))).toString()));
	}

	@Test
	public void deleteFile() throws Exception {
		File f = photo(new File(evtelor, "c.jpg"));
		assertEquals("ok", run("deleteFile", "c.jpg"));
		assertTrue(!f.exists());
	}

	@Test
	public void path() throws Exception {
		assertEquals(Environment.getExternalStorageDirectory() + "/evtelor/", run("getPath", ""));
	}

	@Test
	public void upload() throws Exception {
		photo(new File(evtelor, "d.jpg"));
		// upload sends the stored file unscaled, so the server sees width 1000, while uploadByUri
		// sends a 514-wide copy.
		assertEquals("1000", run("upload", url, "d.jpg"));
	}

	@Test
	public void uploadByUri() throws Exception {
		assertEquals("514", run("uploadByUri", url, Uri.fromFile(photo(new File(activity.getCacheDir(), "e.jpg"))).toString()));
	}

	@Test
	public void nameOutsideEvtelor() throws Exception {
		File outside = photo(new File(Environment.getExternalStorageDirectory(), "f.jpg"));
		// A name climbing out of evtelor is refused with upderr; deleteFile still answers ok but
		// must leave the outside file in place.
		assertEquals("upderr", run("upload", url, "../f.jpg"));
		assertEquals("ok", run("deleteFile", "../f.jpg"));
		assertTrue(outside.exists());
	}

	@Test
	public void storageNotMounted() throws Exception {
		File f = photo(new File(evtelor, "g.jpg"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage gives an empty path and makes save and upload answer upderr although
		// the file exists.
		assertEquals("", run("getPath", ""));
		assertEquals("upderr", run("save", f.getPath()));
		assertEquals("upderr", run("upload", url, "g.jpg"));
	}

	@Test
	public void missingFile() throws Exception {
		assertEquals("upderr", run("save", "/no/such.jpg"));
		assertEquals("upderr", run("upload", url, "none.jpg"));
	}
}
