/*
 * Gathers device facts for reporting: tuner type from sysfs, RAM and storage sizes, installed
 * application lists, developer and ADB settings, uptime counters, and DRM capability probes
 * through MediaDrm. The size readers come in several shapes: String arrays, ordered maps, a
 * JSONObject, and the Storage and Memory models. Each computes whole mebibytes by integer division
 * by 1048576. The DRM probes each build their own MediaDrm, read one property or open a session,
 * then release it, turning failures into false or a default. The rest builds an SSLContext from
 * certificates in assets and produces random or hex strings.
 */
package com.brimevia.services.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import com.brimevia.services.R;
import com.brimevia.services.newapiretrofit.models.Hdcp;
import com.brimevia.services.newapiretrofit.models.Memory;
import com.brimevia.services.newapiretrofit.models.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Utilities for common tasks
 */
public class Utils {

    /**
     * Source-only marker for the SECURITY_LEVEL_* strings accepted by isWidevineSupported.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SecurityLevel {
    }

    /**
     * Source-only marker for the NETWORK_TYPE_* strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetworkType {
    }

    public static boolean DEBUG = false;

    private static final String TAG = "Utils";

    /**
     * Compared case-insensitively against the Widevine securityLevel property.
     */
    public static final String SECURITY_LEVEL_L1 = "L1";
    public static final String SECURITY_LEVEL_L3 = "L3";
    public static final String NETWORK_TYPE_WIFI = "WIFI";
    public static final String NETWORK_TYPE_NONE = "NONE";
    public static final String NETWORK_TYPE_ETHERNET = "ETHERNET";
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Property names read from MediaDrm; HDCP_UNPROTECTED is the hdcpLevel text that counts as
     * disabled below API 28.
     */
    private static final String SECURITY_LEVEL = "securityLevel";
    private static final String MAX_HDCP_LEVEL = "maxHdcpLevel";
    private static final String HDCP_LEVEL = "hdcpLevel";
    private static final String HDCP_UNPROTECTED = "Unprotected";

    /**
     * Any IOException, including a missing sysfs node, returns "0"; otherwise the file text is
     * returned with surrounding whitespace trimmed.
     */
    public static String getTunerType() {
        String nimType = "0";
        try {
            String nimtypefilepath = "/sys/class/stb/nimtype";
            //read the tuner type from sysfs
            String content = FileUtils.readFileToString(new File(nimtypefilepath), "UTF-8");
            nimType = content.trim();
        } catch (IOException e) {
            return "0";
        }
        return nimType;
    }

    /**
     * Index 0 holds total RAM and index 1 available RAM, both truncated to whole mebibytes;
     * 2147483648 bytes total becomes "2048".
     */
    public static String[] getMemoryInfo(Context context) {
        String[] info = new String[2];
        ActivityManager.MemoryInfo infoMemory = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(infoMemory);
        info[0] = String.valueOf(infoMemory.totalMem / 1048576);
        info[1] = String.valueOf(infoMemory.availMem / 1048576);
        return info;
    }

    /**
     * Index 0 is the total and index 1 the free space of the primary external storage directory,
     * both in whole mebibytes.
     */
    public static String[] getExternalStorage() {
        String[] info = new String[2];
        File localPath = Environment.getExternalStorageDirectory();
        long freeSize = localPath.getFreeSpace();
        long totalSize = localPath.getTotalSpace();
        info[0] = String.valueOf(totalSize / 1048576);
        info[1] = String.valueOf(freeSize / 1048576);
        return info;
    }

    public static Map<String, String> getExternalStorage2() {
        File localPath = Environment.getExternalStorageDirectory();
        long freeSize = localPath.getFreeSpace();
        long totalSize = localPath.getTotalSpace();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("quantity", String.valueOf(totalSize / 1048576));
        // Used is derived as total minus free before dividing, and each figure is truncated
        // separately, so used plus free can fall one short of quantity. For a 3 MiB volume with
        // 1.5 MiB free this gives quantity 3, used 1 and free 1.
        map.put("used", String.valueOf((totalSize - freeSize) / 1048576));
        map.put("free", String.valueOf(freeSize / 1048576));
        return map;
    }

    public static Storage getExternalStorage3() {
        File localPath = Environment.getExternalStorageDirectory();
        long freeSize = localPath.getFreeSpace();
        long totalSize = localPath.getTotalSpace();
        Storage storage = new Storage();
        // Same figures as getExternalStorage2, stored as ints on the Storage model.
        storage.setTotal((int) (totalSize / 1048576));
        storage.setUsed((int) ((totalSize - freeSize) / 1048576));
        storage.setFree((int) (freeSize / 1048576));
        return storage;
    }

