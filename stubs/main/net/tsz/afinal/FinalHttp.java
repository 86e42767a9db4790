/*
 * Stand-in for the HTTP library net.tsz.afinal, which no registry serves.
 * Only what DownloadService calls: a file download on a worker thread, reported on the main thread.
 */
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;

public class FinalHttp {

	/**
	 * Downloads url into the file target on a worker thread; the callback hears of it on the main
	 * thread.
	 */
	public HttpHandler<File> download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<>(url, target, isResume, callBack);
		new Thread(handler, "FinalHttp-download").start();
		return handler;
	}
}
