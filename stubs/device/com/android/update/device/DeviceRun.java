/*
 * main runs the single test through JUnitCore, prints each failure's trace and exits with 0 only
 * when it passed. run loads device-control.properties into deviceControl's fields and writes an
 * OTA zip, which BoxBackend serves on the port in box_services_url. It then broadcasts boot, lets
 * 35 seconds pass and broadcasts the check command, stopping the backend in finally even if a step
 * throws. Last, it prints the pending jobs, what device control recorded and the notification
 * titles.
 */
package com.android.update.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.android.update.R;
import com.android.update.receivers.TriggerPollUpdateReceiver;
import com.brimevia.services.backend.BoxBackend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The device run: Android (Robolectric) starts the app, boots it, lets the scheduled
 * GetConfigsWork ask device control for its configuration, and then triggers an OTA check through
 * TriggerPollUpdateReceiver, against the stand-ins with the data in stubs/device-run. The app's
 * log is printed as it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    private static final String DATA = "stubs/device-run/";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        DeviceHost host = new DeviceHost();
        Properties control = new Properties();
        try (FileInputStream in = new FileInputStream(DATA + "device-control.properties")) {
            control.load(in);
        }
        host.deviceControl.otaEnabled = Boolean.parseBoolean(control.getProperty("otaEnabled"));
        host.deviceControl.interval = Integer.parseInt(control.getProperty("interval"));
        host.deviceControl.allowLocal = Boolean.parseBoolean(control.getProperty("allowLocal"));
        host.deviceControl.romJson = new String(Files.readAllBytes(Paths.get(DATA + "rom.json")));

        File served = new File("target/device-run/box");
        writeOtaZip(new File(served, "ota/weupdate-20250301-user.zip"));
        BoxBackend box = new BoxBackend(served, URI.create(host.app.getString(R.string.box_services_url)).getPort());
        try {
            say("Boot");
            host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            say("35 seconds later");
            host.passTime(Duration.ofSeconds(35));
            say("Device control asks for an OTA check");
            host.broadcast(new Intent(host.app, TriggerPollUpdateReceiver.class).putExtra("COMMAND_PAYLOAD", "check"));
        } finally {
            box.stop();
        }

        say("Pending jobs");
        for (JobInfo job : host.app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("  " + job.getService().getShortClassName()
                    + (job.isPeriodic() ? " every " + job.getIntervalMillis() / 60000 + " min" : ""));
        }
        say("Device control");
        System.out.println("  registered ROMs: " + host.deviceControl.registeredRoms);
        System.out.println("  submitted errors: " + host.deviceControl.submittedErrors);
        say("Notifications");
        shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()
                .forEach(n -> System.out.println("  " + n.extras.getCharSequence("android.title")));
    }

    private static void say(String what) {
        System.out.println("==== " + what);
    }

    /** A non-A/B OTA package: its metadata is what the app checks before installing. */
    private static void writeOtaZip(File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write(Files.readAllBytes(Paths.get(DATA + "metadata")));
            out.closeEntry();
        }
    }
}
