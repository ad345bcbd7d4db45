/*
 * applyPayload marks the engine busy and hands the work to a new thread, which runs verify, then
 * the finalizing steps, then the final status and completion. callback and handler are shared with
 * bind and unbind under the instance lock, and cancel only sets a volatile flag that the read and
 * finalizing loops check.
 */
package com.android.update.device;

import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;
import android.os.UpdateEngineCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's update_engine daemon behind android.os.UpdateEngine. It takes a
 * payload (a file:// url, offset and size), checks it the way the daemon does before it writes
 * anything (the "CrAU" magic, FILE_SIZE and FILE_HASH of payload_properties.txt), and reports
 * status, progress and completion through the bound callback, on the bound handler.
 */
@Implements(UpdateEngine.class)
public class ShadowUpdateEngine {

    private static final byte[] MAGIC = {'C', 'r', 'A', 'U'};

    private UpdateEngineCallback callback;
    private Handler handler;
    private boolean applying;
    private volatile boolean cancelled;

    /**
     * The constructor does nothing here, where the real UpdateEngine obtains the update_engine
     * service's binder.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        synchronized (this) {
            this.callback = callback;
            this.handler = handler;
        }
        report(UpdateStatusConstants.IDLE, 0);
        return true;
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        return bind(callback, null);
    }

    @Implementation
    protected boolean unbind() {
        synchronized (this) {
            callback = null;
            handler = null;
        }
        return true;
    }

    @Implementation
    protected synchronized void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        if (applying) {
            throw new IllegalStateException("An update is already in progress");
        }
        applying = true;
        cancelled = false;
        List<String> properties = Arrays.asList(headerKeyValuePairs);
        new Thread(() -> apply(url, offset, size, properties), "update_engine_daemon").start();
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
    }

    @Implementation
    protected void resetStatus() {
        cancelled = true;
        report(UpdateStatusConstants.IDLE, 0);
    }

    private void apply(String url, long offset, long size, List<String> properties) {
        int error = verify(url, offset, size, properties);
        if (error == ErrorCodeConstants.SUCCESS && !properties.contains("RUN_POST_INSTALL=0")) {
            // Nothing is written to any partition: the finalizing phase here is only five progress
            // reports, 0 to 1 in quarters.
            for (int step = 0; step <= 4 && !cancelled; step++) {
                report(UpdateStatusConstants.FINALIZING, step / 4f);
            }
        }
        // The engine takes a new payload from the moment it reports the end of this one.
        synchronized (this) {
            applying = false;
        }
        if (cancelled) return;
        if (error == ErrorCodeConstants.SUCCESS) {
            report(UpdateStatusConstants.UPDATED_NEED_REBOOT, 1);
        } else {
            report(UpdateStatusConstants.REPORTING_ERROR_EVENT, 0);
            report(UpdateStatusConstants.IDLE, 0);
        }
        complete(error);
    }

    /** Reads the payload, reporting DOWNLOADING progress, and returns the engine's error code. */
    private int verify(String url, long offset, long size, List<String> properties) {
        // Only a local file url is opened here, where the real daemon also streams http payloads.
        File file = new File(URI.create(url));
        if (!file.isFile()) return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        if (!String.valueOf(size).equals(property(properties, "FILE_SIZE"))) {
            return ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (offset + size > raf.length()) return ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[(int) Math.max(1, Math.min(64 * 1024, size / 10 + 1))];
            raf.seek(offset);
            byte[] head = new byte[MAGIC.length];
            long read = 0;
            while (read < size && !cancelled) {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, size - read));
                if (read < MAGIC.length) System.arraycopy(buffer, 0, head, 0, Math.min(n, MAGIC.length));
                sha256.update(buffer, 0, n);
                read += n;
                report(UpdateStatusConstants.DOWNLOADING, (float) read / size);
            }
            if (!Arrays.equals(head, MAGIC)) return ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR;
            String hash = Base64.getEncoder().encodeToString(sha256.digest());
            if (!hash.equals(property(properties, "FILE_HASH"))) {
                return ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
            }
            return ErrorCodeConstants.SUCCESS;
        } catch (IOException | NoSuchAlgorithmException e) {
            return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
    }

    private static String property(List<String> properties, String name) {
        for (String property : properties) {
            if (property.startsWith(name + "=")) return property.substring(name.length() + 1);
        }
        return null;
    }

    private void report(int status, float percent) {
        deliver(callback -> callback.onStatusUpdate(status, percent));
    }

    private void complete(int errorCode) {
        deliver(callback -> callback.onPayloadApplicationComplete(errorCode));
    }

    private void deliver(Consumer<UpdateEngineCallback> call) {
        UpdateEngineCallback target;
        Handler targetHandler;
        synchronized (this) {
            target = callback;
            targetHandler = handler;
        }
        if (target == null) return;
        if (targetHandler == null) {
            call.accept(target);
        } else {
            targetHandler.post(() -> call.accept(target));
        }
    }
}
