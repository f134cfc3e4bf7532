/*
 * Maven goal that assembles one Equinox runtime and then launches a silent transformation
 * application once for each configured TransformationConfig. The runtime comes either from
 * resolving bundles against p2 repositories (user repositories plus default update sites) or, when
 * miaStudioDirectory is set, from reading an existing installation directory. Each run validates
 * its parameters, deletes the shared workspace, builds a launch command line and executes it with
 * the configured timeout. A nonzero exit code fails the build. createEclipseInstallation must run
 * first, because the command line falls back to the installation's location for -install.
 */
package com.mia.plugin;

import com.mia.plugin.internal.BundleInfoReader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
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
import org.eclipse.tycho.artifacts.TargetPlatform;
import org.eclipse.tycho.core.ee.shared.ExecutionEnvironmentConfigurationStub;
import org.eclipse.tycho.core.osgitools.DefaultArtifactKey;
import org.eclipse.tycho.core.resolver.shared.MavenRepositoryLocation;
import org.eclipse.tycho.launching.LaunchConfiguration;
import org.eclipse.tycho.osgi.adapters.MavenLoggerAdapter;
import org.eclipse.tycho.p2.resolver.facade.P2ResolutionResult;
import org.eclipse.tycho.p2.resolver.facade.P2Resolver;
import org.eclipse.tycho.p2.resolver.facade.P2ResolverFactory;
import org.eclipse.tycho.p2.target.facade.TargetPlatformConfigurationStub;
import org.eclipse.tycho.plugins.p2.extras.Repository;

/**
 * Run mia transformation in silent mode
 * 
 */
@Mojo(name = "exec", requiresProject = true)
public class MiaTransformationSilentLauncherMojo extends AbstractMojo {


	/**
	 * The maven project.
	 *
	 * @parameter default-value="${project}"
	 * @required
	 * @readonly
	 */
	@Parameter(defaultValue = "${project}", required = true, readonly = true)
	private MavenProject project;


	/**
	 * Framework dependency
	 *
	 * @parameter
	 */
	@Parameter
	private List<Dependency> dependencies = new ArrayList<>();
	
	/**
	 * Control whether the default set of dependencies should be added to the configuration.  The default set of dependencies 
	 * consists of the application plugin 'com.mia.studio.transformation.application' and its transitive dependencies. 
	 * This might be useful to override versions of the transitive dependencies. 
	 *
     * @parameter default-value="false"
	 */
	@Parameter(defaultValue="false")
	private boolean addDefaultDependencies;

	/**
	 * 	Execution environment name for the launcher
	 *
     * @parameter default-value="JavaSE-1.7"
	 */
	@Parameter(defaultValue = "JavaSE-1.7")
	private String executionEnvironment;

	/**
	 * 	A list of additional repositories containing content that may be required at runtime.
     * 	Most dependencies are being resolved automatically, 
     *  but sometimes you need the IU syntax to access features not being packaged along with their plug-ins. 
	 *
     * @parameter
	 */
	@Parameter
	private List<Repository> repositories;
	
	/**
	 * MavenSession.
	 *
	 * @parameter default-value="${session}"
	 * @required
	 * @readonly
	 */
	@Parameter(defaultValue = "${session}",required = true, readonly = true)
	private MavenSession session;
	
	/**
	 *	VM arguments such as -Xmx1024m
	 * 
	 * @parameter default-value=""
	 */
	@Parameter(defaultValue="")
	private String vmargs;	

	/**
	 * An option to skip executing the plug-in (if set to <code>true</code>). 
	 * 
	 * @parameter default-value="false"
	 */
	@Parameter(defaultValue = "false")
	private boolean skip;	

	/**
	 * 	Controls the time (in seconds) after which the Eclipse process will be
	 * terminated. <br>
	 * <br>
	 * <i>Sometimes</i>, after the &lt;application> usually
	 * <code>org.eclipse.ant.core.antRunner</code> has run to completion, the
	 * Eclipse process does not terminate, e.g. due to un-killable background
	 * threads. But usually the build should continue. <br>
	 * <br>
	 * <i>If</i> set
	 * <ul>
	 * <li>to -1, the build will wait indefinitely for the Eclipse process to
	 * terminate itself</li>
	 * <li>to 0, the build will terminate the Eclipse process <i>immediately</i>
	 * after the &lt;application> has run to completion</li>
	 * <li>to n > 0: the build will give the Eclipse process maximum n seconds
	 * after the &lt;application> has run to completion. If the process is still
	 * running after this time, it will be terminated.</li>
	 * </ul>
	 *
     * @parameter default-value="-1"
	 */
    @Parameter(defaultValue="-1")
	private int forkedProcessTimeoutInSeconds;
	
