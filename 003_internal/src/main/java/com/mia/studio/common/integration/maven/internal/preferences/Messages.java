/*
 * Holds the localized texts of the maven integration preference page: the static block has NLS
 * fill each public static String field from the properties bundle named below, matching field
 * names to keys.
 */
package com.mia.studio.common.integration.maven.internal.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.mia.studio.common.integration.maven.internal.preferences.messages";//$NON-NLS-1$

	public static String MavenIntegrationPreferencePage_DeploymentError;

	public static String MavenIntegrationPreferencePage_GroupTitle;

	public static String MavenIntegrationPreferencePage_Integrated;

	public static String MavenIntegrationPreferencePage_InvalidRepository;

	public static String MavenIntegrationPreferencePage_MavenRepository;

	public static String MavenIntegrationPreferencePage_NotIntegrated;

	public static String MavenIntegrationPreferencePage_PageDescription;

	/**
	 * Tooltip of the browse button.
	 */
	public static String MavenIntegrationPreferencePage_SelectARepository;

	/**
	 * Title of the directory dialog opened by that button.
	 */
	public static String MavenIntegrationPreferencePage_SelectionARepository;
	
	public static String MavenIntegrationPreferencePage_UnintegrationConfirmationMessage;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is only used through its static fields.
	 */
	private Messages() {
	}
}
