/*
 * Command-line entry point that derives a main class name from the running class, passes it and
 * the arguments to the inherited launcher helpers, and shows usage when launch reports an invalid
 * task.
 */
package com.veldeza.marketplace.magento;

import com.veldeza.marketplace.MarketplaceLauncher;

public class MagentoLauncher extends MarketplaceLauncher {
		
	
	public static void main(String[] args) throws Exception {
		// Derive the main class name from this launcher's simple class name, e.g. "MagentoLauncher" -> "Magento"
		String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
		String mainClassName = elems[elems.length - 1].replace("Launcher", "");
		if ( !isStaticCall(args, mainClassName) ) {
			MagentoDriver mainObj = (MagentoDriver) init(mainClassName, args);
			boolean isTaskValid = launch(mainObj);			
			if(!isTaskValid) {
				// The only case is default, so every methodToInvoke value leads to usage here.
				switch (methodToInvoke){
					
					default:					
						showUsage();
						break;
				}
			}
		}

	}

}
