package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.event.CropImageEvent;
import com.zaltero.one.event.ProfileEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zaltero.one.util.SharePreferenceUtil;
import com.zaltero.one.view.NetworkImageView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ProfileTest extends AppTest {

    /** Records the ProfileEvents posted. */
    public static class ProfileEvents {
        /**
         * Holds types in the order they were posted. EventBus delivers to the method named onEvent
         * that takes a ProfileEvent.
         */
        final List<Integer> types = new ArrayList<Integer>();

        public void onEvent(ProfileEvent event) {
            types.add(event.getType());
        }
    }

    private final ProfileEvents events = new ProfileEvents();
    private MainTabActivity main;

    @Before
    public void signUpAndOpenProfile() throws Exception {
        // Registered before signing up, so no event posted during the test is missed.
        EventBus.getDefault().register(events);
        signUp("13700000001", "pw");
        main = open(MainTabActivity.class);
        // The click only starts MyUserInfoActivity. Tests open it from main with openStarted or
        // openProfile.
        main.findViewById(R.id.my_profile).performClick();
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(events);
    }

    /**
     * The profile screen as a device shows it: the window gives its first field the focus
     * (Robolectric's activity reports none), and the avatar window opens over the focused view.
     */
    private MyUserInfoActivity openProfile() {
        MyUserInfoActivity profile = openStarted(main, MyUserInfoActivity.class);
        shadowOf(profile).setCurrentFocus(profile.mNickNameTextView);
        return profile;
    }

    @Test
    public void saveSendsFieldsAndUpdatesMoreTab() throws Exception {
        final MyUserInfoActivity profile = openStarted(main, MyUserInfoActivity.class);
        assertEquals("用户0001", profile.mNickNameTextView.getText().toString());
        assertEquals("13700000001", profile.mMobileTextView.getText().toString());
        type(profile, R.id.edit_nickname_tv, "小明");
        type(profile, R.id.edit_postcode_tv, "200000");
        // This waits for the success toast, then checks the active user, the stored login row's
        // JSON and the type 1 event.
        clickForToast(profile.mSaveBtn, app().getString(R.string.activity_save_success));
        assertTrue(profile.isFinishing());
        assertEquals("200000", app().getActiveUserInfo().getPostcode());
        assertTrue(BaseBiz.getLoginInfo(app().getActiveUserInfo().getUserid()).getExtendinfo().contains("小明"));
        assertEquals(1, events.types.get(0).intValue());

        // The reopened tab shows the new nickname, so it reads the updated user.
        MainTabActivity again = open(MainTabActivity.class);
        assertEquals("小明", ((TextView) again.findViewById(R.id.text_nickname)).getText().toString());
    }

    @Test
    public void saveWithoutNetworkSendsNothing() throws Exception {
        MyUserInfoActivity profile = openStarted(main, MyUserInfoActivity.class);
        // The network flag in "coredata" is turned off. Save gives the error toast, keeps the
        // screen open and leaves the nickname unchanged.
        SharePreferenceUtil.getInstance(app()).setNetworkAvailable(false);
        type(profile, R.id.edit_nickname_tv, "小明");
        clickForToast(profile.mSaveBtn, app().getString(R.string.error_network_tip));
        assertFalse(profile.isFinishing());
        assertEquals("用户0001", app().getActiveUserInfo().getNickname());
    }

    @Test
    public void chosenImageIsCroppedAndUploaded() throws Exception {
        final MyUserInfoActivity profile = openProfile();
        profile.mAvatarLy.performClick();
        // Choosing an image closes the popup and starts ACTION_GET_CONTENT for a result.
        assertTrue(profile.mAvatarSettingWindow.isShowing());
        profile.mAvatarSettingWindow.getContentView().findViewById(R.id.btn_chooseimage).performClick();
        assertFalse(profile.mAvatarSettingWindow.isShowing());
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File picture = writeJpeg(300, 200);
        // The picked file is returned as the result data. idle() lets the activity handle it and
        // start CropImageActivity.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        CropImageActivity crop = openStarted(profile, CropImageActivity.class);
        crop.findViewById(R.id.confirm_btn).performClick();
        assertTrue(crop.isFinishing());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(profile.mCropFilePath, bounds);
        // Confirming the crop of the 300×200 picture writes a 200×200 file at mCropFilePath.
        assertEquals(200, bounds.outWidth);
        assertEquals(200, bounds.outHeight);

        waitFor("avatar upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.types.contains(2);
            }
        });
        String avatar = app().getActiveUserInfo().getAvatar();
        assertTrue(avatar, avatar.startsWith("http://localhost:18080/files/avatar_"));
        assertTrue(BaseBiz.getLoginInfo(app().getActiveUserInfo().getUserid()).getExtendinfo().contains("avatar_"));
    }

    @Test
    public void unreadableImageClosesTheProgressDialog() throws Exception {
        MyUserInfoActivity profile = openProfile();
        profile.mAvatarLy.performClick();
        profile.mAvatarSettingWindow.getContentView().findViewById(R.id.btn_chooseimage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // The file is deleted so the picked picture cannot be decoded. The progress dialog must
        // still end up hidden.
        File deleted = writeJpeg(10, 10);
        deleted.delete();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(deleted)));
        idle();
        assertFalse(profile.mProgressDialog.isShowing());
    }

    @Test
    public void emptyAvatarUrlCancelsTheEarlierLoad() throws Exception {
        MyUserInfoActivity profile = openProfile();
        String picture = Uri.fromFile(writeJpeg(60, 40)).toString();
        profile.mAvatarIv.setImageUrl(picture, NetworkImageView.ImageType.USER_AVATAR);
        // Setting an empty address after a real one leaves the loader no pending address for this
        // view.
        profile.mAvatarIv.setImageUrl("", NetworkImageView.ImageType.USER_AVATAR);
        assertNull(ImageLoader.getInstance().getLoadingUriForView(profile.mAvatarIv));

        final Bitmap[] loaded = new Bitmap[1];
        // The same picture is loaded separately. The view must still have no bitmap once that load
        // is done and the looper is idle, so the cancelled request never fills it.
        ImageLoader.getInstance().loadImage(picture, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        });
        waitFor("the picture loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        idle();
        assertNull(((BitmapDrawable) profile.mAvatarIv.getDrawable()).getBitmap());
    }

    @Test
    public void takenPictureGoesToCrop() throws Exception {
        MyUserInfoActivity profile = openProfile();
        profile.mAvatarLy.performClick();
        profile.mAvatarSettingWindow.getContentView().findViewById(R.id.btn_takepicture).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent uses request code 294 and names an output file. The test moves a JPEG
        // there as a camera would, then returns null data.
        assertEquals(294, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(100, 100).renameTo(new File(output.getPath()));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        Intent crop = shadowOf(profile).getNextStartedActivity();
        // The crop screen gets the camera's output path as "input_uri" and an x aspect of 10.
        assertEquals(output.getPath(), crop.getStringExtra("input_uri"));
        assertEquals(10, crop.getIntExtra("ASPECT_RATIO_X", 0));
    }

    @Test
    public void cancelAndMissingCropSendNothing() throws Exception {
        MyUserInfoActivity profile = openProfile();
        // Clears what openProfile left, so the null check below sees only what these clicks start.
        shadowOf(profile).clearNextStartedActivities();
        profile.mAvatarLy.performClick();
        // Both the cancel button and the background close the popup without starting anything.
        profile.mAvatarSettingWindow.getContentView().findViewById(R.id.btn_cancle).performClick();
        assertFalse(profile.mAvatarSettingWindow.isShowing());
        profile.mAvatarLy.performClick();
        profile.mAvatarSettingWindow.getContentView().findViewById(R.id.bg).performClick();
        assertFalse(profile.mAvatarSettingWindow.isShowing());
        assertNull(shadowOf(profile).getNextStartedActivity());

        ShadowToast.reset();
        // A crop event with no cropped picture gives the failure toast and posts no ProfileEvent.
        EventBus.getDefault().post(new CropImageEvent(1));
        assertEquals("保存失败~~~", ShadowToast.getTextOfLatestToast());
        assertTrue(events.types.isEmpty());
    }

    /**
     * Writes a blank ARGB_8888 bitmap as a JPEG at quality 90. Only its width and height matter to
     * the tests.
     */
    private static File writeJpeg(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }
}
