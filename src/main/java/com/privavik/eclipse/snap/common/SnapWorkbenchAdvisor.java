/*
 * Sets up the IDE workbench for this product: initialize checks the platform configuration, turns
 * on save and restore, then registers workbench images from this bundle. The check reads the
 * configured update sites. With fewer than three, it runs a wizard that collects two install
 * directories and adds each as a site. It then saves the configuration, creates a ".clean" marker
 * in the configuration area and restarts the workbench. A cancelled wizard or a failed save closes
 * the workbench while it is still starting, which preShutdown and openWindows allow for. With
 * three or more sites the marker is deleted.
 */
package com.privavik.eclipse.snap.common;

import com.privavik.eclipse.snap.common.wizards.ConfigurationWizard;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.ide.IDEWorkbenchAdvisor;
import org.eclipse.update.configurator.ConfiguratorUtils;
import org.eclipse.update.configurator.IPlatformConfiguration;
import org.eclipse.update.internal.configurator.FeatureEntry;
import org.eclipse.update.internal.configurator.SiteEntry;
import org.eclipse.update.internal.configurator.Utils;
import org.osgi.framework.Bundle;

public abstract class SnapWorkbenchAdvisor extends IDEWorkbenchAdvisor {
    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        // The superclass runs first; checkConfiguration may close or restart the workbench, yet
        // initialize still goes on to the two calls after it.
        super.initialize(configurer);
        checkConfiguration();
        configurer.setSaveAndRestore(true);
        declareWorkbenchImages();
    }

    private void declareWorkbenchImages() {
        // Every icon path below is resolved inside this bundle, looked up by its symbolic name.
        Bundle ideBundle = Platform.getBundle("com.privavik.eclipse.snap.common");
        // The "$nl$" segment lets FileLocator.find look in locale-specific folders before the
        // plain path; the last argument is the shared flag handed to declareImage, false for this
        // first group.
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_BUILD_EXEC", "$nl$/icons/full/etool16/build_exec.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_BUILD_EXEC_HOVER", "$nl$/icons/full/etool16/build_exec.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_BUILD_EXEC_DISABLED", "$nl$/icons/full/dtool16/build_exec.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_SEARCH_SRC", "$nl$/icons/full/etool16/search_src.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_SEARCH_SRC_HOVER", "$nl$/icons/full/etool16/search_src.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_SEARCH_SRC_DISABLED", "$nl$/icons/full/dtool16/search_src.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_NEXT_NAV", "$nl$/icons/full/etool16/next_nav.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_PREVIOUS_NAV", "$nl$/icons/full/etool16/prev_nav.gif", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_NEWPRJ_WIZ", "$nl$/icons/full/wizban/newprj_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_NEWFOLDER_WIZ", "$nl$/icons/full/wizban/newfolder_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_NEWFILE_WIZ", "$nl$/icons/full/wizban/newfile_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_IMPORTDIR_WIZ", "$nl$/icons/full/wizban/importdir_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_IMPORTZIP_WIZ", "$nl$/icons/full/wizban/importzip_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_EXPORTDIR_WIZ", "$nl$/icons/full/wizban/exportdir_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_EXPORTZIP_WIZ", "$nl$/icons/full/wizban/exportzip_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_EXPORTZIP_WIZ", "$nl$/icons/full/wizban/workset_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_DLGBAN_SAVEAS_DLG", "$nl$/icons/full/wizban/saveas_wiz.png", false);
        declareWorkbenchImage(ideBundle, "IMG_DLGBAN_QUICKFIX_DLG", "$nl$/icons/full/wizban/quick_fix.png", false);

        // From here most images are declared with the shared flag set to true.
        declareWorkbenchImage(ideBundle, "IMG_OBJ_PROJECT", "$nl$/icons/full/obj16/prj_obj.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJ_PROJECT_CLOSED", "$nl$/icons/full/obj16/cprj_obj.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OPEN_MARKER", "$nl$/icons/full/elcl16/gotoobj_tsk.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_ELCL_QUICK_FIX_ENABLED", "$nl$/icons/full/elcl16/smartmode_co.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_DLCL_QUICK_FIX_DISABLED", "$nl$/icons/full/dlcl16/smartmode_co.gif", true);

        // task icons
        declareWorkbenchImage(ideBundle, "IMG_OBJS_TASK_TSK", "$nl$/icons/full/obj16/taskmrk_tsk.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJS_BKMRK_TSK", "$nl$/icons/full/obj16/bkmrk_tsk.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJS_COMPLETE_TSK", "$nl$/icons/full/obj16/complete_tsk.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJS_INCOMPLETE_TSK", "$nl$/icons/full/obj16/incomplete_tsk.gif", true);

        declareWorkbenchImage(ideBundle, "IMG_OBJS_WELCOME_ITEM", "$nl$/icons/full/obj16/welcome_item.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJS_WELCOME_BANNER", "$nl$/icons/full/obj16/welcome_banner.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJS_ERROR_PATH", "$nl$/icons/full/obj16/error_tsk.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJS_WARNING_PATH", "$nl$/icons/full/obj16/warn_tsk.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_OBJS_INFO_PATH", "$nl$/icons/full/obj16/info_tsk.gif", true);

        declareWorkbenchImage(ideBundle, "IMG_LCL_FLAT_LAYOUT", "$nl$/icons/full/elcl16/flatLayout.gif", true);
        declareWorkbenchImage(ideBundle, "IMG_LCL_HIERARCHICAL_LAYOUT", "$nl$/icons/full/elcl16/hierarchicalLayout.gif",
                true);

        declareWorkbenchImage(ideBundle, "IMG_ETOOL_PROBLEM_CATEGORY", "$nl$/icons/full/etool16/problem_category.gif",
                true);

        declareWorkbenchImage(ideBundle, "IMG_LCL_LINKTO_HELP", "$nl$/icons/full/elcl16/linkto_help.gif", false);
    }
    
    private void declareWorkbenchImage(Bundle ideBundle, String symbolicName, String path, boolean shared) {
        // FileLocator.find returns null when no file matches, and createFromURL then gives JFace's
        // missing-image descriptor, so a lost icon shows as a placeholder rather than failing.
        URL url = FileLocator.find(ideBundle, new Path(path), null);
        ImageDescriptor desc = ImageDescriptor.createFromURL(url);
        getWorkbenchConfigurer().declareImage(symbolicName, desc, shared);
    }

    /**
     * Checks the platform configuration
     */
    private void checkConfiguration() {
        // The current configuration is read and, if the wizard runs, changed and saved in place.
        IPlatformConfiguration config = ConfiguratorUtils.getCurrentPlatformConfiguration();
        IPlatformConfiguration.ISiteEntry[] sites = config.getConfiguredSites();

        // The site count alone decides: for example, two sites open the wizard, while three or
        // more skip it and only remove the marker file.
        if (sites.length < 3) {
            ConfigurationWizard wiz = new ConfigurationWizard();
            WizardDialog dialog = new WizardDialog(getShell(), wiz);
            // create builds the dialog and its pages before open blocks until the user finishes or
            // cancels.
            dialog.create();
            if (dialog.open() == Window.OK) {
                // The Eclipse home is configured as entered.
                configureSite(config, wiz.getEclipseHome(),
                        Messages.ApplicationWorkbenchAdvisor_Cannot_create_URL_for_Eclipse);
                configureSite(config, wiz.getMyEclipseHome() + "/eclipse", //$NON-NLS-1$
                        Messages.ApplicationWorkbenchAdvisor_Cannot_create_URL_for_MyEclipse);
                try {
                    // If saving fails, the user is told, the workbench closes and the method
                    // returns, so no marker is written and no restart happens.
                    config.save();
                } catch (IOException e) {
                    MessageDialog.openInformation(getShell(),
                            Messages.ApplicationWorkbenchAdvisor_Exit_workbench,
                            Messages.ApplicationWorkbenchAdvisor_Cannot_write_wrokbench_configuration);
                    e.printStackTrace();
                    exitWorkbench();
                    return;
                }
                // The user is told about the restart before the marker is created and the restart
                // is requested.
                MessageDialog.openInformation(getShell(),
                        Messages.ApplicationWorkbenchAdvisor_Restart_workbench,
                        Messages.ApplicationWorkbenchAdvisor_You_have_to_restart_the_application);
                try {
                    // The marker is created before restart; any Throwable is swallowed so nothing
                    // propagates out of initialize.
                    cleanConfiguration();
                    PlatformUI.getWorkbench().restart();
                } catch (Throwable e) {
                    // ignore
                }
            } else {
                MessageDialog.openInformation(getShell(),
                        Messages.ApplicationWorkbenchAdvisor_Exit_workbench,
                        Messages.ApplicationWorkbenchAdvisor_Application_is_not_correct);
                exitWorkbench();
            }
        }
        else {
            try {
                // File.delete only returns false when the marker is absent, so a missing file
                // needs no handling here.
                getCleanFile().delete();
            } catch (MalformedURLException e) {
                // ignore
            }
        }
    }

    private void cleanConfiguration() {
        try {
            // createNewFile leaves an existing marker as it is; any failure is only logged.
            getCleanFile().createNewFile();
        } catch (Exception e) {
            Utils.log("Can't create the clean file"); //$NON-NLS-1$
        }
    }

    private File getCleanFile() throws MalformedURLException {
        // The name is resolved relative to the configuration URL, e.g. "file:/home/u/config/"
        // gives "file:/home/u/config/.clean"; without a trailing slash the base's last segment
        // would be replaced instead.
        URL url = new URL(Utils.getConfigurationLocation().getURL(), ".clean"); //$NON-NLS-1$
        return new File(url.getFile());
    }

    private void configureSite(IPlatformConfiguration config, String path, String error) {
        URL url = null;
        try {
            // On a bad path the caller's error text is shown and the workbench is closed.
            url = getUrl(path);            
        } catch (MalformedURLException e) {
            MessageDialog.openInformation(getShell(),
                    Messages.ApplicationWorkbenchAdvisor_Exit_workbench, error);
            e.printStackTrace();
            exitWorkbench();
        }
        reconfigureSite(config, url);
    }
    
    private void reconfigureSite(IPlatformConfiguration config, URL url) {
        // The new entry uses the USER_EXCLUDE policy with a null list, then is marked updateable
        // and enabled.
        IPlatformConfiguration.ISiteEntry entry = config.createSiteEntry(url, config
                .createSitePolicy(IPlatformConfiguration.ISitePolicy.USER_EXCLUDE, null));
        ((SiteEntry) entry).setUpdateable(true);
        ((SiteEntry) entry).setEnabled(true);
        // The entry is unconfigured first and then configured with the replace flag set to true.
        config.unconfigureSite(entry);
        config.configureSite(entry, true);
        // Each feature entry the site reports is unconfigured again after the site itself is
        // configured.
        FeatureEntry[] fes = ((SiteEntry) entry).getFeatureEntries();
        for (int i = 0; i < fes.length; i++) {
            ((SiteEntry) entry).unconfigureFeatureEntry(fes[i]);
        }
    }

    private void exitWorkbench() {
        try {
          // Any Throwable from closing is ignored, as this runs from inside initialize.
          PlatformUI.getWorkbench().close();
        } catch (Throwable e) {
            // ignore
        }
    }

    private URL getUrl(String path) throws MalformedURLException {
        while (path.startsWith("/")) { //$NON-NLS-1$
            path = path.substring(1);
        }
        return new URL("file:///" + path); //$NON-NLS-1$
    }

    private Shell getShell() {
        // The active shell may be null while no window is open, and the dialogs then have no
        // parent shell.
        return Display.getDefault().getActiveShell();
    }

    /**
     * The configuration check can close the workbench from initialize, before postStartup, where
     * the IDE advisor adds the display listener that its preShutdown removes. No window is open
     * then, and the workbench's save of the open editors fails on that: that error is not shown.
     */
    public boolean preShutdown() {
        // While still starting, errors are ignored globally and shutdown is allowed without
        // calling the superclass.
        if (((Workbench) PlatformUI.getWorkbench()).isStarting()) {
            SafeRunnable.setIgnoreErrors(true);
            return true;
        }
        return super.preShutdown();
    }

    /**
     * A workbench that the configuration check has closed opens no window.
     */
    public boolean openWindows() {
        // The && skips the superclass entirely when the workbench is already closing.
        return !PlatformUI.getWorkbench().isClosing() && super.openWindows();
    }

    public void preStartup() {
        super.preStartup();
        // The helper runs only when the optional file view bundle is installed.
        if (Platform.getBundle("com.privavik.eclipse.fileview") != null) {
            OptionalDependecyUtil.initFileView();
        }
    }
}
