package com.veldeza.marketplace.cdiscount;

import com.veldeza.marketplace.MarketplaceLauncher;

public class CdiscountLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        // The driver name comes from this class name, so "CdiscountLauncher" gives "Cdiscount".
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        // Every "Launcher" in the simple name is removed, not only a trailing one.
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");
        if (MarketplaceLauncher.isStaticCall(args, mainClassName)) {
            return;
        }

        // Octopia credentials give a CdiscountNewDriver, which extends CdiscountDriver.
        CdiscountDriver mainObj = (CdiscountDriver) MarketplaceLauncher.init(mainClassName, args);

        // Any method that launch does not handle falls through to the usage text.
        if (!launch(mainObj)) {
            switch (methodToInvoke) {
                default:
                    showUsage();
            }
        }
    }
}
