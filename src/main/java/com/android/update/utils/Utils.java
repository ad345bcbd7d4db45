/*
 * Helpers for an over-the-air update client that read system properties through the getprop
 * binary, inspect update zips by scanning their META-INF/com/android/metadata entry, copy or
 * locate packages, and write the recovery command file before a reboot into recovery. Download
 * locations depend on isAB, which picks between the A/B package path resource and the zip install
 * path resource. getDestinationFile and getAlreadyDownloadedFile name the file after the last path
 * segment of the given string. copyFile copies only after checkZip accepts the package. The
 * remaining helpers wrap default shared preferences, notifications, job scheduling and small UI
 * lookups, mostly through the application instance from Update.Companion.getInstance().
 */
package com.android.update.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.text.TextUtilsCompat;

import com.android.update.R;
import com.android.update.Update;
import com.android.update.newui.DialogActivity;
import com.android.update.services.DiagnosticsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.MutableDateTime;
import org.joda.time.format.ISODateTimeFormat;

@SuppressWarnings({"unused","cast"})
public class Utils {

    // Fully qualified class name of a service in another package, kept as a plain string constant.
    public static final String BOX_CONTROL_SER = "com.android.devicecontrol.services.OTAOperationsService";

    private static final String TAG = "OtaUpdateUtils";
    // Holds the result of the last getCurrentDownloadPath call; each call overwrites it.
    private static String currentDownloadPath;

    // Property key whose value serves as the current build number in isEqual, isNewer and
    // getCurrentBuildNumber.
    public static final String SYSTEM_BUILD = "ro.build.display.id";

    public static boolean isNetworkAvailableAndConnected(Context context){
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null active network info means no default network, so the method returns false without
        // calling isConnected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static void createUpdateCommand(String destination,boolean wipe)throws IOException{
        // A cache wipe is requested only when the package itself lies under /cache, as in
        // /cache/u.zip. The command goes to the recovery path.
        createUpdateCommand(destination,Update.Companion.getInstance().getString(R.string.recovery_path),wipe,destination.startsWith("/cache"));
    }

    // Same cache rule as the two-argument overload, but the caller chooses where the command file
    // is written.
    public static void createUpdateCommand(String destination,String commandFile,boolean wipe)throws IOException{
        createUpdateCommand(destination,commandFile,wipe,destination.startsWith("/cache"));
    }

