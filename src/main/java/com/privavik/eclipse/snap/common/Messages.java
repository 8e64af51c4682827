/*
 * Holds the texts of the start-up configuration check as public static strings that Eclipse's NLS
 * fills once, when the class is first loaded. Callers read the fields directly, and the tests
 * compare window titles and labels against the same fields.
 */
package com.privavik.eclipse.snap.common;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the start-up configuration check, from messages.properties beside this class.
 */
public class Messages extends NLS {
    /**
     * Base name of the properties file, looked up beside this class; NLS also picks locale
     * variants of it.
     */
    private static final String BUNDLE_NAME = "com.privavik.eclipse.snap.common.messages"; //$NON-NLS-1$

    /**
     * Each field name is its key in messages.properties, so renaming a field needs the same change
     * to the key.
     */
    public static String ApplicationWorkbenchAdvisor_Application_is_not_correct;
    public static String ApplicationWorkbenchAdvisor_Cannot_create_URL_for_Eclipse;
    public static String ApplicationWorkbenchAdvisor_Cannot_create_URL_for_MyEclipse;
    public static String ApplicationWorkbenchAdvisor_Cannot_write_wrokbench_configuration;
    public static String ApplicationWorkbenchAdvisor_Exit_workbench;
    public static String ApplicationWorkbenchAdvisor_Restart_workbench;
    public static String ApplicationWorkbenchAdvisor_You_have_to_restart_the_application;
    public static String ConfigurationWizard_MyEclipse_Snaps_configuration;
    public static String ConfigurationWizardPage_Description_Configuration;
    public static String ConfigurationWizardPage_Directory_doesnt_exist;
    public static String ConfigurationWizardPage_Eclipse_home_directory;
    public static String ConfigurationWizardPage_Invalid_site;
    public static String ConfigurationWizardPage_MyEclipse_home_directory;
    public static String ConfigurationWizardPage_Title_configuration;
    public static String ConfigurationWizardPage_You_have_to_choose_Eclipse_Home_Location;
    public static String ConfigurationWizardPage_You_have_to_choose_MyEclipse_Home_Location;

    static {
        // Runs before any field is first read, so no caller sees an unfilled field.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Only static fields are used, so there is no instance.
     */
    private Messages() {
    }
}
