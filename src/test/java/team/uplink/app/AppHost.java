package team.uplink.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import team.uplink.app.mqtt.service.MqttService;

/**
 * The host's part under Robolectric: runs the services the app starts (Robolectric only records the intents),
 * starts the activities the app starts, and idles the main looper while the app waits for the server. As a rule,
 * it ends the "process" after each test: services stopped, the app's singletons dropped.
 */
public final class AppHost extends ExternalResource {

    private static final long TIMEOUT_MS = 60000;

    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
    private ActivityController<? extends Activity> mCurrent;
    /** Activities below the current one, each with the intent that started the one above it. */
    private final java.util.Deque<Map.Entry<ActivityController<? extends Activity>, Intent>> mBack = new java.util.ArrayDeque<>();

    /** The stand-in server, fresh from its seed. */
    public static StandInServer server() {
        StandInServer running = StandInServer.running();
        if (running != null) {
            running.stop();
        }
        return StandInServer.start();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device's push service has registered the app, as Play services would have: there is none under
     * Robolectric, so its cached registration is written where Firebase Messaging keeps it.
     */
    private void registerForPush() {
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        JSONObject token = new JSONObject();
        try {
            token.put("token", "push-" + app().getPackageName());
            token.put("appVersion", String.valueOf(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode));
            token.put("timestamp", System.currentTimeMillis());
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        app().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + options.getGcmSenderId() + "|*", token.toString()).commit();
    }

    /** Starts the app from its launcher activity. */
    public Activity launch() {
        registerForPush();
        bindable();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launcher);
    }

    /** The app binds MqttService with BIND_AUTO_CREATE: the host keeps one created and hands its binder over. */
    private void bindable() {
        Intent bind = new Intent(app(), MqttService.class);
        if (!mServices.containsKey(bind.getComponent())) {
            ServiceController<? extends Service> service = Robolectric.buildService(MqttService.class, bind).create();
            mServices.put(bind.getComponent(), service);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        }
    }

    /** Starts an activity of the app as the system does for the intent (e.g. another app's share). */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        if (intent.getComponent().getClassName().endsWith(".ProcessPhoenix")) { // it would end the host's JVM
            throw new AssertionError("the app restarts its process");
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (mCurrent != null && !mCurrent.get().isDestroyed()) {
                mCurrent.pause().stop();
                if (mCurrent.get().isFinishing()) {
                    mCurrent.destroy();
                } else {
                    mBack.push(new java.util.AbstractMap.SimpleEntry<>(mCurrent, intent));
                }
            }
            mCurrent = Robolectric.buildActivity(type, intent).setup();
            return mCurrent.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return mCurrent == null ? null : mCurrent.get();
    }

    /** One round of the host's work: the main looper's tasks, then started or stopped services and activities. */
    public void step() {
        // the main looper's clock goes on as the host's does (until() waits 20 ms between steps)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        // starts asked for before a stop reach the service first (the app stops its service on leaving)
        while ((intent = shadowApp.getNextStartedService()) != null) {
            runService(intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = mServices.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
                bindable();
            }
        }
        if (mCurrent != null) {
            Intent started = shadowOf(mCurrent.get()).getNextStartedActivity();
            if (started == null) {
                started = shadowApp.getNextStartedActivity();
            }
            if (started != null && started.getComponent() != null) {
                start(started);
            } else if (mCurrent.get().isFinishing() && !mCurrent.get().isDestroyed() && !mBack.isEmpty()) {
                back();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            ServiceController<? extends Service> service = mServices.get(intent.getComponent());
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(type, intent).create();
                mServices.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current activity finished: the one below it gets its result (if it asked for one) and comes back. */
    private void back() {
        Activity finished = mCurrent.get();
        Map.Entry<ActivityController<? extends Activity>, Intent> below = mBack.pop();
        mCurrent.pause();
        try {
            int requestCode = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(
                    shadowOf(InstrumentationRegistry.getInstrumentation()), "getTargetAndRequestCodeForIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, below.getValue())), "requestCode");
            if (requestCode >= 0) { // started with startActivity: no result to hand back
                shadowOf(below.getKey().get()).receiveResult(below.getValue(),
                        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
        } catch (RuntimeException notForResult) {
            // started by the host, not by the activity below: no result to hand back
        }
        mCurrent.stop().destroy();
        below.getKey().restart().resume();
        mCurrent = below.getKey();
    }

    /** An activity outside the app (a picker, the camera) that the current one started returns its result. */
    public void result(Intent request, int resultCode, Intent data) {
        mCurrent.pause().stop();
        shadowOf(mCurrent.get()).receiveResult(request, resultCode, data);
        mCurrent.restart().resume();
    }

    /** The device turns: the current activity is made again from its saved state, as a configuration change does. */
    public Activity recreate() {
        mCurrent.recreate();
        return mCurrent.get();
    }

    /** The user leaves the app (the app stops its connection in the background), then comes back to it. */
    public void leaveAndReturn(Runnable whileAway) {
        mCurrent.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        step();
        whileAway.run();
        mCurrent.restart().resume();
    }

    /** Runs the host until the condition holds; fails after a bounded wait. */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** The device's Wi-Fi goes away or comes back, and the system tells the app's receivers. */
    public void online(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, online,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** -Dapplog=true prints the app's log. The device is online (on Wi-Fi), as a device the app runs on is. */
    @Override
    protected void before() {
        online(true);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        if (Boolean.getBoolean("applog")) {
            ShadowLog.stream = System.out;
        }
    }

    /** Ends the process: the running services stop and the app's singletons go (a new test is a new process). */
    @Override
    protected void after() {
        // the user leaves the app: it goes to the background and stops its connection, and its timers see that
        try {
            if (mCurrent != null && !mCurrent.get().isDestroyed()) {
                mCurrent.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                step();
            }
            Thread.sleep(1200);
            shadowOf(Looper.getMainLooper()).idle(); // what the timers posted, while the services still run
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally { // a test that failed in a screen still ends its process
            for (ServiceController<? extends Service> service : mServices.values()) {
                service.destroy();
            }
            mServices.clear();
            dropSingletons();
            // FileProvider keeps the app's folders, and each test's app has folders of its own
            ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        }
    }

    /** The app's singletons go, as with the process. */
    private static void dropSingletons() {
        try {
            Path classes = Paths.get("target/classes"); // surefire runs in the project folder
            List<Path> files;
            try (Stream<Path> walk = Files.walk(classes.resolve("team/uplink/app"))) {
                files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, AppHost.class.getClassLoader());
                Field[] fields;
                try {
                    fields = type.getDeclaredFields();
                } catch (LinkageError e) {
                    continue; // a class file left over from an earlier build
                }
                for (Field field : fields) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
