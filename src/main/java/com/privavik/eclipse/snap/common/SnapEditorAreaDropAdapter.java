package com.privavik.eclipse.snap.common;

import com.privavik.launcher.AbstractIDEApplication;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.ide.EditorAreaDropAdapter;

/**
 * Drop listener of the editor area: dropped files open in editors, and editor inputs, markers and
 * resources are handled by the IDE's adapter.
 */
public class SnapEditorAreaDropAdapter extends EditorAreaDropAdapter {
    /**
     * Kept so that the files dropped here open in this window's active page.
     */
    private IWorkbenchWindow window;

    public SnapEditorAreaDropAdapter(IWorkbenchWindow window) {
        super(window);
        this.window = window;
    }

    public void drop(DropTargetEvent event) {
        // Only a file transfer whose data came as a String[] of paths is handled here. Every other
        // drop goes to the IDE's adapter.
        if (FileTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof String[]) {
            String[] paths = (String[]) event.data;
            for (int i = 0; i < paths.length; i++) {
                // Each path opens in its own activated editor, in drop order, whether or not it
                // lies in the workspace.
                AbstractIDEApplication.getInstance().openFile(
                        EFS.getLocalFileSystem().getStore(new Path(paths[i])), window, true);
            }
        } else {
            super.drop(event);
        }
    }
}
