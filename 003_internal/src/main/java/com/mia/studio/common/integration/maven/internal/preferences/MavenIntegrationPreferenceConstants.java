package com.mia.studio.common.integration.maven.internal.preferences;

/**
 * <b><i>Interface Description</i></b>: These are the preference constants for
 * the maven integration plug-in.
 */
public interface MavenIntegrationPreferenceConstants {
	/**
	 * Preference key for the location of the maven repository
	 */
	String MAVEN_REPOSITORY_LOC = "mavenRepository"; //$NON-NLS-1$
	/**
	 * Preference key for the maven integration
	 */
	String INTEGRATE_WITH_MAVEN = "integrateWithMaven"; //$NON-NLS-1$
}
