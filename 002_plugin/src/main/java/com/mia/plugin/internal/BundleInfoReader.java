package com.mia.plugin.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.sisu.equinox.launching.BundleStartLevel;
import org.eclipse.sisu.equinox.launching.EquinoxInstallationDescription;
import org.eclipse.tycho.core.osgitools.DefaultArtifactKey;

/**
 * Allows to gather informations about the Mia-Studio installation bundles infos
 * and registers them to an {@link EquinoxInstallationDescription}.
 * 
 */
public class BundleInfoReader {

	private static final int DEFAULT_START_LEVEL = -1;
	private final EquinoxInstallationDescription fPlatform;
	private final File fInstallDir;

	public BundleInfoReader(final File miaStudioDirectory,
			final EquinoxInstallationDescription description) {
		fInstallDir = miaStudioDirectory;
		fPlatform = description;
	}

	/**
	 * Reads the bundles info file to register each bundles to the
	 * EquinoxInstallationDescription within the launcher parameters
	 * 
	 * @throws IOException
	 *             if the bundles info file is missing or cannot be read
	 */
	public void parse() throws IOException {

		File bundlesInfo = new File(fInstallDir,
				"configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"); //$NON-NLS-1$

		if (!bundlesInfo.isFile()) {
			throw new IOException(
					"Invalid Mia-Studio installation direction bundles informations cannot be found.\nNo such file " //$NON-NLS-1$
							+ bundlesInfo);
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(bundlesInfo)));

		try {

			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				String[] infos = line.split(","); //$NON-NLS-1$
				// Only lines with exactly five comma-separated fields are registered; other lines
				// are skipped silently. Since split drops trailing empty fields, "a,1.0,p.jar,4,"
				// yields four fields and is skipped too.
				if (infos.length == 5) {
					registerBundle(infos);
				}

			}

		} finally {
			reader.close();

		}

	}

	/**
	 * Add the newly found bundles to the EquinoxInstallationDescription
	 * 
	 * @param infos
	 *            symbolic name, version, location, start level and auto-start
	 *            flag of the bundle
	 */
	private void registerBundle(String[] infos) {

		final String bundleSymbolicName = infos[0];
		final String bundleVersion = infos[1];
		final File bundleFile = new File(fInstallDir, infos[2]);
		// A non-numeric start level throws NumberFormatException and aborts the parse, and the
		// finally block still closes the reader.
		final int startLevel = Integer.valueOf(infos[3].trim());
		// Anything but "true", ignoring case, reads as false.
		final boolean autoStart = Boolean.valueOf(infos[4].trim());

		fPlatform.addBundle(new DefaultArtifactKey("eclipse-plugin", //$NON-NLS-1$
				bundleSymbolicName, bundleVersion), bundleFile);
		// A start level of -1 keeps the bundle registered but adds no start level entry for it.
		if (DEFAULT_START_LEVEL != startLevel) {
			fPlatform.addBundleStartLevel(new BundleStartLevel(bundleSymbolicName,
					startLevel, autoStart));
		}

	}

}
