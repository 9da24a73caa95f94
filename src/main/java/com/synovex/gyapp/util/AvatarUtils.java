/*
 * Drives avatar capture through activity results: the caller's activity starts a gallery pick (12)
 * or camera capture (11), then a square crop (13), and saves the cropped bitmap to a file. The
 * camera writes its picture to getCameraImgPath, so after request code 11 the image is in that
 * file. startToCropImg only posts the uri string to a handler under "uri", and doCropPhoto starts
 * the crop itself. The crop returns the bitmap inline, and getCropPath writes it to a fixed file,
 * replacing any earlier avatar.
 */
package com.synovex.gyapp.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.synovex.locationlibrary.api.LocationApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像：从相册选取（请求码 12）、拍照（11，照片存到 getCameraImgPath()）、裁剪（13，返回 data 位图），
 * 裁剪结果保存为文件。
 */
public class AvatarUtils {

    public static final int PHOTO_PICKED_WITH_CAMERA = 11;
    public static final int PHOTO_PICKED_FROM_GALLERY = 12;
    public static final int PHOTO_CROPPED = 13;

    private static AvatarUtils avatarUtils = null;

    /**
     * Lazily created singleton; synchronized so two threads cannot both create an instance. The
     * class holds no per-instance state.
     */
    public static synchronized AvatarUtils instance() {
        if (avatarUtils == null) {
            avatarUtils = new AvatarUtils();
        }
        return avatarUtils;
    }

    public static Bitmap getLocalBitmap(String path) {
        // Returns null if the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    public void doPickPhotoFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PHOTO_PICKED_FROM_GALLERY);
    }

    public void doTakePhotoFromCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraImgPath())));
        activity.startActivityForResult(intent, PHOTO_PICKED_WITH_CAMERA);
    }

    public String getCameraImgPath() {
        return LocationApi.FILE_DIR + File.separator + "camera.jpg";
    }

    /** Hands the picture's uri to the handler, which starts the crop. */
    public void startToCropImg(Handler handler, Uri uri) {
        // obtainMessage leaves what at 0, so the handler can only recognise this message by its
        // "uri" data.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri.toString());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void doCropPhoto(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Asks for a 1:1 crop scaled to 200x200 pixels, returned in the result intent because
        // return-data is true.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, PHOTO_CROPPED);
    }

    /** Saves the cropped bitmap of the result and returns its file path, or null. */
    public String getCropPath(Intent data) {
        // Throws NullPointerException if the result has no extras or no "data" bitmap.
        Bitmap bitmap = data.getExtras().getParcelable("data");
        String path = LocationApi.FILE_DIR + File.separator + "head_img.jpg";
        // Overwrites head_img.jpg every time, as a JPEG at quality 90.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }
}
