package com.zaltero.one.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zaltero.one.R;

/**
 * ImageView that loads a URL through Universal Image Loader, using placeholders and cache rules
 * picked by ImageType.
 */
public class NetworkImageView extends ImageView{
    private static final String TAG = NetworkImageView.class.getSimpleName();

    /** The URL of the network image to load */
    private String mUrl;

    /** Placeholder drawables for an empty URL, while loading and on failure. */
    private int mImageForEmptyUriId;
    private int mImageOnLoadingId;
    private int mImageOnFailId;


    private boolean mCacheInMemory;
    private boolean mCacheOnDisk;

    private DisplayImageOptions mDisplayImageOptions;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param type Use {@link ImageType}.
     */
    public void setImageUrl(String url, int type) {
        // The options must be built before loading, because loadImageIfNecessary passes
        // mDisplayImageOptions to the loader.
        mUrl = url;
        setImageOptions(type);
        loadImageIfNecessary();
    }

    /**
     * 设置图片选项
     * @param type 设置类型 @see {@link ImageType}
     */
    private void setImageOptions(int type) {
        // The avatar types share the handportrait placeholder, and the others use img_empty.
        // LARGE_IMG and the default branch cache on disk only, which keeps large bitmaps out of
        // the memory cache.
        switch (type) {
            case ImageType.USER_AVATAR:
                mImageOnLoadingId = R.drawable.handportrait;
                mImageForEmptyUriId = R.drawable.handportrait;
                mImageOnFailId = R.drawable.handportrait;

                mCacheInMemory = true;
                mCacheOnDisk = true;
                break;
            case ImageType.USER_AVATAR_ROUND:
                mImageOnLoadingId = R.drawable.handportrait;
                mImageForEmptyUriId = R.drawable.handportrait;
                mImageOnFailId = R.drawable.handportrait;

                mCacheInMemory = true;
                mCacheOnDisk = true;
                break;
            case ImageType.USER_AVATAR_ROUND_S:
                mImageOnLoadingId = R.drawable.handportrait;
                mImageForEmptyUriId = R.drawable.handportrait;
                mImageOnFailId = R.drawable.handportrait;

                mCacheInMemory = true;
                mCacheOnDisk = true;
                break;
            case ImageType.SMALL_IMG:
                mImageOnLoadingId = R.drawable.img_empty;
                mImageForEmptyUriId = R.drawable.img_empty;
                mImageOnFailId = R.drawable.img_empty;

                mCacheInMemory = true;
                mCacheOnDisk = true;
                break;
            case ImageType.LARGE_IMG:
                mImageOnLoadingId = R.drawable.img_empty;
                mImageForEmptyUriId = R.drawable.img_empty;
                mImageOnFailId = R.drawable.img_empty;

                mCacheInMemory = false;
                mCacheOnDisk = true;
                break;
            // Handles BG_IMG and any value not listed in ImageType.
            default:
                mImageOnLoadingId = R.drawable.img_empty;
                mImageForEmptyUriId = R.drawable.img_empty;
                mImageOnFailId = R.drawable.img_empty;

                mCacheInMemory = false;
                mCacheOnDisk = true;
                break;
        }

        // The two round avatar types differ only in corner radius, 20 versus 10 pixels. RGB_565
        // uses 2 bytes per pixel instead of 4 and has no alpha channel.
        if (ImageType.USER_AVATAR_ROUND == type) {
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(mImageOnLoadingId)   // resource or drawable
                    .showImageForEmptyUri(mImageForEmptyUriId) // resource or drawable
                    .showImageOnFail(mImageOnFailId) // resource or drawable
                    .cacheInMemory(mCacheInMemory)
                    .cacheOnDisk(mCacheOnDisk)
                    .displayer(new RoundedBitmapDisplayer(20))// 圆角大小
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else if (ImageType.USER_AVATAR_ROUND_S == type) {
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(mImageOnLoadingId)   // resource or drawable
                    .showImageForEmptyUri(mImageForEmptyUriId) // resource or drawable
                    .showImageOnFail(mImageOnFailId) // resource or drawable
                    .cacheInMemory(mCacheInMemory)
                    .cacheOnDisk(mCacheOnDisk)
                    .displayer(new RoundedBitmapDisplayer(10))// 圆角大小
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else {
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(mImageOnLoadingId)   // resource or drawable
                    .showImageForEmptyUri(mImageForEmptyUriId) // resource or drawable
                    .showImageOnFail(mImageOnFailId) // resource or drawable
                    .cacheInMemory(mCacheInMemory)
                    .cacheOnDisk(mCacheOnDisk)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
    }

    /**
     * Loads the image for the view, or clears it when the URL is empty.
     */
    private void loadImageIfNecessary() {
        // A null or empty URL cancels the view's earlier load and clears the view, so neither
        // the old image nor the empty-URI placeholder set above is shown on this path.
        if (TextUtils.isEmpty(mUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageBitmap(null);
        } else {
            ImageLoader.getInstance().displayImage(mUrl, this, mDisplayImageOptions);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forces a redraw so the new drawable state shows at once.
        invalidate();
    }

    /**
     * Plain int codes passed as the type argument of setImageUrl. BG_IMG has no case of its own
     * and falls into the default branch.
     */
    public static final class ImageType {
        public static final int USER_AVATAR = 1;
        public static final int SMALL_IMG = 2;
        public static final int LARGE_IMG = 3;

        public static final int USER_AVATAR_ROUND = 4;
        public static final int USER_AVATAR_ROUND_S = 5;
        public static final int BG_IMG = 6;
    }
}
