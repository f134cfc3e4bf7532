/*
 * Reads the simpleconfigurator bundles.info file of an installation directory and registers each
 * listed bundle in the given Equinox installation description. parse opens the file and passes
 * each five-field line to registerBundle, which adds the bundle and, for levels other than -1, a
 * start-level entry.
 */
package com.mia.plugin.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.sisu.equinox.launching.BundleStartLevel;
import org.eclipse.sisu.equinox.launching.EquinoxInstallationDescription;
import org.eclipse.tycho.core.osgitools.DefaultArtifactKey;

public class BundleInfoReader {

    /**
     * A start level of -1 means no explicit start-level entry is recorded for that bundle.
     */
    private static final int DEFAULT_START_LEVEL = -1;

    private final File fInstallDir;

    private final EquinoxInstallationDescription fPlatform;

    public BundleInfoReader(File miaStudioDirectory, EquinoxInstallationDescription description) {
        fInstallDir = miaStudioDirectory;
        fPlatform = description;
    }

    public void parse() throws IOException {
        File bundlesInfo = new File(fInstallDir, "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
        if (!bundlesInfo.isFile()) {
            throw new IOException("Invalid Mia-Studio installation direction bundles informations cannot be found.\nNo such file " + bundlesInfo);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(bundlesInfo)));
        try {
            String line = reader.readLine();
            while (line != null) {
                // name,version,location,startLevel,autoStart
                String[] infos = line.split(",");
                // Lines with any other field count are skipped without error.
                if (infos.length == 5) {
                    registerBundle(infos);
                }
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }
    }

    private void registerBundle(String[] infos) {
        String bundleSymbolicName = infos[0];
        String bundleVersion = infos[1];
        // The location is taken relative to the install directory, so "plugins/a.jar" becomes
        // installDir/plugins/a.jar.
        File bundleFile = new File(fInstallDir, infos[2]);
        // A non-numeric level throws NumberFormatException and aborts parse; autoStart is false
        // unless the field reads "true", ignoring case.
        int startLevel = Integer.valueOf(infos[3].trim());
        boolean autoStart = Boolean.valueOf(infos[4].trim());

        this.fPlatform.addBundle(new DefaultArtifactKey("eclipse-plugin", bundleSymbolicName, bundleVersion), bundleFile);

        if (DEFAULT_START_LEVEL != startLevel) {
            this.fPlatform.addBundleStartLevel(new BundleStartLevel(bundleSymbolicName, startLevel, autoStart));
        }
    }
}
