/*
 * Stand-in for the maker's desktop plug-in, which can't be had. Desktop work is handed on to the
 * xdg-utils commands: the platform is supported where xdg-email is on the PATH.
 */
package com.privavik.eclipse.desktop;

import java.io.File;

public final class DesktopPlugin {
    private DesktopPlugin() {
    }

    public static boolean isSupportedPlatform() {
        String path = System.getenv("PATH"); //$NON-NLS-1$
        if (path != null) {
            String[] dirs = path.split(File.pathSeparator);
            for (int i = 0; i < dirs.length; i++) {
                if (new File(dirs[i], "xdg-email").canExecute()) { //$NON-NLS-1$
                    return true;
                }
            }
        }
        return false;
    }
}