    public static String[] getInternalStorage() {
        String[] info = new String[2];
        File path = Environment.getDataDirectory();
        // StatFs on the data partition: the total is block size times block count, and the second
        // entry counts only blocks available to apps. For example, 2621440 blocks of 4096 bytes
        // give a total of 10240.
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockCount = stat.getBlockCountLong();

        info[0] = String.valueOf(blockSize * blockCount / 1048576); //TOTAL
        info[1] = String.valueOf(blockSize * availableBlocks / 1048576); //Available
        return info;
    }

    public static Map<String, String> getMemoryInfo2(Context context) {
        ActivityManager.MemoryInfo infoMemory = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(infoMemory);
        // Used is total minus available; the LinkedHashMap keeps the insertion order quantity,
        // used, free.
        long used = infoMemory.totalMem - infoMemory.availMem;
        Map<String, String> map = new LinkedHashMap<>();
        map.put("quantity", String.valueOf(infoMemory.totalMem / 1048576));
        map.put("used", String.valueOf(used / 1048576));
        map.put("free", String.valueOf(infoMemory.availMem / 1048576));
        return map;
    }

    public static JSONObject getMemoryInfo3(Context context) throws JSONException {
        ActivityManager.MemoryInfo infoMemory = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(infoMemory);
        long used = infoMemory.totalMem - infoMemory.availMem;
        JSONObject obj = new JSONObject();
        // Same numbers as getMemoryInfo2, but the first key is "total" instead of "quantity".
        obj.put("total", String.valueOf(infoMemory.totalMem / 1048576));
        obj.put("used", String.valueOf(used / 1048576));
        obj.put("free", String.valueOf(infoMemory.availMem / 1048576));
        return obj;
    }

    public static Memory getMemoryInfo4(Context context) {
        ActivityManager.MemoryInfo infoMemory = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(infoMemory);
        long used = infoMemory.totalMem - infoMemory.availMem;
        Memory memory = new Memory();
        // Integer copies of the getMemoryInfo2 figures on the Memory model.
        memory.setTotal((int) (infoMemory.totalMem / 1048576));
        memory.setUsed((int) (used / 1048576));
        memory.setFree((int) (infoMemory.availMem / 1048576));
        return memory;
    }

