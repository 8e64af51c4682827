/*
 * Stand-in for the part of the maker's core plug-in, which can't be had, that records the state
 * of the install check.
 */
package com.privavik.eclipse.core;

public final class MyEclipse {
    private static boolean installCheckCompleted;

    private MyEclipse() {
    }

    /** Records that the install check has completed. */
    public static void setInstallCheckCompleted() {
        installCheckCompleted = true;
    }
}
