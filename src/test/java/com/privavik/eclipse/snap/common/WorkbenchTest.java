/*
 * Runs one configured program for all tests: prepare lays out three sites before the framework
 * starts, and start waits for the workbench window behind its subscription warning. The tests run
 * in name order against that shared window and page. Each test leaves no editors open, f_ restores
 * the flag it changes, and g_ closes the warning last, which ends the program.
 */
package com.privavik.eclipse.snap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privavik.launcher.AbstractIDEApplication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.concurrent.Callable;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchImages;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;

/**
 * A configured install: the start, the images, the file view, the window title, file drops on
 * the editor area, and the subscription check, whose warning stays up until the last test.
 */
@RunWith(InFramework.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkbenchTest {
    /**
     * Shared start of the reason and the warning text; it has two spaces after the full stop.
     */
    private static final String TRIAL = "Trial subscription has expired.  Application requires a ";
    private static IWorkbenchWindow window;
    private static IWorkbenchPage page;
    /**
     * Paths of the two text files that the title and drop tests open.
     */
    private static String[] files = new String[2];

    /**
     * InFramework calls this with the class's area before the framework starts, so the configured
     * sites and the .clean marker are there at the first start.
     */
    public static void prepare(File area) throws Exception {
        Program.configure(area);
    }

    @BeforeClass
    public static void start() throws Exception {
        // Returns once the subscription warning is up; the window stays usable behind it.
        window = Program.startToWindow();
        page = window.getActivePage();
        for (int i = 0; i < files.length; i++) {
            // For i = 0 and 1, 'a' + i gives a.txt and b.txt, each holding "text".
            files[i] = Program.write(new File(Program.area(), "files/" + (char) ('a' + i) + ".txt"), "text").getPath();
        }
    }

    @Test
    public void a_startWithThreeSitesOpensTheWindowAndDropsTheRestartMarker() throws Exception {
        assertEquals("Snap", title());
        // The .clean marker written by configure is gone after the start.
        assertFalse(new File(Program.area(), "configuration/.clean").exists());
    }

    @Test
    public void b_imagesResolveToThisBundlesFiles() throws Exception {
        assertImage("IMG_OBJ_PROJECT", "/icons/full/obj16/prj_obj.gif");
        assertImage("IMG_WIZBAN_NEWFILE_WIZ", "/icons/full/wizban/newfile_wiz.png");
    }

    @Test
    public void c_fileViewFromAConfiguredSiteIsActive() {
        // This bundle exists only in the first configured site, so its activity shows that site
        // was loaded.
        assertEquals(Bundle.ACTIVE, Platform.getBundle("com.privavik.eclipse.fileview").getState());
    }

    @Test
    public void d_titleFollowsTheActiveEditor() throws Exception {
        open(files[0]);
        assertEquals("a.txt - Snap", title());
        open(files[1]);
        assertEquals("b.txt - Snap", title());
        Program.ui(new Callable<Object>() {
            public Object call() {
                // Reference 0 is taken to be a.txt's editor, which the next check relies on.
                page.activate(page.getEditorReferences()[0].getEditor(true));
                return null;
            }
        });
        assertEquals("a.txt - Snap", title());
        // false closes the editors without asking to save.
        closeEditors();
        assertEquals("Snap", title());
    }

    @Test
    public void e_droppedFilesOpen() throws Exception {
        // The window configurer's drop listener has no getter, so it is read from private fields.
        final DropTargetListener listener = (DropTargetListener) Program.field(Program.field(window, "windowConfigurer"),
                "dropTargetListener");
        // DNDEvent is not public, and DropTargetEvent is built from one, so both are made by
        // reflection.
        Class dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
        Constructor create = dndEvent.getDeclaredConstructor();
        create.setAccessible(true);
        Event event = (Event) create.newInstance();
        // Gives the event the window's shell as its source widget.
        event.widget = Program.ui(new Callable<Widget>() {
            public Widget call() {
                return window.getShell();
            }
        });
        final DropTargetEvent drop = (DropTargetEvent) DropTargetEvent.class.getConstructor(dndEvent).newInstance(event);
        // A FileTransfer type with String[] data makes it a file drop.
        drop.currentDataType = FileTransfer.getInstance().getSupportedTypes()[0];
        drop.data = files;
        Program.ui(new Callable<Object>() {
            public Object call() {
                listener.drop(drop);
                return null;
            }
        });
        // editors() puts a space after each title.
        assertEquals("a.txt b.txt ", editors());
        closeEditors();
    }

    @Test
    public void f_subscriptionCheckGivesTheReason() throws Exception {
        SnapWorkbenchWindowAdvisor advisor = (SnapWorkbenchWindowAdvisor) Program.field(window, "windowAdvisor");
        String[] reason = new String[1];
        // false means the check failed, and reason[0] receives the reason.
        assertFalse(advisor.canContinueSnap(reason));
        assertEquals(TRIAL + "standard subscription to continue.", reason[0]);
        advisor.setProRequired(true);
        assertFalse(advisor.canContinueSnap(reason));
        assertEquals(TRIAL + "professional subscription to continue.", reason[0]);
        // Reset, so that g_ sees the standard-subscription text.
        advisor.setProRequired(false);
    }

    @Test
    public void g_subscriptionWarningClosesTheWorkbench() throws Exception {
        // The warning from the start is still open.
        MessageDialog warning = Program.window(MessageDialog.class, "Invalid Subscription");
        assertTrue(Program.labels(warning).contains(TRIAL + "standard subscription to continue.  Click OK to exit."));
        Program.press(warning, "OK");
        assertEquals(IPlatformRunnable.EXIT_OK, Program.exitCode());
    }

    private static void assertImage(String key, String path) throws Exception {
        ImageDescriptor image = WorkbenchImages.getImageDescriptor(key);
        // The descriptor's URL is kept in a private field.
        URL url = (URL) Program.field(image, "url");
        // The URL's host is expected to be this bundle's id, so the image comes from this bundle.
        assertEquals(String.valueOf(Platform.getBundle("com.privavik.eclipse.snap.common").getBundleId()), url.getHost());
        assertEquals(path, url.getPath());
        // Non-null data shows that the file behind the URL loads.
        assertNotNull(image.getImageData());
    }

    private static void open(final String file) throws Exception {
        Program.ui(new Callable<Object>() {
            public Object call() {
                // Runs on the UI thread, because opening an editor touches widgets.
                AbstractIDEApplication.getInstance().openFile(EFS.getLocalFileSystem().getStore(new Path(file)), window, true);
                return null;
            }
        });
    }

    private static String title() throws Exception {
        return Program.ui(new Callable<String>() {
            public String call() {
                return window.getShell().getText();
            }
        });
    }

    private static String editors() throws Exception {
        return Program.ui(new Callable<String>() {
            public String call() {
                IEditorReference[] editors = page.getEditorReferences();
                String names = "";
                for (int i = 0; i < editors.length; i++) {
                    // A trailing space after each title, so two editors give "a.txt b.txt ".
                    names += editors[i].getTitle() + " ";
                }
                return names;
            }
        });
    }

    private static void closeEditors() throws Exception {
        Program.ui(new Callable<Object>() {
            public Object call() {
                // The result is a Boolean that callers ignore.
                return Boolean.valueOf(page.closeAllEditors(false));
            }
        });
    }
}