    /**
     * Counts only packages whose FLAG_SYSTEM bit is clear, that is, those not installed in the
     * system image.
     */
    public static int getNumInstalledApplications(Context context) {
        int systemAppCount = 0;
        final PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                systemAppCount++;
            }
        }
        return systemAppCount;
    }

    /**
     * Builds one ordered map per package without FLAG_SYSTEM, holding package_name,
     * application_name taken from the package label, and version_code as a decimal string.
     */
    public static List<Map<String, String>> getInstalledApplications(Context context) {
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        List<Map<String, String>> mapList = new ArrayList<>();
        for (PackageInfo p : packs) {
            int flag = p.applicationInfo.flags;
            if ((flag & ApplicationInfo.FLAG_SYSTEM) == 0) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("package_name", p.packageName);
                map.put("application_name", p.applicationInfo.loadLabel(context.getPackageManager()).toString());
                // From API 28 the long version code is used, which also carries the major version
                // in its upper 32 bits; earlier releases fall back to the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    map.put("version_code", p.getLongVersionCode() + "");
                } else {
                    map.put("version_code", p.versionCode + "");
                }
                mapList.add(map);
            }
        }
        return mapList;
    }

    public static List<Map<String, String>> getInstalledSystemApplications(Context context) {
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        List<Map<String, String>> mapList = new ArrayList<>();
        for (PackageInfo p : packs) {
            int flag = p.applicationInfo.flags;
            // FLAG_SYSTEM is the lowest bit, value 1, so the masked result equals 1 exactly when
            // the package is a system app. This is the mirror image of the filter in
            // getInstalledApplications.
            if ((flag & ApplicationInfo.FLAG_SYSTEM) == 1) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("package_name", p.packageName);
                map.put("application_name", p.applicationInfo.loadLabel(context.getPackageManager()).toString());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    map.put("version_code", p.getLongVersionCode() + "");
                } else {
                    map.put("version_code", p.versionCode + "");
                }
                mapList.add(map);
            }
        }
        return mapList;
    }

    /**
     * Sums File.length of the direct entries only, without descending into subdirectories; a
     * missing or unlistable directory gives 0.
     */
    private static long getDirectorySize(String path) {
        long size = 0;
        File dir = new File(path);
        if (dir.exists()) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * True only for the value 1; the default of 0 covers an unset setting.
     */
    public static boolean isDeveloperModeEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    /**
     * Context form kept as an alias; it returns minutes, unlike the no-argument getUptime, which
     * returns milliseconds.
     */
    public static String getUptime(Context context) {
        return getUptimeInMinutes(context);
    }

    /**
     * Minutes since boot from uptimeMillis, which does not advance during deep sleep; 7260000 ms
     * gives "121". If an exception occurs, the localized unknown string is returned instead.
     */
    public static String getUptimeInMinutes(Context context) {
        String uptime;
        try {
            long uptimeMillis = SystemClock.uptimeMillis();
            uptime = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(uptimeMillis));
        } catch (Exception e) {
            uptime = context.getString(R.string.device_info_uptime_unknown);
            e.printStackTrace();
        }
        return uptime;
    }

    /**
     * Raw milliseconds since boot excluding deep sleep, as a decimal string.
     */
    public static String getUptime() {
        return String.valueOf(SystemClock.uptimeMillis()); // milliseconds
    }

    /**
     * Milliseconds since boot including time spent in deep sleep, as a decimal string rather than
     * a wall-clock timestamp.
     */
    public static String getBootTime() {
        return String.valueOf(SystemClock.elapsedRealtime());
    }

    /**
     * Returns true if Playready is supported
     *
     * @return true if Playready is supported
     */
    public static boolean isPlayReadySupported() {
        // Scheme identifier handed to the MediaDrm constructor below.
        UUID PLAYREADY_UUID = new UUID(-7348484286925749626L, -6083546864340672619L);

        // Devices reporting this manufacturer, compared ignoring case, get false without MediaDrm
        // being touched.
        if (Build.MANUFACTURER.equalsIgnoreCase("DMT")) {
            return false;
        }

        MediaDrm drm = null;
        try {
            // The constructor throws when the scheme is not supported, and openSession can also
            // throw; either way the catch returns false.
            drm = new MediaDrm(PLAYREADY_UUID);

            // Try to open session. This succeed or fails.
            byte[] sessionId = drm.openSession();
            // An empty session id is not closed. release runs on both the success and the failure
            // path so the native DRM object is freed.
            if (!Arrays.equals(sessionId, new byte[0])) {
                drm.closeSession(sessionId);
            }

            drm.release();

            return true;
        } catch (Exception e) {
            if (drm != null) drm.release();
            return false;
        }
    }

    /**
     * Scheme identifier shared by every Widevine probe below; each probe constructs and releases
     * its own MediaDrm with it.
     */
    private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

    /**
     * Returns true if L1 is supported, false otherwise
     *
     * @return true if L1 is supported, false otherwise
     */
    public static boolean isWidevineL1Supported() {
        try {
            // Any exception, such as an unsupported scheme or an unreadable property, returns
            // false; the comparison ignores case, so "l1" also matches.
            MediaDrm drm = new MediaDrm(WIDEVINE_UUID);
            String propertySecurityLevel = drm.getPropertyString(SECURITY_LEVEL);
            boolean isL1 = propertySecurityLevel.equalsIgnoreCase(SECURITY_LEVEL_L1);
            drm.release();
            return isL1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns hdcp info
     *
     * @return hdcp info
     */
    public static Hdcp getHdcpInfo() {
        // If anything throws, this Hdcp is returned without either setter having been called.
        Hdcp hdcp = new Hdcp();
        try {
            MediaDrm drm = new MediaDrm(WIDEVINE_UUID);
            String hdcpLevel = drm.getPropertyString(HDCP_LEVEL);
            boolean isEnabled = true;

            // From API 28 the enabled flag comes from getMaxHdcpLevel, and only an unknown (0) or
            // no HDCP level clears it. Below 28, an empty or "Unprotected" hdcpLevel string clears
            // it. The version always comes from the string property.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (drm.getMaxHdcpLevel() <= MediaDrm.HDCP_NONE) {
                    isEnabled = false;
                }
                drm.release();
            } else {
                isEnabled = !(hdcpLevel.isEmpty() || hdcpLevel.equalsIgnoreCase(HDCP_UNPROTECTED));
                drm.release();
            }
            hdcp.setIsEnabled(isEnabled);
            // Even on API 28 and above, the version is the raw hdcpLevel string rather than the
            // integer from getMaxHdcpLevel.
            hdcp.setVersion(hdcpLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hdcp;
    }

    /**
     * Returns true if the propertySecurityLevel the same as argumentSecurityLevel is supported, false otherwise
     *
     * @return true if the propertySecurityLevel the same as argumentSecurityLevel is supported, false otherwise
     */
    public static boolean isWidevineSupported(@SecurityLevel String argumentSecurityLevel) {
        // Same probe as isWidevineL1Supported but with the level supplied by the caller. For
        // example, SECURITY_LEVEL_L3 gives true only when the property reads "L3" ignoring case,
        // and a null argument makes equalsIgnoreCase return false.
        try {
            MediaDrm drm = new MediaDrm(WIDEVINE_UUID);
            String propertySecurityLevel = drm.getPropertyString(SECURITY_LEVEL);
            boolean isL1 = propertySecurityLevel.equalsIgnoreCase(argumentSecurityLevel);
            drm.release();
            return isL1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns Widevine Keybox Id
     *
     * @return Widevine Keybox Id
     */
    public static String getWidevineKeyboxId() {
        // Starts empty so that a failure to create the DRM object or read the property returns an
        // empty string.
        String deviceUniqueId = "";
        try {
            MediaDrm drm = new MediaDrm(WIDEVINE_UUID);
            byte[] deviceUniqueIdBytes = drm.getPropertyByteArray("deviceUniqueId");
            // Each byte becomes two lowercase hex digits, so a 16-byte id yields 32 characters.
            deviceUniqueId = Hex.encodeHexString(deviceUniqueIdBytes);
            drm.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return deviceUniqueId;
    }

    /**
     * Asset cert to SSLContext
     *
     * @return SSLContext trusting the asset certificate, or null on failure
     */
    public static SSLContext getSSLContext(Context context, String asset) {
        // Single-asset form that behaves like the varargs overload with one name.
        return getSSLContext(context, new String[]{asset});
    }

    /**
     * Asset cert to SSLContext
     *
     * @return SSLContext trusting the asset certificates, or null on failure
     */
    public static SSLContext getSSLContext(Context context, String... assets) {
        // Any failure, such as a missing asset or an unparsable certificate, is logged and yields
        // null, so callers must handle a null result.
        try {
            Log.v(TAG, "Processing " + assets.length + " certificate(s)");

            KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password initializes an empty trust store, so only
            // the asset certificates end up trusted; setCertificateEntry would throw on an
            // unloaded store.
            localTrustStore.load(null, null);
            int certificateCount = 0;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (String asset : assets) {
                InputStream caInput = context.getResources().getAssets().open(asset);
                Certificate ca = cf.generateCertificate(caInput);
                Log.v(TAG, "Certificate CA is " + ((X509Certificate) ca).getSubjectDN());
                caInput.close();

                // The counter is incremented before use, so aliases run cert-1, cert-2 and so on,
                // and repeated asset names still get distinct entries.
                certificateCount++;
                localTrustStore.setCertificateEntry("cert-" + certificateCount, ca);
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(localTrustStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and the null randomness
            // argument lets the provider choose its default source.
            sslContext.init(null, tmf.getTrustManagers(), null);

            return sslContext;
        } catch (Exception e) {
            Log.v(TAG, "Not using a custom server certificate", e);
        }

        return null;
    }

    /**
     * Returns a random value such as min <= returnnumber < max
     */
    public static int randInt(int min, int max) {
        // min must be strictly less than max or ThreadLocalRandom throws IllegalArgumentException;
        // randInt(1, 4) returns 1, 2 or 3.
        return ThreadLocalRandom.current().nextInt(min, max);
    }

    /**
     * Lookup table from a nibble value of 0 to 15 to its lowercase hex digit.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0 to 255. For byte -81, v is 175: its high nibble
            // 10 gives 'a' and its low nibble 15 gives 'f'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String getRandomHexString(int numchars) {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < numchars) {
            // Integer.toHexString drops leading zeros, so each step adds one to eight characters
            // and the loop may overshoot. For numchars 10, pieces of 6 and 8 characters give 14,
            // which are trimmed to the first 10.
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars).toLowerCase();
    }

    /**
     * Windows of size characters start at every second index and stop when the next one would pass
     * the end. "abcdef" with size 2 gives ab, cd, ef, while a trailing partial piece such as the g
     * in "abcdefg" is dropped; with size above 2, neighbouring chunks overlap.
     */
    public static List chunkString(String str, int size) {
        List<String> chunks = new ArrayList<>();

        for (int i = 0; i + size <= str.length(); i = i + 2) {
            chunks.add(str.substring(i, i + size));
        }

        return chunks;
    }

    /**
     * True only when the setting reports ADB enabled as 1; a missing value reads as 0.
     */
    public static boolean isDebugEnabled(Context ctx) {
        return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * 36 symbols: uppercase Latin letters followed by digits.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static String randomAlphaNumeric(int count) {
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            // Math.random() is below 1, so the truncated index lies in 0 to 35; the loop runs
            // exactly count times for any count of zero or more.
            int character = (int) (Math.random() * ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }
}
