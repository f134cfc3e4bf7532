package com.mia.plugin;

import com.mia.plugin.internal.BundleInfoReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.toolchain.Toolchain;
import org.apache.maven.toolchain.ToolchainManager;
import org.codehaus.plexus.logging.Logger;
import org.codehaus.plexus.util.FileUtils;
import org.eclipse.sisu.equinox.EquinoxServiceFactory;
import org.eclipse.sisu.equinox.launching.DefaultEquinoxInstallationDescription;
import org.eclipse.sisu.equinox.launching.EquinoxInstallation;
import org.eclipse.sisu.equinox.launching.EquinoxInstallationDescription;
import org.eclipse.sisu.equinox.launching.EquinoxInstallationFactory;
import org.eclipse.sisu.equinox.launching.EquinoxLauncher;
import org.eclipse.sisu.equinox.launching.internal.EquinoxLaunchConfiguration;
import org.eclipse.tycho.ArtifactDescriptor;
import org.eclipse.tycho.ReactorProject;
import org.eclipse.tycho.artifacts.DependencyArtifacts;
import org.eclipse.tycho.artifacts.TargetPlatform;
import org.eclipse.tycho.core.DependencyResolverConfiguration;
import org.eclipse.tycho.core.TargetPlatformResolver;
import org.eclipse.tycho.core.ee.shared.ExecutionEnvironmentConfigurationStub;
import org.eclipse.tycho.core.osgitools.DefaultArtifactKey;
import org.eclipse.tycho.core.osgitools.DefaultReactorProject;
import org.eclipse.tycho.core.resolver.DefaultTargetPlatformResolverFactory;
import org.eclipse.tycho.core.resolver.shared.MavenRepositoryLocation;
import org.eclipse.tycho.core.resolver.shared.OptionalResolutionAction;
import org.eclipse.tycho.launching.LaunchConfiguration;
import org.eclipse.tycho.osgi.adapters.MavenLoggerAdapter;
import org.eclipse.tycho.p2.resolver.facade.P2ResolutionResult;
import org.eclipse.tycho.p2.resolver.facade.P2Resolver;
import org.eclipse.tycho.p2.resolver.facade.P2ResolverFactory;
import org.eclipse.tycho.p2.target.facade.TargetPlatformConfigurationStub;
import org.eclipse.tycho.plugins.p2.extras.Repository;

/**
 *
 * This mojo is used to quickly generate a Mia-Studio package.
 * It is generally used to validate an application, however it takes much more time
 * that the plug-in generation (due to platform starting time)
 * 
 *
 * @description Instanciate Mia-Studio and generate code 
 * @phase generate-sources
 * @extendsplugin tycho-eclipserun-plugin
 * @parameter name="addDefaultDependencies" description="Set it to false if no default Mia-Studio plug-in is required" default-value="true"
 * @parameter name="environmentVariables" description="Environment variables to set before launching Mia-Studio"
 * @parameter name="work" description="The platform work directory" default-value="${project.build.directory}/plugin-generated"
 * @parameter name="miaLicensesDirectory" description="Mia-Studio license directory" default-value="${project.build.directory}/../network-profile/studio-licenses"
 * @parameter name="appArgLine" description="Application arguments that can be placed on the command line" default-value=""
 * @parameter name="miaStudioDirectory" description="Mia-Studio installation directory" default-value=""
 * @parameter name="skip" description="Skip execution of this Mia plugin" default-value="false"
 * @parameter name="useLocalArtifacts" description="Set to false to get the platform from the remote repository instead" default-value="true"
 * @parameter name="executionEnvironment" description="Used to build java project, can be bypassed with a toolchain" default-value=""
 * @parameter name="forkedProcessTimeoutInSeconds" description="Eclipse launcher timeout" default-value="300"
 * @parameter name="eclipseUpdateSite" description="Eclipse platform site" default-value=""
 * @parameter name="miaStudioUpdateSite" description="Mia-Studio platform site" default-value=""
 * @parameter name="vmargs" description="VM arg line, overrides tycho parameter" default-value=""
 * @mavenplugindependencies eclipse.platform, tycho-osgi-runtime, tycho.p2.resolver, mia-core-plugin, org.eclipse.equinox.launcher
 * @goal generate-platform-code
 *
 */
public class PackageBuilderMojo extends AbstractMojo {

	/**
	 * The platform work directory
	 *
	 * @parameter default-value="${project.build.directory}/plugin-generated"
	 */
	private File work;

