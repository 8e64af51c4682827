/*
 * Shows two directory fields, and each text change revalidates both. The current strings are
 * stored in fields that the getters return. The page is marked complete only when each directory
 * exists and its plugin folder holds an entry starting with the expected bundle prefix. Validation
 * stops at the first problem and shows only that error.
 */
package com.privavik.eclipse.snap.common.wizards;

import com.privavik.eclipse.snap.common.Messages;

import java.io.File;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ConfigurationWizardPage extends WizardPage {

    private DirectoryFieldEditor eclipseHome;
    private DirectoryFieldEditor myEclipseHome;
    
    /**
     * Refreshed on every edit, so these hold the latest text even while it is invalid or empty.
     */
    private String eclipseHomeValue;
    private String myEclipseHomeValue;   

	protected ConfigurationWizardPage(String pageName) {
		super(pageName);
		setTitle(Messages.ConfigurationWizardPage_Title_configuration);
		setDescription(Messages.ConfigurationWizardPage_Description_Configuration);
	}

	public void createControl(Composite parent) {

		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		composite.setFont(parent.getFont());

		eclipseHome = new DirectoryFieldEditor("eclipse", Messages.ConfigurationWizardPage_Eclipse_home_directory, composite); //$NON-NLS-1$

		myEclipseHome = new DirectoryFieldEditor("myeclipse", Messages.ConfigurationWizardPage_MyEclipse_home_directory, composite); //$NON-NLS-1$
		
		ModifyListener listener = new ModifyListener() {

			public void modifyText(ModifyEvent event) {
				updatePageComplete();
			}
		};
		
		this.eclipseHome.getTextControl(composite).addModifyListener(listener);
		this.myEclipseHome.getTextControl(composite).addModifyListener(listener);

		// The first validation leaves the page incomplete. The error and message are then cleared,
		// so a freshly opened page shows no complaint before the user types.
		updatePageComplete();
		setErrorMessage(null);
		setMessage(null);
		setControl(composite);
	}

	public void updatePageComplete() {
		
		boolean enabled = false;
		
		// Marking the page incomplete first means every early return below leaves Finish disabled.
		setPageComplete(enabled);
		
		eclipseHomeValue = this.eclipseHome.getStringValue();		
		myEclipseHomeValue = this.myEclipseHome.getStringValue();
		
		boolean eclipseHomeSet = eclipseHomeValue != null && eclipseHomeValue.length() > 0;
		boolean myEclipseHomeSet = myEclipseHomeValue != null && myEclipseHomeValue.length() > 0;		

		// The second directory is checked only after the first passes, so the shown error always
		// concerns the first failing field.
		if (!eclipseHomeSet)  {
			setErrorMessage(Messages.ConfigurationWizardPage_You_have_to_choose_Eclipse_Home_Location);
			return;
		} else {
			if (!checkValidHome(eclipseHomeValue, "plugins", "org.eclipse.core.runtime")) { //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}

		if (!myEclipseHomeSet)  {
			setErrorMessage(Messages.ConfigurationWizardPage_You_have_to_choose_MyEclipse_Home_Location);
			return;
		} else {
			if (!checkValidHome(myEclipseHomeValue, "eclipse/plugins", "com.privavik.eclipse.core")) { //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}
		
		setErrorMessage(null);
		setPageComplete(true);
	}

	/**
	 * Returns true at the first child whose name begins with checkBundle. For example, a plugins
	 * folder holding an entry named org.eclipse.core.runtime plus a version suffix matches the
	 * prefix org.eclipse.core.runtime. The method sets the page error itself whenever it returns
	 * false.
	 */
	private boolean checkValidHome(String homeValue, String checkDir,
			String checkBundle) {
		File home = new File(homeValue);
		if (home.exists() && home.isDirectory()) {
			File plugins = new File(homeValue, checkDir);
			if (plugins.exists() && plugins.isDirectory()) {
				String[] children = plugins.list();
				for (int i = 0; i < children.length; i++) {
					if (children[i].startsWith(checkBundle)) {
						return true;
					}
				}
			}
			// Reached when the home exists but the subdirectory is missing or no child matches, so
			// the site is reported as invalid rather than absent.
			setErrorMessage(NLS.bind(Messages.ConfigurationWizardPage_Invalid_site, homeValue));
			return false;
		} else {
			setErrorMessage(NLS.bind(Messages.ConfigurationWizardPage_Directory_doesnt_exist, homeValue));
			return false;
		}
	}

	public String getEclipseHome() {
		return eclipseHomeValue;
	}

	public String getMyEclipseHome() {
		return this.myEclipseHomeValue;
	}

	
}
