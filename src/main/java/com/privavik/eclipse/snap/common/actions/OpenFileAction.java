package com.privavik.eclipse.snap.common.actions;

import com.privavik.launcher.AbstractIDEApplication;

import java.text.MessageFormat;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public final class OpenFileAction extends Action
                                  implements IWorkbenchWindowActionDelegate {

    private IWorkbenchWindow    fWindow;
    private String              fFilterPath;

    /**
     * @param message  The message string used to format the result
     * @param file     The name of the file to include in the result.
     * @return Returns the localized string with the passed-in file's name included.
     */
    public static String format(String message, String file) {

        // MessageFormat treats two single quotes as one literal quote, so the message can quote
        // the name while {0} is still substituted.
        Object[] args = new String[] {file};
        return MessageFormat.format(message, args);
    }

    static class FileLabelProvider extends LabelProvider {

        public String getText(Object element) {

            if(element instanceof IFile) {
                IPath fullPath = ((IFile)element).getFullPath();
                // Shows the workspace-relative full path; a null path becomes an empty label.
                return fullPath != null ? fullPath.toString() : "";
            }

            return super.getText(element);
        }
    }

    /**
     * Constructor.
     */
    public OpenFileAction() {

        setEnabled(true);
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER));
        setText("Open File...");
        setToolTipText("Open File...");
        setDescription("Open File...");
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
        fWindow = null;
        fFilterPath = null;
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {

        fWindow = window;
        // The first dialog opens in the user's home directory; later runs reuse the last directory
        // picked.
        fFilterPath = System.getProperty("user.home");
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        run();
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // do nothing
    }

    /*
     * (non-Javadoc) Method declared on IAction
     */
    public void run() {

        // Needs init() to have run first, because fWindow is only set there.
        FileDialog dialog = new FileDialog(fWindow.getShell(), SWT.OPEN | SWT.MULTI);
        dialog.setText("Open");
        dialog.setFilterPath(fFilterPath);
        dialog.open();

        // getFileNames() returns only the bare names; each one is resolved below against the
        // filter path.
        String[] fileNames = dialog.getFileNames();

        if(fileNames != null) {

            // Remember the path. 
            fFilterPath = dialog.getFilterPath();

            // Track files that could not be found.
            int count = 0;
            StringBuffer buffer = new StringBuffer();

            // Open the selected files.
            for (int i = 0; i < fileNames.length; i++) {

                String fileName = fileNames[i];

                // Every name is resolved against the dialog's one filter path, so all chosen files
                // must come from the same directory.
                IFileStore store = EFS.getLocalFileSystem().getStore(new Path(fFilterPath));
                IFileStore file = store.getChild(fileName);

                // Check that the file exist. Build a message if it does not.
                if(!file.fetchInfo().isDirectory() && file.fetchInfo().exists()) {

                    // The file exist, open it.
                    AbstractIDEApplication.getInstance().openFile(file, fWindow, true);

                } else {

                    // The file does not exist.
                    if(++count > 1) {
                        buffer.append('\n');
                    }

                    buffer.append(file.getName());
                }
            }

            // Check if a dialog is necessary to notify the user that some files could not be found.
            if(count > 0) {

                // One missing file is quoted inline; several are listed one per line under a
                // heading.
                String errorString = count == 1 ? "The file ''{0}'' could not be found."
                                               : "The following files could not be found:\n{0}";

                String msg =  format(errorString, buffer.toString());
                MessageDialog.openError(fWindow.getShell(), "Open", msg);
            }
        }
    }
}
