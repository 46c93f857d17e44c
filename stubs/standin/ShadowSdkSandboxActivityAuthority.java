package standin;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side, not the app: on SDK 35 ActivityThread asks this class about every activity it
 * launches, with a system context that Robolectric leaves null, so LocalActivityManager (the tabs
 * of DeviceMainSettingActivity) crashes. No activity of this app is an SDK sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Always false, both arguments ignored; the platform method inspects the intent.
        return false;
    }
}
