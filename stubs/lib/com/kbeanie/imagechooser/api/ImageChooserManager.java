/*
 * Stand-in for the image chooser library com.kbeanie.imagechooser.api, which no registry here
 * serves: only the members that the app calls, written from its calls.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image (type 291) or takes a picture (type 294) through the activity's result, then
 * turns the result into a local file for the listener.
 */
public class ImageChooserManager {

	public static final int CHOOSE_IMAGE = 291;
	public static final int TAKE_PICTURE = 294;

	private final Activity activity;
	private final int type;
	private final String folderName;
	private ImageChooserListener listener;
	private String filePath;

	public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.type = type;
		this.folderName = folderName;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the picker or the camera for a result of this type's request code. For the camera,
	 * returns the file the picture is to be written to.
	 */
	public String choose() {
		Intent intent;
		if (type == TAKE_PICTURE) {
			filePath = new File(getFolder(), "camera_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		activity.startActivityForResult(intent, type);
		return filePath;
	}

	/** Takes back the camera file path after the activity was recreated. */
	public void reinitialize(String path) {
		filePath = path;
	}

	/**
	 * Handles the activity result of choose(): a picked image is copied into the folder.
	 */
	public void submit(int requestCode, Intent data) {
		try {
			if (requestCode == TAKE_PICTURE) {
				if (filePath == null || !new File(filePath).exists()) {
					listener.onError("No picture was taken");
					return;
				}
				listener.onImageChosen(new ChosenImage(filePath));
			} else {
				Uri uri = data == null ? null : data.getData();
				if (uri == null) {
					listener.onError("No image was chosen");
					return;
				}
				File file = new File(getFolder(), "image_" + System.currentTimeMillis() + ".jpg");
				copy(activity.getContentResolver().openInputStream(uri), file);
				listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
			}
		} catch (IOException e) {
			listener.onError(e.getMessage());
		}
	}

	private File getFolder() {
		File folder = new File(activity.getExternalFilesDir(null), folderName);
		folder.mkdirs();
		return folder;
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