    @SuppressLint("LongLogTag")
    public static void createUpdateCommand(String destination,String commandFile,boolean wipe,boolean wipeCache)throws IOException{

        // Builds one recovery argument per line; for example "/cache/u.zip" with wipe false and
        // wipeCache true below SDK R gives "--update_package=/cache/u.zip", "--wipe_cache" and
        // "--locale=en_US" lines.
        StringBuilder builder=new StringBuilder();
        builder.append("--update_package=");
        builder.append(destination);
        builder.append("\n");
        if (wipe){
            builder.append("--wipe_data\n");
            // From SDK R on, --wipe_cache is never written, even when wipe or wipeCache is true.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
                builder.append("--wipe_cache\n");
        }else if (wipeCache&&Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
            builder.append("--wipe_cache\n");
        builder.append("--locale=");
        builder.append(Locale.getDefault().toString());
        builder.append("\n");
        Log.i(TAG,"Command: "+builder.toString());

        File file=new File(commandFile);
        // The false append flag replaces any previous command file rather than adding to it.
        FileUtils.writeStringToFile(file,builder.toString(),"UTF-8",false);
        Log.i(TAG, "Wrote "+builder.toString().replace("\n"," ")+" to "+
                commandFile);
    }

    // Unlike the other overloads, this one always adds --wipe_cache with --wipe_data, whatever the
    // SDK level. It writes under the external cache dir and returns false when the write throws.
    @SuppressLint("LongLogTag")
    public static boolean createUpdateCommand(Context context, String destination, boolean wipe) {
        StringBuilder builder=new StringBuilder();
        builder.append("--update_package=");
        builder.append(destination);
        builder.append("\n");
        if (wipe) {
            builder.append("--wipe_data\n--wipe_cache\n");
        }
        builder.append("--locale=");
        builder.append(Locale.getDefault().toString());
        builder.append("\n");
        // The command goes to recovery/command under the app's external cache directory, not to
        // the recovery path resource used by the other overloads.
        File file=new File(context.getExternalCacheDir().getAbsolutePath()+"/recovery/command");
        try {
            FileUtils.writeStringToFile(file,builder.toString(),"UTF-8",false);
        } catch (IOException e) {
            Log.e(TAG,"Cannot create "+file.getAbsolutePath(),e);
            return false;
        }
        return true;
    }

    // Only the time of day of each argument matters; both bounds are moved onto today's date, so
    // the result is true only when now lies strictly between the two times. Both strings must
    // parse with the ISO date-time parser, or parse throws.
    public static boolean isInTimeWindow(String dmStart,String dmEnd){
        boolean isInWindow=false;
        DateTime d1=DateTime.parse(dmStart,ISODateTimeFormat.dateTimeParser());
        DateTime d2=DateTime.parse(dmEnd,ISODateTimeFormat.dateTimeParser());
        MutableDateTime dateFrom=MutableDateTime.now();
        dateFrom.set(DateTimeFieldType.hourOfDay(),d1.getHourOfDay());
        dateFrom.set(DateTimeFieldType.minuteOfDay(),d1.getMinuteOfDay());

        MutableDateTime dateTo=MutableDateTime.now();
        dateTo.set(DateTimeFieldType.hourOfDay(),d2.getHourOfDay());
        dateTo.set(DateTimeFieldType.minuteOfDay(),d2.getMinuteOfDay());

        DateTime now=DateTime.now();
        Log.i(TAG,"current: "+now.toString()+" dmStart: "+dateFrom.toString()+" dmEnd: "+dateTo.toString());

        if(now.isAfter(dateFrom) && now.isBefore(dateTo)) {
            isInWindow=true;
        }
        Log.i(TAG,"Result: "+isInWindow);
        return isInWindow;
    }

    public static void reboot(){
        // Records the reboot reason and the running version before rebooting, because the reboot
        // call does not return to later code in normal use.
        SharedPreferences.INSTANCE.setRebootReasonUpdate(Objects.requireNonNull(Update.Companion.getInstance()));
        SharedPreferences.INSTANCE.setVersionBeforeReboot(Objects.requireNonNull(Update.Companion.getInstance()));

        PowerManager powerManager=(PowerManager) Update.Companion.getInstance().getSystemService(Context.POWER_SERVICE);
        // The "recovery" reason asks the platform to boot into recovery, which reads the command
        // file written by createUpdateCommand.
        powerManager.reboot("recovery");
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public static Transition getTransition(){
        Transition transition = new Fade();
        // 750 ms fade.
        transition.setDuration(750);
        return transition;
    }

    public static int getTextColorPrimary(Context context){
        TypedValue typedValue = new TypedValue();
        // A fresh TypedValue has data 0, so no style resource is given and the attribute resolves
        // from the context theme; getColor falls back to 0 when it is unset.
        @SuppressWarnings("ResourceType") TypedArray a = context.obtainStyledAttributes(typedValue.data,
                new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @SuppressLint("WrongConstant")
    public static void showToast(Context context,int message){
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
    }

    @SuppressLint("LongLogTag")
    public static String calculateMd5sum(File file){
        try (InputStream fis = new FileInputStream(file)) {
            // Returns the 32-character lowercase hex MD5 of the whole file, or null when the file
            // cannot be opened or read.
            return new String(Hex.encodeHex(DigestUtils.md5(fis)));
        } catch (IOException e) {
            Log.e(TAG,"Cannot calculate md5sum for "+file.getAbsolutePath(),e);
        }
        return null;
    }

    @SuppressWarnings({"JavaReflectionMemberAccess", "WeakerAccess"})
    public static boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                android.util.LayoutDirection.RTL;
    }

    private static final String SYSTEM_PROPERTIES = "/system/bin/getprop";

    public static String getSystemProp(String prop)throws IOException{
        // Runs getprop as a separate process and takes only its first output line; the result is
        // null when the process prints nothing.
        Process process = Runtime.getRuntime().exec(new String[] { SYSTEM_PROPERTIES, prop });
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return bufferedReader.readLine();
        } finally {
            // Destroying the process in finally ends it even when reading throws.
            process.destroy();
        }
    }

    private static final String SYSTEM_IS_AB="ro.build.ab_update";

    public static String getCurrentBuildNumber()throws IOException{
        return getSystemProp(SYSTEM_BUILD);
    }

    public static boolean isEqual(String destination)throws IOException{
        String currBuildDate=getSystemProp(SYSTEM_BUILD);
        // Exact string match against the running build's display id; a null destination throws.
        return destination.equals(currBuildDate);
    }

    public static boolean isNewer(String destination)throws IOException{
        // Both the candidate build and the running build must contain an 8-digit token; if the
        // candidate has none the result is false without calling getprop.
        String buildDate=extractDateFromBuildNumber(destination);
        if (TextUtils.isEmpty(buildDate)){
            Log.i(TAG,"Cannot extract date from build number.");
            return false;
        }
        String currBuild=getSystemProp(SYSTEM_BUILD);
        String currBuildDate=extractDateFromBuildNumber(currBuild);
        boolean isNew=false;

        Log.i(TAG,"currBuildDate= "+currBuildDate+" romDate= "+buildDate);

        if (!TextUtils.isEmpty(currBuild)&&!TextUtils.isEmpty(currBuildDate)){
            // Both tokens are parsed with DateTime.parse, so a token that is not a valid date
            // throws from here.
            DateTime currBuildDateTime=DateTime.parse(currBuildDate);
            DateTime romBuildDateTime=DateTime.parse(buildDate);
            isNew=romBuildDateTime.isAfter(currBuildDateTime);
        }
        return isNew;
    }

    public static String extractDateFromBuildNumber(String destination){
        // Matches the first run of exactly eight digits bounded by word boundaries, so "build
        // 12345678 user" gives "12345678", while a nine-digit run does not match.
        final Pattern pattern = Pattern.compile("\\b(\\d{8})\\b");
        Matcher m= pattern.matcher(destination);
        if (m.find()){
            Log.i(TAG, m.group());
            return m.group();
        }else {
            return "";
        }
    }

    public static boolean isAB(){
        try {
            // The property is read twice, one process per read; only the exact value "true" counts
            // as A/B.
            return getSystemProp(SYSTEM_IS_AB)!=null&&getSystemProp(SYSTEM_IS_AB).equals("true");
        } catch (IOException e) {
            Log.i(TAG, "Non existing property");
        }
        return false;
    }

    // These preference helpers all use the default shared preferences file; writes use apply, so
    // they are stored asynchronously.
    public static boolean getBooleanPreference(Context ctx,String key,boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key,
                defaultValue);
    }

    public static void saveBooleanPreference(Context ctx,String key,boolean value){
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key,
                value).apply();
    }

