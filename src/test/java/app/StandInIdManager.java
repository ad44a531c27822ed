package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.nttdocomo.android.idmanager.DimServiceAppService;

import org.robolectric.RuntimeEnvironment;

/**
 * The device side of the ID-manager app: installs its package at a version code, as the device
 * would, and makes the stand-in {@link DimServiceAppService} the service that binding its
 * component (plain and custom) reaches.
 */
public final class StandInIdManager {

    private static final String PACKAGE = "com.nttdocomo.android.idmanager";

    private StandInIdManager() {
    }

    public static DimServiceAppService install(long versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        // This is the version code the app reads for this package, set per run by the caller.
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);

        DimServiceAppService service = new DimServiceAppService();
        ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".DimServiceAppService");
        Intent plain = new Intent().setComponent(component);
        Intent custom = new Intent("DimServiceAppServiceCustom").setComponent(component);
        // Binds are matched per intent, so the action-less and the "DimServiceAppServiceCustom"
        // intents each need an entry, both to the same service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, component, service.onBind(plain));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(custom, component, service.onBind(custom));
        return service;
    }
}
