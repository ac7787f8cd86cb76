/*
 * Entry point that derives the main class name from its own class, lets the inherited helpers
 * handle static calls or build and launch an IdealoDriver, and shows usage when launching fails.
 */
package com.veldeza.marketplace.idealo;

import com.veldeza.marketplace.MarketplaceLauncher;

public class IdealoLauncher extends MarketplaceLauncher {
    
    public static void main(String[] args) throws Exception {
        // Frame 1 is this main method, so "com.veldeza.marketplace.idealo.IdealoLauncher" gives
        // "IdealoLauncher", then "Idealo".
        String className = Thread.currentThread().getStackTrace()[1].getClassName();
        String[] elems = className.split("\\.");
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");
        // prepare static methods invocation
        if(isStaticCall(args, mainClassName)) {
            // Nothing is initialized or launched after a static call.
            return;
        }
        
        IdealoDriver mainObj = (IdealoDriver) init(mainClassName, args);
        boolean launched = launch(mainObj);
        if (!launched) {
            // With only a default branch, every failed launch shows usage, whatever methodToInvoke
            // holds.
            switch(IdealoLauncher.methodToInvoke) {
                default:
                    showUsage();
                    break;
            }
        }
    }

}
