package com.welvitor.atombrowser.util;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Converts a WebView state Bundle to bytes for a TabScreen record, and back.
 */
public class BitmapCodec {
    /**
     * A null bundle gives null, which a TabScreen stores as "no state".
     */
    public static byte[] encodeBundle(Bundle bundle) {
        if (bundle == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Null, empty or unreadable bytes give null, so the page is loaded from its URL instead.
     */
    public static Bundle decodeBundle(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(BitmapCodec.class.getClassLoader());
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
