/*
 * Reports whether the package named by CLOUDSET_PKG_NAME is installed with a version code of at
 * least 300.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class CloudSetChecker {

    private static final String CLOUDSET_PKG_NAME = "com.nttdocomo.android.cloudset";
    private static final int CLOUD_SET_MINIMUM_VERSION = 300;

    /**
     * A package that is not installed yields a null version, and so false.
     */
    public static boolean isCloudSetInstalled(Context context) {
        Integer nVersion = getVersionCode(context, CLOUDSET_PKG_NAME);
        boolean isInstalled = (nVersion != null) && (nVersion >= CLOUD_SET_MINIMUM_VERSION);
        return isInstalled;
    }

    private static Integer getVersionCode(Context context, String pkgName) {
        Integer nVersionCode = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            // versionCode is the int field of PackageInfo; it is boxed into the Integer result.
            nVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // package not installed: null is returned
        }
        return nVersionCode;
    }

}
