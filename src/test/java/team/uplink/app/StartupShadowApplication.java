package team.uplink.app;

import android.app.Application;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.startup.InitializationProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: on a device, androidx.startup's InitializationProvider (declared in
 * the manifest) runs its initializers before the app's onCreate goes on; Robolectric creates manifest providers
 * only after Application.onCreate. Runs where MyApplication.onCreate calls super.onCreate().
 */
@Implements(Application.class)
public class StartupShadowApplication extends ShadowApplication {

    @RealObject
    private Application mApplication;

    @Implementation
    protected void onCreate() throws PackageManager.NameNotFoundException {
        new InitializationProvider().attachInfo(mApplication, mApplication.getPackageManager().getProviderInfo(
                new ComponentName(mApplication, InitializationProvider.class), PackageManager.GET_META_DATA));
    }
}
