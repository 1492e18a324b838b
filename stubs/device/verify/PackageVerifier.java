/*
 * Stand-in for the outside class device.verify.PackageVerifier, which cannot be had here.
 * Written from the app's callers (SplashActivity, AboutDialog, NotificationBarManager and
 * ShellUtils); each call does its plain work through the platform.
 */
package device.verify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

public class PackageVerifier {
	private static final String TAG = "PackageVerifier";

	private static Process sShellProcess = null;

	/**
	 * Checks that the running package is the one installed; throws SecurityException when the
	 * package manager does not know it.
	 */
	public static void verify(Context context) {
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pi == null || !context.getPackageName().equals(pi.packageName)) {
				throw new SecurityException("package not verified: " + context.getPackageName());
			}
			Log.i(TAG, "verified " + pi.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new SecurityException("package not installed: " + context.getPackageName());
		}
	}

	public static PackageInfo getPackageInfoSpoofed(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}

	public static Object invokeFiltered(Method method, Object receiver, Object[] args) throws Exception {
		return method.invoke(receiver, args);
	}

	public static Process execFiltered(Runtime runtime, String command) throws java.io.IOException {
		return runtime.exec(command);
	}

	public static void setShellProcess(Process process) {
		sShellProcess = process;
	}
}