    /**
     * Environment variables for the platform.
     * <pre><code>&lt;environmentVariables&gt;
     * &nbsp;&lt;foo&gt;bar&lt;/foo&gt;
     * &lt;/environmentVariables&gt;</code></pre>
     * This parameter is optional.
     * @parameter
     */
    @Parameter
    private Map<String, String> environmentVariables;

    /**
     * The eclipse update site.
     * 
     * @parameter
     *            default-value="file:${user.home}/.m2/repository/.cache/tycho-micro"
     */
    @Parameter(defaultValue = "file:${user.home}/.m2/repository/.cache/tycho-micro")
    private String eclipseUpdateSite;
    
    /**
     * The mia update site.
     * @parameter default-value="http://updates.example/p2/main"
     */
    @Parameter(defaultValue = "http://updates.example/p2/main")
    private String miaStudioUpdateSite;

    /**
     *  Installation directory of Mia-Studio product.
     */
    @Parameter
    private String miaStudioDirectory;
    
    /**
     *  Mia-Workbench license files directory.
     */
    @Parameter
    private String miaLicensesDirectory;
    
    /**
     * Transformation configurations
     * 
     * @parameter
     */
    @Parameter
    private TransformationConfig[] transformation = new TransformationConfig[0];
	
	/** Installation factory. */
	@Component(role = EquinoxInstallationFactory.class)
	private EquinoxInstallationFactory installationFactory;

	/**
	 * Runs each assembled command line in runTransformation, blocking according to
	 * forkedProcessTimeoutInSeconds.
	 */
	@Component(role = EquinoxLauncher.class)
	private EquinoxLauncher launcher;

	/**
	 * The tool chain manager.
	 */
	@Component
	private ToolchainManager toolchainManager;

	/**
	 * Source of the P2ResolverFactory service used to build the target platform and resolver.
	 */
	@Component(role = EquinoxServiceFactory.class)
	private EquinoxServiceFactory equinox;
	
	/**
	 * The maven logger.
	 */
	@Component
	private Logger logger;	
	public static final String MIA_VERSION = "9.0";

	/** The location where the eclipse installation was assembled. */
	@Parameter(defaultValue="${project.build.directory}/work")
	private File work;	
	
	/* (non-Javadoc)
	 * @see org.apache.maven.plugin.AbstractMojo#execute()
	 */
	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		// Returns before any installation is assembled, so no repository is contacted.
		if (skip) {
			getLog().debug("skipping mojo execution");
			return;
		}
		// Built once and shared by every transformation run below; all runs also share the same
		// work directory.
		EquinoxInstallation installation = createEclipseInstallation();

