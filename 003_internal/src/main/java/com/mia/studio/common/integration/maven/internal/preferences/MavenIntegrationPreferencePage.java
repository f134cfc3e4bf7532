package com.mia.studio.common.integration.maven.internal.preferences;

import com.mia.studio.common.core.internal.utils.MiaStudioLogger;
import com.mia.studio.common.integration.maven.internal.MavenIntegration;
import com.mia.studio.common.integration.maven.internal.MavenIntegrationPlugin;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <b><i>Class Description</i></b>: This class is the implementation of the
 * preference page for the integration of plugins in maven
 */
public class MavenIntegrationPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	private Button fNotIntegratedRadio;

	private Button fIntegratedRadio;

	private Text fMavenRepoLocationText;

	private Button fBrowseButton;

	private Label fRepoLabel;

	/**
	 * Instantiates a new maven integration preference page
	 */
	public MavenIntegrationPreferencePage() {
		super();
		setPreferenceStore(MavenIntegrationPlugin.getDefault()
				.getPreferenceStore());
		setDescription(Messages.MavenIntegrationPreferencePage_PageDescription);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		// We have to implements this method but the workbench is not needed
		// here.
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		// The composite that will hold all the widgets
		final Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(1, false));

		final Group container = new Group(root, SWT.NONE);
		container
				.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final GridLayout layout = new GridLayout(4, false);
		container.setText(Messages.MavenIntegrationPreferencePage_GroupTitle);
		container.setLayout(layout);

		fNotIntegratedRadio = new Button(container, SWT.RADIO);
		fNotIntegratedRadio
				.setText(Messages.MavenIntegrationPreferencePage_NotIntegrated);
		fNotIntegratedRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				true, false, layout.numColumns, 1));

		fIntegratedRadio = new Button(container, SWT.RADIO);
		fIntegratedRadio
				.setText(Messages.MavenIntegrationPreferencePage_Integrated);
		fIntegratedRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				true, false, layout.numColumns, 1));

		// Add only spaces to space the next row.
		new Label(container, SWT.NONE).setText("    "); //$NON-NLS-1$

		fRepoLabel = new Label(container, SWT.TRAIL);
		fRepoLabel
				.setText(Messages.MavenIntegrationPreferencePage_MavenRepository);
		fRepoLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false,
				false));

		fMavenRepoLocationText = new Text(container, SWT.BORDER);
		fMavenRepoLocationText.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		fMavenRepoLocationText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Also runs when initContents fills the field, so a stored invalid path shows its
				// error as soon as the page opens.
				validate();
			}
		});

		fBrowseButton = new Button(container, SWT.PUSH);
		fBrowseButton.setText("..."); //$NON-NLS-1$
		fBrowseButton
				.setToolTipText(Messages.MavenIntegrationPreferencePage_SelectARepository);
		fBrowseButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, false));
		fBrowseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				browseRepository();
			}
		});

		fNotIntegratedRadio.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				radioSelectionChanged();
			}
		});

		fIntegratedRadio.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				radioSelectionChanged();
			}
		});
		// Must run after every widget and listener exists, because setting the text fires the
		// modify listener and radioSelectionChanged touches all controls.
		initContents();
		return root;
	}

	/**
	 * Validates if the maven repository is valid. Will set an error message if
	 * not valid
	 */
	protected void validate() {
		final String path = fMavenRepoLocationText.getText();
		// An empty or whitespace-only path, or one that is not an existing directory, is invalid.
		if (path == null || path.matches("\\s*")//$NON-NLS-1$
				|| !(new File(path)).isDirectory()) {
			setErrorMessage(Messages.MavenIntegrationPreferencePage_InvalidRepository);
		} else if (Messages.MavenIntegrationPreferencePage_InvalidRepository
				.equals(getErrorMessage())) {
			// Clears only this page's own message, so an error set elsewhere on the page is kept.
			setErrorMessage(null);
		}
	}

	/**
	 * Load the existing preferences into the preference page.
	 */
	private void initContents() {
		final boolean integrate = getPreferenceStore().getBoolean(
				MavenIntegrationPreferenceConstants.INTEGRATE_WITH_MAVEN);
		final String repoPath = getPreferenceStore().getString(
				MavenIntegrationPreferenceConstants.MAVEN_REPOSITORY_LOC);
		// The preference store returns an empty string, not null, for an unset key, so an unset
		// location leaves the field empty.
		if (repoPath != null) {
			fMavenRepoLocationText.setText(repoPath);
		}
		fIntegratedRadio.setSelection(integrate);
		fNotIntegratedRadio.setSelection(!integrate);
		// SWT does not fire Selection events for programmatic setSelection, so the enabled state
		// is applied explicitly.
		radioSelectionChanged();
	}

	/**
	 * This is a listener on the radio button change of selection.
	 * <p>
	 * It enables and disables buttons according to the radio button selection
	 * </p>
	 */
	protected void radioSelectionChanged() {
		final boolean integrated = fIntegratedRadio.getSelection();
		fMavenRepoLocationText.setEnabled(integrated);
		fBrowseButton.setEnabled(integrated);
		fRepoLabel.setEnabled(integrated);
	}

	/**
	 * This method will let the user browse for a maven repository
	 */
	protected void browseRepository() {
		// SWT.SHEET lets the dialog appear attached to the window on platforms that support
		// sheets.
		final DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN
				| SWT.SHEET);
		dialog.setFilterPath(fMavenRepoLocationText.getText());
		dialog
				.setText(Messages.MavenIntegrationPreferencePage_SelectionARepository);
		final String path = dialog.open();
		if (path != null && path.length() > 0) {
			// Backslashes become forward slashes, e.g. "C:\m2\repo" is stored as "C:/m2/repo".
			fMavenRepoLocationText.setText(path.replace('\\', '/'));
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#isValid()
	 */
	@Override
	public boolean isValid() {
		// validate only refreshes the error message; the result is always the base page's
		// validity.
		final boolean valid = super.isValid();
		if (valid) {
			validate();
		}
		return valid;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		final IPreferenceStore store = getPreferenceStore();
		// Old values must be read before the store is overwritten below, since the removal
		// decision compares them with the new ones.
		final boolean wasIntegrated = store
				.getBoolean(MavenIntegrationPreferenceConstants.INTEGRATE_WITH_MAVEN);
		final boolean isIntegrated = fIntegratedRadio.getSelection();

		final String oldMavenRepoPath = store
				.getString(MavenIntegrationPreferenceConstants.MAVEN_REPOSITORY_LOC);
		final String newMavenRepoPath = fMavenRepoLocationText.getText();
		File oldMavenRepo = null;
		// A blank stored path means no repository was configured, so nothing is removed from it.
		if (oldMavenRepoPath != null && !oldMavenRepoPath.matches("\\s*")) {//$NON-NLS-1$
			oldMavenRepo = new File(oldMavenRepoPath);
		}
		File newMavenRepo = null;
		if (newMavenRepoPath != null && !newMavenRepoPath.matches("\\s*")) {//$NON-NLS-1$
			newMavenRepo = new File(newMavenRepoPath);
		}

		// Change values in preference store
		store.setValue(MavenIntegrationPreferenceConstants.INTEGRATE_WITH_MAVEN,
				isIntegrated);
		store
				.setValue(
						MavenIntegrationPreferenceConstants.MAVEN_REPOSITORY_LOC,
						newMavenRepoPath);

		// We have to remove the plugin from the old maven repository.
		if (wasIntegrated && oldMavenRepo != null) {
			// Removal happens when integration is switched off or the repository path changed.
			// File.equals compares paths as written, so two spellings of one directory count as
			// different.
			if (!isIntegrated
					|| ((oldMavenRepo != null) && !oldMavenRepo
							.equals(newMavenRepo))) {
				// If the user declines, the files stay in the old repository; the new preferences
				// are already saved either way.
				if (confirmRemovalFromOldRepo(oldMavenRepo)) {
					MavenIntegration.removeIntegration(oldMavenRepo);
				}
			}
		}

		boolean performed = true;
		if (isIntegrated && newMavenRepo != null) {
			// Deployment is skipped when both artifacts are already present, so existing files are
			// not rewritten.
			if (MavenIntegration.needsIntegration(newMavenRepo)) {
				try {
					// Integrate the plugin in the maven repository
					MavenIntegration.integrate(newMavenRepo);
				} catch (IOException ex) {
					// Returning false keeps the preference dialog open, although the new values
					// were already stored above.
					performed = false;
					MessageDialog
							.openError(
									getShell(),
									getTitle(),
									Messages.MavenIntegrationPreferencePage_DeploymentError);
					MiaStudioLogger.logError(ex, MavenIntegrationPlugin
							.getDefault());
				}
			}
		}
		return performed;
	}

	/**
	 * Ask the user for confirmation to remove the mia supported plug-in from
	 * his previous maven repository
	 * 
	 * @param oldMavenRepo
	 *            The repository that previously had the plug-in integration
	 *            files
	 */
	private boolean confirmRemovalFromOldRepo(File oldMavenRepo) {
		return MessageDialog
				.openConfirm(
						getShell(),
						getTitle(),
						MessageFormat
								.format(
										Messages.MavenIntegrationPreferencePage_UnintegrationConfirmationMessage,
										oldMavenRepo));
	}

}
