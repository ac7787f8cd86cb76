/*
 * Starts the marketplace driver by passing a name derived from this class to the inherited init
 * and launch, and shows usage when launch fails.
 */
package com.veldeza.marketplace.mediamarkt;

import com.veldeza.marketplace.MarketplaceLauncher;

public class MediaMarktLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        // Frame 1 is this main method, so the simple name MediaMarktLauncher becomes MediaMarkt.
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");
        if (isStaticCall(args, mainClassName))
            return;

        MediaMarktDriver mainObj = (MediaMarktDriver) init(mainClassName, args);
        if (!launch(mainObj)) {
            switch (methodToInvoke) {
                default: showUsage();
            }
        }
    }
}
