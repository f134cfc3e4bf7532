/*
 * Stand-in for the Mia-Studio applications that the Maven plug-ins launch (Mia-Studio itself is
 * not part of this project): prints the application id and every command-line argument it
 * received, then returns EXIT_OK.
 */
package com.mia.studio.plugins.common;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class PrintingApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		System.out.println("Mia-Studio stand-in: application " + System.getProperty("eclipse.application"));
		// the launcher keeps its whole command line, -install, -configuration and -data included
		for (String argument : System.getProperty("eclipse.commands").split("\n")) {
			System.out.println("Mia-Studio stand-in: argument " + argument);
		}
		return EXIT_OK;
	}

	@Override
	public void stop() {
		// nothing runs in the background
	}
}
