package com.quanevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quanevo.app.Utils.CommonMethods;

/**
 * Takes a picture with the camera app and reads the coupon code of the QR code in it into
 * CommonMethods.couponCodeFromQR, then finishes. No screen of its own.
 */
public class QrCodeScannerActivity extends AppCompatActivity {
    private static final int TAKE_PICTURE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera app returns a small bitmap in the "data" extra; nothing when cancelled
        Bitmap picture = resultCode == Activity.RESULT_OK && data != null ? data.getParcelableExtra("data") : null;
        if (requestCode == TAKE_PICTURE_REQUEST_CODE && picture != null) {
            String code = readQrCode(picture);
            if (code != null) {
                CommonMethods.couponCodeFromQR = code;
            } else {
                Toast.makeText(this, "No QR code found in the picture", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    /**
     * The text of the QR code in the picture, or null if it has none.
     */
    private static String readQrCode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
