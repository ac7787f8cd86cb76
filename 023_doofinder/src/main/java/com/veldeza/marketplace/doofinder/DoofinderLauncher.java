/*
 * Works out the driver name from this launcher's own class name and builds the driver with the
 * inherited launcher helpers. It shows usage when the launch is not handled.
 */
package com.veldeza.marketplace.doofinder;

import com.veldeza.marketplace.MarketplaceLauncher;

public class DoofinderLauncher extends MarketplaceLauncher {

	public static void main(String[] args) throws Exception {
		String methodToInvoke;
		String mainClassName;
		String[] elems;
		
		elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
		// The class name's last dotted segment "DoofinderLauncher", minus "Launcher", gives
		// "Doofinder".
		mainClassName = elems[elems.length - 1].replace("Launcher", "");
	
		if (!isStaticCall(args, mainClassName)) {
			DoofinderDriver mainObj = (DoofinderDriver) init(mainClassName, args);
			
			if (!launch(mainObj)) {
				methodToInvoke = DoofinderLauncher.methodToInvoke;
				// The only case is default, so any method name shows usage.
				switch (methodToInvoke) {
					default:
						showUsage();
				}
			}
		}
	}
}
