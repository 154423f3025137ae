package team.uplink.app;

import android.app.Application;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;

import androidx.startup.InitializationProvider;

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
    protected void onCreate() throws PackageManager.NameNotFoundException {
        install(new FirebaseInitProvider());
        install(new InitializationProvider());
    }

    private void install(ContentProvider provider) throws PackageManager.NameNotFoundException {
        provider.attachInfo(mApplication, mApplication.getPackageManager().getProviderInfo(
                new ComponentName(mApplication, provider.getClass()), PackageManager.GET_META_DATA));
    }
}
