package com.pelromex.receipts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.pelromex.receipts.service.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device's part for the app under Robolectric: it opens each activity the app starts
 * (keeping a back stack and handing results back), runs each service the app starts (SyncService
 * through its own worker thread, as a device would) and waits for the app's background work,
 * until the app settles.
 */
public class DeviceHost {
    private static final long SETTLE_TIMEOUT_MS = 60000;
    private static final long SHORT_DELAY_MS = 500;
    private static final long SETTLE_TIME_PASSED_MS = 2000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApp);
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Intent> mStartIntents = new ArrayList<Intent>();
    private final AtomicInteger mBackgroundTasks = new AtomicInteger();
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private static BackendServer sBackend;
    private ServiceController<SyncService> mSyncService;
    private int mStartId;
    /** Intents that no activity of the app handles: a browser, the dialer, a chooser, the launcher. */
    public final List<Intent> outsideIntents = new ArrayList<Intent>();

    public DeviceHost() {
        // Sync work that the previous test left running ends first, and the app's caches are then
        // loaded from this test's preferences, so that no late worker loads the old ones into them.
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        while (!syncThreadsIdle() && System.currentTimeMillis() < deadline) {
            sleep(5);
        }
        resetAppStatics();
        Utility.SharedPrefs.getUserId(mApp);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            mBackgroundTasks.incrementAndGet();
            mPool.execute(() -> {
                try {
                    command.run();
                } finally {
                    mBackgroundTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Statics of the app outlive a test in Robolectric's class loader, while the preferences and
     * the database are new for each test: the app's caches of them are cleared, as at a new start.
     */
    private static void resetAppStatics() {
        setStatic("com.pelromex.receipts.Utility$SharedPrefs", "mIsInitialized", false);
        for (String model : new String[] {"Cache", "StoresModel", "LoyaltyProgressModel", "UserCouponsModel",
                "ReceiptsModel", "LoyaltyRedeemsModel", "InboxModel", "LabelsModel", "CouponClicksModel",
                "UserSettingsModel", "LoyaltyProgramsModel", "TagTypesModel", "TagsModel"}) {
            setStatic("com.pelromex.receipts.provider." + model, "mInstance", null);
        }
        for (String field : new String[] {"mInstance", "mLocationManager", "mCurrentBestLocation", "mLastLocationReturned"}) {
            setStatic("com.pelromex.receipts.service.LocationTracker", field, null);
        }
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the backend stand-in of stubs/ on a free port of 127.0.0.1 with its sample data, and
     * points the app's server settings at it. The previous test's server is stopped.
     */
    public BackendServer startBackend() {
        return startBackend(new File("stubs/backend-data.json"));
    }

    /** As startBackend(), with the merchant content of the given data file. */
    public BackendServer startBackend(File data) {
        if (sBackend != null) {
            sBackend.stop();
        }
        try {
            sBackend = new BackendServer(0, data, Files.createTempDirectory("outbox").toFile());
            sBackend.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        String address = "127.0.0.1:" + sBackend.getPort();
        Utility.SharedPrefs.setServerAddress(mApp, address);
        Utility.SharedPrefs.setAdsServerAddress(mApp, address);
        Utility.SharedPrefs.setUseSSL(mApp, false);
        return sBackend;
    }

    /** Sends one JSON request to the backend stand-in, as the user's other device would, and returns its answer. */
    public JSONObject call(String method, String path, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + sBackend.getPort() + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers an account on the backend stand-in and leaves the app signed in to it, as after
     * an earlier sign-in on this device. Returns the user id.
     */
    public int signedInUser(String email, String password) {
        try {
            JSONObject answer = call("POST", "/api/register/",
                    new JSONObject().put("email", email).put("password", password));
            int user = answer.getInt("user");
            Utility.SharedPrefs.saveUserInfo(mApp, email, password, user, answer.getString("token"), false);
            return user;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the MAIN/LAUNCHER activity, as a device's launcher does, and lets the app settle. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Delivers an intent from outside the app (an NFC tag, a notification) and lets the app settle. */
    public Activity start(Intent intent) {
        mApp.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return front();
    }

    /** The activity in front, or null when the app has closed. */
    public Activity front() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> type) {
        Activity front = front();
        if (!type.isInstance(front)) {
            throw new AssertionError("Expected " + type.getSimpleName() + " in front, but it is "
                    + (front == null ? "nothing" : front.getClass().getSimpleName()));
        }
        return (T) front;
    }

    /** Presses Back on the activity in front and lets the app settle. */
    public Activity back() {
        front().onBackPressed();
        settle();
        return front();
    }

    /**
     * Runs the main looper, started services and activities, and background work until nothing is
     * left. Time passes on the main looper for delays of up to half a second, as on a device; a test
     * lets longer ones pass itself.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        // Bounded, since some tasks repost themselves for ever (a text cursor blinks every 500 ms).
        long timeToPass = SETTLE_TIME_PASSED_MS;
        int quietRounds = 0;
        while (quietRounds < 3) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app did not settle in time: sync service "
                        + (mSyncService == null || shadowOf(mSyncService.get()).isStoppedBySelf() ? "idle" : "busy")
                        + ", background tasks " + mBackgroundTasks.get() + ", next main looper task in "
                        + (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()) + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = runStartedServices();
            worked |= openStartedActivities();
            worked |= popFinishedActivities();
            if (worked || !backgroundIdle()) {
                quietRounds = 0;
                sleep(5);
            } else {
                long passed = timeToPass > 0 ? passShortDelay() : -1;
                if (passed >= 0) {
                    timeToPass -= passed;
                    quietRounds = 0;
                } else {
                    quietRounds++;
                }
            }
        }
    }

    /** Lets the time pass until the main looper's next task when it is due soon; returns that time, or -1. */
    private static long passShortDelay() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long delay = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        if (looper.getNextScheduledTaskTime().toMillis() == 0 || delay > SHORT_DELAY_MS) {
            return -1;
        }
        looper.idleFor(Duration.ofMillis(Math.max(delay, 0)));
        return Math.max(delay, 0);
    }

    private boolean backgroundIdle() {
        boolean syncIdle = mSyncService == null || shadowOf(mSyncService.get()).isStoppedBySelf();
        return syncIdle && syncThreadsIdle() && mBackgroundTasks.get() == 0;
    }

    /**
     * SyncService sends a single receipt on a thread of its own. Its worker can also still run a
     * request that came just as it stopped itself for the one before, which the shadow counts as stopped.
     */
    private static boolean syncThreadsIdle() {
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> (t.getName().equals("SyncUserId") || t.getName().equals("SyncService")) && t.isAlive());
    }

    private boolean runStartedServices() {
        boolean worked = false;
        Intent intent;
        while ((intent = mShadowApp.getNextStartedService()) != null) {
            worked = true;
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(SyncService.class.getName())) {
                if (mSyncService == null || shadowOf(mSyncService.get()).isStoppedBySelf()) {
                    mSyncService = Robolectric.buildService(SyncService.class, intent).create();
                }
                mSyncService.withIntent(intent).startCommand(0, ++mStartId);
            } else if (component != null) {
                runService(component.getClassName(), intent);
            }
        }
        return worked;
    }

    @SuppressWarnings("unchecked")
    private void runService(String className, Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
            Robolectric.buildService(type, intent).create().startCommand(0, ++mStartId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean openStartedActivities() {
        boolean worked = false;
        Intent intent;
        while ((intent = mShadowApp.getNextStartedActivity()) != null) {
            worked = true;
            open(intent);
        }
        return worked;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null
                || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
            outsideIntents.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int index = indexOf(type);
            if (index >= 0) {
                while (mStack.size() > index) {
                    finishAndRemove(mStack.size() - 1);
                }
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                finishAndRemove(mStack.size() - 1);
            }
        }
        ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        mStack.add(controller);
        mStartIntents.add(intent);
        controller.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private int indexOf(Class<? extends Activity> type) {
        for (int i = 0; i < mStack.size(); i++) {
            if (mStack.get(i).get().getClass() == type) {
                return i;
            }
        }
        return -1;
    }

    private void finishAndRemove(int index) {
        ActivityController<? extends Activity> controller = mStack.remove(index);
        mStartIntents.remove(index);
        controller.get().finish();
        destroy(controller);
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // An activity that never resumed cannot pause: it is only destroyed.
            controller.destroy();
        }
    }

    private boolean popFinishedActivities() {
        boolean worked = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (!controller.get().isFinishing()) {
                continue;
            }
            worked = true;
            Intent startIntent = mStartIntents.get(i);
            mStack.remove(i);
            mStartIntents.remove(i);
            Activity finished = controller.get();
            destroy(controller);
            if (i > 0) {
                // The result goes to the activity that was below, as on a device, even when the
                // finished one was not in front.
                ActivityController<? extends Activity> below = mStack.get(i - 1);
                try {
                    shadowOf(below.get()).receiveResult(startIntent, shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                } catch (RuntimeException e) {
                    // It was started without asking for a result.
                }
                if (i == mStack.size() && !below.get().isFinishing()) {
                    below.restart().resume();
                }
            }
        }
        return worked;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
