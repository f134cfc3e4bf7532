/*
 * Stand-in for the file utilities of Mia-Studio's core bundle (not part of this project).
 */
package com.mia.studio.common.core.internal.utils;

import java.io.File;

public final class IFileUtils {

	private IFileUtils() {
	}

	/**
	 * Deletes the directory and everything under it.
	 */
	public static void deleteDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		directory.delete();
	}
}
