/*
 * One shared manager grants an action at once when all its permissions are held, else queues it
 * and requests the missing ones; notifyPermissionsChange then denies it on its first refused
 * permission or grants it once none remain awaited.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Grant permissions library, which no registry here serves, on the platform's
 * permission calls: an action whose permissions are all held is granted at once; otherwise the
 * missing ones are requested, and the action is answered when the activity forwards the result.
 */
public class PermissionsManager {
    private static PermissionsManager instance;
    private final List<PermissionsResultAction> pending = new ArrayList<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null)
            instance = new PermissionsManager();
        return instance;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                    PermissionsResultAction action) {
        for (String permission : permissions)
            if (!hasPermission(activity, permission))
                action.awaited.add(permission);
        if (action.awaited.isEmpty()) {
            action.onGranted();
            return;
        }
        pending.add(action);
        ActivityCompat.requestPermissions(activity, action.awaited.toArray(new String[0]), 1);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        for (PermissionsResultAction action : new ArrayList<>(pending)) {
            for (int i = 0; i < permissions.length && !action.awaited.isEmpty(); i++) {
                if (!action.awaited.contains(permissions[i]))
                    continue;
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    pending.remove(action);
                    action.onDenied(permissions[i]);
                    break;
                }
                action.awaited.remove(permissions[i]);
                if (action.awaited.isEmpty()) {
                    pending.remove(action);
                    action.onGranted();
                }
            }
        }
    }
}
