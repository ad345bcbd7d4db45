/*
 * Reads radio state from Android system services: the Bluetooth adapter address, a coarse
 * generation bucket for the current mobile data network, and a signal level for the serving cell.
 * Every method is static and queries the platform afresh on each call, keeping no state between
 * calls. The network bucket is an int drawn from the MOBILE_* constants. Signal strength comes
 * from SignalStrength on newer releases and from the first reported cell on older ones.
 */
package com.brimevia.services.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {

    /**
     * Source-only marker for int values taken from the MOBILE_* constants below; it has no members
     * and is discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MobileNetworkStatus {}


    /**
     * Buckets produced by getMobileNetworkType, with the generation rising from 2 to 4.
     */
    public static final int MOBILE_STATUS_OFF       = 0;
    public static final int MOBILE_STATUS_NO_SIGNAL = 1;
    public static final int MOBILE_GSM              = 2;
    public static final int MOBILE_3G               = 3;
    public static final int MOBILE_4G               = 4;

    public static final String UNKNOWN = "UNKNOWN";

    private static String TAG = "NetworkUtils";


    /**
     * Returns the default adapter's address lowercased with the default locale. It returns null
     * when the device has no Bluetooth adapter or the adapter reports an empty address.
     */
    public static String getBluetoothMacAddress() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            String bluetoothMacAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
            if (!TextUtils.isEmpty(bluetoothMacAddress)) {
                return bluetoothMacAddress.toLowerCase(Locale.getDefault());
            }
        }
        return null;
    }

    @MobileNetworkStatus
    public static int getMobileNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlisted types, including NETWORK_TYPE_UNKNOWN, keep this MOBILE_STATUS_OFF default, so
        // a result of 0 means either no data network or a type outside the groups below.
        @MobileNetworkStatus int networkType = MOBILE_STATUS_OFF;
        // CDMA and 1xRTT are grouped with the GSM family, while EHRPD and the EVDO revisions count
        // as 3G alongside UMTS and the HSPA variants.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkType = MOBILE_GSM;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = MOBILE_4G;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = MOBILE_3G;
                break;
        }
        return networkType;
    }

    /**
     * Yields the bar level reported by getLevel, with 0 also serving as the fallback whenever no
     * reading is available. On releases below M it always returns 0.
     */
    public static int getMobileSignalStrength(Context context) {
        int level = 0;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each call re-queries the service; a null manager or a null SignalStrength falls
            // through to the final return of 0.
            if (telephonyManager != null && telephonyManager.getSignalStrength() != null) {
                return telephonyManager.getSignalStrength().getLevel();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getAllCellInfo needs location permission, so without either coarse or fine location
            // the method skips the query and returns 0.
            if ((context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();

                // No cell information available (e.g. no SIM / no modem)
                if (cellInfos != null && !cellInfos.isEmpty()) {
                    // Only the first reported cell is read; a cell of any other CellInfo subtype
                    // leaves level at 0.
                    CellInfo info = cellInfos.get(0);
                    if (info instanceof CellInfoGsm) {
                        level = ((CellInfoGsm) info).getCellSignalStrength().getLevel();
                    } else if (info instanceof CellInfoLte) {
                        level = ((CellInfoLte) info).getCellSignalStrength().getLevel();
                    } else if (info instanceof CellInfoWcdma) {
                        level = ((CellInfoWcdma) info).getCellSignalStrength().getLevel();
                    } else if (info instanceof CellInfoCdma) {
                        level = ((CellInfoCdma) info).getCellSignalStrength().getLevel();
                    }
                }
            }
        }
        return level;
    }
}
