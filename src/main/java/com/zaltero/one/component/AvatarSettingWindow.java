/*
 * Shows a full-screen popup over a translucent dark backdrop, with buttons to choose an image,
 * take a picture or cancel. Every click closes the popup. The choose-image and take-picture clicks
 * then call the listener, if one was set through setAvatarSettingListener. Without a listener,
 * those buttons only close the window.
 */
package com.zaltero.one.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zaltero.one.R;

@SuppressLint("ViewConstructor")
public class AvatarSettingWindow extends PopupWindow implements OnClickListener {

    private static final String TAG = "AvatarSettingWindow";

    private Activity mActivity;
    private IAvatarSettingListener mListener;

    public void setAvatarSettingListener(IAvatarSettingListener listener) {

        this.mListener = listener;
    }

    public AvatarSettingWindow(Activity activity) {

        this.mActivity = activity;
        // The layout is inflated inside the constructor, so the activity must already be usable
        // when the popup is built.
        init();
    }

    private void init() {

        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_avatar_setting, null);
        View bgView = contentView.findViewById(R.id.bg);
        // Taps on the backdrop view close the popup just like Cancel does.
        bgView.setOnClickListener(this);
        Button btnChooseImage = (Button) contentView.findViewById(R.id.btn_chooseimage);
        Button btnCancle = (Button) contentView.findViewById(R.id.btn_cancle);
        Button btnTackPicture = (Button) contentView.findViewById(R.id.btn_takepicture);
        btnChooseImage.setOnClickListener(this);
        btnCancle.setOnClickListener(this);
        btnTackPicture.setOnClickListener(this);
        // 设置弹出窗体的View
        setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setTouchable(true);
        // The window color is ARGB with alpha 0xb0, a black at about 69% opacity.
        this.setOutsideTouchable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.faded_in);
    }

    @Override
    public void onClick(View v) {

        // Each branch calls dismiss before the listener, so the popup is already closed when the
        // chosen action starts.
        switch (v.getId()) {
            case R.id.bg:
                dismiss();
                break;
            case R.id.btn_chooseimage:
                dismiss();
                if (mListener != null) {
                    mListener.onChooseImage();
                }
                break;
            case R.id.btn_takepicture:
                dismiss();
                if (mListener != null) {
                    mListener.onTakePicture();
                }
                break;
            case R.id.btn_cancle:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks for the two actions. Cancel and backdrop taps report nothing.
     */
    public interface IAvatarSettingListener {

        void onChooseImage();

        void onTakePicture();
    }

}
