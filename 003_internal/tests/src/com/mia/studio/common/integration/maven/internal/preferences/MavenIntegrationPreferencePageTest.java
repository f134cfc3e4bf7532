/*
 * Drives the Maven integration preference page through its own SWT widgets inside a running
 * workbench. It checks what OK writes to the plug-in's preference store and to a temporary Maven
 * repository. Each test resets both preferences and builds the page from its preferencePages
 * registration. It then picks a radio button and types the repository path as a user would; the
 * shell is disposed afterwards. Deployed files are compared byte for byte with the built ones.
 */
package com.mia.studio.common.integration.maven.internal.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mia.studio.common.integration.maven.internal.MavenIntegration;
import com.mia.studio.common.integration.maven.internal.MavenIntegrationPlugin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MavenIntegrationPreferencePageTest {

	/**
	 * These are paths below the group directory, a jar and a pom for each plug-in, so DEPLOYED[1]
	 * is the generation pom.
	 */
	private static final String[] DEPLOYED = { "generation/4.0/generation-4.0.jar", "generation/4.0/generation-4.0.pom",
			"transformation/4.0/transformation-4.0.jar", "transformation/4.0/transformation-4.0.pom" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The store is read when the test object is created, so the plug-in must already be started,
	 * or getDefault returns null.
	 */
	private final IPreferenceStore store = MavenIntegrationPlugin.getDefault().getPreferenceStore();

	private Shell shell;

	private MavenIntegrationPreferencePage page;

	@Before
	public void resetPreferences() {
		// The store outlives each test, so every test starts with integration off and an empty
		// location.
		store.setValue(MavenIntegrationPreferenceConstants.INTEGRATE_WITH_MAVEN, false);
		store.setValue(MavenIntegrationPreferenceConstants.MAVEN_REPOSITORY_LOC, "");
	}

	@After
	public void closePage() {
		// The shell is null when a test fails before createPage reaches it.
		if (shell != null) {
			shell.dispose();
		}
	}

	/** The page as the workbench creates it from its registration in plugin.xml. */
	private void createPage() throws Exception {
		// If no element carries the id, page stays null and the init call below throws a
		// NullPointerException.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
				"org.eclipse.ui.preferencePages")) {
			if ("com.mia.studio.common.integration.maven.preferencePage".equals(element.getAttribute("id"))) {
				page = (MavenIntegrationPreferencePage) element.createExecutableExtension("class");
			}
		}
		// init comes before createControl, in the order the workbench uses.
		page.init(PlatformUI.getWorkbench());
		shell = new Shell(Display.getDefault());
		page.createControl(shell);
	}

	/**
	 * Searches depth-first and returns the first match; a null text matches the first control of
	 * the type. A non-null text casts to Button, so it may only be used when looking for buttons.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Chooses a radio button and the repository as a user does. */
	private void choose(String radio, String repository) {
		// Calling setSelection from code neither fires events nor clears the other radio, so both
		// radios are set and the event is sent by hand.
		for (String each : new String[] { Messages.MavenIntegrationPreferencePage_Integrated,
				Messages.MavenIntegrationPreferencePage_NotIntegrated }) {
			find(shell, Button.class, each).setSelection(each.equals(radio));
		}
		find(shell, Button.class, radio).notifyListeners(SWT.Selection, new Event());
		// The first Text in the tree is taken as the repository field. The error checks in
		// aBlankPathOrAFileIsAnInvalidRepository depend on setText making the page revalidate.
		find(shell, Text.class, null).setText(repository);
	}

	@Test
	public void okDeploysBothMavenPluginsIntoTheChosenRepository() throws Exception {
		File repository = folder.newFolder("repository");
		createPage();
		choose(Messages.MavenIntegrationPreferencePage_Integrated, repository.getPath());

		assertTrue(page.performOk());

		// The maven.plugins property names the build output, which uses the same layout as the
		// repository's group directory.
		File built = new File(System.getProperty("maven.plugins"));
		for (String file : DEPLOYED) {
			// The artifact path is the failure message, so a mismatch names the file.
			assertArrayEquals(file, Files.readAllBytes(new File(built, file).toPath()),
					Files.readAllBytes(new File(repository, "com/mia/plugin/" + file).toPath()));
		}
		assertTrue(store.getBoolean(MavenIntegrationPreferenceConstants.INTEGRATE_WITH_MAVEN));
		assertEquals(repository.getPath(), store.getString(MavenIntegrationPreferenceConstants.MAVEN_REPOSITORY_LOC));
	}

	@Test
	public void aBlankPathOrAFileIsAnInvalidRepository() throws Exception {
		createPage();
		// Three cases: a blank path is invalid, an existing directory is valid, and a regular file
		// is invalid again.
		choose(Messages.MavenIntegrationPreferencePage_Integrated, " ");
		assertEquals(Messages.MavenIntegrationPreferencePage_InvalidRepository, page.getErrorMessage());
		find(shell, Text.class, null).setText(folder.getRoot().getPath());
		assertNull(page.getErrorMessage());
		find(shell, Text.class, null).setText(folder.newFile("settings.xml").getPath());
		assertEquals(Messages.MavenIntegrationPreferencePage_InvalidRepository, page.getErrorMessage());
	}

	@Test
	public void aLoneJarStillNeedsIntegration() throws Exception {
		File repository = folder.newFolder("repository");
		createPage(); // starts the plug-in whose resources are deployed
		// After integrating, removing only the generation pom makes integration needed again, so
		// the check covers poms as well as jars.
		MavenIntegration.integrate(repository);
		assertFalse(MavenIntegration.needsIntegration(repository));
		new File(repository, "com/mia/plugin/" + DEPLOYED[1]).delete();
		assertTrue(MavenIntegration.needsIntegration(repository));
	}

	@Test
	public void switchingOffRemovesThePluginsFromTheOldRepositoryOnceConfirmed() throws Exception {
		File old = folder.newFolder("old");
		// Integration is preset as already on in old, so switching it off has something to remove.
		store.setValue(MavenIntegrationPreferenceConstants.INTEGRATE_WITH_MAVEN, true);
		store.setValue(MavenIntegrationPreferenceConstants.MAVEN_REPOSITORY_LOC, old.getPath());
		createPage();
		MavenIntegration.integrate(old);
		choose(Messages.MavenIntegrationPreferencePage_NotIntegrated, old.getPath());
		// answers the confirmation with its default button, OK
		Display.getDefault().asyncExec(() -> {
			// The runnable runs while the modal dialog opened by performOk spins the event loop.
			// JFace stores each window as its shell's data, which is how the dialog is found.
			for (Shell each : Display.getDefault().getShells()) {
				if (each.getData() instanceof MessageDialog) {
					each.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			}
		});

		assertTrue(page.performOk());

		// Both version directories are deleted, not just their files.
		assertFalse(new File(old, "com/mia/plugin/generation/4.0").exists());
		assertFalse(new File(old, "com/mia/plugin/transformation/4.0").exists());
		assertFalse(store.getBoolean(MavenIntegrationPreferenceConstants.INTEGRATE_WITH_MAVEN));
	}
}
