/*
 * Runs real mvn processes in the example project and checks the command lines the generation and
 * transformation plug-ins pass to the application they launch. It does this by parsing the
 * argument lines that application prints. An install runs once before all tests. Each test invokes
 * goals by full coordinates, with an @ suffix choosing an execution, and checks the exit code. The
 * example and osgi.java.profile system properties are required, and mvn must be on the PATH.
 */
package com.mia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the goals of both plug-ins through Maven on the example project and reads what the
 * stand-in Mia-Studio applications print.
 */
public class ExampleGoalsTest {

	/**
	 * Expected paths are compared as strings, so the property is normalized first.
	 */
	private static final File EXAMPLE = Paths.get(System.getProperty("example")).normalize().toFile();
	/**
	 * getPath keeps the "..", so the expected install path contains it unresolved.
	 */
	private static final String INSTALLATION = new File(EXAMPLE, "../stubs/mia-studio/target/mia-studio").getPath();
	private static final String GENERATE = "com.mia.plugin:generation:4.0:generate-platform-code";
	private static final String EXEC = "com.mia.plugin:transformation:4.0:exec";
	/**
	 * Every argument the launched application receives is printed on its own line after this
	 * prefix.
	 */
	private static final String ARGUMENT = "Mia-Studio stand-in: argument ";

	/** Runs Maven on the example, checks its exit code and returns its output. */
	private static String mvn(int expectedExitCode, String... goals) throws IOException, InterruptedException {
		// -B keeps Maven non-interactive, and the OSGi Java profile is passed on from this JVM.
		List<String> command = new ArrayList<String>(Arrays.asList("mvn", "-B",
				"-Dosgi.java.profile=" + System.getProperty("osgi.java.profile")));
		command.addAll(Arrays.asList(goals));
		// Stderr is merged into the output so build errors reach the returned text. The output is
		// read fully before waitFor, so the child cannot block on a full pipe.
		Process process = new ProcessBuilder(command).directory(EXAMPLE).redirectErrorStream(true).start();
		String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The whole log is the failure message.
		assertEquals(text, expectedExitCode, process.waitFor());
		return text;
	}

	/** The arguments that the stand-in printed, one "-option value" pair per entry. */
	private static List<String> arguments(String log) {
		List<String> result = new ArrayList<String>();
		// For example, argument lines "-install" then "/x" become the entry "-install /x". The
		// first printed argument must begin with "-", since a value with no option before it would
		// index -1.
		for (String line : log.split("\n")) {
			if (line.startsWith(ARGUMENT)) {
				String argument = line.substring(ARGUMENT.length());
				if (argument.startsWith("-")) {
					result.add(argument);
				} else {
					result.set(result.size() - 1, result.get(result.size() - 1) + " " + argument);
				}
			}
		}
		return result;
	}

	@BeforeClass
	public static void installExample() throws Exception {
		// the p2 branch of exec resolves the transformation project from the local repository
		mvn(0, "install");
	}

	@Test
	public void generatePlatformCodeOnEachPlatform() throws Exception {
		String installation = mvn(0, GENERATE + "@installation");
		List<String> arguments = arguments(installation);
		assertTrue(installation, installation.contains(
				"application com.mia.studio.generation.core.compile.application.PackageCodeGenerator"));
		// containsAll ignores order and any extra arguments.
		assertTrue(arguments.toString(), arguments.containsAll(Arrays.asList("-install " + INSTALLATION,
				"-configuration " + INSTALLATION + "/configuration",
				"-data " + new File(EXAMPLE, "target/plugin-generated/data"), "-miaProject " + EXAMPLE,
				// the configured licences directory does not exist: the installation's one is used
				"-mia.lm.directory " + INSTALLATION + "/licenses")));

		// the project's own target platform and its Require-Bundle entries, then the update sites
		for (String goal : new String[] { GENERATE, GENERATE + "@update-site" }) {
			arguments = arguments(mvn(0, goal));
			// The licences path is expected with "target/.." unresolved.
			assertTrue(arguments.toString(), arguments.containsAll(Arrays.asList(
					"-install " + new File(EXAMPLE, "target/plugin-generated"), "-miaProject " + EXAMPLE,
					"-mia.lm.directory " + new File(EXAMPLE, "target/../network-profile/studio-licenses"))));
		}
	}

	@Test
	public void execRunsEachTransformationInPomOrder() throws Exception {
		// Both transformations are expected in pom order, copy then check, with #n giving the
		// parameter index.
		List<String> expected = Arrays.asList("-application com.mia.studio.transformation.application.silent",
				"-project com.mia.example.scenarios", "-scenario copy", "-read#0.uri models/library.uml",
				"-write#1.uri target/library-copy.xmi", "-write#1.format xmi", "-overwrite true",
				"-application com.mia.studio.transformation.application.silent",
				"-project com.mia.example.scenarios", "-scenario check", "-write#0.uri target/library-copy.xmi");
		for (String goal : new String[] { EXEC + "@installation", EXEC }) {
			List<String> arguments = arguments(mvn(0, goal));
			// Location options differ between the two runs, so they are dropped and the rest is
			// compared in order.
			arguments.removeIf(argument -> argument.matches("-(install|configuration|data|mia\\.lm\\.directory) .*"));
			assertEquals(expected, arguments);
		}
	}

	@Test
	public void execRefusesAConfigurationMistake() throws Exception {
		// Exit code 1 is Maven's build failure; the log must also carry the validation message.
		assertTrue(mvn(1, EXEC + "@wrong-direction")
				.contains("Invalid model direction, expecting one of [IN, OUT, INOUT] got in"));
		assertTrue(mvn(1, EXEC + "@missing-model").contains("No model has been specified for parameter 1"));
	}

	@Test
	public void skipLaunchesNothing() throws Exception {
		// Both skip executions run in one invocation, and any launch would print lines with the
		// application's prefix.
		String log = mvn(0, EXEC + "@skip", GENERATE + "@skip");
		assertFalse(log, log.contains("Mia-Studio stand-in"));
	}
}
