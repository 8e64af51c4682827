/*
 * Configures the main window and keeps its shell title in step with the active page, editor and
 * page input, and checks subscription state once the window opens. preWindowOpen sets the bars,
 * editor-area drop transfers and the page, perspective and part listeners. Those listeners call
 * updateTitle, which compares the current page, editor and input with the last ones seen. When
 * they differ, it moves a property listener onto the new editor and calls recomputeTitle; that
 * listener also recomputes when the editor's title changes. canContinueSnap decides from the
 * results of vU's methods and proRequired; when it fails, postWindowOpen schedules a warning and
 * then closes the workbench.
 */
package com.privavik.eclipse.snap.common;

import com.privavik.eclipse.core.MyEclipse;
import com.privavik.eclipse.core.vU;
import com.privavik.launcher.AbstractIDEWorkbenchWindowAdvisor;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.internal.ide.IDEWorkbenchAdvisor;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.part.EditorInputTransfer;
import org.eclipse.ui.part.MarkerTransfer;
import org.eclipse.ui.part.ResourceTransfer;

public class SnapWorkbenchWindowAdvisor extends AbstractIDEWorkbenchWindowAdvisor {
    /**
     * Supplies the workspace location and default page input that computeTitle uses.
     */
    private IDEWorkbenchAdvisor wbAdvisor;
    /**
     * Chooses the branch taken in canContinueSnap and the vU method postWindowOpen calls;
     * setProRequired must run before postWindowOpen to have an effect.
     */
    private boolean proRequired = false;
    
    public SnapWorkbenchWindowAdvisor(IDEWorkbenchAdvisor wbAdvisor, IWorkbenchWindowConfigurer configurer) {
        super(wbAdvisor, configurer);
        this.wbAdvisor = wbAdvisor;
    }
    
    public boolean canContinueSnap() {
        // Passing null means no reason text is returned.
        return canContinueSnap(null);
    }
    
    /**
     * When the check fails and reason is non-null and non-empty, slot 0 receives the message.
     */
    public boolean canContinueSnap(String[] reason) {
        // A buffer left non-null means failure, even if empty: with proRequired true,
        // AP__111164asdfae2342fa(false) false and E__11232323lkjasdf() false, the result is false
        // with the text "Application requires a professional subscription to continue."
        StringBuffer buf = new StringBuffer();
        if (vU.TT__11232323lkjasdf() && vU.E__11232323lkjasdf()) {
            buf.append("Trial subscription has expired.  ");
        }
        else if (proRequired) {
            if (!vU.AP__111164asdfae2342fa(false)) { 
                if (vU.E__11232323lkjasdf()) {
                    buf.append("Your subscription has expired.  ");
                }
            }
            else
                buf = null;
        }
        else {
            buf = null;
        }
        
        if (buf != null) { 
            // The array fills {0}, e.g. "standard" when proRequired is false.
            buf.append(MessageFormat.format("Application requires a {0} subscription to continue.", new String[] {proRequired ? "professional" : "standard"}));
            if (reason != null && reason.length > 0)
                reason[0] = buf.toString();
            return false;
        }
        return true;
    }
    
    /**
     * These four hold the last seen editor, page, input and editor title; updateTitle compares
     * them by identity and the property listener compares the title.
     */
    private IEditorPart lastActiveEditor = null;
    private IWorkbenchPage lastActivePage;
    private IAdaptable lastInput;
    private String lastEditorTitle = "";
    private IPropertyListener editorPropertyListener = new IPropertyListener() {
        public void propertyChanged(Object source, int propId) {
            // Only title changes matter, and recomputing is skipped when the title equals the one
            // computeTitle last used.
            if (propId == IEditorPart.PROP_TITLE) {
                // the editor's title has changed
                if (lastActiveEditor != null) {
                    String editorTitle = lastActiveEditor.getTitle();
                    if (!lastEditorTitle.equals(editorTitle))
                        recomputeTitle();
                }
            }
        }
    };
    
    /**
     * Builds the title in layers, each wrapped with the shellTitle pattern: the product name
     * (empty if none), then the workspace location, then the active editor's title, then a page
     * label.
     */
    private String computeTitle() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IWorkbenchPage currentPage = configurer.getWindow().getActivePage();
        IEditorPart activeEditor = null;
        if (currentPage != null)
            activeEditor = currentPage.getActiveEditor();

        String title = null;
        IProduct product = Platform.getProduct();
        if (product != null)
            title = product.getName();
        if (title == null)
            title = ""; //$NON-NLS-1$

        // Set the title to show the workspace location if set
        String workspaceLocation = wbAdvisor.getWorkspaceLocation();
        if (workspaceLocation != null)
            title = NLS.bind(IDEWorkbenchMessages.WorkbenchWindow_shellTitle, workspaceLocation, title);

