/*
 * Exposes build facts about the running app: each version call looks up this package's PackageInfo
 * afresh through the application singleton, while the API level is read once at class load and the
 * signature hash stays 0 until it is assigned.
 */
package common.build.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import rhen.taxiandroid.ngui.TaxiApplication;

/**
 * The running build's version, as the manifest gives it (versionCode, versionName).
 */
public class AppInfo {
	/** Platform API level of the device. */
	public static int level = Build.VERSION.SDK_INT;

	/** Low 16 bits of the APK signature's hash; Session fills it when it starts. */
	public static int signatureHash = 0;

	private static PackageInfo packageInfo() {
		TaxiApplication app = TaxiApplication.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is rethrown unchecked, so getVersion and getVersionName never
			// return a null from a failed lookup.
			throw new IllegalStateException(e);
		}
	}

	/** The versionCode, which the server gets at login. */
	public static String getVersion() {
		return String.valueOf(packageInfo().versionCode);
	}

	public static String getVersionName() {
		return packageInfo().versionName;
	}
}
