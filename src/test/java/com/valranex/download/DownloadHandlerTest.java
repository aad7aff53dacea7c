/*
 * Checks DownloadHandler through JSNative.openGame. A bundled ROM is copied to storage and loaded.
 * A URL is downloaded on a DownloadManagerPro thread while the scripts hear of start, progress and
 * completion. A local HttpServer on a free port serves the same 20000-byte body on two paths.
 */
package com.valranex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import classic.snesemu.games.AppTest;
import classic.snesemu.games.JSNative;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DownloadHandlerTest extends AppTest {
	@Before
	public void setCallbacks() {
		// Names the script functions for start, progress, completion and failure, so calls("s")
		// and the rest find their messages.
		JSNative.setupDownloaderCallback("s", "p", "c", "f");
	}

	@Test
	public void bundledGameIsCopiedToStorageAndLoadedElseFails() throws Exception {
		String path = DownloadHandler.instance().getGamePath("b");
		JSNative.openGame("b", "roms/blank.smc");
		assertTrue(log("Emulator").endsWith("loadROM " + path + " loaded\nresume\n"));
		JSNative.openGame("nothere", "roms/nothere.smc");
		assertEquals(List.of("nothere"), calls("f"));
	}

	@Test
	public void downloadIsStoredReportedAndThenLoaded() throws Exception {
		final byte[] rom = new byte[20000];
		new Random(1).nextBytes(rom);
		// Port 0 lets the system pick a free port, read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler serve = exchange -> {
			// Sending the exact length gives the downloader a content length, so the last progress
			// reaches 100.
			exchange.sendResponseHeaders(200, rom.length);
			exchange.getResponseBody().write(rom);
			exchange.close();
		};
		server.createContext("/m.smc", serve);
		// The last segment "n" has no extension, so this download is saved with .smc, and
		// getGamePath("n") must still find it.
		server.createContext("/v1.2/n", serve);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		JSNative.openGame("m", url + "m.smc");
		awaitDownloads();
		String path = DownloadHandler.instance().getGamePath("m");
		assertArrayEquals(rom, Files.readAllBytes(Paths.get(path)));
		assertEquals(List.of("m"), calls("s"));
		List<String> progress = calls("p");
		// 20000 bytes read of 20000 gives 20000*100/20000 = 100.
		assertEquals(100, new JSONObject(progress.get(progress.size() - 1)).getDouble("per"), 0);
		assertEquals(List.of("m"), calls("c"));
		JSNative.openGame("m", url + "m.smc");
		// A stored game opens from storage without a new download.
		assertTrue(log("Emulator").endsWith("loadROM " + path + " loaded\nresume\n"));
		// No context serves lost.smc, so the server answers 404. The download then fails, its file
		// is deleted and no completion is sent.
		JSNative.openGame("lost", url + "lost.smc");
		awaitDownloads();
		assertFalse(new File(DownloadHandler.instance().getGamePath("lost")).exists());
		assertEquals(List.of("m"), calls("c"));
		JSNative.openGame("n", url + "v1.2/n");
		awaitDownloads();
		assertArrayEquals(rom, Files.readAllBytes(Paths.get(DownloadHandler.instance().getGamePath("n"))));
		server.stop(0);
	}
}
