package com.mia.studio.common.integration.maven.internal;

import com.mia.studio.common.core.internal.utils.IFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.osgi.framework.Bundle;

/**
 * <b><i>Class Description</i></b>: This class is the main integration class
 */
public class MavenIntegration {
	public static final String PLUGIN_VERSION = "4.0"; //$NON-NLS-1$
	public static final String GENERATION = "generation"; //$NON-NLS-1$
	public static final String TRANSFORMATION = "transformation";//$NON-NLS-1$
	public static final String GROUP_DIRECTORY = "com/mia/plugin";//$NON-NLS-1$
	private static final String RESOURCES_LOC = "resources";//$NON-NLS-1$
	private static final int BUFFER_SIZE = 512;

	/**
	 * Remove this plug-in from the maven repository
	 * 
	 * @param repo
	 *            The maven repository from where we should remove this plugin
	 */
	public static void removeIntegration(File repo) {
		// Deletes the whole version directory, which holds both the jar and the pom written by
		// deploy; the group and artifact directories stay.
		File target = new File(repo, GROUP_DIRECTORY + "/" + GENERATION + "/" + PLUGIN_VERSION);//$NON-NLS-1$//$NON-NLS-2$
		if (target.isDirectory()) {
			IFileUtils.deleteDirectory(target);
		}
		target = new File(repo, GROUP_DIRECTORY + "/" + TRANSFORMATION + "/" + PLUGIN_VERSION);//$NON-NLS-1$//$NON-NLS-2$
		if (target.isDirectory()) {
			IFileUtils.deleteDirectory(target);
		}
	}

	/**
	 * Integrates the maven plug-in jar and pom in the maven repository
	 * 
	 * @param repo
	 *            The maven repository that will get the maven jar and pom
	 */
	public static void integrate(File repo) throws IOException {
		// Both artifacts share one group path and version. An IOException from the first deploy
		// stops the second.
		deploy(repo, GENERATION);
		deploy(repo, TRANSFORMATION);
	}

	/**
	 * Deploys the maven resources (jar and pom) in the given maven repository
	 * 
	 * @param repo
	 *            The maven repository to deploy the resources to
	 * @param artifactId
	 *            The ID of the artifact of part of the name of the jar files
	 * @throws IOException
	 *             In case of failure to copy the files
	 */
	private static void deploy(File repo, String artifactId) throws IOException {
		Bundle bundle = MavenIntegrationPlugin.getDefault().getBundle();
		// Entry paths are relative to the bundle root, for example "/resources/generation.jar".
		URL jarURL = bundle.getEntry("/" + RESOURCES_LOC + "/" + artifactId + ".jar");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		URL pomURL = bundle.getEntry("/" + RESOURCES_LOC + "/" + artifactId + ".pom");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		// Standard Maven layout of group path / artifactId / version / artifactId-version, e.g.
		// "com/mia/plugin/generation/4.0/generation-4.0.jar" under the repository root.
		File targetJar = new File(repo, MessageFormat.format("{0}/{1}/{2}/{1}-{2}.jar", GROUP_DIRECTORY, artifactId, PLUGIN_VERSION));//$NON-NLS-1$
		File targetPom = new File(repo, MessageFormat.format("{0}/{1}/{2}/{1}-{2}.pom", GROUP_DIRECTORY, artifactId, PLUGIN_VERSION));//$NON-NLS-1$
		copyURLToFile(jarURL, targetJar);
		copyURLToFile(pomURL, targetPom);
	}

	/**
	 * Counts as deployed only when both the jar and the pom exist as regular files, so a lone jar
	 * still needs integration.
	 */
	private static boolean isDeploy(File repo, String artifactId) {
		File targetJar = new File(repo, MessageFormat.format("{0}/{1}/{2}/{1}-{2}.jar", GROUP_DIRECTORY, artifactId, PLUGIN_VERSION));//$NON-NLS-1$
		File targetPom = new File(repo, MessageFormat.format("{0}/{1}/{2}/{1}-{2}.pom", GROUP_DIRECTORY, artifactId, PLUGIN_VERSION));//$NON-NLS-1$
		return targetJar.isFile() && targetPom.isFile();
	}

	/**
	 * Copy the content of the file located at the given URL to the given target file
	 * 
	 * @param url
	 *            The URL of the resource
	 * @param target
	 *            The target file to write the resource to
	 * @throws IOException
	 *             In case of failure to write of failure to get the input
	 *             stream
	 */
	private static void copyURLToFile(URL url, File target)
			throws IOException {
		BufferedInputStream istream = new BufferedInputStream(url.openStream());
		// Creates the version directory on first deployment; FileOutputStream cannot create
		// missing parent directories.
		target.getParentFile().mkdirs();
		FileOutputStream ostream = null;
		try {
			// Truncates any existing file, so redeploying overwrites the previous copy.
			ostream = new FileOutputStream(target);
			final byte[] bytes = new byte[BUFFER_SIZE];
			int read = istream.read(bytes);
			// A read into a non-empty buffer returns -1 at end of stream and otherwise at least
			// one byte, so the loop ends only at end of stream.
			while (read > 0) {
				ostream.write(bytes, 0, read);
				read = istream.read(bytes);
			}
			ostream.flush();
		} finally {
			istream.close();
			if (ostream != null) {
				ostream.close();
			}
		}
	}

	/**
	 * Returns <code>true</code> if the maven repository needs to be
	 * integrated.
	 * <p>
	 * It needs to be integrated if any of the found mia plug-in are not already
	 * deployed in the maven repository at the given location.
	 * </p>
	 * 
	 * @param repo
	 *            The root directory location of the maven repository
	 * @return <code>true</code> if the maven repository need to be
	 *         integrated
	 */
	public static boolean needsIntegration(File repo) {
		// True if either artifact is incomplete; integrate then rewrites both artifacts.
		return !isDeploy(repo, GENERATION) || !isDeploy(repo, TRANSFORMATION);
	}
}
