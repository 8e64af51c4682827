package com.privavik.launcher;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.internal.editors.text.JavaFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The application of an IDE program: runs the workbench with the advisor that the subclass
 * creates, and opens files for the program's actions.
 */
public abstract class AbstractIDEApplication implements IPlatformRunnable {
    /**
     * Set when run starts. The drop adapter and the tests reach openFile through it.
     */
    private static AbstractIDEApplication instance;

    /**
     * The application that is running, or null before the first run.
     */
    public static AbstractIDEApplication getInstance() {
        return instance;
    }

    protected abstract WorkbenchAdvisor createWorkbenchAdvisor();

    public Object run(Object args) throws Exception {
        // Set before the workbench starts, so code running inside the workbench already finds it.
        instance = this;
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, createWorkbenchAdvisor());
            // Only a workbench restart gives EXIT_RESTART. Every other return code ends the
            // program with EXIT_OK.
            return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        } finally {
            // The display is disposed even when the workbench throws.
            display.dispose();
        }
    }

    /**
     * Opens the file in the window's active page, in the default editor for its name or else the
     * text editor. A file inside the workspace opens as its workspace file.
     */
    public void openFile(IFileStore file, IWorkbenchWindow window, boolean activate) {
        // The editor is chosen by file name only. With no default editor for the name, the text
        // editor is used.
        IEditorDescriptor descriptor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(file.getName());
        String editorId = descriptor != null ? descriptor.getId() : EditorsUI.DEFAULT_TEXT_EDITOR_ID;
        // An empty array means the file is outside the workspace. With several workspace files at
        // the location, the first is used.
        IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
        IEditorInput input = files.length > 0 ? new FileEditorInput(files[0])
                : new JavaFileEditorInput(file);
        try {
            window.getActivePage().openEditor(input, editorId, activate);
        } catch (PartInitException e) {
            // An editor that fails to open is reported in an error dialog rather than thrown to
            // the caller.
            MessageDialog.openError(window.getShell(), "Open File", e.getMessage());
        }
    }
}
