/*
 * Drives the File actions of a running workbench from a test thread. The InFramework runner runs
 * the tests in name order, so a_, b_ and c_ run one after another and share the window and files
 * set up once in start. Open File is reached through the File menu. Its file dialog is then worked
 * by the external xdotool program, since the dialog is native and blocks its thread. Send to
 * Mail's delegate is checked directly, first for when it enables its action and then for the
 * message it shows.
 */
package com.privavik.eclipse.snap.common.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.snap.common.InFramework;
import com.privavik.eclipse.snap.common.Program;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The File actions in a configured install, behind the subscription warning: Open File through
 * the File menu and the real file dialog, driven with xdotool, and Send to Mail's delegate, where
 * no xdg-email is on the PATH.
 */
@RunWith(InFramework.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileActionsTest {
    private static IWorkbenchWindow window;
    private static File files;

    /**
     * Passes the test area on to Program.configure; nothing in this class calls it.
     */
    public static void prepare(File area) throws Exception {
        Program.configure(area);
    }

    /**
     * Runs once before the tests, so window and files stay the same for all of them; a.txt holds
     * "a" and b.txt holds "b".
     */
    @BeforeClass
    public static void start() throws Exception {
        window = Program.startToWindow();
        files = new File(Program.area(), "files");
        Program.write(new File(files, "a.txt"), "a");
        Program.write(new File(files, "b.txt"), "b");
    }

    @Test
    public void a_openFileOpensChosenFilesAndReportsMissingOnes() throws Exception {
        choose(new File(files, "a.txt").getPath());
        // Waits until opening a.txt has produced exactly one editor.
        Program.until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(window.getActivePage().getEditorReferences().length == 1);
            }
        });
        choose(new File(files, "b.txt").getPath());
        // The second file is checked by the active editor's title, not by a count of editors.
        Program.until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("b.txt".equals(window.getActivePage().getActiveEditor().getTitle()));
            }
        });
        // A single missing file must give the one-file wording of the error.
        choose(new File(files, "missing.txt").getPath());
        MessageDialog error = Program.window(MessageDialog.class, "Open");
        assertTrue(Program.labels(error).contains("The file 'missing.txt' could not be found."));
        Program.press(error, "OK");
        // The file dialog lists dangling links, and returns them when they are all selected.
        File gone = new File(Program.area(), "gone");
        gone.mkdirs();
        // Both links point at the same nonexistent "none", so each link dangles.
        Files.createSymbolicLink(new File(gone, "c.txt").toPath(), new File(gone, "none").toPath());
        Files.createSymbolicLink(new File(gone, "d.txt").toPath(), new File(gone, "none").toPath());
        // Gives the dialog the folder, with a trailing separator, rather than a file; the files
        // are then picked by the next xdotool call.
        choose(gone.getPath() + "/");
        // Clicks at a fixed point in the window titled exactly Open, selects every entry with
        // ctrl+a and confirms; the sleeps give the dialog time between steps.
        xdotool("search", "--onlyvisible", "--name", "^Open$", "mousemove", "--window", "%1", "204", "134", "click", "1",
                "sleep", "0.3", "key", "ctrl+a", "sleep", "0.3", "key", "Return");
        error = Program.window(MessageDialog.class, "Open");
        // With more than one missing file, the names follow a header line, one per line, c.txt
        // before d.txt.
        assertTrue(Program.labels(error).contains("The following files could not be found:\nc.txt\nd.txt"));
        Program.press(error, "OK");
    }

    @Test
    public void b_sendToMailNeedsFilesOnly() throws Exception {
        // Creates and opens a workspace project with null progress monitors, then adds an empty
        // a.txt and a folder to it.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mail");
        project.create(null);
        project.open(null);
        final IFile file = project.getFile("a.txt");
        file.create(new ByteArrayInputStream(new byte[0]), true, null);
        IFolder folder = project.getFolder("folder");
        folder.create(true, true, null);
        // Yields the file only when asked for an IResource, and null for any other adapter type.
        IAdaptable adaptsToFile = new IAdaptable() {
            public Object getAdapter(Class adapter) {
                return adapter == IResource.class ? file : null;
            }
        };
        SendToMailAction delegate = new SendToMailAction();
        // Serves only as the target whose enabled state the delegate sets.
        IAction action = new Action() {
        };
        delegate.selectionChanged(action, new StructuredSelection(new Object[] {file, adaptsToFile}));
        assertTrue(action.isEnabled());
        // A single folder in the selection is enough to disable the action, even next to a file.
        delegate.selectionChanged(action, new StructuredSelection(new Object[] {file, folder}));
        assertFalse(action.isEnabled());
    }

    @Test
    public void c_sendToMailTellsWhereThePlatformIsNotSupported() throws Exception {
        // The delegate is built and bound to the window inside Program.ui, which returns it here.
        final SendToMailAction delegate = Program.ui(new Callable<SendToMailAction>() {
            public SendToMailAction call() {
                SendToMailAction action = new SendToMailAction();
                action.init(window);
                return action;
            }
        });
        // Run asynchronously, so the test thread is free to find and close the dialog that run
        // opens.
        window.getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                delegate.run(null);
            }
        });
        MessageDialog dialog = Program.window(MessageDialog.class, "Test");
        assertTrue(Program.labels(dialog).contains("This is a test"));
        Program.press(dialog, "OK");
    }

    /** Runs File > Open File... and enters the path in the file dialog. */
    private static void choose(String path) throws Exception {
        final MenuItem item = Program.ui(new Callable<MenuItem>() {
            public MenuItem call() {
                // The first menu bar item is taken to be the File menu.
                MenuItem[] menus = window.getShell().getMenuBar().getItems();
                Menu file = menus[0].getMenu();
                // A Show event lets the menu fill in its items before they are read.
                file.notifyListeners(SWT.Show, new Event());
                MenuItem[] items = file.getItems();
                for (int i = 0; i < items.length; i++) {
                    if (items[i].getText().equals("Open File...")) {
                        return items[i];
                    }
                }
                return null;
            }
        });
        // Selected asynchronously, because the file dialog stays open on the display thread until
        // xdotool closes it.
        item.getDisplay().asyncExec(new Runnable() {
            public void run() {
                item.notifyListeners(SWT.Selection, new Event());
            }
        });
        // Waits for a visible window titled exactly Open, focuses it and presses ctrl+l to bring
        // up its location field before the path is typed.
        xdotool("search", "--sync", "--onlyvisible", "--name", "^Open$", "windowfocus", "--sync", "key", "ctrl+l");
        xdotool("type", path);
        xdotool("key", "Return");
    }

    /**
     * Each call waits 500 ms, runs xdotool from a fixed path with this process's streams and fails
     * the test unless the exit code is 0.
     */
    private static void xdotool(String... args) throws Exception {
        Thread.sleep(500);
        String[] command = new String[args.length + 1];
        command[0] = "/usr/bin/xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