        if (currentPage != null) {
            if (activeEditor != null) {
                String editorTitle = activeEditor.getTitle();
                // The editor title used here is stored for the property listener's comparison.
                lastEditorTitle = editorTitle;
                title = NLS.bind(IDEWorkbenchMessages.WorkbenchWindow_shellTitle, editorTitle, title);
            }

            // Add the page label if the page has a non-default input.
            String pageLabel = ""; //$NON-NLS-1$
            IAdaptable input = currentPage.getInput();
            // A page label is added only when the page input differs from the default input.
            if (input != null && !input.equals(wbAdvisor.getDefaultPageInput())) {
                pageLabel = currentPage.getLabel();
            }
            if (pageLabel != null && !pageLabel.equals(""))
                title = NLS.bind(IDEWorkbenchMessages.WorkbenchWindow_shellTitle, pageLabel, title);
        }
        return title;
    }
    
    private void hookTitleUpdateListeners(IWorkbenchWindowConfigurer configurer) {
        // hook up the listeners to update the window title
        configurer.getWindow().addPageListener(new IPageListener() {
            public void pageActivated(IWorkbenchPage page) {
                updateTitle();
            }
            public void pageClosed(IWorkbenchPage page) {
                updateTitle();
            }
            public void pageOpened(IWorkbenchPage page) {
                // do nothing
            }
        });
        // Every perspective activation, deactivation or save-as refreshes the title.
        configurer.getWindow().addPerspectiveListener(new PerspectiveAdapter() {
            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                updateTitle();
            }
            public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                updateTitle();
            }
            public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective, IPerspectiveDescriptor newPerspective) {
                updateTitle();
            }
        });
        configurer.getWindow().getPartService().addPartListener(new IPartListener2() {

            public void partActivated(IWorkbenchPartReference partRef) {
                // only editors affect the title
                if (partRef instanceof IEditorReference)
                    updateTitle();
            }

            public void partBroughtToTop(IWorkbenchPartReference partRef) {
                // only editors affect the title
                if (partRef instanceof IEditorReference)
                    updateTitle();
            }

            // Any part closing refreshes the title, since closing an editor can change the active
            // one.
            public void partClosed(IWorkbenchPartReference partRef) {
                updateTitle();
            }

            public void partDeactivated(IWorkbenchPartReference partRef) {
                // do nothing
            }

            public void partHidden(IWorkbenchPartReference partRef) {
                // do nothing
            }

            public void partInputChanged(IWorkbenchPartReference partRef) {
                // do nothing                
            }

            public void partOpened(IWorkbenchPartReference partRef) {
                // do nothing
            }

            public void partVisible(IWorkbenchPartReference partRef) {
                // do nothing
            }});
    }
    
    public void postWindowOpen() {
        MyEclipse.setInstallCheckCompleted();
        
        // Verify subscription
        final String[] error = new String[] {""};
        if (!canContinueSnap(error)) {
            // asyncExec runs the warning after postWindowOpen returns, on the UI thread.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    try {
                        if (proRequired)
                            vU.AP__111164asdfae2342fa(true);
                        else
                            vU.A__111164asdfae2342fa(true);
                    } finally {
                        // Being in finally, the warning and the close happen even if the vU call
                        // throws; the text is the reason plus "  Click OK to exit."
                        String msg = new StringBuffer(String.valueOf(error[0])).
                            append("  Click OK to exit.").toString();
                        MessageDialog.openWarning(
                                PlatformUI.getWorkbench()
                                .getActiveWorkbenchWindow().getShell(), 
                                "Invalid Subscription",
                                msg);
                        PlatformUI.getWorkbench().close();
                    }
                }
            });
        }
    }
    
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setShowPerspectiveBar(false);
        configurer.setShowFastViewBars(true);
        configurer.setShowProgressIndicator(true);
        // These transfers are what the editor area accepts when items are dropped onto it.
        configurer.addEditorAreaTransfer(FileTransfer.getInstance());
        configurer.addEditorAreaTransfer(EditorInputTransfer.getInstance());
        configurer.addEditorAreaTransfer(ResourceTransfer.getInstance());
        configurer.addEditorAreaTransfer(MarkerTransfer.getInstance());
        // The drop listener comes from createDropTargetListener, which subclasses can override.
        configurer.configureEditorAreaDropListener(createDropTargetListener());        
        // Title listeners are registered before the window opens, so the first activation already
        // updates the title.
        hookTitleUpdateListeners(configurer);
    }
    
    protected DropTargetListener createDropTargetListener() {
        return new SnapEditorAreaDropAdapter(getWindowConfigurer().getWindow());
    }
    
    /**
     * Computes the new window title and sets it if different from the
     * window's current title.
     */
    private void recomputeTitle() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        String oldTitle = configurer.getTitle();
        String newTitle = computeTitle();
        // The title is set only when it changed, avoiding redundant shell updates.
        if (!newTitle.equals(oldTitle)) {
            configurer.setTitle(newTitle);
        }
    }

    public void setProRequired(boolean proRequired) {
        this.proRequired = proRequired;
    }
    
    final void updateTitle() {
        // only update if the active page, editor or input changed
        IWorkbenchWindow activeWorkbenchWindow = getWindowConfigurer().getWindow();
        IEditorPart activePart = null;
        IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
        IAdaptable activeInput = null;
        if (activePage != null) {
            activePart = activePage.getActiveEditor();
            activeInput = activePage.getInput();
        }
        // Identity checks return early when nothing changed; title changes within the same editor
        // reach recomputeTitle through the property listener instead.
        if (activePart == lastActiveEditor && activePage == lastActivePage && activeInput == lastInput)
            return;
        
        // The listener is moved so only the current editor is observed, and a replaced editor
        // stops triggering recomputes.
        if (lastActiveEditor != null)
            lastActiveEditor.removePropertyListener(editorPropertyListener);
        lastActiveEditor = activePart;
        lastActivePage = activePage;
        lastInput = activeInput;
        if (activePart != null)
            activePart.addPropertyListener(editorPropertyListener);
        recomputeTitle();
    }

}
