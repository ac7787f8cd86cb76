/*
 * Runs the Rakuten FR driver: it derives the driver name from its own class name, passes it and
 * the arguments to the inherited launcher helpers, and shows usage when launching does not
 * succeed.
 */
package com.veldeza.marketplace.rakuten_fr;

import com.veldeza.marketplace.MarketplaceLauncher;

public class Rakuten_frLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // Frame 1 is this main method, so its class name splits to a last part like
        // "Rakuten_frLauncher", and removing "Launcher" gives "Rakuten_fr".
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length-1].replace("Launcher",  "");

        if (!isStaticCall(args, mainClassName)) {
            Rakuten_frDriver mainObj = (Rakuten_frDriver) init(mainClassName, args);

            if (!launch(mainObj)) {
                switch (methodToInvoke) {
                    default: showUsage();
                }
            }
        }
    }
}
