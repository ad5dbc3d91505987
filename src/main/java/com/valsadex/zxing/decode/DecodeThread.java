/*
 * A background thread that owns a looper and a DecodeHandler so frames are decoded off the
 * caller's thread. The constructor builds the POSSIBLE_FORMATS hint. AZTEC and PDF_417 are always
 * included, 256 adds the one-dimensional set, 512 adds QR, 768 adds both, and other values add
 * nothing. run creates the handler on this thread, and getHandler waits on a latch until that is
 * done, so it blocks until the thread has been started and run has begun.
 */
package com.valsadex.zxing.decode;

import android.os.Handler;
import android.os.Looper;

import com.valsadex.zxing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class DecodeThread extends Thread {

    private final CaptureActivity activity;
    private final Map<DecodeHintType, Object> hints;
    private Handler handler;
    /**
     * Count of one, released once in run after the handler exists.
     */
    private final CountDownLatch handlerLatch;

    public DecodeThread(CaptureActivity activity, int captureActivityDecodeMode) {
        this.activity = activity;
        handlerLatch = new CountDownLatch(1);
        hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        Collection<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.AZTEC));
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.PDF_417));

        //add the code formats for the requested decode mode
        switch (captureActivityDecodeMode) {
            case 256:
                decodeFormats.addAll(BarcodeFormats.getOneDFormats());
                break;
            case 512:
                decodeFormats.addAll(BarcodeFormats.getQrFormats());
                break;
            case 768:
                decodeFormats.addAll(BarcodeFormats.getOneDFormats());
                decodeFormats.addAll(BarcodeFormats.getQrFormats());
                break;
            default:
                break;
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    }

    public Handler getHandler() {
        try {
            // If interrupted, returns the field as it is, which may still be null.
            handlerLatch.await();
        } catch (InterruptedException ie) {
            // interrupted: return the handler as it is
        }
        return handler;
    }

    @Override
    public void run() {
        // prepare must come before the handler is built so it binds to this thread; loop then
        // blocks until DecodeHandler quits it.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerLatch.countDown();
        Looper.loop();
    }

}
