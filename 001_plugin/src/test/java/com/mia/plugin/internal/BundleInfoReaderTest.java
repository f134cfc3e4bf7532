/*
 * Checks that BundleInfoReader loads an installation's simpleconfigurator bundles.info into a
 * DefaultEquinoxInstallationDescription, and that it throws an IOException when the file is
 * absent.
 */
package com.mia.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.sisu.equinox.launching.BundleStartLevel;
import org.eclipse.sisu.equinox.launching.DefaultEquinoxInstallationDescription;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleInfoReaderTest {

	@Rule
	public TemporaryFolder installation = new TemporaryFolder();

	@Test
	public void registersFiveFieldLinesWithTheirExplicitStartLevels() throws IOException {
		File bundlesInfo = new File(installation.getRoot(),
				"configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
		// The temporary root starts empty, and Files.write does not create missing parent
		// directories.
		bundlesInfo.getParentFile().mkdirs();
		// After the header, the four entries cover a start level of -1, a padded level with an
		// upper-case flag, a false flag and an empty last field.
		Files.write(bundlesInfo.toPath(), Arrays.asList("#version=1",
				"org.eclipse.core.jobs,3.5.300,plugins/jobs.jar,-1,true",
				"org.eclipse.equinox.common,3.6.200,plugins/common.jar, 2 , TRUE",
				"org.eclipse.core.runtime,3.9.0,plugins/runtime.jar,4,false",
				"trailing.empty,1.0.0,plugins/t.jar,4,"), StandardCharsets.UTF_8);
		DefaultEquinoxInstallationDescription description = new DefaultEquinoxInstallationDescription();

		new BundleInfoReader(installation.getRoot(), description).parse();

		// There are four entry lines, but only three bundles are expected.
		assertEquals(3, description.getBundles().size());
		// Locations are resolved against the installation root.
		assertEquals(new File(installation.getRoot(), "plugins/common.jar"),
				description.getBundle("org.eclipse.equinox.common", "3.6.200").getLocation());
		// A start level of -1 leaves no start-level entry.
		assertFalse(description.getBundleStartLevel().containsKey("org.eclipse.core.jobs"));
		BundleStartLevel common = description.getBundleStartLevel().get("org.eclipse.equinox.common");
		// The expected values show that the fields are trimmed and the flag is read
		// case-insensitively.
		assertEquals(2, common.getLevel());
		assertTrue(common.isAutoStart());
		assertFalse(description.getBundleStartLevel().get("org.eclipse.core.runtime").isAutoStart());
	}

	/**
	 * The root holds no configuration directory, so parse has nothing to read.
	 */
	@Test(expected = IOException.class)
	public void refusesAnInstallationWithoutBundlesInfo() throws IOException {
		new BundleInfoReader(installation.getRoot(), new DefaultEquinoxInstallationDescription()).parse();
	}
}
