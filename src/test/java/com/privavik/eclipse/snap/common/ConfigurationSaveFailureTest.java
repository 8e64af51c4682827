/*
 * Checks that a configuration which cannot be saved after Finish ends the program with an exit
 * message and a normal exit code, and leaves no restart marker behind.
 */
package com.privavik.eclipse.snap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A fresh install whose configuration can't be saved when the wizard finishes.
 */
@RunWith(InFramework.class)
public class ConfigurationSaveFailureTest {
    @Test
    public void failedSaveEndsWithoutRestart() throws Exception {
        File configuration = new File(Platform.getConfigurationLocation().getURL().getPath());
        File eclipse = new File(Program.area(), "sites/eclipse");
        File product = new File(Program.area(), "sites/product");
        // Both homes are built before the start, in the shape that the wizard page accepts.
        new File(eclipse, "plugins/org.eclipse.core.runtime").mkdirs();
        new File(product, "eclipse/plugins/com.privavik.eclipse.core").mkdirs();
        Program.start();
        WizardDialog wizard = Program.window(WizardDialog.class, Messages.ConfigurationWizard_MyEclipse_Snaps_configuration);
        // platform.xml is written through a temporary file beside it, where this folder stands
        new File(configuration, "org.eclipse.update/platform.xml.tmp").mkdirs();
        // Field 0 is the Eclipse home and field 1 the product home.
        Program.type(wizard, 0, eclipse.getPath());
        Program.type(wizard, 1, product.getPath());
        Program.press(wizard, "&Finish");
        MessageDialog exit = Program.window(MessageDialog.class, Messages.ApplicationWorkbenchAdvisor_Exit_workbench);
        // The exit message names the failed write of the configuration.
        assertTrue(Program.labels(exit).contains(Messages.ApplicationWorkbenchAdvisor_Cannot_write_wrokbench_configuration));
        Program.press(exit, "OK");
        // EXIT_OK, not EXIT_RESTART: there is no restart after a failed save.
        assertEquals(IPlatformRunnable.EXIT_OK, Program.exitCode());
        // No .clean marker is written when the save fails.
        assertFalse(new File(configuration, ".clean").exists());
    }
}