	/**
	 * The maven project
	 *
	 * @parameter default-value="${project}"
	 * @required
	 * @readonly
	 */
	private MavenProject project;

	/**
	 * Framework dependencies
	 *
	 * @parameter
	 */
	private List<Dependency> dependencies = new ArrayList<Dependency>();
	/**
	 * Set it to false if no default Mia-Studio plug-in is required
	 *
	 * @parameter default-value="true"
	 */
	private boolean addDefaultDependencies;

	/**
	 * Used to build java project, can be bypassed with a toolchain
	 *
	 * @parameter default-value=""
	 */
	private String executionEnvironment;

	/**
	 * Mia-Studio installation directory
	 *
	 * @parameter default-value=""
	 */
	private String miaStudioDirectory;

	/**
	 * Additional p2 repositories of the platform
	 *
	 * @parameter
	 */
	private List<Repository> repositories;

	/**
	 * The maven session
	 *
	 * @parameter default-value="${session}"
	 * @required
	 * @readonly
	 */
	private MavenSession session;

	/**
	 * VM arg line, overrides tycho parameter
	 *
	 * @parameter default-value=""
	 */
	private String vmargs;

	/**
	 * Skip execution of this Mia plugin
	 *
	 * @parameter default-value="false"
	 */
	private boolean skip;
	/**
	 * Set to false to get the platform from the remote repository instead
	 *
	 * @parameter default-value="true"
	 */
	private boolean useLocalArtifacts;

	/**
	 * Eclipse launcher timeout
	 *
	 * @parameter default-value="300"
	 */
	private int forkedProcessTimeoutInSeconds;

	/**
	 * Environment variables to set before launching Mia-Studio
	 *
	 * @parameter
	 */
	private Map<String, String> environmentVariables;

	/**
	 * Eclipse platform site
	 *
	 * @parameter default-value=""
	 */
	private String eclipseUpdateSite;
	/**
	 * Mia-Studio platform site
	 *
	 * @parameter default-value=""
	 */
	private String miaStudioUpdateSite;

	/**
	 * Mia-Studio license directory
	 *
	 * @parameter default-value="${project.build.directory}/../network-profile/studio-licenses"
	 */
	private String miaLicensesDirectory;

	/**
	 * Application arguments that can be placed on the command line
	 *
	 * @parameter default-value=""
	 */
	private String appArgLine;

	/**
	 * Installation factory
	 *
	 * @component
	 */
	private EquinoxInstallationFactory installationFactory;

	/**
	 * Equinox launcher
	 *
	 * @component
	 */
	private EquinoxLauncher launcher;

	/**
	 * The tool chain manager
	 *
	 * @component
	 */
	private ToolchainManager toolchainManager;

	/**
	 * Embedded Equinox services
	 *
	 * @component
	 */
	private EquinoxServiceFactory equinox;

	/**
	 * The maven logger
	 *
	 * @component
	 */
	private Logger logger;

	/**
	 * Target platform resolver of the project
	 *
	 * @component role="org.eclipse.tycho.core.resolver.DefaultTargetPlatformResolverFactory"
	 */
	private DefaultTargetPlatformResolverFactory targetPlatformResolverLocator;

	/** @see org.apache.maven.plugin.AbstractMojo#execute() */
	@SuppressWarnings("boxing")
	public void execute() throws MojoExecutionException, MojoFailureException {
		// When skip is set, nothing is resolved or launched.
		if (skip) {
			getLog().debug("skipping mojo execution");
			return;
		}

		EquinoxInstallation runtime = createEclipseInstallation();
		runGeneration(runtime);
	}

	private void runGeneration(EquinoxInstallation runtime) throws MojoExecutionException {
		try {
			// Must match the "-data" argument built in createCommandLine, otherwise the wrong
			// workspace is wiped.
			File workspace = new File(work, "data").getAbsoluteFile();
			// Deleted before every run so each generation starts from an empty workspace.
			FileUtils.deleteDirectory(workspace); // remove workspace for new run

			LaunchConfiguration cli = createCommandLine(runtime);
			getLog().info("Expected eclipse log file: " + new File(workspace, ".metadata/.log").getCanonicalPath());

			// Blocks for at most forkedProcessTimeoutInSeconds. Any non-zero exit code fails the
			// build.
			int returnCode = launcher.execute(cli, this.forkedProcessTimeoutInSeconds);
			if (returnCode != 0) {
				throw new MojoExecutionException("Error while executing the generation (return code: " + returnCode
						+ ")");
			}

		} catch (Exception e) {
			// Also catches the exception thrown above, so the return-code message ends up as the
			// cause.
			throw new MojoExecutionException("Error while executing platform", e);
		}
	}

