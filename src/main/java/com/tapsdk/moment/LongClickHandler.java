package com.tapsdk.moment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.tapsdk.moment.image.NetSaveImageHelper;
import com.tapsdk.moment.image.SaveImageCallback;
import com.tapsdk.moment.view.BottomSheet;
import com.tds.common.permission.PermissionConfig;
import com.tds.common.permission.RequestPermissionCallback;
import com.tds.common.permission.TdsPermission;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts on a long-press payload; only type 1 (save image) does anything, and every other type is
 * ignored.
 */
public class LongClickHandler {
    private static final int SAVE_IMAGE = 1;
    private JSONObject mData;
    private ClickEventLifecycleCallback mCallback;

    private LongClickHandler(JSONObject data, ClickEventLifecycleCallback callback) {
        this.mData = data;
        this.mCallback = callback;
    }

    public static LongClickHandler newInstance(JSONObject data, ClickEventLifecycleCallback callback) {
        return new LongClickHandler(data, callback);
    }

    /**
     * Does nothing when there is no payload; a missing "type" reads as 0 and falls through to
     * default.
     */
    public void handler(final Activity activity) {
        if (mData == null) {
            return;
        }
        int type = mData.optInt("type");
        switch (type) {
            case SAVE_IMAGE:
                saveImageToMedia(activity);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a single-item sheet; only picking position 0 starts the permission request and save
     * flow.
     */
    public void saveImageToMedia(final Activity activity) {
        BottomSheet.newInstance(new BottomSheet.OnItemClickListener() {
            @Override
            public void onClick(int pos, String item) {
                if (pos == 0) {
                    TdsPermission.with(activity).permission(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE})
                            .forwardSetting(new PermissionConfig(Utils.getTranslatedString("access_file_permission"),
                                    Utils.getTranslatedString("save_image_hint"),
                                    Utils.getTranslatedString("to_open")))
                            .request(new RequestPermissionCallback() {
                                @Override
                                public void onResult(boolean isAllGranted, List<String> permissionsGranted, List<String> permissionsDenied) {
                                    // If any storage permission is denied, the flow ends here with
                                    // onFinally(false) and nothing is downloaded.
                                    if (!isAllGranted) {
                                        if (mCallback != null) {
                                            mCallback.onFinally(false);
                                        }
                                        return;
                                    }

                                    notifyMediaRefresh(activity);
                                }
                            });
                }
            }
        }, Utils.getTranslatedString("save_image")).show(activity.getFragmentManager(), BottomSheet.TAG);
    }

    /**
     * Downloads the URL from the "data" field. A failed or missing file returns without calling
     * the callback at all, so onFinally(true) means the file exists and the gallery was told.
     */
    private void notifyMediaRefresh(final Activity activity) {
        NetSaveImageHelper.download(mData.optString("data"), new SaveImageCallback() {
            @Override
            public void callback(boolean allSuccess, File destFile) {
                if (activity == null || !allSuccess || !destFile.exists()) {
                    return;
                }

                // On N and above, the file URI goes to the media scanner; older versions insert a
                // MediaStore row and broadcast the returned URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
                } else {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, destFile.getAbsolutePath());
                    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    activity.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
                }

                if (mCallback != null) {
                    mCallback.onFinally(true);
                }
            }
        });
    }

    public interface ClickEventLifecycleCallback {
        void onFinally(boolean success);
    }
}