    public static  String getStringPreference(Context ctx, String key){
        // A missing key reads as an empty string, not null.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key,"");
    }
    public static  void saveStringPreference(Context ctx, String key,String value){
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key,value
        ).apply();
    }


    // Preference keys stored through the helpers above.
    public final static String PREF_ALLOW_LOCAL="PREF_ALLOW_LOCAL";
    public final static String PREF_CHECK_CONFIGS_PERIODICALLY="PREF_CHECK_CONFIGS_PERIODICALLY";
    public static String PREF_OTA_CONFIGS="PREF_OTA_CONFIGS";
    public static String PREF_PERIODIC_OTA_VERIFICATION_INTERVAL="PREF_PERIODIC_OTA_VERIFICATION_INTERVAL";

    @SuppressLint("LongLogTag")
    public static boolean isOtaAB(File command){

        boolean isAB=false;
        Log.i(TAG,"isOtaAB Filepath= "+command.getAbsolutePath());
        // Scans only the first entry named exactly META-INF/com/android/metadata; a line such as
        // "ota-type=AB" makes the result true. Any exception, including a missing or invalid zip,
        // yields false.
        try (ZipFile zipFile = new ZipFile(command)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();

                if (entry.getName().equals("META-INF/com/android/metadata")) {
                    InputStream inputStream = zipFile.getInputStream(entry);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line=reader.readLine();
                    while (line != null) {
                        if (line.startsWith("ota-type=")&&line.contains("AB")){
                            isAB=true;
                            break;
                        }
                        line=reader.readLine();
                    }
                    inputStream.close();
                    break;
                }
            }

        } catch(Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return isAB;
    }

    /**
     * check if the build is compatible with current rom/product
     *
     * @param filepath path of zip file to check
     * @return true if ziprom is compatible
     */
    @SuppressLint("LongLogTag")
    private static boolean checkZip(String filepath) {
        // The package counts as compatible only if its post-build line contains the device name,
        // build type and build tags of the running system as substrings.
        boolean isCompatible=false;
        String deviceBuild=Build.DEVICE;
        String typeBuild=Build.TYPE;
        String tagsBuild=Build.TAGS;
        try (ZipFile zipFile = new ZipFile(new File(filepath))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals("META-INF/com/android/metadata")) {
                    InputStream inputStream = zipFile.getInputStream(entry);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = reader.readLine();
                    while (line!=null) {
                        if (line.startsWith("post-build=")){
                            if (line.contains(deviceBuild)&&line.contains(typeBuild)&&line.contains(tagsBuild)) {
                                isCompatible=true;
                                break;
                            }
                        }
                        line=reader.readLine();
                    }
                    inputStream.close();
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return isCompatible;
    }


    /* This is the size used for our buffer */
    private static final int FILE_COPY_BUFFER_SIZE = 1024;


    // copyFile polls this before each chunk; returning true stops the copy early.
    public interface CallbackChecker {
        boolean checkrunning();
    }
    
    public static void copyFile(String sourceFile, String destinationFile,CallbackChecker cb)throws Exception{

        // An incompatible or unreadable package never reaches the copy and raises a
        // RuntimeException instead.
        if (checkZip(sourceFile)){
            Log.i(TAG,"copyFile from "+sourceFile+" to "+destinationFile);
            FileChannel source = null;
            FileChannel destination = null;
            FileInputStream fi = null;
            FileOutputStream ou = null;
            try {
                File destFile = new File(destinationFile);
                // Any existing destination is replaced; it is made readable by everyone and
                // writable only by the owner before the streams open.
                if (destFile.exists())
                    destFile.delete();
                destFile.createNewFile();
                destFile.setReadable(true,false);
                destFile.setWritable(true,true);
                fi = new FileInputStream(new File(sourceFile));
                source = fi.getChannel();
                ou = new FileOutputStream(new File(destinationFile));
                destination = ou.getChannel();
                long dest_size = source.size();
                long count = 0;

                // Copies at most FILE_COPY_BUFFER_SIZE bytes per transferFrom call, so a 2500-byte
                // file takes chunks of 1024, 1024 and 452 bytes with a cancellation check before
                // each.
                while (count < dest_size) {
                    // stop early when the caller asks to
                    if (cb!=null&&cb.checkrunning()){
                        Log.d("Update","copy file interrupt");
                        break;
                    }
                    long icount = dest_size - count;
                    long size;
                    if (icount > FILE_COPY_BUFFER_SIZE) {
                        size = FILE_COPY_BUFFER_SIZE;
                    } else {
                        size = icount;
                    }
                    // Advances by the bytes actually transferred, so a short transfer is retried
                    // from the new offset on the next pass.
                    count += destination.transferFrom(source, count, size);
                }
                Log.d("Update","already copy "+count+" from "+dest_size);

            }finally {
                try {
                    fi.close();
                    ou.close();
                    source.close();
                    destination.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else {
            throw new RuntimeException("File Error");
        }
    }

    public static void deleteDownloadedFiles(String destinationPath){
        try {
            File destinationDirectory=new File(destinationPath);
            // Deletes only entries whose names start with "DB-J"; a missing directory makes
            // listFiles return null, and the resulting exception is logged instead of thrown.
            for (File latestFile : Objects.requireNonNull(destinationDirectory.listFiles())) {
                if (latestFile.getName().startsWith("DB-J")){
                    Log.i(TAG,"Downloaded file to delete"+latestFile.getName());
                    FileUtils.deleteQuietly(latestFile);
                }
            }
        }catch (Exception e){
            Log.i(TAG,"Error in deleting previously downloaded files: "+e.getMessage());
        }
    }

    // Unlike getSystemProp this runs "getprop" through the command string and never throws: an
    // exec failure leaves the empty string, and no output gives null.
    public static String getProp(String prop) {
        String value = "";

        try
        {
            Process process = Runtime.getRuntime().exec("getprop " + prop);
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                value = bufferedReader.readLine();
            } finally {
                process.destroy();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return value;

    }

    public static File getAlreadyDownloadedFile(String destination){
        String destinationPath= Update.Companion.getInstance().getString(R.string.zip_install_path);
        // The directory is the A/B package path when the device is A/B, otherwise the zip install
        // path.
        if (isAB())
            destinationPath=Update.Companion.getInstance().getString(R.string.ota_package_path_ab);
        // The name keeps the leading slash, so "a/b/u.zip" gives "/u.zip", which File joins under
        // the download directory; a string without '/' makes substring throw.
        String destinationName=destination.substring(destination.lastIndexOf('/'),destination.length());
        return new File(destinationPath,destinationName);
    }

    public static String getCurrentDownloadPath(){
        if (isAB())
            currentDownloadPath=Update.Companion.getInstance().getString(R.string.ota_package_path_ab);
        else
            currentDownloadPath=Update.Companion.getInstance().getString(R.string.zip_install_path);
        return currentDownloadPath;
    }

    public static File getDestinationFile(String destination){
        String destinationName=destination.substring(destination.lastIndexOf('/'),destination.length());
        // Same naming rule as getAlreadyDownloadedFile, but the directory also updates
        // currentDownloadPath.
        return new File(new File(getCurrentDownloadPath()),destinationName);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void cancelJobServices(Context context){
        // On devices below M nothing is cancelled; from M on every job this app scheduled is
        // cancelled, including the diagnostics job.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.cancelAll();
        }
    }

    public static Map<String, String> extractToMap(String fname)
    {
        Map<String, String> map = new HashMap<>();
        try
        {
            try (BufferedReader br = new BufferedReader(new FileReader(fname))) {
                for (String line; (line = br.readLine()) != null; ) {
                    // Splits on every '=', so "a=b=c" stores a→b and drops c; lines with no value,
                    // such as "a=", are skipped, and a repeated key keeps its last value.
                    String[] vals = line.split("=");
                    if (vals.length>1) {
                        map.put(vals[0], vals[1]);
                    }else{
                        System.out.println("No Key:Value found in line, ignoring: "+line);
                    }
                }
            }
        }
        catch(IOException ioe)
        {
            // A read failure returns whatever pairs were collected before it.
            ioe.printStackTrace();
        }
        return map;
    }

    @SuppressLint("LongLogTag")
    public static void extractFromOTa(String outpath,String inputPath) {
        String filename;
        File input=new File(inputPath);
        try (InputStream is = new FileInputStream(input);
             ZipInputStream zis = new ZipInputStream(is);
             FileOutputStream fout = new FileOutputStream(outpath)) {
            ZipEntry ze;
            byte[] buffer = new byte[9000];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                Log.e("UC", "zipEntry=" + ze.getName());
                // The first entry whose name contains "metadata" anywhere is copied whole to
                // outpath, then the scan stops.
                if (filename.contains("metadata")){
                    // cteni zipu a zapis
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                    break;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error in extracting metadata: " + e.getMessage());
        }
    }

    public static void showRebootDialog(boolean fromService,Context context){
        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // DialogActivity receives whether the request came from a service; the new-task flag is
        // needed because context may not be an activity.
        intent.putExtra(DialogActivity.EXTRA_ITEM, fromService);
        context.startActivity(intent);
    }

    @SuppressLint("WrongConstant")
    @SuppressWarnings("ObsoleteSdkInt")
    public static void showNotification(Context context, Intent destinationIntent) {

        NotificationManager notificationManager=null;
        Notification.Builder  notificationBuilder = null;
        String CHANNEL_ID = "CHANNEL_ID";
        String CHANNEL_NAME = "CHANNEL_NAME";
        String message=context.getString(R.string.not_title);

        // From API 26 a high-importance channel is created before posting; on M to N the builder
        // uses maximum priority instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            notificationBuilder = NotificationApi.newBuilder(context, CHANNEL_ID);
            NotificationChannel notificationChannel = NotificationApi.newChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            notificationBuilder=new Notification.Builder(context);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationManager=context.getSystemService(NotificationManager.class);
        }

        notificationBuilder.setSmallIcon(R.mipmap.ic_update3).setLocalOnly(true).setContentTitle(message)
                .setTicker("aaaa")
                .setContentText("Proceed to update installation")
                .setAutoCancel(false).setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        // On devices flagged as TV the notification is a system category with no tap action;
        // otherwise tapping opens destinationIntent when one is given.
        if (Update.Companion.getInstance().getResources().getBoolean(R.bool.is_atv)){
            Log.i(TAG,"Is atv");
            notificationBuilder.setCategory(Notification.CATEGORY_SYSTEM);
        } else {
            Log.i(TAG,"Is aosp");
            if (destinationIntent!=null)
                notificationBuilder.setContentIntent(PendingIntent.getActivity(Update.Companion.getInstance(),
                        0,destinationIntent,PendingIntent.FLAG_IMMUTABLE));
        }

        // A fixed id means each call replaces the previous update notification rather than adding
        // another.
        int NOTIFICATION_ID = 100;
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public static boolean startServiceAsPending(Intent mIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // replaces its extras with those of mIntent.
        PendingIntent pendingIntent = PendingIntent.getService(Update.Companion.getInstance(),
                0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        boolean ok = true;
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "PendingIntent failed to start service", e);
            ok = false;
        }
        // False only when the PendingIntent was cancelled before sending.
        return ok;
    }

    private static Map<String,List<String>> getMigrationDevicesMap(){
        String deviceModels[]=Update.Companion.getInstance().getResources().getStringArray(R.array.migration_models);
        Map<String,List<String>> migrationDeviceModels=new HashMap<>();
        for(String modelName:deviceModels){
            // Each array item has the form "key|model"; items not splitting into exactly two parts
            // are skipped, and models sharing a key are grouped, so "A|x" and "A|y" give A→[x, y].
            String[] values=modelName.split("\\|");
            if(values.length==2) {
                List<String> models;
                if(migrationDeviceModels.containsKey(values[0]))
                    models=migrationDeviceModels.get(values[0]);
                else
                    models=new ArrayList<>();
                models.add(values[1]);
                migrationDeviceModels.put(values[0],models);
            }
        }
        return migrationDeviceModels;
    }
    
    // Returns Build.DEVICE when it is listed under modelName in the migration models array,
    // otherwise the empty string.
    public static String getDeviceModelByModelName(String modelName){
        Map<String,List<String>> map=getMigrationDevicesMap();
        List<String> models=map.get(modelName);
        if (models!=null&&!models.isEmpty()) {
            for(String currentModel:models){
                if(currentModel.equals(Build.DEVICE)){
                    return currentModel;
                }
            }
        }
        return "";
    }

    @SuppressLint("LongLogTag")
    public static void startDiagnosticService(Context context){
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean hasBeenScheduled = false;
        // Job id 30 marks the diagnostics job; a pending job with that id means nothing new is
        // scheduled.
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == 30) {
                //Job already scheduled
                hasBeenScheduled = true;
                break;
            }
        }
        if (!hasBeenScheduled) {
            ComponentName serviceName = new ComponentName(context, DiagnosticsService.class);
            Intent startServiceIntent = new Intent(context, DiagnosticsService.class);
            startServiceIntent.setPackage(context.getPackageName());
            // The job survives reboots and retries with exponential backoff starting at 10
            // seconds.
            JobInfo jobInfo = new JobInfo.Builder(30, serviceName)
                    .setPersisted(true)
                    .setBackoffCriteria(10 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            scheduler.schedule(jobInfo);
        }
    }

    public static Context getContext(Context context){
        // From SDK R on, returns a device-protected storage context, whose files and preferences
        // can be read before the user unlocks the device.
        return   Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? context :context.createDeviceProtectedStorageContext();
    }

    public static boolean isAtmosphere() {
        // Always false.
        return false;
    }
}
