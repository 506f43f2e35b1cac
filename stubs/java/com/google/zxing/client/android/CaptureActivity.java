// Stand-in for the zxing Barcode Scanner's CaptureActivity (com.google.zxing.client.android):
// the camera is replaced by an image file. The path comes from the Intent extra "capture.image"
// or else the system property "capture.image"; the image is decoded with zxing core and the
// activity finishes with RESULT_OK and extras SCAN_RESULT (text) and SCAN_RESULT_FORMAT
// (BarcodeFormat name, e.g. "QR_CODE"), or with RESULT_CANCELED when nothing decodes.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("capture.image");
        if (path == null) {
            path = System.getProperty("capture.image");
        }
        Result result = path == null ? null : decode(path);
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra("SCAN_RESULT", result.getText())
                    .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString()));
        }
        finish();
    }

    private static Result decode(String path) {
        // decodeStream rather than decodeFile, which needs --add-opens java.base/java.io under
        // Robolectric's NATIVE graphics
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            return null;
        }
    }
}
