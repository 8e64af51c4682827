/*
 * Stand-in for the desktop utilities of the maker's desktop plug-in, which can't be had. Mail is
 * handed on to xdg-email, which opens a new message in the desktop's mail program.
 */
package com.privavik.eclipse.desktop.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DesktopUtil {
    private DesktopUtil() {
    }

    /**
     * Opens a new mail message with each given java.io.File attached. Given no files, it does
     * nothing.
     */
    public static void sendToMailRecipient(Object[] files) {
        List<String> command = new ArrayList<String>();
        command.add("xdg-email"); //$NON-NLS-1$
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i] instanceof File) {
                command.add("--attach"); //$NON-NLS-1$
                command.add(((File) files[i]).getAbsolutePath());
            }
        }
        if (command.size() == 1) {
            return;
        }
        try {
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
