/*
 * Crops an image passed by file path and saves the result. onCreate decodes the image in two
 * passes, first reading only its size and then decoding it downsampled so that it fits MAX_PIXELS.
 * The first decoded bitmap is kept in mBitmap. On confirm, saveCrop cuts the largest centred
 * rectangle of the requested aspect ratio from that bitmap and writes it as JPEG. A CropImageEvent
 * is posted on the default EventBus only when the write succeeds; the screen closes in either
 * case.
 */
package com.zaltero.one;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaltero.one.event.CropImageEvent;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.util.LogUtil;
import com.zaltero.one.util.ParamUtil;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image at extra "input_uri"; confirm saves the largest centred crop of aspect
 * ASPECT_RATIO_X : ASPECT_RATIO_Y to "output_uri" as a JPEG and posts a CropImageEvent of
 * "CropImageEventType".
 */
public class CropImageActivity extends Activity {
	private static final String TAG = "CropImageActivity";
	/** Images are decoded to at most about this many pixels. */
	private static final int MAX_PIXELS = 1024 * 1024;

	/**
	 * The downsampled image. It is null when decoding failed, and saveCrop then returns false.
	 */
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills in only the outWidth and outHeight of options, without allocating
		// pixels. computeSampleSize needs those sizes to pick the sample size.
		options.inJustDecodeBounds = true;
		String input = getIntent().getStringExtra("input_uri");
		BitmapFactory.decodeFile(input, options);
		options.inSampleSize = ParamUtil.computeSampleSize(options, -1, MAX_PIXELS);
		// Must be reset, or the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeFile(input, options);
		((ImageView) findViewById(R.id.crop_iv)).setImageBitmap(mBitmap);

		findViewById(R.id.backmain_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (saveCrop()) {
					EventBus.getDefault().post(new CropImageEvent(getIntent().getIntExtra("CropImageEventType", 0)));
				} else {
					Toast.makeText(CropImageActivity.this, "保存失败~~~", Toast.LENGTH_SHORT).show();
				}
				// Runs after both outcomes, so a failed save closes the screen too, after its
				// toast.
				finish();
			}
		});
		ActivityStackControlUtil.add(this);
	}

	private boolean saveCrop() {
		if (mBitmap == null) {
			return false;
		}
		int ratioX = getIntent().getIntExtra("ASPECT_RATIO_X", 1);
		int ratioY = getIntent().getIntExtra("ASPECT_RATIO_Y", 1);
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		// Full height when the image is wider than the ratio, else full width.
		int cropWidth = width;
		// The long cast keeps width * ratioY from overflowing int. For example, a 1000x600 image
		// at 1:1 gives cropHeight 1000, which is above 600, so the crop becomes 600x600.
		int cropHeight = (int) ((long) width * ratioY / ratioX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * ratioX / ratioY);
		}
		// The crop is centred. In the 1000x600 case the left edge is (1000 - 600) / 2 = 200 and
		// the top is 0.
		Bitmap crop = Bitmap.createBitmap(mBitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getIntent().getStringExtra("output_uri"));
			// Quality 90. The result of compress becomes the result of saveCrop.
			return crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtil.e(TAG, e.getMessage());
			return false;
		} finally {
			// The stream is closed on every path. An error while closing is only logged and does
			// not change the result.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	protected void onDestroy() {
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}
}
