package com.zaltero.one.util;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Starts downloads through the system DownloadManager and finds where they were saved.
 */
public class DownloadManagerPro {

	private final DownloadManager downloadManager;

	public DownloadManagerPro(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	/**
	 * Downloads url into dir (relative to external storage) as fileName; returns the download id.
	 */
	public long enqueue(String url, String title, String description, String dir, String fileName) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(title);
		request.setDescription(description);
		request.setDestinationUri(Uri.fromFile(new File(new File(Environment.getExternalStorageDirectory(), dir), fileName)));
		return downloadManager.enqueue(request);
	}

	/**
	 * The local path of download id, or null when it is unknown.
	 */
	public String getFileName(long downloadId) {
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			return localUri == null ? null : Uri.parse(localUri).getPath();
		} finally {
			cursor.close();
		}
	}
}
