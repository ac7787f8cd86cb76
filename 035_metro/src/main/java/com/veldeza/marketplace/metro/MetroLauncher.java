/*
 * Entry point that derives the driver name from its own class name and passes it with args to the
 * inherited init and launch steps. It shows usage when launch returns false.
 */
package com.veldeza.marketplace.metro;

import com.veldeza.marketplace.MarketplaceLauncher;

public class MetroLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // Frame 1 is main itself, so "com.veldeza.marketplace.metro.MetroLauncher" splits down to
        // "MetroLauncher", and the replace turns that into "Metro".
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length-1].replace("Launcher","");

        if (!isStaticCall(args, mainClassName)) {
            MetroDriver mainObj = (MetroDriver) init(mainClassName, args);

            if (!launch(mainObj)) {
                switch (methodToInvoke) {
                    default:
                        showUsage();
                }
            }
        }
    }
}
