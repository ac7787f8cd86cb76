/*
 * Entry point that, unless the arguments mark a static call, builds an AliexpressDriver through
 * the inherited init and shows usage when launch reports failure.
 */
package com.veldeza.marketplace.aliexpress;

import com.veldeza.marketplace.MarketplaceLauncher;

public class AliexpressLauncher extends MarketplaceLauncher {

    public AliexpressLauncher() {
    }

    public static void main(String[] args) throws Exception {

        // The driver class name is derived from this launcher's simple class name
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        // For example, the last name segment AliexpressLauncher becomes Aliexpress, the name
        // passed to isStaticCall and init.
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");

        if (!isStaticCall(args, mainClassName)) {

            AliexpressDriver mainObj = (AliexpressDriver) init(mainClassName, args);
            
            if (!launch(mainObj)) {
                // The switch has only a default branch, so every value of methodToInvoke ends in
                // showUsage here.
                switch (methodToInvoke) {
                    default:
                        showUsage();
                }
            }
        }
    }
}
