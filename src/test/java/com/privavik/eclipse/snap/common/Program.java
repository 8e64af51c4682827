package com.privavik.eclipse.snap.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the program's registered application as the start script does, on a thread of its own,
 * and reaches its windows from the test thread.
 */
public final class Program {
    /**
     * 60 seconds, the limit for every wait below.
     */
    private static final long TIMEOUT = 60000;
    /**
     * The application's thread. It creates the display, so it becomes the UI thread.
     */
    private static Thread ui;
    /**
     * volatile: written by the application's thread and read by the test thread. It holds the run
     * result, or the exception that ended the run.
     */
    private static volatile Object exit;

    private Program() {
    }

    public static void start() throws Exception {
        // Creates the class of the registered application extension, as the launcher would, from
        // the first run element.
        final IPlatformRunnable application = (IPlatformRunnable) Platform.getExtensionRegistry()
                .getExtension("org.eclipse.core.runtime.applications", "com.privavik.eclipse.snap.common.application")
                .getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
        // The application runs on its own thread, leaving the test thread free to drive the UI.
        ui = new Thread(new Runnable() {
            public void run() {
                try {
                    exit = application.run(new String[0]);
                } catch (Exception e) {
                    // A failure becomes the result, so exitCode shows it rather than losing it.
                    exit = e;
                }
            }
        });
        ui.start();
    }

    /** Starts the program and waits for its window, behind the subscription warning. */
    public static IWorkbenchWindow startToWindow() throws Exception {
        start();
        // The subscription warning opens once the window exists. The first workbench window is
        // returned.
        window(MessageDialog.class, "Invalid Subscription");
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    /** The application's result once it has ended, or null while it runs on. */
    public static Object exitCode() throws InterruptedException {
        // Waits at most TIMEOUT. A run still going after that gives null.
        ui.join(TIMEOUT);
        return exit;
    }

    /** Runs the task on the UI thread and gives its result. */
    public static <T> T ui(final Callable<T> task) throws Exception {
        Display display = null;
        // The display appears only after the application's thread has created it. It is polled
        // every 100 ms for up to TIMEOUT.
        for (long end = System.currentTimeMillis() + TIMEOUT; display == null; Thread.sleep(100)) {
            display = Display.findDisplay(ui);
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no display");
            }
        }
        // One-element arrays carry the result and the exception out of the runnable.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        // syncExec blocks the test thread until the task has run on the UI thread.
        display.syncExec(new Runnable() {
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            // Rethrown on the test thread, so the test fails with the task's own exception.
            throw failure[0];
        }
        return (T) result[0];
    }

    /** Waits until the condition, checked on the UI thread, holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Checked again each round on the UI thread. Both null and false mean not yet.
        for (long end = System.currentTimeMillis() + TIMEOUT; !Boolean.TRUE.equals(ui(condition)); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** Waits for a visible window of the given type whose shell has the given title. */
    public static <T extends Window> T window(final Class<T> type, final String title) throws Exception {
        final Object[] found = new Object[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                Shell[] shells = Display.getCurrent().getShells();
                for (int i = 0; i < shells.length; i++) {
                    // Matched by the Window held as the shell's data, visibility and exact title.
                    // With several matches the last one wins.
                    if (shells[i].isVisible() && type.isInstance(shells[i].getData())
                            && title.equals(shells[i].getText())) {
                        found[0] = shells[i].getData();
                    }
                }
                return Boolean.valueOf(found[0] != null);
            }
        });
        return type.cast(found[0]);
    }

    /** Presses the window's button with the given label, later on the UI thread. */
    public static void press(final Window window, final String label) throws Exception {
        final Button button = ui(new Callable<Button>() {
            public Button call() {
                List buttons = controls(window.getShell(), Button.class, new ArrayList());
                // The loop ends only at a match. A label that is not there ends in
                // IndexOutOfBoundsException.
                for (int i = 0; ; i++) {
                    if (label.equals(((Button) buttons.get(i)).getText())) {
                        return (Button) buttons.get(i);
                    }
                }
            }
        });
        // asyncExec and not syncExec: the press may open a modal dialog, and syncExec would then
        // block the test thread until someone closed it.
        button.getDisplay().asyncExec(new Runnable() {
            public void run() {
                button.notifyListeners(SWT.Selection, new Event());
            }
        });
    }

    /** Types into the index'th text field of the window. */
    public static void type(final Window window, final int index, final String text) throws Exception {
        ui(new Callable<Object>() {
            public Object call() {
                ((Text) controls(window.getShell(), Text.class, new ArrayList()).get(index)).setText(text);
                return null;
            }
        });
    }

    /** The texts of the window's labels, a line each. */
    public static String labels(final Window window) throws Exception {
        return ui(new Callable<String>() {
            public String call() {
                StringBuffer text = new StringBuffer();
                List labels = controls(window.getShell(), Label.class, new ArrayList());
                for (int i = 0; i < labels.size(); i++) {
                    text.append(((Label) labels.get(i)).getText()).append('\n');
                }
                return text.toString();
            }
        });
    }

    /** Adds the controls of the given type under the parent, in order, to the list. */
    private static List controls(Composite parent, Class type, List found) {
        // Depth first, each control before its children, so indices follow the widget tree.
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Composite) {
                controls((Composite) children[i], type, found);
            }
        }
        return found;
    }

    /** The value of a private field, for the workbench's internals that have no getter. */
    public static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses, since the field may be declared in a parent. Past the last
        // class, the NoSuchFieldException is rethrown.
        for (Class type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The folder of this test class's configuration, workspace and files. */
    public static File area() {
        // The instance area is the workspace folder inside the area, so its parent is the area
        // InFramework set up.
        return new File(Platform.getInstanceLocation().getURL().getPath()).getParentFile();
    }

    /**
     * Configures the install and two more sites, as a finished configuration wizard leaves it
     * before the restart, with the file view bundle in the first site.
     */
    public static void configure(File area) throws IOException {
        File home = new File(area, "sites/eclipse");
        // The product's site is its eclipse subfolder, as the wizard records it.
        File product = new File(area, "sites/product/eclipse");
        // The file view bundle is a bare manifest in the first configured site.
        write(new File(home, "plugins/com.privavik.eclipse.fileview/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n"
                + "Bundle-ManifestVersion: 2\nBundle-SymbolicName: com.privavik.eclipse.fileview\nBundle-Version: 1.0.0\n");
        new File(product, "plugins").mkdirs();
        // The first site is the install itself. The home and product sites are file URLs of
        // folders, which end in a slash.
        write(new File(area, "configuration/org.eclipse.update/platform.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<config date=\"0\" transient=\"false\" version=\"3.0\">\n" + site("platform:/base/")
                + site(home.toURI()) + site(product.toURI()) + "</config>\n");
        // The empty restart marker a finished wizard leaves.
        write(new File(area, "configuration/.clean"), "");
    }

    private static String site(Object url) {
        return "<site enabled=\"true\" policy=\"USER-EXCLUDE\" updateable=\"true\" url=\"" + url + "\">\n</site>\n";
    }

    public static String read(File file) throws IOException {
        // \z makes the whole file one token. An empty file throws NoSuchElementException.
        return new Scanner(file, "UTF-8").useDelimiter("\\z").next();
    }

    public static File write(File file, String text) throws IOException {
        // Parent folders are made first, so a nested path is written in one call.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return file;
    }

    public static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first, since only an empty folder can be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
