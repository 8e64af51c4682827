/*
 * Drives one running program through the configuration wizard: first its starting state, then its
 * page's rules on the two home fields, then Finish. The test methods share the started program and
 * dialog, and the name prefixes a_, b_ and c_ set their order, so b_ builds on disk the sites that
 * c_ finishes with.
 */
package com.privavik.eclipse.snap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.snap.common.wizards.ConfigurationWizardPage;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * A fresh install, with one configured site: the configuration wizard, its page's rules, and
 * Finish.
 */
@RunWith(InFramework.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigurationFinishTest {
    /**
     * Folder under this class's area where b_ builds the two homes, starting from nothing.
     */
    private static File sites;
    /**
     * The one wizard, found once and used by every test.
     */
    private static WizardDialog dialog;

    /**
     * Starts the program once for all tests, so state left by one test is what the next one sees.
     */
    @BeforeClass
    public static void start() throws Exception {
        sites = new File(Program.area(), "sites");
        Program.start();
        dialog = Program.window(WizardDialog.class, Messages.ConfigurationWizard_MyEclipse_Snaps_configuration);
    }

    @Test
    public void a_wizardComesUpBeforeAnyWindow() throws Exception {
        ConfigurationWizardPage page = page();
        // No workbench window is open yet, so the wizard comes before the first window.
        assertEquals(0, PlatformUI.getWorkbench().getWorkbenchWindowCount());
        assertEquals(Messages.ConfigurationWizardPage_Title_configuration, page.getTitle());
        assertEquals(Messages.ConfigurationWizardPage_Description_Configuration, page.getDescription());
        // The page opens incomplete but with no error shown until a field is typed into.
        assertFalse(page.isPageComplete());
        assertNull(page.getErrorMessage());
    }

    @Test
    public void b_pageChecksBothHomes() throws Exception {
        File eclipse = new File(sites, "eclipse");
        File product = new File(sites, "product");
        // Field 1 is the product home and field 0 the Eclipse home, counted in control order. With
        // only the product home filled, the error asks for the Eclipse home, so that home is
        // checked first.
        Program.type(dialog, 1, product.getPath());
        assertRule(Messages.ConfigurationWizardPage_You_have_to_choose_Eclipse_Home_Location);
        Program.type(dialog, 0, eclipse.getPath());
        assertRule(NLS.bind(Messages.ConfigurationWizardPage_Directory_doesnt_exist, eclipse.getPath()));
        eclipse.mkdirs();
        Program.type(dialog, 0, eclipse.getPath());
        // The folder exists but holds no plugins yet, so it is not a valid site.
        assertRule(NLS.bind(Messages.ConfigurationWizardPage_Invalid_site, eclipse.getPath()));
        new File(eclipse, "plugins/org.eclipse.ui").mkdirs();
        Program.type(dialog, 0, eclipse.getPath());
        // A plugins folder with only org.eclipse.ui is still rejected.
        assertRule(NLS.bind(Messages.ConfigurationWizardPage_Invalid_site, eclipse.getPath()));
        // With the core.runtime jar added, the Eclipse home passes, since the next errors are
        // about the product home.
        new File(eclipse, "plugins/org.eclipse.core.runtime_3.2.0.jar").createNewFile();
        Program.type(dialog, 1, "");
        assertRule(Messages.ConfigurationWizardPage_You_have_to_choose_MyEclipse_Home_Location);
        Program.type(dialog, 1, product.getPath());
        assertRule(NLS.bind(Messages.ConfigurationWizardPage_Directory_doesnt_exist, product.getPath()));
        // A top-level plugins folder with the core plugin does not make the product home valid.
        new File(product, "plugins/com.privavik.eclipse.core").mkdirs();
        Program.type(dialog, 1, product.getPath());
        assertRule(NLS.bind(Messages.ConfigurationWizardPage_Invalid_site, product.getPath()));
        new File(product, "eclipse/plugins/org.eclipse.ui").mkdirs();
        Program.type(dialog, 1, "");
        Program.type(dialog, 1, product.getPath());
        assertRule(NLS.bind(Messages.ConfigurationWizardPage_Invalid_site, product.getPath()));
        // The product home passes once its eclipse/plugins holds a versioned core plugin, here
        // com.privavik.eclipse.core_1.0.0.
        new File(product, "eclipse/plugins/com.privavik.eclipse.core_1.0.0").mkdirs();
        Program.type(dialog, 1, product.getPath());
        // Null means no error, and assertRule then expects the page to be complete.
        assertRule(null);
    }

    @Test
    public void c_finishConfiguresBothSitesAndRestarts() throws Exception {
        // The label keeps its mnemonic ampersand, because press compares button texts exactly.
        Program.press(dialog, "&Finish");
        MessageDialog restart = Program.window(MessageDialog.class, Messages.ApplicationWorkbenchAdvisor_Restart_workbench);
        File configuration = new File(Platform.getConfigurationLocation().getURL().getPath());
        Program.press(restart, "OK");
        // The launcher maps the workbench's RETURN_RESTART to EXIT_RESTART.
        assertEquals(IPlatformRunnable.EXIT_RESTART, Program.exitCode());
        // The .clean marker is left for the restart.
        assertTrue(new File(configuration, ".clean").exists());
        String platform = Program.read(new File(configuration, "org.eclipse.update/platform.xml"));
        // The closing quote pins the match to the end of the site URL, for example
        // ".../sites/eclipse/"; the product site is its eclipse subfolder.
        assertTrue(platform, platform.contains("sites/eclipse/\""));
        assertTrue(platform, platform.contains("sites/product/eclipse/\""));
    }

    private static ConfigurationWizardPage page() throws Exception {
        // The dialog's page is read on the UI thread, where its widgets live.
        return Program.ui(new Callable<ConfigurationWizardPage>() {
            public ConfigurationWizardPage call() {
                return (ConfigurationWizardPage) dialog.getCurrentPage();
            }
        });
    }

    /** The page shows the given error, and is complete only when there is none. */
    private static void assertRule(String error) throws Exception {
        ConfigurationWizardPage page = page();
        assertEquals(error, page.getErrorMessage());
        // The page is complete exactly when no error is shown.
        assertEquals(error == null, page.isPageComplete());
    }
}
