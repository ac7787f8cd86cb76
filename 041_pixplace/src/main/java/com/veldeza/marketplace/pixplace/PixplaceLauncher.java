package com.veldeza.marketplace.pixplace;

import com.veldeza.marketplace.MarketplaceLauncher;

public class PixplaceLauncher extends MarketplaceLauncher {
	public static void main(String[] args) throws Exception {

		StackTraceElement[] stElms = Thread.currentThread().getStackTrace();
		// Index 1 is this main method's own frame (index 0 is getStackTrace), so this yields
		// "com.veldeza.marketplace.pixplace.PixplaceLauncher".
		String mainClassName = stElms[1].getClassName();
		String[] elems = mainClassName.split("\\.");
		// Keeps only the simple name, e.g. "PixplaceLauncher", before stripping "Launcher" to get
		// "Pixplace".
		mainClassName = elems[elems.length-1];

		// remove Launcher  in name
		mainClassName = mainClassName.replace("Launcher", "");
		
		if(isStaticCall(args, mainClassName))  return;

		// The cast assumes init builds a PixplaceDriver for the derived name.
		PixplaceDriver mainObj = (PixplaceDriver)init(mainClassName, args);

  	if(launch(mainObj))  return;

  	switch(methodToInvoke) {



      default:
  				showUsage();
  			break;
    }
	}


}
