package com.veldeza.marketplace.custom;

import com.veldeza.marketplace.MarketplaceLauncher;

public class CustomLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // Derive the driver class name from this launcher's simple class name
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        // For example, "com.veldeza.marketplace.custom.CustomLauncher" yields "Custom".
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");

        if (isStaticCall(args, mainClassName))
            return;

        // The cast assumes init builds a CustomDriver for this name.
        CustomDriver mainObj = (CustomDriver) init(mainClassName, args);
        if(!launch(mainObj)) {
            // With only a default branch, any method launch did not handle shows usage.
            switch (methodToInvoke) {
                default:
                    showUsage();
            }
        }
    }
}
