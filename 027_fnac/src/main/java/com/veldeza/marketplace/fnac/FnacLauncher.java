/*
 * Starts the Fnac driver through the base launcher, deriving the driver name from this class.
 */
package com.veldeza.marketplace.fnac;

import com.veldeza.marketplace.MarketplaceLauncher;

public class FnacLauncher extends MarketplaceLauncher {

	public static void main(String[] args) throws Exception {
		// Derive the driver name from this class's simple name minus "Launcher"
		String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
		// "FnacLauncher" becomes "Fnac".
		String mainClassName = elems[elems.length - 1].replace("Launcher", "");
		if (isStaticCall(args, mainClassName)) {
			return;
		}
		// init must return a FnacDriver, or the cast throws.
		FnacDriver drv = (FnacDriver) init(mainClassName, args);
		if (launch(drv) == false) {
			// Only a default branch exists, so a failed launch always shows usage.
			switch (methodToInvoke) {

			default:
				showUsage();
				break;
			}
		}
	}
}