	/**
	 * Only the artifact id and type are set. Group and version stay unset.
	 */
	private static Dependency newBundleDependency(String bundleId) {
		Dependency dependency = new Dependency();
		dependency.setArtifactId(bundleId);
		dependency.setType("eclipse-plugin");
		return dependency;
	}

	/**
	 * Returns a new mutable list on each call, because callers append to it.
	 */
	private static List<Dependency> getDefaultDependencies() {
		ArrayList<Dependency> result = new ArrayList<Dependency>();
		result.add(newBundleDependency("org.eclipse.osgi"));
		result.add(newBundleDependency("org.eclipse.equinox.launcher"));
		result.add(newBundleDependency("org.eclipse.core.runtime"));
		result.add(newBundleDependency("com.mia.studio.generation.core.compile.application"));
		result.add(newBundleDependency("com.mia.studio.plugins.common"));
		return result;
	}

	private void configureTargetPlatform(TargetPlatformConfigurationStub tpConfiguration) throws URISyntaxException {
		boolean hasMiaStudio = false;
		boolean hasEclipse = false;

		if (this.repositories != null) {
			for (Repository repository : this.repositories) {
				tpConfiguration.addP2Repository(new MavenRepositoryLocation(repository.getId(), repository
						.getLocation()));

				// Check if we must forcibly add our update site
				if (repository.getLocation().toString().equals(miaStudioUpdateSite)) {
					hasMiaStudio = true;
				}

				if (repository.getLocation().toString().equals(eclipseUpdateSite)) {
					hasEclipse = true;
				}
			}
		}

		File installDir = null;
		if (miaStudioDirectory != null && miaStudioDirectory.length() > 0) {
			installDir = new File(miaStudioDirectory);
			if (!installDir.isDirectory()) {
				getLog().warn("Invalid Mia-Studio installation directory : " + miaStudioDirectory);
			}
		}

		// The default update sites are added only when no usable installation directory exists. A
		// site already listed in repositories is not added twice.
		if (installDir == null || !installDir.isDirectory()) {
			if (!hasMiaStudio) {
				// We must have a default site to provide mandatory plugins
				getLog().debug("Adding mia repository " + miaStudioUpdateSite);
				tpConfiguration.addP2Repository(new MavenRepositoryLocation(miaStudioUpdateSite, new URI(
						miaStudioUpdateSite)));
			}

			if (!hasEclipse) {
				// We must have a default site to provide mandatory plugins
				getLog().debug("Adding eclipse repository " + eclipseUpdateSite);
				tpConfiguration.addP2Repository(new MavenRepositoryLocation(eclipseUpdateSite, new URI(eclipseUpdateSite)));
			}
		}
	}

	private void configurePluginDependencies(P2Resolver resolver) {
		if (dependencies != null) {
			for (Dependency dependency : dependencies) {
				resolver.addDependency(dependency.getType(), dependency.getArtifactId(), dependency.getVersion());
			}
		}

		// Only a null directory enables the default bundles, and only when addDefaultDependencies
		// is set or no dependencies were configured. An empty string counts as non-null here.
		if (miaStudioDirectory == null && (addDefaultDependencies || dependencies == null || dependencies.isEmpty())) {
			for (Dependency dependency : getDefaultDependencies()) {
				resolver.addDependency(dependency.getType(), dependency.getArtifactId(), dependency.getVersion());
			}
		}
	}

