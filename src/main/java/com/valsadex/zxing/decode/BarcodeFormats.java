/*
 * Holds fixed sets of ZXing barcode formats for DecodeThread to choose from. The static block
 * builds them once; the getters return the sets themselves, so a caller that changed one would
 * change it for every later caller.
 */
package com.valsadex.zxing.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class BarcodeFormats {

    private static final Set<BarcodeFormat> productFormats;
    private static final Set<BarcodeFormat> industrialFormats;
    private static final Set<BarcodeFormat> oneDFormats;
    private static final Set<BarcodeFormat> qrFormats;

    static {
        productFormats = EnumSet.of(BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.RSS_14,
                BarcodeFormat.RSS_EXPANDED
        );

        industrialFormats = EnumSet.of(BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128,
                BarcodeFormat.ITF,
                BarcodeFormat.CODABAR
        );

        // Copies the six product formats and adds the five industrial ones, giving eleven
        // one-dimensional formats.
        oneDFormats = EnumSet.copyOf(productFormats);
        oneDFormats.addAll(industrialFormats);

        qrFormats = EnumSet.of(BarcodeFormat.QR_CODE);
    }

    public static Collection<BarcodeFormat> getQrFormats() {
        return qrFormats;
    }

    public static Collection<BarcodeFormat> getOneDFormats() {
        return oneDFormats;
    }
}
