package com.privavik.launcher;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.internal.ide.IDEWorkbenchAdvisor;
import org.eclipse.ui.internal.ide.IDEWorkbenchWindowAdvisor;

/**
 * Window advisor of an IDE program, with the IDE's menus and toolbars.
 */
public abstract class AbstractIDEWorkbenchWindowAdvisor extends IDEWorkbenchWindowAdvisor {
    /**
     * Takes the IDE workbench advisor, because the IDE window advisor's constructor requires one.
     */
    public AbstractIDEWorkbenchWindowAdvisor(IDEWorkbenchAdvisor wbAdvisor, IWorkbenchWindowConfigurer configurer) {
        super(wbAdvisor, configurer);
    }
}
