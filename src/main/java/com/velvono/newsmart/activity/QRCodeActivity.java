/*
 * Shows the family code from GateContainer as a QR image. onCreate reads the code, createQRCode
 * turns it into a 600×600 bitmap, and any failure in either step is logged, leaving the ImageView
 * without that bitmap.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;

import java.util.Hashtable;

public class QRCodeActivity extends Activity implements  View.OnClickListener {
    private Context context = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        context = this;

        ((TextView) findViewById(R.id.titleText)).setText(R.string.family_code);
        View v = findViewById(R.id.backBtn);
        v.setOnClickListener(this);
        v.setVisibility(View.VISIBLE);

        ImageView img = (ImageView) findViewById(R.id.qrcode);
        try {
            String code = GateContainer.getInstance(context).getFamilyCode();
            Logcat.e("family qrcode=" + code);
            Bitmap bitmap = createQRCode(code, 600);
            img.setImageBitmap(bitmap);
        } catch (Exception e) {
            Logcat.e("family qrcode error==>\n" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }
    }

    private Bitmap createQRCode(String content, final int size) throws WriterException {
        Hashtable<EncodeHintType, String> hashtable = new Hashtable<>();
        hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // The size is a request; the loop below uses the width and height the matrix actually has.
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Set modules are opaque black and the rest stay 0, which is fully
                    // transparent, so the view's background shows between them. For example,
                    // module (x=3, y=2) in a 600-wide matrix lands at index 2*600+3 = 1203.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmapImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapImg.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmapImg;
    }
}
