/*
 * Entry point that derives the channel name from its own class name by dropping "Launcher", so
 * FacebookproductsLauncher gives "Facebookproducts". It stops early when isStaticCall handles the
 * arguments. Otherwise init builds the driver and launch runs it, and usage is shown when launch
 * returns false.
 */
package com.veldeza.marketplace.facebookproducts;

import com.veldeza.marketplace.MarketplaceLauncher;

public class FacebookproductsLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        // Frame 1 of the stack trace is main itself, so this yields the launcher's fully qualified
        // class name.
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");
        if (MarketplaceLauncher.isStaticCall(args, mainClassName)) {
            return;
        }

        FacebookproductsDriver mainObj = (FacebookproductsDriver) MarketplaceLauncher.init(mainClassName, args);

        if (!launch(mainObj)) {
            switch (methodToInvoke) {
                default:
                    showUsage();
            }
        }
    }
}
