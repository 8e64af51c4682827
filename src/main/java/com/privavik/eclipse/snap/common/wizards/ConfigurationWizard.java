/*
 * Shows a single-page wizard that collects two installation directories. Finishing needs no work,
 * and callers read the chosen paths through the two getters once the page has been added and
 * created.
 */
package com.privavik.eclipse.snap.common.wizards;

import com.privavik.eclipse.snap.common.Messages;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;

public class ConfigurationWizard extends Wizard {

	private final static String image = "$nl$/icons/maca.gif"; //$NON-NLS-1$
	private ConfigurationWizardPage configurationPage;


	public ConfigurationWizard() {
		setWindowTitle(Messages.ConfigurationWizard_MyEclipse_Snaps_configuration);

		// The $nl$ segment lets FileLocator pick a locale-specific copy of the icon inside the
		// bundle.
		setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(
				FileLocator.find(
						Platform.getBundle("com.privavik.eclipse.snap.common"), //$NON-NLS-1$
						new Path(image), 
						null)));

	}

	@Override
	public boolean performFinish() {
		// Finish can only be pressed once the page marks itself complete, so there is nothing left
		// to validate here.
		return true;
	}
	
	@Override
	public void addPages() {
		super.addPages();
		configurationPage = new ConfigurationWizardPage("configurationWizardPage"); //$NON-NLS-1$
		addPage(configurationPage);
	}
	
	/**
	 * Requires addPages to have run, because configurationPage is null until then.
	 */
	public String getEclipseHome() {
		return configurationPage.getEclipseHome();
	}

	public String getMyEclipseHome() {
		return configurationPage.getMyEclipseHome();
	}	
		
}
