package com.privavik.eclipse.snap.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs a test class inside the install that the build assembled: starts Equinox in this JVM with
 * the install's config.ini, fresh configuration and instance areas, and the test classes as a
 * fragment of the bundle, then runs the class as the bundle loads it. A static
 * prepare(File area) of the test class runs before the start.
 */
public class InFramework extends Runner {
    /**
     * Appended to config.ini's system packages, so the test classes and this runner use the same
     * JUnit classes. The leading comma joins it to that list.
     */
    private static final String JUNIT_PACKAGES = ",org.junit,org.junit.runner,org.junit.runners";

    private final Runner runner;

    public InFramework(Class<?> testClass) throws Exception {
        // snap.install must be set to the folder of the assembled install.
        File install = new File(System.getProperty("snap.install"));
        // Each test class gets its own area beside the install, deleted first, so every run starts
        // from nothing.
        File area = new File(install.getParentFile(), "test-areas/" + testClass.getSimpleName());
        Program.delete(area);
        try {
            // prepare must be public and static, taking the area. It runs before the framework
            // starts, so its files are already there at startup.
            testClass.getMethod("prepare", File.class).invoke(null, area);
        } catch (NoSuchMethodException e) {
            // a fresh install
        }
        Properties ini = new Properties();
        InputStream in = new FileInputStream(new File(install, "configuration/config.ini"));
        try {
            ini.load(in);
        } finally {
            in.close();
        }
        Map<String, String> properties = new HashMap<String, String>();
        // Copied into a map, the form setInitialProperties takes.
        for (String key : ini.stringPropertyNames()) {
            properties.put(key, ini.getProperty(key));
        }
        // The folder or jar the test classes were loaded from, added by reference so the framework
        // reads it in place.
        File testClasses = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        properties.put("osgi.bundles", ini.getProperty("osgi.bundles") + ", reference:file:" + testClasses);
        properties.put("org.osgi.framework.system.packages",
                ini.getProperty("org.osgi.framework.system.packages") + JUNIT_PACKAGES);
        properties.put("osgi.install.area", install.getPath());
        properties.put("osgi.syspath", new File(install, "plugins").getPath());
        // The configuration and instance areas live in the test area, while the install's own
        // configuration is left untouched.
        properties.put("osgi.configuration.area", new File(area, "configuration").getPath());
        properties.put("osgi.instance.area", new File(area, "workspace").getPath());
        EclipseStarter.setInitialProperties(properties);
        // No arguments. The runnable is the end-of-splash callback and has nothing to do.
        BundleContext context = EclipseStarter.startup(new String[0], new Runnable() {
            public void run() {
                // no splash screen
            }
        });
        Bundle[] bundles = context.getBundles();
        Runner found = null;
        // The test class is loaded through the bundle, so it and everything it names come from the
        // framework's class loaders, not the JUnit class path.
        for (int i = 0; i < bundles.length; i++) {
            if ("com.privavik.eclipse.snap.common".equals(bundles[i].getSymbolicName())) {
                found = new BlockJUnit4ClassRunner(bundles[i].loadClass(testClass.getName()));
            }
        }
        runner = found;
    }

    public Description getDescription() {
        return runner.getDescription();
    }

    public void run(RunNotifier notifier) {
        runner.run(notifier);
    }
}
