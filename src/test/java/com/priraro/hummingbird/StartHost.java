package com.priraro.hummingbird;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;

import com.priraro.hummingbird.utils.AppPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import server.ContentServer;

/**
 * The device's part for the start runner (LaunchApp) and the start-flow tests: the content
 * server stand-in, the setting that points the app at it, permissions granted at install,
 * time passing on the main thread, and the job scheduler running the JobIntentServices the app
 * enqueues. Test classes that use runJobs add {@code @Config(shadows = StartHost.JobHost.class)}.
 */
public final class StartHost {
    private static final List<Object[]> jobs = new ArrayList<>();

    private StartHost() {
    }

    /**
     * Starts the stand-in and stores its config URL as the app's SERVER_URL setting. A new device
     * for each run: work left over from an earlier test is dropped.
     */
    public static ContentServer startServer() {
        synchronized (jobs) {
            jobs.clear();
        }
        ContentServer server = ContentServer.start(0, new File("stubs/data"));
        AppPreferences.getPreferences().edit()
                .putString(AppPreferences.serverUrlKey, server.getBaseUrl() + "/appconfig-v1.xml").commit();
        return server;
    }

    /** As an install that grants the runtime permissions the app asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Creates the content providers the manifest declares, as the system does when the process starts. */
    @SuppressWarnings("unchecked")
    public static void startProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /**
     * Binds the app's media browser service for the app's MediaBrowser, as the system does on
     * bindService: the service is created and its binder handed to the caller.
     */
    @SuppressWarnings("unchecked")
    public static void bindMediaService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.media.browse.MediaBrowserService").setPackage(app.getPackageName());
        ComponentName service = new ComponentName(app, app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name);
        bind = new Intent("android.media.browse.MediaBrowserService").setComponent(service);
        IBinder binder = Robolectric.buildService((Class<? extends Service>) Class.forName(service.getClassName()), bind).create().get().onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service, binder);
    }

    /** Records each enqueued work item, so that runJobs can hand it to its service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (jobs) {
                jobs.add(new Object[] {job.getService().getClassName(), work.getIntent()});
            }
            return super.enqueue(job, work);
        }
    }

    /** Runs the enqueued work items in order, each in a created service as the job scheduler does. */
    @SuppressWarnings("unchecked")
    public static boolean runJobs() throws Exception {
        boolean ran = false;
        while (true) {
            Object[] job;
            synchronized (jobs) {
                if (jobs.isEmpty()) {
                    return ran;
                }
                job = jobs.remove(0);
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName((String) job[0]);
            Intent work = (Intent) job[1];
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, work).create();
            Method onHandleWork = cls.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(controller.get(), work);
            controller.destroy();
            ran = true;
        }
    }

    /** Lets time pass (main looper, enqueued jobs, the app's own threads) until done holds. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Next activity the app started, waiting for the app's flow to start one. */
    public static Intent nextStarted(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Builds and shows the activity an intent names, as the system does for startActivity. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        step();
        return activity;
    }

    private static void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        runJobs();
        Thread.sleep(10);
    }
}
