/*
 * Stand-in for the HTTP library net.tsz.afinal, which no registry serves.
 * Only what DownloadService calls: a file download on a worker thread, reported on the main thread.
 */
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download. With isResume, a file already there is continued with a Range request when the
 * server answers 206, else written anew.
 */
public class HttpHandler<T> implements Runnable {

	private static final int BUFFER_SIZE = 8192;

	private final String url;
	private final File target;
	private final boolean isResume;
	private final AjaxCallBack<T> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean stopped;
	private volatile HttpURLConnection connection;

	public HttpHandler(String url, String target, boolean isResume, AjaxCallBack<T> callBack) {
		this.url = url;
		this.target = new File(target);
		this.isResume = isResume;
		this.callBack = callBack;
	}

	/**
	 * Cancels the download; no callback comes after it.
	 */
	public void stop() {
		stopped = true;
		HttpURLConnection current = connection;
		if (current != null) {
			current.disconnect();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		int status = 0;
		try {
			long existing = isResume && target.exists() ? target.length() : 0;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			if (existing > 0) {
				conn.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + status);
			}
			boolean append = status == HttpURLConnection.HTTP_PARTIAL;
			long current = append ? existing : 0;
			long length = conn.getContentLengthLong();
			long count = length < 0 ? -1 : length + current;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target, append)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while (!stopped && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					current += read;
					final long loaded = current;
					post(() -> callBack.onLoading(count, loaded));
				}
			}
			post(() -> callBack.onSuccess((T) target));
		} catch (IOException e) {
			final int errorNo = status;
			post(() -> callBack.onFailure(e, errorNo, e.getMessage()));
		} finally {
			connection = null;
		}
	}

	private void post(Runnable runnable) {
		mainHandler.post(() -> {
			if (!stopped) {
				runnable.run();
			}
		});
	}
}
