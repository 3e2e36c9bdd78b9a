/*
 * Downloads the URI named in each start intent to a file, as a background service that also
 * reports progress by broadcast. onHandleIntent reads the extras and calls downloadFile, which
 * picks the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and hands the connection to
 * DownloadHelper. A DownloadProgressListener then broadcasts PROGRESS for each callback. Cancel
 * requests arrive through onStartCommand or onDestroy, which set the volatile cancelled flags that
 * the download thread reads. When the download returns, onHandleIntent broadcasts CANCELLED or
 * DOWNLOADED.
 */
package com.GalviTia.Eric;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("all")
public class FileDownloader extends IntentService {
	private volatile boolean cancelled;
	private DownloadProgressListener progressListener;
	private volatile String currentUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwriteIfExists) {
		if (uri == null || path == null)
			return null;

		File targetFile = new File(path);
		// A directory path gets a file name guessed from the URI. If no name can be found, the
		// IllegalArgumentException is not an IOException, so it escapes the catch below.
		if (targetFile.isDirectory()) {
			String fn = URLUtil.guessFileName(uri, null, null);
			if (fn == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			targetFile = new File(targetFile, fn);
		}

		// Returns an existing file without any network work or DOWNLOADING broadcast, and
		// onHandleIntent still reports it as DOWNLOADED.
		if (overwriteIfExists == false && targetFile.exists())
			return targetFile;

		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
				if (wl != null) {
					// Without reference counting, a single release frees the lock however many
					// times it was acquired.
					wl.setReferenceCounted(false);
					try {
					// If acquire is unsupported, the download goes on without the lock.
					wl.acquire();
					} catch (UnsupportedOperationException e) {
					e.printStackTrace();
					}
				}
				Intent intent;
				String absolutePath = targetFile.getAbsolutePath();
				intent = new Intent();
				intent.setAction("com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.GalviTia.Eric.extra.FROM_URI", uri);
				intent.putExtra("com.GalviTia.Eric.extra.TO_PATH", absolutePath);
				sendBroadcast(intent);

				// A new listener is made for each download and stored in a field, so cancel
				// handlers on other threads can flag it.
				progressListener = new DownloadProgressListener(uri);

				if (uri == null)
					throw new IllegalArgumentException("spec cannot be null");

				HttpURLConnection con = DownloadHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
				// A null connection skips saving, but targetFile is still returned.
				if (con != null) {
					if (unacceptableContentTypes != null && DownloadHelper.isUnacceptableContentType(con, unacceptableContentTypes)) {
					// FileNotFoundException is an IOException, so this lands in the catch: ERROR
					// is broadcast and null is returned.
					throw new FileNotFoundException("Unacceptable content-type.");
					}
					DownloadHelper.saveToFile(con, targetFile, progressListener);
				}
			} 
			catch (IOException e) {
					e.printStackTrace();
					broadcastError(uri, e.getMessage());
					return null;
				}
			 
			finally {
				// The release happens only while the lock is held, since acquire may have failed.
				if (wl != null)
					if (wl.isHeld())

				wl.release();
			}

		return targetFile;
	}

	private void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.GalviTia.Eric.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.GalviTia.Eric.extra.FROM_URI", uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri, String errorMsg) {
		Intent intent = new Intent();
		intent.setAction("com.GalviTia.Eric.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.GalviTia.Eric.extra.FROM_URI", uri);
		intent.putExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE", errorMsg);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String uri = currentUri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
		final String path = intent.getStringExtra("com.GalviTia.Eric.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.GalviTia.Eric.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.GalviTia.Eric.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwriteIfExists = intent.getBooleanExtra("com.GalviTia.Eric.extra.OVERWRITE", true);

		if (uri == null || path == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File file = downloadFile(uri, path, accept, unacceptable, overwriteIfExists);

		// Cancellation is checked first. A null file here means downloadFile already broadcast
		// ERROR, because uri and path were checked non-null above.
		if (cancelled)
			broadcastCancelled(currentUri);
		else if (file == null)
			;
		else {
			final boolean autoplay = intent.getBooleanExtra("com.GalviTia.Eric.extra.AUTOPLAY", false);

			Intent broadcast = null;
			String absolutePath = file.getAbsolutePath();
			broadcast = new Intent();
			broadcast.setAction("com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.GalviTia.Eric.extra.FROM_URI", uri);
			broadcast.putExtra("com.GalviTia.Eric.extra.TO_PATH", absolutePath);
			broadcast.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", autoplay);
			sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (action != null && action.equals("com.GalviTia.Eric.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");

				// A null URI cancels whatever download is running. An empty string never matches,
				// and any other value must equal the URI being downloaded.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri))) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(currentUri);
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tracks one download's byte count and reports it. addBytes accumulates chunks, so calls of
	 * 4096 and 1024 make TOTAL_BYTES 5120, sent next to the bytesReceived value passed to
	 * onProgress.
	 */
	private final class DownloadProgressListener implements DownloadHelper.DownloadCallback {
		volatile boolean cancelled;
		private long bytesDownloaded;
		private String fromUri;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long bytesReceived) {
			if (!cancelled) {
				Intent intent = null;
				intent = new Intent();
				intent.setAction("com.GalviTia.Eric.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.GalviTia.Eric.extra.FROM_URI", fromUri);
				intent.putExtra("com.GalviTia.Eric.extra.PROGRESS_BYTES", bytesReceived);
				intent.putExtra("com.GalviTia.Eric.extra.TOTAL_BYTES", bytesDownloaded);
				sendBroadcast(intent);
			}

			// Returns the cancel flag to DownloadHelper. After cancellation, no further PROGRESS
			// is broadcast.
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
			bytesDownloaded += bytes;
		}
	}
}
