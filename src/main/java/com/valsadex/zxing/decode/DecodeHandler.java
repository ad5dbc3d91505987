/*
 * Runs on the decode thread's looper and turns camera preview frames into ZXing results. For each
 * decode message it rotates the frame 90 degrees, crops it to the activity's crop rectangle and
 * tries the multi-format reader with the hints built by DecodeThread. A hit goes back to the
 * activity's handler as decode_succeeded, with a JPEG thumbnail in its data bundle; a miss sends
 * decode_failed. A quit message stops all handling and ends the looper.
 */
package com.valsadex.zxing.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valsadex.softdatacable.R;
import com.valsadex.zxing.activity.CaptureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class DecodeHandler extends Handler {
    private final CaptureActivity activity;
    private final MultiFormatReader reader;
    /**
     * Set to false on quit, after which every later message is ignored.
     */
    private boolean running = true;

    public DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        reader.setHints(hints);
        this.activity = activity;
    }

    /**
     * Renders the cropped source's thumbnail with stride equal to its width, then stores it as
     * JPEG at quality 50.
     */
    private static void putBitmap(PlanarYUVLuminanceSource source, Bundle bundle) {
        int[] buffer = source.renderThumbnail();

        int sourceDimension = source.getThumbnailWidth();
        Bitmap bitmap =
                Bitmap.createBitmap(buffer, 0, sourceDimension,
                        sourceDimension,
                        source.getThumbnailHeight(),
                        Bitmap.Config.ARGB_8888);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        bundle.putByteArray("barcode_bitmap", out.toByteArray());
    }

    @Override
    public void handleMessage(Message message) {
        if (!running)
            return;
        switch (message.what) {
            case R.id.decode:
                // arg1 and arg2 are passed in, but the frame size used inside comes from the
                // camera's preview size.
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case R.id.quit:
                running = false;
                Looper.myLooper().quit();
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {
        try {
            Camera.Size size = activity.getCameraManager().getPreviewSize();
            // rotate the preview frame by 90 degrees
            byte[] rotatedData = new byte[data.length];
            // Rotates the luminance plane clockwise. For a 4x3 frame, pixel x=1, y=0 moves from
            // data[1] to 1*3+3-0-1 = 5, which is row 1, column 2 of the 3-wide result. Only the
            // first width*height bytes are written, and the rest stay zero.
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++)
                    rotatedData[x * size.height + size.height - y - 1] = data[x + y * size.width];
            }
            // Swaps the sizes to match the rotated frame, e.g. 640x480 becomes 480x640.
            int tmp = size.width;
            size.width = size.height;
            size.height = tmp;

            Result rawResult = null;
            PlanarYUVLuminanceSource source = buildLuminanceSource(rotatedData, size.width, size.height);
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // ReaderException only means no code was found. reset in finally clears reader
                    // state before the next frame.
                    rawResult = reader.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    // continue
                } finally {
                    reader.reset();
                }
            }

            // With no activity handler, the result is dropped and nothing is sent.
            Handler handler = activity.getHandler();
            if (rawResult != null) {
                if (handler != null) {
                    Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
                    Bundle bundle = new Bundle();
                    putBitmap(source, bundle);

                    message.setData(bundle);
                    message.sendToTarget();
                }
            } else {
                if (handler != null) {
                    Message message = Message.obtain(handler, R.id.decode_failed);
                    message.sendToTarget();
                }
            }
        } catch (Exception ex) {
            //do nothing
        }

    }

    /**
     * Returns null when no crop rectangle exists, which decode treats as a miss. The final false
     * means the image is not mirrored.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = activity.getCropRect();
        if (rect == null) {
            return null;
        }
        // Build a PlanarYUVLuminanceSource covering the crop rectangle.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

}
