/*
 * Runs the over-the-air update flow for the device as an Android service that can be started with
 * a command intent or bound through an AIDL interface. A check goes from initOTAVerification to a
 * remote bundle service, which it binds to on demand. The answer returns through mCallback, where
 * the offered ROM is validated, cascade links are followed and the download is queued on a
 * background handler thread. A finished download is checked against the package metadata and then
 * installed. A/B packages go through UpdateManager and the update engine; other packages go
 * through a recovery command and a reboot. Progress is tracked in the static mStatus field, and
 * each transition is reported to the UI as an EventBus event.
 */
package com.android.update.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.UpdateEngine;
import android.util.Log;

import com.android.update.R;
import com.android.update.Update;
import com.android.update.newui.UpdateActivity2;
import com.android.update.utils.ErrorMessageEvent;
import com.android.update.utils.FileDownloadHelper;
import com.android.update.utils.RomValidatorHelper;
import com.android.update.utils.SharedPreferences;
import com.android.update.utils.StatusMessageEvent;
import com.android.update.utils.UpdateConfig;
import com.android.update.utils.UpdateEngineErrorCodes;
import com.android.update.utils.UpdateEngineStatuses;
import com.android.update.utils.UpdateManager;
import com.android.update.utils.UpdaterState;
import com.android.update.utils.Utils;
import com.android.update.utils.ValidationResult;
import com.brimevia.services.newapiretrofit.models.Rom;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.wbcotalibrary.aidl.IBundleCallbackTest;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;
import com.brimevia.wbcotalibrary.aidl.IWBCOTAUpdateService;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Serves both as a started service (onStartCommand) and as a bound service (onBind), and both
 * entry points end in initOTAVerification. Much of its state is static, so a later instance in the
 * same process takes over the status, handler thread and downloaded file from an earlier one.
 */
public class OTAUpdateService3 extends Service {

    public static final String EXTRA_COMMAND = "com.android.update.extra.COMMAND";
    public static final String EXTRA_COMMAND_PAYLOAD = "COMMAND_PAYLOAD";
    public static final String ACTION_OTA = "com.wbc.ACTION_OTA";
    private static String TAG = OTAUpdateService3.class.getSimpleName();

    /**
     * Command codes carried under EXTRA_COMMAND. Only the polling code gets special handling: it
     * also supplies a ROM_FOUND parcelable, which is stored before the check starts.
     */
    public static final int COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC = 0;
    public static final int COMMAND_CHECK_FOR_UPDATES_FROM_GUI = 1;
    public static final int COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET = 2;

    /**
     * Status values kept in mStatus. The negative ones mark an idle or failed state, and the
     * non-negative ones mark a step in the flow. initOTAVerification branches on them to decide
     * whether to start a new check or resume the current one.
     */
    public static final int STATUS_NOT_INITIALIZED = -1;
    public static final int STATUS_CHECKING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOAD_COMPLETED = 2;
    public static final int STATUS_DOWNLOAD_FAILED = -2;
    public static final int STATUS_INSTALLING = 3;
    public static final int STATUS_INSTALLING_FAILED = -3;
    public static final int STATUS_REBOOT = 4;
    public static final int STATUS_UPDATE_FOUND = 5;

    public static final String EXTRA_IS_IN_MAINTENANCE_WINDOW = "EXTRA_IS_IN_MAINTENANCE_WINDOW";
    public static final String EXTRA_IS_LOCAL_ALLOWED = "EXTRA_IS_LOCAL_ALLOWED";
    public static final String EXTRA_IS_WINDOW_FORCE_OTA = "EXTRA_IS_WINDOW_FORCE_OTA";
    public static final String EXTRA_MAINTENANCE_ACTIVE = "EXTRA_MAINTENANCE_ACTIVE";

    /**
     * Static OTA file shared by downloadOTA, startInstallation and the A/B resume in
     * initOTAVerification, so an install requested later can reuse a package downloaded earlier.
     */
    private static File destinationFile;

    /**
     * Volatile because it is written and read from binder threads, the handler thread and the
     * download helper's callbacks. Being static, it keeps its value across service instances in
     * the same process.
     */
    private static volatile int mStatus = STATUS_NOT_INITIALIZED;
    /**
     * True once a check has been sent or the remote service has connected. onDestroy unbinds only
     * while it is true.
     */
    public static boolean isBound;
    /**
     * Created when the instance is built; onDestroy sets it to null after unbinding.
     */
    private ServiceConnection serviceConnection = getServiceConnection();
    /**
     * Set by initInstallation to true only when both the running build and the OTA package are
     * A/B. It picks the install branch and is copied into the A/B flag of install events.
     */
    public static boolean isAbRunning;
    private IWBCOTABundleService iRemoteService;
    /**
     * Static, so download and install work queued here survives a service restart in the same
     * process. onDestroy stops it only in resting statuses.
     */
    private static HandlerThread mHandlerThread;
    private static Handler mHandler;
    /**
     * Makes onStartCommand trigger a check only on the first start; onBind sets it and onDestroy
     * clears it.
     */
    static boolean isRunning = false;

    /**
     * Category codes passed to submitErrorinfo on the remote service together with the ROM
     * details.
     */
    public static final int ERROR_DOWNLOADING = 0;
    public static final int ERROR_INSTALLING = 1;

    /**
     * Last command read from the start intent; -1 until an intent with EXTRA_COMMAND arrives.
     */
    int mCommand = -1;
    /**
     * Package file name used by validateOTAFile to find the package under the download path. When
     * set by prepareDestinationForFile it keeps the leading slash: "/x/ota.zip" gives "/ota.zip".
     */
    private static String filename;

    /**
     * Static, so the update-manager callbacks are registered and bind() is called once per
     * process, even though mUpdateManager belongs to the instance. onDestroy resets both together.
     */
    private static boolean isUpdateManagerBound;
    private UpdateManager mUpdateManager;

