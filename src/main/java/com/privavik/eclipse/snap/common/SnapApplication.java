/*
 * Hands the launcher's abstract application a workbench advisor whose windows each get a Snap
 * window advisor; the launcher's run creates the display and runs the workbench with it.
 */
package com.privavik.eclipse.snap.common;

import com.privavik.launcher.AbstractIDEApplication;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The Snap application: runs the workbench with the Snap advisors.
 */
public class SnapApplication extends AbstractIDEApplication {
    protected WorkbenchAdvisor createWorkbenchAdvisor() {
        return new SnapWorkbenchAdvisor() {
            // Here this is the anonymous workbench advisor, so each window advisor is bound to the
            // advisor that makes its window.
            public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
                return new SnapWorkbenchWindowAdvisor(this, configurer);
            }
        };
    }
}
