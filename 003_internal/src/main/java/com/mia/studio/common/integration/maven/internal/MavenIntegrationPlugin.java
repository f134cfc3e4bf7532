package com.mia.studio.common.integration.maven.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * <b><i>Class Description</i></b>: This class is the activator of the maven
 * integration plug-in
 */
public class MavenIntegrationPlugin extends AbstractUIPlugin {

	private static MavenIntegrationPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static MavenIntegrationPlugin getDefault() {
		return plugin;
	}
}
