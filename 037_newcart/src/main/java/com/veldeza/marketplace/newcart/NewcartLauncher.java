package com.veldeza.marketplace.newcart;

import com.veldeza.marketplace.MarketplaceLauncher;

public class NewcartLauncher extends MarketplaceLauncher {
	public static void main(String[] args) throws Exception {
		// Index 1 of the stack trace is this main frame, so the name is the running class, e.g.
		// "com.veldeza.marketplace.newcart.NewcartLauncher".
		String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
		// Yields "Newcart" from "NewcartLauncher".
		String mainClassName = elems[elems.length-1].replace("Launcher", "");

		if (isStaticCall(args, mainClassName)) {
			return;
		}

		NewcartDriver mainObj = (NewcartDriver) init(mainClassName, args);
		if (launch(mainObj)) {
			return;
		}
		switch (methodToInvoke) {
			default: 
				showUsage();
		}
	}
}
