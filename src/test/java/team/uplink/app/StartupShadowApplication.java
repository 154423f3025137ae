package team.uplink.app;

import android.app.Application;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: on a device, the providers that library manifests declare
 * (androidx.startup's initializers: WorkManager, ProcessLifecycleOwner; Firebase's) are created before the app's
 * onCreate goes on; Robolectric creates manifest providers only after Application.onCreate. Runs where
 * MyApplication.onCreate calls super.onCreate().
 */
@Implements(Application.class)
public class StartupShadowApplication extends ShadowApplication {

    @RealObject
    private Application mApplication;

    @Implementation
    protected void onCreate() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        newProcess();
        install(new FirebaseInitProvider());
        install(new InitializationProvider());
    }

    /**
     * Robolectric keeps the libraries' process-wide singletons from one test to the next: a new test is a new
     * process, so they start over (startup's initializers, WorkManager, the process lifecycle, Firebase).
     */
    private static void newProcess() throws ReflectiveOperationException {
        set(AppInitializer.class, null, "sInstance", null);
        set(WorkManagerImpl.class, null, "sDelegatedInstance", null);
        set(WorkManagerImpl.class, null, "sDefaultInstance", null);
        ((AtomicBoolean) get(LifecycleDispatcher.class, "initialized")).set(false);
        LifecycleOwner process = ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, process, "startedCounter", 0);
        set(ProcessLifecycleOwner.class, process, "resumedCounter", 0);
        set(ProcessLifecycleOwner.class, process, "pauseSent", true);
        set(ProcessLifecycleOwner.class, process, "stopSent", true);
        set(ProcessLifecycleOwner.class, process, "handler", null);
        set(ProcessLifecycleOwner.class, process, "registry", new LifecycleRegistry(process));
        FirebaseApp.clearInstancesForTest();
    }

    private static Object get(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private void install(ContentProvider provider) throws PackageManager.NameNotFoundException {
        provider.attachInfo(mApplication, mApplication.getPackageManager().getProviderInfo(
                new ComponentName(mApplication, provider.getClass()), PackageManager.GET_META_DATA));
    }
}
