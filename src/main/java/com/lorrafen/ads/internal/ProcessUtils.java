/*
 * Thread and process checks. isMainThread compares the current thread's Looper with the main one;
 * isInOtherProcess reads the service's declared process through PackageManager and compares it
 * with the name of the running process whose pid matches the caller's. Each failed lookup answers
 * false.
 */
package com.lorrafen.ads.internal;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.util.List;

public final class ProcessUtils {

    private ProcessUtils() {
        //please, don't use this
    }

    /**
     * A thread without a Looper gets null from myLooper() and so counts as not main.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * @param context   App context
     * @param component Component to check
     * @return True if given component should run in separate process and already running in it
     */
    public static boolean isInOtherProcess(Context context, Class<? extends Service> component) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo pi;
        try {
            // Any exception here, not just NameNotFoundException, is logged at debug level and
            // gives false.
            pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        } catch (Exception e) {
            AdsLogger.logDebug(LogCategory.SDK,
                    String.format("Could not get package info for %s", context.getPackageName()));
            return false;
        }

        String mainProcess = pi.applicationInfo.processName;
        ComponentName componentName = new ComponentName(context, component);
        ServiceInfo serviceInfo;
        try {
            serviceInfo = packageManager.getServiceInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException unexpected) {
            // Service not found in the manifest
            return false;
        }

        // A service declared in the application's own process is never in another process, so this
        // is false even while it runs.
        if (serviceInfo.processName.equals(mainProcess)) {
            AdsLogger.logDebug(LogCategory.SDK,
                    String.format("Did not expect service %s to run in main process %s", component, mainProcess));
            return false;
        }

        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo myProcess = null;
        List<ActivityManager.RunningAppProcessInfo> allProcesses = manager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; then no process is found and the method returns
        // false.
        if (allProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo process : allProcesses) {
                if (process.pid == pid) {
                    myProcess = process;
                    break;
                }
            }
        }

        if (myProcess == null) {
            AdsLogger.logDebug(LogCategory.SDK, "Could not find running process for " + pid);
            return false;
        }

        // E.g. with main process pkg and service process pkg:svc, code running in pkg:svc gets
        // true and code in pkg gets false.
        return myProcess.processName.equals(serviceInfo.processName);
    }
}