		// An empty array only produces warnings: the installation is still assembled, nothing is
		// launched, and the build succeeds.
		if (transformation.length == 0) {
			getLog().warn("");
			getLog().warn("There is no transformation configuration available in pom.xml");
			getLog().warn("");
		}
		// Runs in declared order; the first failing run throws and the remaining configurations
		// are not launched.
		for (TransformationConfig config : transformation) {
			runTransformation(config, installation);
		}
	}

	private void runTransformation(TransformationConfig config,
			EquinoxInstallation runtime) throws MojoExecutionException,
			MojoFailureException {
		getLog().info("");
		getLog().info("Launch transformation from project '" + config.project + "'");
		getLog().info("Scenario selected : '" + config.scenario + "'");
		getLog().info("");
		// One-based counter used only for the log lines.
		int nParam = 1;
		for( MiaTransformationParameter parameter : config.parameters) {
			getLog().info("Parameter n°" + (nParam++) + ":");
			// The factory is logged only when set, but the URI is logged even when null;
			// checkConfig rejects it afterwards, so the bad value still appears in the log.
			if (parameter.getModelFactory() != null) {
				getLog().info("Model factory '" + parameter.getModelFactory() + "'");
			}
			getLog().info("Model : '" + parameter.getModelURI() + "'");
		}
		getLog().info("");
		
		checkConfig(config);
		
		try {
			// Same path as getWorkspaceDirectory and the -data argument. Deleting it gives every
			// run an empty workspace, so the log file named below belongs to this run only.
			File workspace = new File(work, "data").getAbsoluteFile();
			// clean previous
			FileUtils.deleteDirectory(workspace);
			LaunchConfiguration cli = createCommandLine(runtime, config);

			getLog().info("Expected eclipse log file: " + new File(workspace, ".metadata/.log").getCanonicalPath());
			
			int returnCode = this.launcher.execute(cli, forkedProcessTimeoutInSeconds);
			if (returnCode != 0) {
				throw new MojoExecutionException("Error while executing the transformation (return code: " + returnCode + ")");
			}
		} catch (Exception e) {
			// Wraps every failure, including the MojoExecutionException thrown for a nonzero
			// return code, which becomes the cause of this one.
			throw new MojoExecutionException("Error while executing platform", e);
		}
		
	}
	
	/**
	 * Rejects a parameter whose URI is null or empty, or whose direction is not exactly IN, OUT or
	 * INOUT. The check is case-sensitive, so "in" or a null direction fails. A configuration with
	 * no parameters passes.
	 */
	private void checkConfig(TransformationConfig config)
			throws MojoExecutionException {
		int nbParams = 1;
		final List<String> directions = Arrays.asList(
				MiaTransformationParameter.IN_MODEL,
				MiaTransformationParameter.OUT_MODEL,
				MiaTransformationParameter.INOUT_MODEL
				);
		for( MiaTransformationParameter param : config.parameters) {
			String model = param.getModelURI();
			if (model == null || model.length() == 0 ) {
				String msg = "No model has been specified for parameter " + (nbParams++);
				getLog().warn(msg);
				throw new MojoExecutionException(msg);
			}
			if (!directions.contains(param.getDirection())) {
				getLog().warn("Invalid model direction, expecting one of " + directions + " got " +  param.getDirection()) ;
				throw new MojoExecutionException("Invalid model direction, expecting one of " + directions + " got " + param.getDirection());
			}
			nbParams++;
		}
		
		
	}	

	/**
	 * Only the artifact id and the eclipse-plugin type are set; no version is given to the
	 * resolver.
	 */
	private static Dependency newBundleDependency(String bundleId) {
		Dependency dependency = new Dependency();
		dependency.setArtifactId(bundleId);
		dependency.setType("eclipse-plugin");
		return dependency;
	}

	/**
	 * Four fixed bundles come first, followed by each distinct config.project in first-seen order.
	 * For example, three configurations with projects a, b, a add only a and b, because the map
	 * drops the repeat.
	 */
	private List<Dependency> getDefaultDependencies() {
		ArrayList<Dependency> result = new ArrayList<Dependency>();
		result.add(newBundleDependency("org.eclipse.osgi"));
		result.add(newBundleDependency("org.eclipse.equinox.launcher"));
		result.add(newBundleDependency("org.eclipse.core.runtime"));
		result.add(newBundleDependency("com.mia.studio.transformation.application"));
		Map<String,Dependency> bundleToDepMap = new HashMap<>();
		for (TransformationConfig config : transformation) {
			if (bundleToDepMap.get(config.project)== null) {
				Dependency dep = newBundleDependency(config.project);
				bundleToDepMap.put(config.project, dep);
				result.add(dep);
			}
		}
		return result;
	}
	
	/**
	 * Every user repository is added. The two flags record whether a default site is already
	 * listed, compared by exact string equality between the location's toString and the configured
	 * site string. The defaults are added only when no usable installation directory exists.
	 */
	private void configureTargetPlatform(TargetPlatformConfigurationStub tpConfiguration) throws URISyntaxException {
		boolean hasMiaStudio = false;
		boolean hasEclipse = false;
		if (this.repositories != null) {
			for( Repository repository : this.repositories) {		
				tpConfiguration.addP2Repository(new MavenRepositoryLocation(repository.getId(), repository.getLocation()));
				if (repository.getLocation().toString().equals(this.miaStudioUpdateSite)) {
					hasMiaStudio = true;
				}
				if (repository.getLocation().toString().equals(this.eclipseUpdateSite)) {
					hasEclipse = true;
				}
			}
		}
		File installDir = null;
		// An invalid directory here only logs a warning; the default sites are then added as if
		// none had been given.
		if( miaStudioDirectory != null && miaStudioDirectory.length() > 0) {
			installDir = new File(miaStudioDirectory);
			if( installDir.isDirectory() == false) {
				getLog().warn("Invalid Mia-Studio installation directory : " + miaStudioDirectory );
			}
		}
		if ((installDir == null) || installDir.isDirectory()== false) {
			if (hasMiaStudio == false) {
				getLog().debug("Adding mia repository " +this.miaStudioUpdateSite);
				tpConfiguration.addP2Repository(new MavenRepositoryLocation(miaStudioUpdateSite, new URI(miaStudioUpdateSite)));
			}
			if (hasEclipse == false) {
				getLog().debug("Adding eclipse repository " +this.eclipseUpdateSite);
				tpConfiguration.addP2Repository(new MavenRepositoryLocation(eclipseUpdateSite, new URI(eclipseUpdateSite)));
			}
		}
	}
	
	/**
	 * User dependencies are always added. The default set is added only without an installation
	 * directory and when addDefaultDependencies is true or no user dependency exists. Example:
	 * with one user dependency and the flag false, only that one is resolved.
	 */
	private void configurePluginDependencies(P2Resolver resolver) {
		if(dependencies != null) {
			for(Dependency dependency : dependencies) {
				resolver.addDependency(dependency.getType(), dependency.getArtifactId(), dependency.getVersion());
			}
		}
		if ((miaStudioDirectory == null) && (addDefaultDependencies || dependencies == null || dependencies.isEmpty())) {
			for(Dependency dependency : getDefaultDependencies()) {
				resolver.addDependency(dependency.getType(), dependency.getArtifactId(), dependency.getVersion());
			}	
		}
	}

	/**
	 * Resolve an eclipse installation based on the maven runtime dependencies.
	 */
	private EquinoxInstallation createEclipseInstallation() throws MojoExecutionException {
		System.setProperty("org.osgi.framework.vendor", "");

		EquinoxInstallationDescription installationDesc = new DefaultEquinoxInstallationDescription();
		// Two modes: resolve bundles through p2, or read them from an existing installation
		// directory.
		if (miaStudioDirectory == null) {
			P2ResolverFactory resolverFactory = this.equinox.getService(P2ResolverFactory.class);

			TargetPlatformConfigurationStub tpConfiguration = new TargetPlatformConfigurationStub();
			tpConfiguration.setForceIgnoreLocalArtifacts(false);
			try {
				configureTargetPlatform(tpConfiguration);
			} catch (URISyntaxException e) {
				throw new MojoExecutionException(e.getMessage(), e);
			}
			// The target platform combines the configured repositories with the named execution
			// environment, which defaults to JavaSE-1.7.
			TargetPlatform targetPlatform = resolverFactory.getTargetPlatformFactory().createTargetPlatform(
					tpConfiguration, new ExecutionEnvironmentConfigurationStub(executionEnvironment) , null , null);

			P2Resolver resolver = resolverFactory.createResolver(new MavenLoggerAdapter(this.logger, false));
			configurePluginDependencies(resolver);

			// Only entries of type eclipse-plugin become installation bundles; resolved artifacts
			// of any other type are dropped.
			for (P2ResolutionResult result : resolver.resolveDependencies(targetPlatform, null)) {
				for (P2ResolutionResult.Entry entry : result.getArtifacts()) {
					if ("eclipse-plugin".equals(entry.getType())) {
						installationDesc.addBundle(new DefaultArtifactKey(
								"eclipse-plugin", entry.getId(), entry.getVersion()), entry.getLocation());
					}
				}
			}
		} else {
			// In this mode a path that is not a directory is fatal, unlike the warning in
			// configureTargetPlatform.
			File installDir = new File(miaStudioDirectory);
			if( installDir.isDirectory() == false) {
				throw new MojoExecutionException("Invalid Mia-Studio installation directory : " + installDir );
			}
			try {
				// The same description object is passed to BundleInfoReader, and its parse reads
				// from installDir.
				new BundleInfoReader(installDir, installationDesc).parse();
			} catch (IOException e) {
				throw new MojoExecutionException(e.getMessage(), e);
			}
		}
		// The installation is assembled under the work directory; createCommandLine falls back to
		// its location and to work/configuration.
		return this.installationFactory.createInstallation(installationDesc, work);
	}
	
	/**
	 * Must match the directory that runTransformation deletes before each launch.
	 */
	public File getWorkspaceDirectory() {
		return new File(work, "data");
	}	
	
	/* package */LaunchConfiguration createCommandLine(EquinoxInstallation runtime, TransformationConfig config) {
		// Builds the JVM and program arguments for one transformation, in this order: install,
		// configuration and workspace locations, licenses, application, project, scenario, model
		// parameters, then user options.
		EquinoxLaunchConfiguration cli = new EquinoxLaunchConfiguration(runtime);
		
		// Set JRE_HOME
		String executable = null;
		// If no jdk toolchain is found, the executable stays null and null is passed to
		// setJvmExecutable.
		Toolchain tc = getToolchain();
		if (tc != null) {
			getLog().info("Toolchain in tycho-eclipserun-plugin: " + tc);
			executable = tc.findTool("java"); //NOI18N
		}
		cli.setJvmExecutable(executable);
		cli.setWorkingDirectory(this.project.getBasedir());
		
		// Global VM arguments are added before per-configuration ones, both with escaping off.
		if( vmargs != null && vmargs.length() > 0) {
			cli.addVMArguments(false, vmargs);
		}
		if( config.vmargs != null && config.vmargs.length() > 0) {
			cli.addVMArguments(false, config.vmargs);
		}
		File installDir = null;
		File configDir = null;
		// Install location is the configured directory if it exists, otherwise the runtime
		// location. Its configuration subfolder is used only when the directory exists and the
		// subfolder is a directory; otherwise work/configuration is used.
		if( miaStudioDirectory != null && miaStudioDirectory.length() > 0) {
			installDir = new File(miaStudioDirectory);
			if( installDir.isDirectory() == false) {
				installDir = runtime.getLocation();
			} else {
				configDir = new File(installDir, "configuration");
			}
		} else {
			installDir = runtime.getLocation();
		}

		if( (configDir == null) || configDir.isDirectory() == false) {
			configDir = new File(work, "configuration");
		}
		// Paths are escaped; the application id and project name below are added without escaping.
		addProgramArgs(true, cli, "-install", installDir.getAbsolutePath());
		addProgramArgs(true, cli, "-configuration", configDir.getAbsolutePath());
		addProgramArgs(true, cli, "-data", getWorkspaceDirectory().getAbsolutePath());
		
		File licensesDir = getMiaStudioLicensesDirectory();
		if (licensesDir != null) {
			addProgramArgs(true, cli, "-mia.lm.directory", licensesDir.getAbsolutePath());
		}
		
		addProgramArgs(false, cli, "-application", "com.mia.studio.transformation.application.silent");
		addProgramArgs(false, cli, "-project", config.project);
		addProgramArgs(true, cli, "-scenario", config.scenario);
		// Keys carry the zero-based parameter index. Example: parameters [IN a.xmi, INOUT b.xmi]
		// give -read#0.uri a.xmi and -write#1.uri b.xmi. INOUT maps to write because isLoadModel
		// is true only for IN.
		for (int i = 0; i < config.parameters.length; i++) {
			MiaTransformationParameter param = config.parameters[i];
			StringBuilder key = new StringBuilder();
			key.append('-');
			if ( param.isLoadModel() ) {
				key.append("read");
			} else {
				key.append("write");
			}
			key.append('#');
			key.append(i);
			key.append('.');
			addProgramArgs(true, cli, key.toString() + "uri", param.getModelURI() );
			String format  = param.getModelFactory();
			// The format argument is omitted when the factory is null or empty.
			if ( format != null && format.length() > 0) {
				addProgramArgs(true, cli, key.toString() + "format", format);
			}
		}
		// Each option becomes "-key value". The map is a HashMap, so the order of these arguments
		// is not defined.
		for( Map.Entry<String, String> userOption : config.userOptions.entrySet() ) {
			addProgramArgs(true, cli, "-" + userOption.getKey(), userOption.getValue());
		}
		if (this.environmentVariables != null ){
			cli.addEnvironmentVariables(this.environmentVariables);
		}
		
		return cli;
	}

	/**
	 * A null array or null element is skipped. Because the key and value are separate elements, a
	 * null scenario still adds "-scenario" with no value after it.
	 */
	private static void addProgramArgs(boolean escape, EquinoxLaunchConfiguration cli, String... arguments) {
		if (arguments == null) return;
		for (String argument : arguments) {
			if (argument == null) continue;
			cli.addProgramArguments(escape, argument);
		}
	}

	/**
	 * Returns null when no manager is injected or the build context holds no jdk toolchain.
	 */
	private Toolchain getToolchain() {
		Toolchain tc = null;
		if (toolchainManager != null) {
			tc = toolchainManager.getToolchainFromBuildContext("jdk", session);
		}
		return tc;
	}
	
	/**
	 * An explicit licenses directory wins when it is a directory. Otherwise, if an installation
	 * directory is set, its licenses subfolder is returned without checking that it exists. If
	 * neither applies, the explicit File is returned even when it is not a directory, or null when
	 * none was given.
	 */
	private File getMiaStudioLicensesDirectory() {
		File licDir = null;
		if (miaLicensesDirectory != null) {
			licDir = new File(miaLicensesDirectory);
		}
		if (((licDir == null) || (licDir.isDirectory() == false)) &&
				(miaStudioDirectory != null) && (miaStudioDirectory.length() > 0)) {
			 licDir = new File(miaStudioDirectory, "licenses");
		}
		return licDir;
	}
	
}
