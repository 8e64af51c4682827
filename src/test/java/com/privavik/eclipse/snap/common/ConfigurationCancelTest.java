/*
 * Checks that cancelling the first-start configuration wizard shows an exit message, ends the
 * program with a normal exit code and leaves platform.xml as it was before the cancel.
 */
package com.privavik.eclipse.snap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A fresh install whose configuration wizard is cancelled.
 */
@RunWith(InFramework.class)
public class ConfigurationCancelTest {
    @Test
    public void cancelTellsTheUserAndEndsWithoutConfiguring() throws Exception {
        // The path is worked out before the start; the configuration area is this test class's own
        // fresh folder.
        File platform = new File(Platform.getConfigurationLocation().getURL().getPath(), "org.eclipse.update/platform.xml");
        Program.start();
        WizardDialog wizard = Program.window(WizardDialog.class, Messages.ConfigurationWizard_MyEclipse_Snaps_configuration);
        // The snapshot is taken once the wizard is up; read throws if the file is not there yet.
        String saved = Program.read(platform);
        Program.press(wizard, "Cancel");
        MessageDialog exit = Program.window(MessageDialog.class, Messages.ApplicationWorkbenchAdvisor_Exit_workbench);
        assertTrue(Program.labels(exit).contains(Messages.ApplicationWorkbenchAdvisor_Application_is_not_correct));
        Program.press(exit, "OK");
        // EXIT_OK rather than EXIT_RESTART, so no restart follows the cancel.
        assertEquals(IPlatformRunnable.EXIT_OK, Program.exitCode());
        // Byte-for-byte equal text proves the cancel wrote nothing.
        assertEquals(saved, Program.read(platform));
    }
}
