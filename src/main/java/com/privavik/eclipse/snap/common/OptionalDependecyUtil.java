package com.privavik.eclipse.snap.common;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleException;

/**
 * Sets up the optional file view without linking to its classes.
 */
public class OptionalDependecyUtil {
    private static final String FILE_VIEW_BUNDLE = "com.privavik.eclipse.fileview"; //$NON-NLS-1$

    /**
     * Starts the file view bundle, so that what it contributes is active when the workbench comes
     * up. A failure is logged.
     */
    public static void initFileView() {
        try {
            // Starting the bundle by its name keeps this bundle free of any link to the file
            // view's classes.
            Platform.getBundle(FILE_VIEW_BUNDLE).start();
        } catch (BundleException e) {
            // Logged in this bundle's log, with the file view as the plug-in of the status.
            Platform.getLog(Platform.getBundle("com.privavik.eclipse.snap.common")).log( //$NON-NLS-1$
                    new Status(IStatus.ERROR, FILE_VIEW_BUNDLE, 0, "Can't start the file view", e)); //$NON-NLS-1$
        }
    }
}
