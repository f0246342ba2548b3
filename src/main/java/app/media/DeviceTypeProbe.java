/*
 * Mode-selected callbacks. describe yields log text, and mode 0 reports the encoder's current
 * bitrate. process either concatenates every blob read from a cursor or returns a completed
 * signal. detectDeviceType classifies the device from package-manager system features. Shared
 * instances for modes 0 to 5 are built in the static initializer.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.smartlook.sdk.smartlook.Smartlook;
import com.smartlook.sdk.smartlook.SmartlookBase;

import completable.CompletedSignal;
import components.LibraryInfo;
import eventdb.EventDatabase;
import functions.Mapper;
import logging.WireframeLogger;

import java.util.ArrayList;
import java.util.List;

public final class DeviceTypeProbe implements WireframeLogger.MessageProvider, EventDatabase.Step, LibraryInfo.Extractor, Mapper {
    public static final DeviceTypeProbe LOG_BITRATE;
    public static final DeviceTypeProbe BLOB_JOINER;
    public static final DeviceTypeProbe LOG_SMARTLOOK;
    public static final DeviceTypeProbe LOG_SDK_BASE;
    public static final DeviceTypeProbe LOG_SMARTLOOK_VERSION;
    public static final DeviceTypeProbe LOG_SDK_VERSION;
    public final int mode;

    @Override
    public String describe() {
        switch (mode) {
            case 0:
                // Reads the static bitrate at call time, so the text shows whatever value the
                // field holds when it is logged.
                return "Bitrate setup: bitrate = " + VideoEncoder.bitrate;
            case 4:
                return Smartlook.J0();
            default:
                return SmartlookBase.G();
        }
    }

    @Override
    public Object process(Object input) {
        switch (mode) {
            case 1:
                final Cursor cursor = (Cursor) input;
                final List<byte[]> blobs = new ArrayList<>();
                int totalLength = 0;
                // The first pass collects each row's column-0 blob and sums the lengths, so the
                // result can be allocated once. An empty cursor gives a zero-length array.
                while (cursor.moveToNext()) {
                    final byte[] blob = cursor.getBlob(0);
                    blobs.add(blob);
                    totalLength += blob.length;
                }
                // join all blob rows into one contiguous array
                byte[] joined = new byte[totalLength];
                int offset = 0;
                // The second pass copies in row order. With rows of 3 and 5 bytes, the result has
                // 8 bytes and the second row starts at offset 3.
                for (int index = 0; index < blobs.size(); ++index) {
                    final byte[] blob = blobs.get(index);
                    System.arraycopy(blob, 0, joined, offset, blob.length);
                    offset += blob.length;
                }
                return joined;
            default:
                // Every mode except 1 ignores the input here.
                return CompletedSignal.INSTANCE;
        }
    }

    @Override
    public String detectDeviceType(Object context) {
        Context appContext = (Context) context;
        final int sdkVersion = Build.VERSION.SDK_INT;
        String deviceType;
        // Checks run in order and the first feature found wins, so a device reporting both
        // television and watch features is "tv". A device with none of them gives an empty string.
        if (appContext.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
            deviceType = "tv";
        } else if (appContext.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            deviceType = "watch";
        } else if (sdkVersion >= Build.VERSION_CODES.M && appContext.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
            deviceType = "auto";
        } else if (sdkVersion >= Build.VERSION_CODES.O && appContext.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
            deviceType = "embedded";
        } else {
            deviceType = "";
        }

        return deviceType;
    }

    static {
        LOG_BITRATE = new DeviceTypeProbe(0);
        BLOB_JOINER = new DeviceTypeProbe(1);
        LOG_SMARTLOOK = new DeviceTypeProbe(2);
        LOG_SDK_BASE = new DeviceTypeProbe(3);
        LOG_SMARTLOOK_VERSION = new DeviceTypeProbe(4);
        LOG_SDK_VERSION = new DeviceTypeProbe(5);
    }

    public DeviceTypeProbe(int mode) {
        this.mode = mode;
    }
}
