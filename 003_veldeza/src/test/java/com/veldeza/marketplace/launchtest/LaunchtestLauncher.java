/*
 * Derives the driver name from its own class and runs the shared launcher steps.
 */
package com.veldeza.marketplace.launchtest;

import com.veldeza.marketplace.MarketplaceLauncher;

/**
 * Same main as the drivers' launchers.
 */
public class LaunchtestLauncher extends MarketplaceLauncher {

	public static void main(String[] args) throws Exception {
		String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
		// Stripping Launcher from the last segment, LaunchtestLauncher, gives Launchtest.
		String mainClassName = elems[elems.length - 1].replace("Launcher", "");

		if (isStaticCall(args, mainClassName)) return;

		LaunchtestDriver mainObj = (LaunchtestDriver) init(mainClassName, args);
		if (!launch(mainObj)) {
			showUsage();
		}
	}
}
