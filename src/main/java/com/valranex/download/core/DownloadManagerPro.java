/*
 * Keeps save-name/URL pairs whose list index is the token callers pass on. startDownload works out
 * the target file on the calling thread, then streams the body on a new thread. On that thread the
 * listener hears of the start, then progress after each buffer, then finish and completion, or a
 * lost connection. init must run first, since folder and listener are read from it.
 */
package com.valranex.download.core;

import android.content.Context;
import android.util.Log;

import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// Downloads over HTTP in the background, one thread a task, into <folder><saveName>.<the extension of the URL's file name, smc where it has none>.
public class DownloadManagerPro {
	private static final String TAG = "DownloadManagerPro";
	private String folder;
	private DownloadManagerListener listener;
	/**
	 * Entries are only appended, never removed, so each token addTask returns stays valid.
	 */
	private List<String[]> tasks = new ArrayList<String[]>();

	public DownloadManagerPro(Context context) {
	}

	public void init(String folder, int maxChunks, DownloadManagerListener listener) {
		this.folder = folder;
		this.listener = listener;
		new File(folder).mkdirs();
	}

	public int addTask(String saveName, String url, boolean overwrite, boolean priority) {
		tasks.add(new String[] {saveName, url});
		return tasks.size() - 1;
	}

	public void startDownload(final int token) throws IOException {
		// An unknown token throws IndexOutOfBoundsException and a bad URL a MalformedURLException,
		// both on the caller's thread, before any thread starts.
		final URL url = new URL(tasks.get(token)[1]);
		String path = url.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// folder is joined with no separator, so it must end in '/'. Only the last path segment
		// gives the extension: for ".../v1.2/n" the name is "n", which has no dot, so the file
		// gets ".smc".
		final File file = new File(folder + tasks.get(token)[0] + (dot < 0 ? ".smc" : name.substring(dot)));
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(token, url, file);
			}
		}, TAG + "-" + token).start();
	}

	private void download(long token, URL url, File file) {
		listener.OnDownloadStarted(token);
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// HttpURLConnection throws here for an error status such as 404, so that case also
			// ends in connectionLost.
			InputStream in = connection.getInputStream();
			// -1 when the server sends no length; progress is then reported as 0 percent.
			long length = connection.getContentLengthLong();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long downloaded = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				downloaded += read;
				// E.g. a 20000-byte body after the first 8192-byte read reports 40.96.
				listener.onDownloadProcess(token, length > 0 ? downloaded * 100.0 / length : 0, downloaded);
			}
			out.close();
			in.close();
			listener.OnDownloadFinished(token);
			listener.OnDownloadCompleted(token);
		} catch (IOException e) {
			Log.i(TAG, "Download " + url + " lost: " + e);
			// Removes the partial file, so a failed download leaves nothing at the target path.
			file.delete();
			listener.connectionLost(token);
		}
	}
}
