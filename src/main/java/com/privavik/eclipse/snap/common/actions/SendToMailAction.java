/*
 * Enables a workbench-window action only when every element of a structured selection resolves to
 * a local java.io.File, and on run hands those files to DesktopUtil.sendToMailRecipient if
 * DesktopPlugin reports a supported platform. selectionChanged converts each element through
 * getFileFromSelection and caches the result in selectedFiles, which basicRun later reads. The
 * window from init is needed only for the shell of the information dialog on unsupported
 * platforms.
 */
package com.privavik.eclipse.snap.common.actions;

import com.privavik.eclipse.desktop.DesktopPlugin;
import com.privavik.eclipse.desktop.util.DesktopUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class SendToMailAction extends Action implements
		IWorkbenchWindowActionDelegate {
	
	private IWorkbenchWindow fWindow;
	/**
	 * Holds the files from the last structured selection, and only when every element converted.
	 * It is null after a partial conversion or after a selection that is not a
	 * StructuredSelection.
	 */
	private Object[] selectedFiles;

    /**
     * Constructor.
     */
    public SendToMailAction() {

        setEnabled(true);
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENT));
        setToolTipText("Send to Mail");
        System.out.println("Calling constructor of SendToMailAction");
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.fWindow = window;
		System.out.println("Calling init of SendToMailAction");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		System.out.println("Calling basicRun()");
		basicRun();
	}

	/**
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		fWindow = null;
		System.out.println("Calling dispose of SendToMailAction");
	}

	/**
	 * Sends the selected files to a mail recipient if the platform is supported.
	 */
	public void basicRun() {
		// selectedFiles is passed as it stands. It can be null when the last selection was not a
		// StructuredSelection, because that path leaves the action's enabled state untouched.
		if (DesktopPlugin.isSupportedPlatform()) {
			DesktopUtil.sendToMailRecipient(selectedFiles);		
		} else {
			MessageDialog.openInformation(fWindow.getShell(), "Test", "This is a test");
		}
	}		

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@SuppressWarnings("unchecked")  // List
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof StructuredSelection) {

			List elements = ((StructuredSelection)sel).toList();		
			List files = new ArrayList(elements.size());
			
			for (Iterator iter = elements.iterator(); iter.hasNext();) {
				File file = getFileFromSelection(iter.next());
				if (file != null) {
					files.add(file);
				}
			}
			
			// One element that does not convert disables the action: two IFiles plus a folder give
			// 2 != 3. An empty selection gives 0 == 0, so the action is enabled with an empty
			// array.
			if (files.size() == elements.size()) {
				action.setEnabled(true);
				selectedFiles = files.toArray();
				return;
			} else {
				action.setEnabled(false);
			}

	    }

		// Reached for a non-structured selection and after disabling, so files from an earlier
		// selection are not kept.
		selectedFiles = null;
	}
	
    /**
     * Returns null for anything that is not an IFile, an archive package fragment root, or an
     * adaptable whose IResource adapter is an IFile.
     */
    private File getFileFromSelection(Object object) {

        if(object instanceof IFile) {
        	
            return ((IFile)object).getRawLocation().toFile();

        } else if(object instanceof IPackageFragmentRoot) {

            IPackageFragmentRoot fragmentRoot = ((IPackageFragmentRoot)object);
            IPath path = null;

            // An internal archive is a workspace resource, so its location comes from that
            // resource. An external archive's path already points into the file system. A
            // non-archive root leaves path null and returns null, and because of the else-if chain
            // it is never tried as an IAdaptable.
            if (fragmentRoot.isArchive() && !fragmentRoot.isExternal()) {

                path = fragmentRoot.getResource().getRawLocation();

            } else if(fragmentRoot.isArchive() && fragmentRoot.isExternal()) {

                path = fragmentRoot.getPath();
            }

            if(path != null)
                return path.toFile();
        }
        
        /*
         * Otherwise, adapt the selected element to a resource.
         */
        else if(object instanceof IAdaptable) {

            IResource resource = (IResource)((IAdaptable)object).getAdapter(IResource.class);

            if(resource instanceof IFile)
                return ((IFile)resource).getRawLocation().toFile();
        }


        return null;
    }

}
