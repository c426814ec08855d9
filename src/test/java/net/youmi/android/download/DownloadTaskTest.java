/*
 * Robolectric tests that drive DownloadTask end to end against an in-process HTTP server on a
 * random local port. The server sends a 100000-byte body up to byte 50000, then blocks on the
 * release latch before sending the rest, so a test can pause mid-transfer. Each test waits up to
 * 20 s through the task's get, then idles the main looper so posted manager calls run before it
 * reads DownloadManager's event.
 */
package net.youmi.android.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.youmi.android.core.download.DownloadInfo;
import net.youmi.android.core.download.DownloadSource;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private byte[] body = new byte[100000];

	/**
	 * Last Range header received, or null before any request; volatile because the server thread
	 * writes it.
	 */
	private volatile String range;

	/**
	 * A count of zero makes await return at once; the pause test swaps in a count of one to hold
	 * back the second half.
	 */
	private CountDownLatch release = new CountDownLatch(0);

	private HttpServer server;

	private DownloadTask task;

	@Before
	public void serve() throws Exception {
		Arrays.fill(this.body, (byte) 7);
		// A distinct last byte makes a shifted or truncated copy fail the array comparison.
		this.body[99999] = 9;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", ex -> {
			this.range = ex.getRequestHeaders().getFirst("Range");
			if (ex.getRequestURI().getPath().equals("/missing")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			boolean whole = ex.getRequestURI().getPath().equals("/whole");
			// Keeps only the digits of the header, so "bytes=30000-" gives 30000; /whole ignores
			// Range and starts at 0.
			int from = whole ? 0 : Integer.parseInt(this.range.replaceAll("\\D", ""));
			// The declared length is what remains after from, which matches Downloader's rule that
			// totalSize equals startSize plus length.
			ex.sendResponseHeaders(whole ? 200 : 206, this.body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// Needs from to be at most 50000; for example, from 30000 writes 20000 bytes. The
				// flush lets the client see data before the latch.
				out.write(this.body, from, 50000 - from);
				out.flush();
				this.release.await();
				out.write(this.body, 50000, 50000);
			} catch (InterruptedException e) {
			}
		});
		this.server.start();
	}

	@After
	public void close() {
		this.server.stop(0);
	}

	private DownloadTask task(String path) {
		String url = "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
		// The a/b folders don't exist yet, so the first test checks that they get created.
		return this.task = new DownloadTask(RuntimeEnvironment.getApplication(), new DownloadSource(url), new File(this.dir.getRoot(), "a/b/x.apk"), new DownloadInfo());
	}

	private TaskEvent event() {
		// Manager updates arrive on the main looper, so its pending messages must run before the
		// event is read.
		shadowOf(Looper.getMainLooper()).idle();
		return DownloadManager.getInstance().getEvent(this.task.getSource());
	}

	private TaskEvent finish() throws Exception {
		this.task.get(20, TimeUnit.SECONDS);
		return event();
	}

	@Test
	public void downloadsIntoMadeFoldersAndRecordsCompletion() throws Exception {
		task("/x").execute();
		TaskEvent event = finish();
		assertArrayEquals(this.body, Files.readAllBytes(this.task.getTargetFile().toPath()));
		assertFalse(this.task.getTempFile().exists());
		// With no temp file present, the request starts at byte 0.
		assertEquals("bytes=0-", this.range);
		// Completion records stop (1) but keeps percent and total from the last progress update.
		assertEquals(1, event.action);
		assertEquals(100, event.percent);
		assertEquals(100000, event.totalSize);
	}

	@Test
	public void waitsForRecentTempFileThenResumesFromItsLength() throws Exception {
		File temp = task("/x").getTempFile();
		Files.write(temp.toPath(), Arrays.copyOf(this.body, 30000));
		// An mtime 15 s old still counts as recent, while 17 s does not, as these asserts show.
		temp.setLastModified(System.currentTimeMillis() - 15000);
		assertTrue(this.task.isRecentlyModified());
		temp.setLastModified(System.currentTimeMillis());
		this.task.execute();
		// After 1.5 s with a fresh mtime the task is still waiting, so no request has reached the
		// server.
		Thread.sleep(1500);
		assertNull(this.range);
		// Ageing the file lets the wait loop exit at its next one-second check.
		temp.setLastModified(System.currentTimeMillis() - 17000);
		assertFalse(this.task.isRecentlyModified());
		finish();
		// The resume starts at the 30000-byte temp length.
		assertEquals("bytes=30000-", this.range);
		assertArrayEquals(this.body, Files.readAllBytes(this.task.getTargetFile().toPath()));
	}

	@Test
	public void serverIgnoringRangeRewritesTempFromStart() throws Exception {
		File temp = task("/whole").getTempFile();
		// These are 70000 zero bytes; the 200 reply resets the start to 0, so they must be cut off
		// and rewritten.
		Files.write(temp.toPath(), new byte[70000]);
		temp.setLastModified(System.currentTimeMillis() - 17000);
		this.task.execute();
		finish();
		assertArrayEquals(this.body, Files.readAllBytes(this.task.getTargetFile().toPath()));
	}

	@Test
	public void missingUrlFailsWithoutTarget() throws Exception {
		task("/missing").execute();
		// A 404 also ends with action 1, so only the missing target file separates failure from
		// success.
		assertEquals(1, finish().action);
		assertFalse(this.task.getTargetFile().exists());
	}

	@Test
	public void pauseKeepsTempFileAndDeleteRemovesIt() throws Exception {
		this.release = new CountDownLatch(1);
		task("/x").execute();
		// Polls for up to 10 s until the first half is on disk and the server is blocked on the
		// latch.
		for (int i = 0; i < 200 && this.task.getTempFile().length() < 50000; i++) {
			Thread.sleep(50);
		}
		// The pause comes before the release, so the stop flag is seen after at most one more
		// buffer and the temp stays short of 100000.
		this.task.setState(this.task.getPausedState());
		this.release.countDown();
		// Waits for the thread to exit so the temp length is final.
		this.task.getDownloader().join(10000);
		assertEquals(3, finish().action);
		long kept = this.task.getTempFile().length();
		assertTrue(kept >= 50000 && kept < 100000);
		assertFalse(this.task.getTargetFile().exists());
		this.task.setState(this.task.getDeletedState());
		// Deletion removes the manager's entry, so no event remains.
		assertNull(finish());
		assertFalse(this.task.getTempFile().exists());
	}

	@Test
	public void commandsReachManagerOnMainThread() throws Exception {
		task("/x").startTask();
		// The event stays null until the main looper runs, which shows the manager call is posted
		// rather than made directly.
		assertNull(DownloadManager.getInstance().getEvent(this.task.getSource()));
		assertEquals(0, event().action);
		this.task.stopTask();
		assertEquals(1, event().action);
		this.task.pauseTask();
		assertEquals(3, event().action);
		this.task.deleteTask();
		assertNull(event());
	}
}
