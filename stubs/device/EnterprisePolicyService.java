// Stand-in for the Samsung device firmware's system service "enterprise_policy": the device
// answers getSystemService("enterprise_policy") with the Samsung SDK stand-in's
// EnterpriseDeviceManager (SDK 5.4), as a Samsung device's firmware does, on every context.
// A Robolectric shadow of the service registry, listed once in src/test/resources/robolectric.properties;
// every other name goes on to the registry (and Robolectric's own shadow of it). A test may still
// take the service away (ShadowContextImpl.removeSystemService) for firmware that hides it.
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemServiceRegistry;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.util.reflector.WithType;

@Implements(className = "android.app.SystemServiceRegistry", isInAndroidSdk = false)
public class EnterprisePolicyService extends ShadowSystemServiceRegistry {

    @Implementation
    protected static Object getSystemService(@ClassName("android.app.ContextImpl") Object ctx, String name) {
        if (EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE.equals(name)) {
            return new EnterpriseDeviceManager((Context) ctx, EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4);
        }
        return reflector(Registry.class).getSystemService(ctx, name);
    }

    @ForType(className = "android.app.SystemServiceRegistry")
    interface Registry {
        @Static
        @Direct
        Object getSystemService(@WithType("android.app.ContextImpl") Object ctx, String name);
    }
}
