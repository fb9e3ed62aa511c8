// Small working replacement for the afinal library's AjaxCallBack: what FinalHttp tells about a
// request, on the main thread. Every method is a no-op that subclasses override.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/** count is the length of the body (-1 when the server does not say it), current the bytes read so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status for an error status, 0 when no response came. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