    /**
     * Starts at -1 so the first progress report, even at 0 percent, passes the greater-than test
     * in the progress callback and is posted.
     */
    private int mDownloadPercentage = -1;

    public static int getStatus() {
        return mStatus;
    }

    /**
     * Builds a start intent with only the command and the local-allowed flag.
     */
    public static Intent newIntent(Context context, int command, boolean isLocalAllowed) {
        Intent intent = new Intent(context, OTAUpdateService3.class);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_IS_LOCAL_ALLOWED, isLocalAllowed);
        return intent;
    }

    /**
     * Same as the shorter builder, plus the three maintenance flags stored under their EXTRA_*
     * keys.
     */
    public static Intent newIntent(Context context, int command, boolean maintenanceActive, boolean isInMaintenanceWindow, boolean isWindowForceOta, boolean isLocalAllowed) {
        Intent intent = new Intent(context, OTAUpdateService3.class);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_MAINTENANCE_ACTIVE, maintenanceActive);
        intent.putExtra(EXTRA_IS_IN_MAINTENANCE_WINDOW, isInMaintenanceWindow);
        intent.putExtra(EXTRA_IS_LOCAL_ALLOWED, isLocalAllowed);
        intent.putExtra(EXTRA_IS_WINDOW_FORCE_OTA, isWindowForceOta);
        return intent;
    }

    /**
     * AIDL implementation returned from onBind. Its methods run on binder threads and call the
     * same private flow used by started commands.
     */
    private IWBCOTAUpdateService.Stub binder = new IWBCOTAUpdateService.Stub() {

        @Override
        public void checkOTAUpdate() throws RemoteException {
            initOTAVerification();
        }

        @Override
        public void startlocalUpdate(String pathFile, boolean wipeData) throws RemoteException {

            // This local variable shadows the static destinationFile. prepareDestinationForFile
            // clears the download folder and checks free space, and returns null after it has
            // already reported the error and stopped the service.
            File destinationFile = prepareDestinationForFile(pathFile);
            if (destinationFile != null) {
                try {
                    // Moves rather than copies the package, so it no longer exists at pathFile
                    // afterwards. Its size was already measured from the source inside
                    // prepareDestinationForFile.
                    FileUtils.moveFile(new File(pathFile), destinationFile);
                    // Takes the A/B path only when the device and the package are both A/B, and
                    // calls the installers directly instead of going through initInstallation.
                    if (Utils.isAB() && Utils.isOtaAB(destinationFile)) {
                        proceedWithAbInstallation(destinationFile);
                    } else proceedWithInstallation(destinationFile, wipeData);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Reports the IO message with error code 0, resets the status and stops the
                    // service.
                    proceedError(e.getMessage(), 0);
                }
            }
        }

        @Override
        public void resetABInstallation() throws RemoteException {
            resetABUpdate();
        }

        @Override
        public void startInstallation(boolean wipeData, String path) throws RemoteException {
            // Only derives a file from path when no download has set the static destinationFile;
            // otherwise the earlier download is installed and path is ignored.
            if (destinationFile == null) {
                destinationFile = Utils.getDestinationFile(path);
                OTAUpdateService3.filename = destinationFile.getName();
                Log.i(TAG, "startInstallation: destinationFile:" + destinationFile.getAbsolutePath() + "  name: " + filename);
            }
            if (destinationFile != null) {
                initInstallation(destinationFile, wipeData);
            }
        }
    };

    /**
     * Fetches the manager from the application singleton on first use and caches it in the
     * instance.
     */
    private UpdateManager getUpdateManager(){
        if(mUpdateManager == null){
            mUpdateManager = Update.Companion.getInstance().getUpdateManager();
        }
        return mUpdateManager;
    }

    /**
     * Resets only an A/B update that has finished and is waiting for a reboot. The status is
     * cleared first so the next verification starts a fresh check. An invalid transition is
     * printed and otherwise ignored.
     */
    private void resetABUpdate() {
        if (mUpdateManager == null) {
            mUpdateManager = Update.Companion.getInstance().getUpdateManager();
        }
        if (mUpdateManager.getUpdaterState() == UpdaterState.REBOOT_REQUIRED) {
                try {
                    mStatus = STATUS_NOT_INITIALIZED;
                    mUpdateManager.resetUpdate();
                } catch (UpdaterState.InvalidTransitionException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Binds explicitly to the device-control component: the package comes from a string resource
     * and the class from Utils.BOX_CONTROL_SER. onServiceConnected then calls initOTAVerification
     * again.
     */
    private void bindToService() {
        Log.i(TAG, "Binding to Device Control...");
        ComponentName componentName = new ComponentName(getString(R.string.device_control_package), Utils.BOX_CONTROL_SER);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setAction(ACTION_OTA);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the ROM first, so later steps (getRomInfo, registerRom, replaying
     * STATUS_UPDATE_FOUND) can read it back from preferences. An earlier download is reused only
     * when the file exists and the download-completed flag is set. Otherwise the download is
     * queued on the handler thread, which must already exist (onCreate creates it).
     */
    private void proceedDownload(Rom rom) {
        Log.i(TAG, "proceedDownload() called with ROM: id=" + rom.getId() + ", buildNumber=" + rom.getBuildNumber());
        SharedPreferences.INSTANCE.setRom(getApplicationContext(), rom);
        File existing = Utils.getAlreadyDownloadedFile(rom.getPath());

        if (existing != null && existing.exists() && SharedPreferences.INSTANCE.isDownloadCompleted(getApplicationContext())) {
            Log.i(TAG, "OTA " + rom.getBuildNumber() + " already downloaded to " + existing.getAbsolutePath() + ", proceed to installation...");
            // A forced update installs the reused file at once; otherwise the user is only told
            // that an update is available.
            if (rom.isForceUpdate())
                initInstallation(existing, rom.isWipeData());
            else {
                Log.i(TAG, "Is not force update, show update found");
                mStatus = STATUS_UPDATE_FOUND;
                sendUpdateResult(rom);
                sendUpdateNotification(rom);
            }
        } else {
            Log.i(TAG, "Proceeding download...");
            mStatus = STATUS_DOWNLOADING;
            Message downloadMessage = new Message();
            // Code 1 selects the download branch in the handler created by initHandler.
            downloadMessage.what = 1;
            downloadMessage.obj = rom;
            mHandler.sendMessage(downloadMessage);
        }
    }

    /**
     * Posts only when someone subscribes, and the event carries the value of mStatus at posting
     * time.
     */
    private void sendStatusMessage() {
        if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(StatusMessageEvent.class)) org.greenrobot.eventbus.EventBus.getDefault().post(new StatusMessageEvent(mStatus));
    }

    /**
     * Like sendStatusMessage, but also marks whether the flow is A/B and passes an UpdaterState
     * value for the UI.
     */
    private void sendStatusInstallationMessage(boolean isAb, int state) {
        if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(StatusMessageEvent.class)){
            StatusMessageEvent statusMessageEvent = new StatusMessageEvent(mStatus);
            statusMessageEvent.setAb(isAb);
            statusMessageEvent.setUpdateAbStatus(state);
            org.greenrobot.eventbus.EventBus.getDefault().post(statusMessageEvent);
        }
    }

    /**
     * Same request as the new-check branch of initOTAVerification, but it leaves mStatus
     * unchanged. It binds first when the remote service is missing.
     */
    private void checkOTAUpdates() {
        if (iRemoteService != null) {
            Log.i(TAG, "Remote service is not null, checking updates...");
            try {
                isBound = true;
                iRemoteService.checkOTAUpdate(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else bindToService();
    }

    /**
     * Shows a notification that opens UpdateActivity2 with EXTRA_NOT_SHOWN set. A non-forced offer
     * ends the service here, because nothing else runs until the user acts.
     */
    private void sendUpdateNotification(Rom rom) {
        Intent ib = new Intent(Update.Companion.getInstance(), UpdateActivity2.class);
        ib.putExtra("EXTRA_NOT_SHOWN", true);

        Utils.showNotification(Update.Companion.getInstance(), ib);

        if (!rom.isForceUpdate()) stopSelf();
    }

    /**
     * Central dispatcher. A fresh check runs only when the status is NOT_INITIALIZED or CHECKING
     * and no A/B update is running. Otherwise the current state is resumed: an offer found is
     * shown again, an install is resumed or finished, and a pending reboot is reported.
     */
    private void initOTAVerification() {
        Log.i(TAG, "checkOTAUpdate status= " + mStatus + " iAbRunning= " + isAbRunning);

        // Example: during a download mStatus is 1, so the condition is true but none of the inner
        // branches match, and the call returns without restarting the download. The same happens
        // when the status is NOT_INITIALIZED but an A/B update is still running.
        if (!((mStatus == STATUS_NOT_INITIALIZED) || (mStatus == STATUS_CHECKING)) || isAbUpdateRunning()){
            if (mStatus == STATUS_UPDATE_FOUND) {
                // Shows the stored offer again. If preferences hold no ROM, the status is reset
                // and the service stops rather than showing an empty offer.
                Rom rom = SharedPreferences.INSTANCE.getRom(getApplicationContext());
                if (rom != null) {
                    sendUpdateResult(rom);
                    sendUpdateNotification(rom);
                } else {
                    Log.w(TAG, " ROM is NULL in SharedPreferences when status is STATUS_UPDATE_FOUND");
                    mStatus = STATUS_NOT_INITIALIZED;
                    sendStatusMessage();
                    stopSelf();
                }

            } else if (mStatus == STATUS_INSTALLING) {
                // The handler is created again if needed, because this branch can run in a new
                // instance or after the thread has been torn down.
                if (isAbRunning) {
                    initHandler();
                    Log.i(TAG, "Check updates, is installing...");
                    // Posts an IDLE install state when no manager has been fetched yet or the
                    // engine is not running, so the UI shows the install as not yet active.
                    if(mUpdateManager == null || mUpdateManager.getUpdaterState() != UpdaterState.RUNNING) {
                        sendStatusInstallationMessage(isAbRunning, UpdaterState.IDLE);
                    }
                    // Re-posts the A/B install for the static file; proceedWithAbInstallation only
                    // starts the engine when the updater is IDLE.
                    if (mHandler != null) {
                        Message message = new Message();
                        message.what = 3;
                        message.obj = destinationFile;
                        mHandler.sendMessage(message);
                    }
                } else {
                    // Non-A/B install: the recovery command was already written by
                    // proceedWithInstallation, so this branch only registers the ROM with the
                    // remote service and reboots.
                    Rom rom = SharedPreferences.INSTANCE.getRom(getApplicationContext());
                    if (rom != null) {
                        try {
                            iRemoteService.registerRom(rom.getBuildNumber(), rom.getPath());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        Utils.reboot();
                    }
                    mStatus = STATUS_NOT_INITIALIZED;
                    stopSelf();
                }
            } else if (mStatus == STATUS_REBOOT){
                if (isAbRunning){
                    initHandler();
                    Message message = new Message();
                    message.what = 4;
                    mHandler.sendMessage(message);
                    // Reports STATUS_REBOOT to the UI so it can prompt for the reboot an A/B
                    // update needs.
                    sendStatusMessage();
                }
            }

        } else {
            // CHECKING is set before the asynchronous request, so a repeat call while waiting
            // enters this branch again instead of resuming something.
            mStatus = STATUS_CHECKING;
            if (iRemoteService != null) {
                Log.i(TAG, "Remote service is not null, checking updates...");
                try {
                    isBound = true;
                    // The answer arrives later on mCallback, on a binder thread.
                    iRemoteService.checkOTAUpdate(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else bindToService();
        }
    }

    /**
     * Ends a check that produced information rather than an update. The null result tells
     * subscribers there is nothing to offer.
     */
    private void proceedInfo(String info) throws RemoteException {
        Log.i(TAG, info);
        mStatus = STATUS_NOT_INITIALIZED;
        sendUpdateResult(null);
        stopSelf();
    }

    /**
     * Shared failure exit: it resets the status before posting, so the ErrorMessageEvent carries
     * NOT_INITIALIZED, and then stops the service.
     */
    private void proceedError(String errorMessage, int errorCode) throws RemoteException {
        Log.e(TAG, errorMessage);
        mStatus = STATUS_NOT_INITIALIZED;
        sendErrorMessage(errorMessage, errorCode);
        stopSelf();
    }

    private void sendErrorMessage(String errorMessage, int errorCode) {
        if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(ErrorMessageEvent.class)) org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorMessageEvent(mStatus, errorMessage, errorCode));
    }

    /**
     * Used for A/B install failures, where the code is a string resource id and the event is
     * marked A/B.
     */
    private void sendErrorMessage(int errorCode) {
        if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(ErrorMessageEvent.class)) {
            ErrorMessageEvent errorMessageEvent = new ErrorMessageEvent(mStatus, errorCode);
            errorMessageEvent.setAb(isAbRunning);
            org.greenrobot.eventbus.EventBus.getDefault().post(errorMessageEvent);
        }
    }

    /**
     * Receives answers from the remote service both for normal checks and for cascade requests,
     * which reuse this same callback.
     */
    private IBundleCallbackTest mCallback = new IBundleCallbackTest.Stub() {
            @Override
            public void onOTAResult(Bundle result) throws RemoteException {
                if (result != null) {
                    String json = result.getString("JSON_RESPONSE");
                    Log.i(TAG, "On OTA result: " + json);
                    // The remote service sends the offer as JSON under the JSON_RESPONSE key, and
                    // Gson turns it into a Rom.
                    Rom rom = GsonInstance.getInstance().getGson().fromJson(json, Rom.class);

                    Log.i(TAG, "command: " + mCommand + " isForceUpdate=" + rom.isForceUpdate() + " Thread= "+Thread.currentThread().getName());
                    // The validator has three outcomes: Valid goes on to cascade handling and
                    // download, Invalid ends with an error, and any other result is handled as
                    // Info.
                    ValidationResult validationResult = RomValidatorHelper.Companion.validateRom(rom);
                    if (validationResult instanceof ValidationResult.Valid) {
                        Log.i(TAG, "Validation success, proceed with verification..." + "Thread= "+Thread.currentThread().getName());
                        boolean proceedWithCheckCascadeVerification = false;
                        try {
                            // True means the cascade step has taken over, either by ending the
                            // chain or by sending a new request, so the download must not start
                            // here. A remote failure ends the flow with code 0.
                            proceedWithCheckCascadeVerification = checkCascadeIfEnabled(rom);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Failed to check cascade link", e);
                            proceedError(e.getMessage(), 0);
                            return;
                        }
                        if (!proceedWithCheckCascadeVerification)
                            proceedDownload(rom);

                    } else if (validationResult instanceof ValidationResult.Invalid) {
                        ValidationResult.Invalid invalid = (ValidationResult.Invalid) validationResult;
                        String message = invalid.getMessage();
                        Log.i(TAG, "Validation failed: " + message);
                        // The validator's error resource id is passed on as the error code.
                        proceedError(message, invalid.getErrorRes());
                    } else {
                        ValidationResult.Info info = (ValidationResult.Info) validationResult;

                        // The info resource id is turned into its text only for logging;
                        // subscribers receive a null result.
                        proceedInfo(getString(info.getInfoRes()));
                    }
                } else {
                    // A null bundle means the server has no update for this device.
                    Log.i(TAG, "No new ota.");
                    mStatus = STATUS_NOT_INITIALIZED;
                    sendStatusMessage();
                    stopSelf();
                }
            }

            // Follows chained offers while the validator allows cascade links and the link is not
            // empty. Example: ROM A links to B, and B is not yet recorded, so A is recorded and B
            // is requested. When B comes back linking to A, A is found in the list, so the list is
            // cleared and the check ends. Both cases return true.
            private boolean checkCascadeIfEnabled(Rom rom) throws RemoteException {
                boolean isCascadeEnabled = RomValidatorHelper.Companion.isAllowingCascadeLink(rom)
                        && rom.getCascadeLink() != null && !rom.getCascadeLink().isEmpty();
                if (isCascadeEnabled) {
                    Log.i(TAG, "Cascade link allowed: " + rom.getCascadeLink());
                    boolean isAlreadyVerified = RomValidatorHelper.Companion.isCascadeAlreadyVerified(rom.getCascadeLink());
                    if (isAlreadyVerified) {
                        Log.i(TAG, "The rom with id " + rom.getCascadeLink() + "was already verified, aborting verification");
                        RomValidatorHelper.Companion.clearCascadeList(OTAUpdateService3.this);
                        mStatus = STATUS_NOT_INITIALIZED;
                        sendStatusMessage();
                        stopSelf();
                    } else {
                        //Send request for cascade link
                        RomValidatorHelper.Companion.addToCascadeList(rom.getId(), OTAUpdateService3.this);
                        Log.i(TAG, "Request cascade link");
                        iRemoteService.getOTAByCascadeId(rom.getCascadeLink(), mCallback);
                    }
                } else
                    Log.i(TAG, "No cascade link allowed for this rom, proceed with normal verification");
                return isCascadeEnabled;
            }

            @Override
            public void onOTAError(String errorMessage, int errorCode) throws RemoteException {
                Log.e(TAG, "onOTAError: " + errorMessage + " code: " + errorCode);
                proceedError(errorMessage, errorCode);
            }
        };

    /**
     * Creates the static thread once with a timestamped name and starts it when it is not alive.
     * Creating the Handler on its looper makes handleMessage run there, so downloads and A/B
     * preparation stay off the main and binder threads.
     */
    private void initHandler() {
        if (mHandlerThread == null) {
            String handlerName = "OTAT_" + System.currentTimeMillis();
            mHandlerThread = new HandlerThread(handlerName);
        }
        if (!mHandlerThread.isAlive() || mHandlerThread.isInterrupted())
            mHandlerThread.start();

        if (mHandler == null) {
            mHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Message codes: 0 runs a check, 1 downloads the Rom in obj, and 3 starts an
                    // A/B install of the File in obj.
                    switch (msg.what) {
                        case 0://check ota updates
                            checkOTAUpdates();
                            break;
                        case 1: // download OTA
                            Rom rom = (Rom) msg.obj;
                            try {
                                downloadOTA(rom);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 3: // A/B install OTA
                            File otaFile = (File) msg.obj;
                            proceedWithAbInstallation(otaFile);
                            break;
                    }
                }
            };
        } else Log.i(TAG, "Handler is not null");


    }

    /**
     * The handler has to exist before any start command or bind can queue work on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initHandler();
    }

    /**
     * A null intent or one without a command does nothing. The polling service's ROM is stored
     * first, so an UPDATE_FOUND replay can find it.
     */
    private void loadParametersAndInitCheck(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_COMMAND)) {
            mCommand = intent.getIntExtra(EXTRA_COMMAND, -1);

            if (mCommand == COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC) {
                Rom romFromCheck = intent.getParcelableExtra("ROM_FOUND");
                SharedPreferences.INSTANCE.setRom(getApplicationContext(), romFromCheck);
            }
            initOTAVerification();
        }
    }

    /**
     * Only the first start runs a check; later starts while running only log. It also turns on
     * periodic config checks and returns the default start mode from super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "on start command...running: " + isRunning);
        if (!isRunning) {
            loadParametersAndInitCheck(intent);
            isRunning = true;

            Utils.saveBooleanPreference(Update.Companion.getInstance(), Utils.PREF_CHECK_CONFIGS_PERIODICALLY, true);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marking the service as running here stops a later start command from launching a second
     * check while a client is bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        isRunning = true;
        return binder;
    }

    /**
     * Always unbinds from the remote service. The handler thread and the update manager are
     * released only in resting states (reboot pending, idle, or offer found), so a download or
     * install in progress keeps its thread and callbacks.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy service current status: " + mStatus);

        if (isBound) {
            unbindService(serviceConnection);
            serviceConnection = null;
            isBound = false;
        }

        if (mStatus == STATUS_REBOOT || mStatus == STATUS_NOT_INITIALIZED || mStatus == STATUS_UPDATE_FOUND) {
            if (mHandler != null){
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            if(mHandlerThread != null){
                mHandlerThread.quitSafely();
                mHandlerThread = null;
            }
            if (mUpdateManager != null){
                mUpdateManager.unbind();
                mUpdateManager = null;
                isUpdateManagerBound = false;
            }
        }
        isRunning = false;
        super.onDestroy();
    }

    /**
     * Works out where the package goes and whether it fits. The old downloads are deleted before
     * free space is measured, so their space counts.
     */
    private File prepareDestinationForFile(String otaPath) throws RemoteException {
        String downloadPath = Utils.getCurrentDownloadPath();

        filename = otaPath.substring(otaPath.lastIndexOf('/'), otaPath.length());
        Utils.deleteDownloadedFiles(downloadPath);

        File destFile = new File(Utils.getCurrentDownloadPath());
        File targetFile = new File(destFile, filename);
        Log.i(TAG, "destination = " + targetFile.getAbsolutePath());

        // Keeps a 2% margin. Example: 1,000 MB usable gives 980 MB; a 1,200 MB package gives a
        // negative difference and the error path. For a path that names no local file, length() is
        // 0, so the check only needs some usable space.
        long freeSpace = Math.round(destFile.getUsableSpace() * 0.98f);
        long sizeOfFile = new File(otaPath).length();

        long diff = freeSpace - sizeOfFile;

        if (diff <= 0) {
            String freeSpaceString = "Available space: " + freeSpace + " - update size: " + sizeOfFile;
            Log.e(TAG, freeSpaceString);
            String romInfo = getRomInfo(freeSpaceString);

            // Only reports to the server when the remote service is bound; the local error exit
            // always runs.
            if (iRemoteService != null) iRemoteService.submitErrorinfo(ERROR_INSTALLING, romInfo);

            proceedError("Not enough free space to download the OTA update. ", R.string.error_no_free_space);
            return null;
        } else return targetFile;
    }

    /**
     * Runs on the handler thread. The download helper reports through four callbacks: completion,
     * download error, not enough space, and progress.
     */
    private void downloadOTA(Rom rom) throws RemoteException {

        destinationFile = prepareDestinationForFile(rom.getPath());
        if (destinationFile == null){
            mStatus = STATUS_NOT_INITIALIZED;
            stopSelf();
            return;
        }

        Log.d(TAG, "Downloading file " + rom.getPath());
        FileDownloadHelper.getInstance().downloadFile(rom.getPath().trim(),
                destinationFile,
                dest -> {
                    Log.i(TAG, "Download completed! Thread: " + Thread.currentThread().getName());
                    mStatus = STATUS_DOWNLOAD_COMPLETED;
                    mDownloadPercentage = 100;

                    synchronized (this) {
                        this.notify();
                    }
                    // The flag lets proceedDownload reuse this file on a later check instead of
                    // downloading it again.
                    SharedPreferences.INSTANCE.setDownloadCompleted(getApplicationContext(), true);

                    sendProgressMessage();

                    Log.i(TAG, "Download finish successfully. Is force update: "+ rom.isForceUpdate() + " Thread: "+Thread.currentThread().getName());

                    // A forced update goes straight to install; otherwise the offer is shown and
                    // the service stops inside sendUpdateNotification.
                    if(rom.isForceUpdate() && destinationFile != null) {
                        initInstallation(destinationFile, rom.isWipeData());
                    }else{
                        Log.i(TAG, "Is not force update, show update found");
                        mStatus = STATUS_UPDATE_FOUND;
                        sendUpdateResult(rom);
                        sendUpdateNotification(rom);
                    }
                },
                exception -> onError(exception.getCode(), exception.getMessage()),
                spaceException -> onError(0, "Not enough free space to download the OTA update. Available space: " + spaceException.getAvailableBytes() + " - update size: " + spaceException.getTotalBytes()),
                update -> {
                    mStatus = STATUS_DOWNLOADING;
                    Log.i(TAG, "onProgress download: " + update.toString());
                    // Only posts when the percentage rises. Example: reports of 42, 42 and 43 send
                    // events only for 42 and 43.
                    if (update.getProgressPercent() > mDownloadPercentage) {
                        mDownloadPercentage = update.getProgressPercent();
                        sendProgressMessage();
                    }
                    synchronized (this) {
                        this.notify();
                    }
                }
        );
    }

    /**
     * Sets DOWNLOAD_FAILED first, so the error event posted here carries that status. It then
     * reports to the server, resets to NOT_INITIALIZED and stops the service.
     */
    private void onError(int errorCode, String errorMessage) {
        Log.e(TAG, "Download failed with error code " + errorCode + " and message " + errorMessage);
        mDownloadPercentage = 0;
        mStatus = STATUS_DOWNLOAD_FAILED;
        String romInfo = getRomInfo(errorMessage);
        try {
            iRemoteService.submitErrorinfo(ERROR_DOWNLOADING, romInfo);
            sendErrorMessage(errorMessage, errorCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            this.notify();
        }
        Log.i(TAG, "Download has failed");
        mStatus = STATUS_NOT_INITIALIZED;
        stopSelf();
    }

    /**
     * Builds the text sent with submitErrorinfo: a builder seeded from the ROM id, followed by
     * path, build number and the message, separated by commas.
     */
    private String getRomInfo(String errorMessage) {
        Rom rom = SharedPreferences.INSTANCE.getRom(getApplicationContext());
        // A local update has no stored offer.
        if (rom == null) return "Error: " + errorMessage;
        return new StringBuilder(rom.getId())
                .append(", ")
                .append(rom.getPath())
                .append(", ")
                .append(rom.getBuildNumber())
                .append(", Error: ")
                .append(errorMessage)
                .toString();
    }

    /**
     * A null result means there is nothing to offer; a ROM means an update was found.
     */
    private void sendUpdateResult(Rom result) {
        if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(StatusMessageEvent.class)) org.greenrobot.eventbus.EventBus.getDefault().post(new StatusMessageEvent(mStatus, result));
    }

    private void sendProgressMessage() {

        if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(StatusMessageEvent.class)) org.greenrobot.eventbus.EventBus.getDefault().post(new StatusMessageEvent(mStatus, mDownloadPercentage));
    }

    /**
     * The event is always marked RUNNING, because the caller only sends it while the engine is
     * running.
     */
    private void sendInstallationProgress(int progress) {

        if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(StatusMessageEvent.class)){
            StatusMessageEvent statusMessageEvent = new StatusMessageEvent(mStatus, progress, isAbRunning);
            statusMessageEvent.setUpdateAbStatus(UpdaterState.RUNNING);
            org.greenrobot.eventbus.EventBus.getDefault().post(statusMessageEvent);
        }
    }

    /**
     * Decides between A/B and recovery install, checks the package metadata, then hands off. A/B
     * work is queued on the handler thread; a recovery install runs on the calling thread.
     */
    private void initInstallation(File otaFile, boolean wipeData) {
        boolean isCurrentBuildAb = Utils.isAB();
        boolean isOtaAb = Utils.isOtaAB(otaFile);
        isAbRunning = isOtaAb && isCurrentBuildAb;
        Log.i(TAG, "isAbRunning= " + isAbRunning + " current build a/b: " + isCurrentBuildAb + " is ota a/b: " + isOtaAb);
        if (filename == null) filename = otaFile.getName();
        // -1 means the package is acceptable; any other value is a string resource id, used both
        // as the error text and as the code.
        int err = validateOTAFile(filename);
        if (err != -1) {
            try {
                proceedError(getString(err), err);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (isAbRunning) {
            Log.i(TAG, "Proceeding to A/b installation thread " + Thread.currentThread().getName());
            mStatus = STATUS_INSTALLING;
            Message message = new Message();
            message.what = 3;
            message.obj = otaFile;
            mHandler.sendMessage(message);
        } else {
            Log.i(TAG, "Proceeding to installation");
            proceedWithInstallation(otaFile, wipeData);
        }
    }

    /**
     * Extracts metadata.txt from the package into the download folder and parses it into a map.
     * The checks run in order: pre-device, pre-build-incremental, pre-build, post-timestamp. Each
     * one runs only when its key is present, and the first mismatch decides the error.
     */
    private int validateOTAFile(String name) {
        String currentDownloadPath = Utils.getCurrentDownloadPath();

        String extraction = currentDownloadPath + "/" + "metadata.txt";
        Utils.extractFromOTa(extraction, currentDownloadPath + "/" + name);

        Map<String, String> metadata = Utils.extractToMap(extraction);

        if (metadata.get("pre-device") != null && !metadata.get("pre-device").equalsIgnoreCase(Build.DEVICE)) {
            // validateDeviceForMigration returns false, so any pre-device that differs from
            // Build.DEVICE fails with ota_err1.
            if (!validateDeviceForMigration(metadata.get("pre-device"))) {
                int err1 = R.string.ota_err1;
                Log.e(TAG, "error: device: " + Build.DEVICE + " " + getString(err1));
                return err1;
            }
        }
        if (metadata.get("pre-build-incremental") != null && !metadata.get("pre-build-incremental").equals(Build.VERSION.INCREMENTAL)) {
            int errBuildId = R.string.ota_err2;
            Log.e(TAG, "error build incremental: " + android.os.Build.VERSION.INCREMENTAL + " " + getString(errBuildId));
            return errBuildId;
        }
        if (metadata.get("pre-build") != null && !metadata.get("pre-build").equals(Build.FINGERPRINT)) {
            Log.i(TAG, "pre-build: " + metadata.get("pre-build"));
            int err2 = R.string.ota_err3;
            Log.e(TAG, "error pre-build: " + Build.FINGERPRINT + " " + getString(err2));
            return err2;
        }
        if (metadata.get("post-timestamp") != null) {
            // Long.parseLong throws NumberFormatException for a non-numeric value, and nothing in
            // this method catches it.
            long post = Long.parseLong(metadata.get("post-timestamp"));
            long builtTime = TimeUnit.MILLISECONDS.toSeconds(Build.TIME);

            Log.i(TAG, "post-timestamp: " + post + " built time: " + builtTime);
            if (post > Build.TIME) {
                int err3 = R.string.ota_err4;
                Log.e(TAG, "error post-timestamp: " + builtTime + " " + getString(err3));
                return err3;
            }
        }

        return -1;
    }

    private boolean validateDeviceForMigration(String preDevice) {
        return false;
    }

    /**
     * Starts the engine only when it is not already running. Any exception ends the service with
     * INSTALLING_FAILED and an A/B error event.
     */
    private void applyUpdate(UpdateConfig updateConfig) {
        try {
            if(mUpdateManager == null){
                mUpdateManager = Update.Companion.getInstance().getUpdateManager();
            }
            if(mUpdateManager.getUpdaterState() != UpdaterState.RUNNING) {
                mUpdateManager.applyUpdate(this, updateConfig);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply update " + updateConfig.getName(), e);
            mStatus = STATUS_INSTALLING_FAILED;
            sendErrorMessage(R.string.error_ab);
            stopSelf();
        }
    }

    /**
     * Maps UpdateManager state changes to service status and UI events; registered once in
     * proceedWithAbInstallation.
     */
    private void onUpdaterStateChange(int state) {
        if(mUpdateManager == null)
            mUpdateManager = Update.Companion.getInstance().getUpdateManager();

        Log.e(TAG, "onUpdaterStateChange UpdaterState= " + mUpdateManager.getUpdaterStateText(state));

        switch (state) {
            case UpdaterState.IDLE:
            case UpdaterState.RUNNING:
                sendStatusInstallationMessage(isAbRunning, state);
                break;
            case UpdaterState.ERROR:
                // Marks the install as failed. The server report and the UI error event are sent
                // only while the remote service is bound.
                mStatus = STATUS_INSTALLING_FAILED;
                if (iRemoteService != null) {
                    String romInfo = getRomInfo(getString(R.string.error_ab));

                    try {
                        iRemoteService.submitErrorinfo(ERROR_DOWNLOADING, romInfo);
                        sendErrorMessage(R.string.error_ab);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The payload has been applied. Clearing the download flag keeps the next check from
            // reinstalling the same file. Stopping with STATUS_REBOOT lets onDestroy release the
            // thread and the manager.
            case UpdaterState.REBOOT_REQUIRED:
                mStatus = STATUS_REBOOT;
                SharedPreferences.INSTANCE.setDownloadCompleted(getApplicationContext(), false);
                SharedPreferences.INSTANCE.setRebootReasonUpdate(getApplicationContext());
                if(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(StatusMessageEvent.class)) {
                    sendStatusMessage();
                }
                Utils.showRebootDialog(Utils.isAB(), Update.Companion.getInstance());
                stopSelf();
                break;
            case UpdaterState.SLOT_SWITCH_REQUIRED:
                // Asks the manager to switch the active slot on the next reboot.
                mUpdateManager.setSwitchSlotOnReboot();
                break;
        }
    }

    private void onEngineStatusUpdate(int status) {
        Log.i(TAG, "onEngineStatusUpdate UpdateEngine.UpdateStatusConstant= " + UpdateEngineStatuses.getStatusText(status) + "/" + status);
    }

    /**
     * UPDATED_BUT_NOT_ACTIVE is only logged and success needs no action. Any other code resets the
     * updater so it can leave the error state before a retry.
     */
    private void onEnginePayloadApplicationComplete(int errorCode) {
        String isSuccess = UpdateEngineErrorCodes.isUpdateSucceeded(errorCode)? "SUCCESS" : "FAILURE";
        Log.i(TAG, "onEnginePayloadApplicationComplete UpdateEngine.ErrorCodeConstant= " + UpdateEngineErrorCodes.getCodeName(errorCode) + "/" + errorCode + " isUpdateSucceeded= " + isSuccess);

        if(errorCode == UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE){
            Log.i(TAG, "Updated but not active");
        }else if(errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS){
            if(mUpdateManager == null){
                mUpdateManager = Update.Companion.getInstance().getUpdateManager();
            }
            try {
                mUpdateManager.resetUpdate();
            } catch (UpdaterState.InvalidTransitionException e) {
                Log.e(TAG, "Error: "+e.getMessage());
            }
        }
    }

    /**
     * The engine reports a fraction from 0 to 1, and the cast truncates it. Example: 0.457 gives
     * 45.
     */
    private void onProgressUpdate(double progress) {
        if(mUpdateManager == null)
            mUpdateManager = Update.Companion.getInstance().getUpdateManager();
        Log.e(TAG, "onProgressUpdate = " + progress + " UpdateState: "+mUpdateManager.getUpdaterStateText());
        if(mUpdateManager.getUpdaterState() == UpdaterState.RUNNING) {
            sendInstallationProgress((int) (progress * 100));
        }
    }

    /**
     * Binds the update manager and registers callbacks once per process, then posts the current
     * state. The engine is started only when the updater is IDLE; in any other state, such as
     * RUNNING, the existing update keeps reporting through its callbacks.
     */
    private void proceedWithAbInstallation(File otaFile) {

        mStatus = STATUS_INSTALLING;
        try {
            if (!isUpdateManagerBound) {
                mUpdateManager = getUpdateManager();
                mUpdateManager.setOnStateChangeCallback(this::onUpdaterStateChange);
                mUpdateManager.setOnProgressUpdateCallback(this::onProgressUpdate);
                mUpdateManager.setOnEngineStatusUpdateCallback(this::onEngineStatusUpdate);
                mUpdateManager.setOnEngineCompleteCallback(this::onEnginePayloadApplicationComplete);
                mUpdateManager.bind();
                isUpdateManagerBound = true;
            }

            sendStatusInstallationMessage(isAbRunning, mUpdateManager.getUpdaterState());

            Log.i(TAG, "Current update state: " + mUpdateManager.getUpdaterStateText());
            if (mUpdateManager.getUpdaterState() == UpdaterState.IDLE) {

                // Fixed location the engine reads the package from; the OTA file is copied here
                // before the update is applied.
                File file = new File("/data/ota_package/update.zip");
                Log.i(TAG, "File path= " + otaFile.getAbsolutePath());
                if (file.exists()) {
                    // The target file may be an incomplete copy left from an earlier attempt, so delete it here
                    Log.i(TAG, "Target might be incomplete, deleting file...");

                    boolean isDeleted = file.delete();

                    Log.i(TAG, "Is deleted= " + isDeleted);

                    // The state is read again after the old file is deleted; a running update is
                    // cancelled and reset before the new copy replaces the file.
                    if(mUpdateManager.getUpdaterState() == UpdaterState.RUNNING){
                        Log.i(TAG, "Resetting update");
                        mUpdateManager.cancelRunningUpdate();
                        mUpdateManager.resetUpdate();
                    }
                }
                Utils.copyFile(otaFile.getAbsolutePath(), "/data/ota_package/update.zip", null);
                // The update config is read from the original OTA file, not from the copy.
                applyUpdate(UpdateConfig.readDefCfg(otaFile.getAbsolutePath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            mStatus = STATUS_INSTALLING_FAILED;
            sendErrorMessage(R.string.error_preparing_ab);
        }
    }

    /**
     * Also fetches the manager when needed, so a new instance can tell whether an earlier A/B
     * update is still running.
     */
    public boolean isAbUpdateRunning(){
        if(mUpdateManager == null)
            mUpdateManager = Update.Companion.getInstance().getUpdateManager();

        return ((mUpdateManager != null) && (mUpdateManager.getUpdaterState() == UpdaterState.RUNNING));
    }

    /**
     * Writes the recovery command (with the wipe flag) under the recovery path from resources and
     * records the zip path. When the remote service is not bound, it binds first; the connection
     * callback then calls initOTAVerification, whose non-A/B INSTALLING branch registers the ROM
     * and reboots.
     */
    private void proceedWithInstallation(File otaFile, boolean wipeData) {
        Log.i(TAG, "OTA file: " + otaFile.getAbsolutePath());
        try {
            Utils.createUpdateCommand(otaFile.getAbsolutePath(), getResources().getString(R.string.recovery_path), wipeData);

            Log.i(TAG, "The OTA update is ready to be installed, status= " + mStatus);
            SharedPreferences.INSTANCE.setLastOtaZipPath(getApplicationContext(), otaFile);
            mStatus = STATUS_INSTALLING;
            if (iRemoteService == null) {
                bindToService();
            } else {
                Rom rom = SharedPreferences.INSTANCE.getRom(getApplicationContext());
                try {
                    iRemoteService.registerRom(rom.getBuildNumber(), rom.getPath());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Cleared before the reboot, so the installed package is not treated as a pending
                // download afterwards.
                SharedPreferences.INSTANCE.setDownloadCompleted(getApplicationContext(), false);
                Utils.reboot();
                mStatus = STATUS_NOT_INITIALIZED;
                stopSelf();
            }
        } catch (IOException e) {
            // A failure to write the command is reported to the server when bound, and then ends
            // through the common error exit.
            Log.e(TAG, "Cannot create the recovery update command: " + e.getMessage());
            try {
                String romInfo = getRomInfo("Cannot create the recovery update command" + e.getMessage());
                if (iRemoteService != null) iRemoteService.submitErrorinfo(ERROR_INSTALLING, romInfo);
                proceedError("Cannot create recovery command", R.string.error_recovery_command2);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * On connection it keeps the remote interface and runs initOTAVerification again, which
     * continues from the current status, whether a deferred check or a pending install.
     */
    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, "Service is connected, checking OTA Updates...");
                iRemoteService = IWBCOTABundleService.Stub.asInterface(iBinder);
                isBound = true;
                initOTAVerification();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, "Service is disconnected");
                iRemoteService = null;
                isBound = false;
            }
        };
    }
}
