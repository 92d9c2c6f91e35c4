package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the image cropper library's crop screen: it asks the system for an image, crops
 * it to the largest centred rectangle of the ratio it was started with, writes that to the app's
 * cache and returns its Uri. An image it can't read returns the error code with the exception; a
 * cancelled pick returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_URI, crop(data.getData())));
            } catch (Exception e) {
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
            }
        }
        finish();
    }

    private Uri crop(Uri picked) throws IOException {
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(picked)) {
            image = BitmapFactory.decodeStream(in);
        }
        if (image == null)
            throw new IOException("Not an image: " + picked);
        int x = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
        int y = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
        int width = Math.min(image.getWidth(), image.getHeight() * x / y);
        int height = width * y / x;
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        File file = new File(getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
