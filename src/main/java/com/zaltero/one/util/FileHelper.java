package com.zaltero.one.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage: root "daishudian", with "app" (update downloads) and
 * "image" under it.
 */
public class FileHelper {

	private static final String ROOT_DIR = "daishudian";

	public FileHelper(Context context) {
	}

	public String getAppRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ROOT_DIR;
	}

	public String getAppPath() {
		return getAppRootPath() + File.separator + "app";
	}

	public String getImagePath() {
		return getAppRootPath() + File.separator + "image";
	}

	/**
	 * Makes the folder and any missing parents; true when it exists afterwards.
	 */
	public boolean creatDirByAbsolute(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
