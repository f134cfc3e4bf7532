/*
 * Stand-in for the logger of Mia-Studio's core bundle (not part of this project).
 */
package com.mia.studio.common.core.internal.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public final class MiaStudioLogger {

	private MiaStudioLogger() {
	}

	/**
	 * Writes the exception as an error status to the log of the plug-in.
	 */
	public static void logError(Throwable exception, Plugin plugin) {
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
				String.valueOf(exception.getMessage()), exception));
	}
}