	private EquinoxInstallation createEclipseInstallation() throws MojoExecutionException {

		System.setProperty("org.osgi.framework.vendor", "");

		EquinoxInstallationDescription installationDesc = new DefaultEquinoxInstallationDescription();

		// Only null selects resolution. Any non-null value, empty included, is treated as an
		// installation directory whose bundle list is parsed.
		if (this.miaStudioDirectory == null) {
			if (this.useLocalArtifacts) {
				List<ReactorProject> reactorProjects = DefaultReactorProject.adapt(this.session);

				TargetPlatformResolver platformResolver = targetPlatformResolverLocator
						.lookupPlatformResolver(this.project);

				// In this branch the default bundles are always required and
				// addDefaultDependencies is not consulted. The list is captured by the resolver
				// configuration below, so anything added to deps after this point is still seen as
				// an extra requirement.
				final List<Dependency> deps = getDefaultDependencies();
				if (this.dependencies != null) {
					deps.addAll(this.dependencies);
				}

				// Must run before resolveDependencies so the project's own Require-Bundle entries
				// become extra requirements as well.
				addManifestDependencies(deps);

				TargetPlatform targetPlatform = platformResolver.computeTargetPlatform(this.session, this.project,
						reactorProjects, false);

				DependencyResolverConfiguration resolverConfiguration = new DependencyResolverConfiguration() {

					public OptionalResolutionAction getOptionalResolutionAction() {
						// Optional requirements are resolved as mandatory, so a missing optional
						// bundle fails resolution.
						return OptionalResolutionAction.REQUIRE;
					}

					public List<Dependency> getExtraRequirements() {

						return deps;
					}
				};

				DependencyArtifacts runtimeArtifacts = platformResolver.resolveDependencies(this.session,
						this.project, targetPlatform, reactorProjects, resolverConfiguration);

				for (ArtifactDescriptor artifact : runtimeArtifacts.getArtifacts("eclipse-plugin")) {
					installationDesc.addBundle(artifact);
				}

			} else {
				P2ResolverFactory resolverFactory = equinox.getService(P2ResolverFactory.class);

				TargetPlatformConfigurationStub tpConfiguration = new TargetPlatformConfigurationStub();
				tpConfiguration.setForceIgnoreLocalArtifacts(false);

				try {
					configureTargetPlatform(tpConfiguration);
				} catch (URISyntaxException e) {
					throw new MojoExecutionException(e.getMessage(), e);
				}

				TargetPlatform targetPlatform = resolverFactory.getTargetPlatformFactory().createTargetPlatform(
						tpConfiguration, new ExecutionEnvironmentConfigurationStub(this.executionEnvironment), null,
						null);

				P2Resolver resolver = resolverFactory.createResolver(new MavenLoggerAdapter(this.logger, false));

				configurePluginDependencies(resolver);

				for (P2ResolutionResult result : resolver.resolveDependencies(targetPlatform, null)) {
					for (P2ResolutionResult.Entry entry : result.getArtifacts()) {
						// Only bundles are installed into the runtime. Other artifact types in the
						// result are ignored.
						if ("eclipse-plugin".equals(entry.getType())) {
							installationDesc.addBundle(new DefaultArtifactKey("eclipse-plugin", entry
									.getId(), entry.getVersion()), entry.getLocation());
						}
					}
				}
			}
		} else {// Use local installation directory
			File installDir = new File(this.miaStudioDirectory);
			if (!installDir.isDirectory()) {
				throw new MojoExecutionException("Invalid Mia-Studio installation directory : " + installDir);
			}

			try {
				new BundleInfoReader(installDir, installationDesc).parse();
			} catch (IOException ex) {
				throw new MojoExecutionException(ex.getMessage(), ex);
			}
		}

		// The installation is created under work, which also holds the "data" workspace and the
		// fallback "configuration" directory.
		return installationFactory.createInstallation(installationDesc, this.work);
	}

