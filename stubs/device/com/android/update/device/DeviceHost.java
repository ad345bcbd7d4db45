package com.android.update.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.android.update.R;
import com.android.update.services.ConnectionService;
import com.android.update.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part of the device, on Robolectric: delivers broadcasts, creates the services that
 * the app starts, runs the jobs that it schedules when they fall due, and binds the device control
 * stand-in for the app. The device's storage (the download, A/B package and recovery paths that
 * the app's resources name) is made on this machine, empty, as on a new device.
 */
public class DeviceHost {

    private static final long SETTLE_TIMEOUT_MS = 30_000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final DeviceControlService deviceControl = new DeviceControlService();

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The app's services that something is bound to: stopSelf does not destroy them. */
    private final Set<String> bound = new HashSet<>();
    private int startId;

    public DeviceHost() {
        // As on a device, Build.TIME is the build's date that the properties hold.
        ReflectionHelpers.setStaticField(Build.class, "TIME", Long.parseLong(getprop("ro.build.date.utc")) * 1000);
        ComponentName control = new ComponentName(app.getString(R.string.device_control_package), Utils.BOX_CONTROL_SER);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ConnectionService.ACTION_OTA).setComponent(control), control, deviceControl);
        for (String path : new String[] {app.getString(R.string.zip_install_path),
                app.getString(R.string.ota_package_path_ab), new File(app.getString(R.string.recovery_path)).getParent()}) {
            File storage = new File(path);
            storage.mkdirs();
            File[] files = storage.listFiles();
            if (files != null) for (File file : files) file.delete();
        }
    }

    /**
     * Sets the device's properties that getprop answers: the stand-in's file ($GETPROP_FILE) gets
     * stubs/build.prop with these name=value lines after it.
     */
    public static void setProperties(String... properties) throws IOException {
        Path file = Paths.get(System.getenv("GETPROP_FILE"));
        Files.createDirectories(file.getParent());
        String text = new String(Files.readAllBytes(Paths.get("stubs/build.prop"))) + String.join("\n", properties) + "\n";
        Files.write(file, text.getBytes());
    }

    private static String getprop(String name) {
        try {
            Process process = new ProcessBuilder("getprop", name).start();
            return new String(process.getInputStream().readAllBytes()).trim();
        } catch (IOException e) {
            throw new IllegalStateException("The device's getprop is missing", e);
        }
    }

    /** Delivers the broadcast to the receivers that the manifest names, then lets the app work. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    /** Lets time pass, running each job that falls due meanwhile. */
    public void passTime(Duration duration) {
        long end = SystemClock.elapsedRealtime() + duration.toMillis();
        JobInfo job;
        while ((job = ShadowSystemJobScheduler.nextJob()) != null && ShadowSystemJobScheduler.dueAt(job) <= end) {
            long wait = ShadowSystemJobScheduler.dueAt(job) - SystemClock.elapsedRealtime();
            if (wait > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            runJob(job);
        }
        long rest = end - SystemClock.elapsedRealtime();
        if (rest > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest));
        settle();
    }

    /** Runs a scheduled job as the scheduler does, until it says it is finished. */
    public void runJob(JobInfo job) {
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(job.getService().getClassName())).create();
        JobService service = (JobService) controller.get();
        ShadowSystemJobScheduler.ran(job);
        boolean ongoing = service.onStartJob(jobParameters(job));
        ShadowJobService shadow = (ShadowJobService) shadowOf(service);
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        while (ongoing && !shadow.getIsJobFinished() && System.currentTimeMillis() < deadline) {
            step();
            sleep();
        }
        controller.destroy();
        settle();
    }

    /**
     * Lets the app work until it is quiet: the main looper idle, each started service created and
     * started, and each service that stopped itself destroyed.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            if (step() || !bound.containsAll(services.keySet())) {
                quiet = 0;
            } else {
                quiet++;
            }
            sleep();
        }
    }

    /** Lets the app work until the condition holds, for work that leaves a service running. */
    public void settleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            step();
            sleep();
        }
    }

    /**
     * Makes the app's service bindable, as Android does for bindService: the running one, or a
     * new one, hands out its binder.
     */
    public IBinder bindable(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller =
                services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create());
        bound.add(cls.getName());
        Intent intent = new Intent(app, cls);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    /** The started service of that class that is alive, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound services here too; the device control app is not this app.
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            busy = true;
            Intent started = intent;
            ServiceController<? extends Service> controller = services.computeIfAbsent(
                    started.getComponent().getClassName(),
                    name -> Robolectric.buildService(serviceClass(name), started).create());
            controller.withIntent(started).startCommand(0, ++startId);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(name);
            if (shadowOf(controller.get()).isStoppedBySelf() && !bound.contains(name)) {
                busy = true;
                services.remove(name);
                controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No such service: " + name, e);
        }
    }

    /** The scheduler's parameters for a run of the job: its id and extras. */
    private static JobParameters jobParameters(JobInfo job) {
        try {
            for (Constructor<?> constructor : JobParameters.class.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean idSet = false;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == int.class) {
                        args[i] = idSet ? 0 : job.getId();
                        idSet = true;
                    } else if (types[i] == boolean.class) {
                        args[i] = false;
                    } else if (types[i] == PersistableBundle.class) {
                        args[i] = job.getExtras();
                    }
                }
                return (JobParameters) constructor.newInstance(args);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("JobParameters cannot be made");
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
