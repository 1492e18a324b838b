/*
 * Runs su through PackageVerifier.execFiltered and registers the resulting process with
 * PackageVerifier.setShellProcess. Each method then writes commands to the process's stdin and
 * waits for it to exit. It returns true only when su exits with status 0; a null process or any
 * thrown error yields false.
 */
package com.miritro.wavelauncher.utils;

import device.verify.PackageVerifier;

import android.util.Log;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ShellUtils {
	private static final String TAG = "ShellUtils";

	public static boolean requestSU() {
		Log.i(TAG, "requestSU");
		
		boolean success = false;
		try {
			final Process pr = PackageVerifier.execFiltered(Runtime.getRuntime(), "su");
			if (pr != null) {
				PackageVerifier.setShellProcess(pr);
				
				final OutputStream os = pr.getOutputStream();
				final OutputStreamWriter osw = new OutputStreamWriter(os);
				osw.write("exit\n");
				osw.flush();
				osw.close();
				
				// waitFor blocks the calling thread until the su shell exits.
				final int ret = pr.waitFor();
				success = (ret == 0);
			}
		} catch (Throwable thr) {
			Log.e(TAG, thr.toString() + " " + Log.getStackTraceString(thr));
		}

		return success;
	}

	public static boolean killProcessAsSuperUser(final int pid) {
		Log.i(TAG, "killProcessAsSuperUser: " + pid);
		
		boolean success = false;
		OutputStreamWriter osw = null;
		try {
			final Process pr = PackageVerifier.execFiltered(Runtime.getRuntime(), "su");
			if (pr != null) {
				PackageVerifier.setShellProcess(pr);

				final OutputStream os = pr.getOutputStream();
				osw = new OutputStreamWriter(os);
				// Commands go one per line; the exit line ends the shell so waitFor below can
				// return.
				osw.write("kill "+pid+"\n");
				osw.flush();
				osw.write("exit\n");
				osw.flush();
				osw.close();
				// Clearing the reference keeps finally from closing the writer twice. If an
				// exception fires before this point, finally closes it.
				osw = null;
				
				final int ret = pr.waitFor();
				success = (ret == 0);
			}else{
				return false;
			}
		} catch (Throwable thr) {
			Log.e(TAG, thr.toString() + " " + Log.getStackTraceString(thr));
			return false;
		} finally {
			if(osw != null){
				try {
					osw.close();
				} catch (Exception e) {
				}
			}
		}
		return success;
	}
}