	/**
	 * Add require bundles defined into META-INF/MANIFEST.MF
	 */
	private void addManifestDependencies(List<Dependency> deps) throws MojoExecutionException {
		File manifestFile = new File(this.project.getBasedir(), "META-INF/MANIFEST.MF");
		// Without a manifest file no bundles are added and no warning is logged.
		if (manifestFile.isFile()) {
			try {
				InputStream manifestStream = new FileInputStream(manifestFile);
				Manifest manifest;
				try {
					manifest = new Manifest(manifestStream);
				} finally {
					manifestStream.close();
				}

				String requireBundle = manifest.getMainAttributes().getValue("Require-Bundle");

				// A missing or blank header only warns. deps keeps the defaults and configured
				// dependencies.
				if (requireBundle == null || requireBundle.matches("\\s*")) {
					getLog().warn("No require bundle listed into " + project.getArtifactId());
					return;
				}

				// Splits on commas and the whitespace around them, for example
				// "a.b;bundle-version=\"1.0\" , c.d" gives "a.b;bundle-version=\"1.0\"" and "c.d".
				String[] bundles = requireBundle.split("\\s*,\\s*");

				for (String bundle : bundles) {
					// Attributes and directives after the first ';' are dropped, so
					// "a.b;resolution:=optional" adds "a.b" as a plain dependency. A ';' at index
					// 0 leaves the entry whole.
					int semicolon = bundle.indexOf(";");
					String symbolicName = null;

					if (semicolon > 0) {
						symbolicName = bundle.substring(0, semicolon);
					} else {
						symbolicName = bundle;
					}

					deps.add(newBundleDependency(symbolicName));
				}

			} catch (Exception ex) {
				throw new MojoExecutionException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * The directory containing Mia-Studio licenses
	 * 
	 * @return The directory containing mia studio licenses
	 */
	private File getMiaStudioLicensesDirectory() {
		File licDir = null;

		if (this.miaLicensesDirectory != null) {
			licDir = new File(this.miaLicensesDirectory);
		}

		// The configured directory wins only if it exists. Otherwise the installation's "licenses"
		// subdirectory is used without checking it. If neither applies, the configured path is
		// returned even when it is not a directory.
		if ((licDir == null || !licDir.isDirectory()) && this.miaStudioDirectory != null
				&& miaStudioDirectory.length() > 0) {
			licDir = new File(miaStudioDirectory, "licenses");
		}

		return licDir;
	}

	LaunchConfiguration createCommandLine(EquinoxInstallation runtime) {
		EquinoxLaunchConfiguration cli = new EquinoxLaunchConfiguration(runtime);

		String executable = null;
		Toolchain tc = getToolchain();
		if (tc != null) {
			getLog().info("Toolchain in tycho-eclipserun-plugin: " + tc);
			executable = tc.findTool("java");
		}

		// Stays null when no jdk toolchain is in the build context.
		cli.setJvmExecutable(executable);
		cli.setWorkingDirectory(this.project.getBasedir());

		if (vmargs != null && vmargs.length() > 0) {
			cli.addVMArguments(false, vmargs);
		}

		File installDir = null;
		File configDir = null;
		// An installation directory that does not exist falls back to the runtime location, just
		// as an unset one does.
		if (this.miaStudioDirectory != null && miaStudioDirectory.length() > 0) {
			installDir = new File(this.miaStudioDirectory);
			if (!installDir.isDirectory()) {
				installDir = runtime.getLocation();
			} else {
				// Use fixed configuration directory
				configDir = new File(installDir, "configuration");
			}
		} else {
			installDir = runtime.getLocation();
		}

		// The installation's own configuration directory is used only when it exists. Otherwise a
		// per-build one under work is used.
		if (configDir == null || !configDir.isDirectory()) {
			configDir = new File(this.work, "configuration");
		}

		// Paths and project values are added with escape set to true. The application id, the link
		// flag and appArgLine use false.
		addProgramArgs(true, cli, "-install", installDir.getAbsolutePath());
		addProgramArgs(true, cli, "-configuration", configDir.getAbsolutePath());
		addProgramArgs(true, cli, "-data", new File(work, "data").getAbsolutePath());
		addProgramArgs(false, cli, "-application",
				"com.mia.studio.generation.core.compile.application.PackageCodeGenerator");
		addProgramArgs(false, cli, "-ignoreLinkIssues", "true");
		addProgramArgs(true, cli, "-miaProject", project.getBasedir().getAbsolutePath());

		// appArgLine is passed through as a single string.
		if (this.appArgLine != null && this.appArgLine.length() > 0) {
			addProgramArgs(false, cli, this.appArgLine);
		}

		File licensesDir = getMiaStudioLicensesDirectory();
		// When no licenses directory is found, the licenses option is left out entirely.
		if (licensesDir != null) {
			addProgramArgs(true, cli, "-mia.lm.directory", licensesDir.getAbsolutePath());
		}

		if (environmentVariables != null) {
			cli.addEnvironmentVariables(environmentVariables);
		}

		return cli;
	}

	/**
	 * A null array or a null element is skipped, so an optional value can be passed without a
	 * check.
	 */
	private static void addProgramArgs(boolean escape, EquinoxLaunchConfiguration cli, String... arguments) {
		if (arguments != null) {
			for (String argument : arguments) {
				if (argument != null) {
					cli.addProgramArguments(escape, argument);
				}
			}
		}
	}

	/**
	 * Returns null when no toolchain manager is injected or no jdk toolchain was selected for this
	 * session.
	 */
	private Toolchain getToolchain() {
		Toolchain tc = null;
		if (toolchainManager != null) {
			tc = toolchainManager.getToolchainFromBuildContext("jdk", session);
		}
		return tc;
	}
}
