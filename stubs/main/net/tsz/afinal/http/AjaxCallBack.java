/*
 * Stand-in for the HTTP library net.tsz.afinal, which no registry serves.
 * Only what DownloadService calls: a file download on a worker thread, reported on the main thread.
 */
package net.tsz.afinal.http;

/**
 * A download's progress and end, called on the main thread.
 */
public abstract class AjaxCallBack<T> {

	/**
	 * @param count   the whole length, -1 when the server does not tell it
	 * @param current bytes that have arrived
	 */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/**
	 * @param errorNo the HTTP status, or 0 when there was no answer
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
