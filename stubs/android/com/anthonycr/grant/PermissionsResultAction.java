package com.anthonycr.grant;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Grant permissions library (see PermissionsManager): told once whether all asked
 * permissions were granted, or which one was denied.
 */
public abstract class PermissionsResultAction {
    final Set<String> awaited = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
