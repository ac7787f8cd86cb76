/*
 * Runs the IBS driver from the command line, deriving the marketplace name from the class name and
 * falling back to usage help.
 */
package com.veldeza.marketplace.ibs;

import com.veldeza.marketplace.MarketplaceLauncher;

public class IbsLauncher extends MarketplaceLauncher {
    
    public static void main(String[] args) throws Exception { 
        // Frame 1 is main itself, so com.veldeza.marketplace.ibs.IbsLauncher yields IbsLauncher,
        // which becomes Ibs.
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length-1].replace("Launcher", "");
        if (!isStaticCall(args, mainClassName)) {
            IbsDriver mainObj = (IbsDriver) init(mainClassName, args);
            if (!launch(mainObj)) {
                switch (methodToInvoke) {
                }
                showUsage();
            }
        }
    }

}
