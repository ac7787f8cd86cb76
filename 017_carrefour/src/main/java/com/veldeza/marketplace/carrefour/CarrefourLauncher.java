/*
 * Command-line entry that derives the driver name from its own class and hands the arguments to
 * the shared launcher.
 */
package com.veldeza.marketplace.carrefour;

import com.veldeza.marketplace.MarketplaceLauncher;

/** Command-line entry of the Carrefour driver. */
public class CarrefourLauncher extends MarketplaceLauncher {

	public static void main(String[] args) throws Exception {
		// Frame 1 is main itself, so CarrefourLauncher gives the driver name Carrefour.
		String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
		String mainClassName = elems[elems.length - 1].replace("Launcher", "");
		if (isStaticCall(args, mainClassName))
			return;

		CarrefourDriver mainObj = (CarrefourDriver) init(mainClassName, args);
		if (!launch(mainObj))
			showUsage();
	}
}
