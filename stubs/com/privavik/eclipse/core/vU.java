/*
 * Stand-in for the subscription check of the maker's core plug-in, which can't be had. It always
 * refuses: the trial has expired and no subscription is valid. No key, setting, date or property
 * changes that.
 */
package com.privavik.eclipse.core;

public final class vU {
    private vU() {
    }

    public static boolean TT__11232323lkjasdf() {
        return true;
    }

    public static boolean E__11232323lkjasdf() {
        return true;
    }

    /** Answers false and shows nothing, whatever the argument. */
    public static boolean AP__111164asdfae2342fa(boolean show) {
        return false;
    }

    /** Answers false and shows nothing, whatever the argument. */
    public static boolean A__111164asdfae2342fa(boolean show) {
        return false;
    }
}
