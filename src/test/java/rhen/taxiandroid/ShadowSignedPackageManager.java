/*
 * Gives packages the signature a device would report: getPackageInfo asked with GET_SIGNATURES for
 * a package without signatures gets one built from the package name.
 */
package rhen.taxiandroid;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Test host: an app installed on a device is always signed, while Robolectric's package has no
 * signatures. This shadow hands out a signature for an installed package asked with
 * GET_SIGNATURES, as a device does.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Signatures already present are kept. The new one comes from the name's bytes, so a
        // package always gets the same signature, and an unknown package still throws from super.
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null)
            info.signatures = new Signature[] {new Signature(packageName.getBytes())};
        return info;
    }
}
