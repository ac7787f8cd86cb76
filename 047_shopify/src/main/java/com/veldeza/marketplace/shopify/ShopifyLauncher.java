/*
 * Entry point that turns its own class name into a driver name, passes it with the arguments to
 * inherited launcher routines, and shows usage when launching fails.
 */
package com.veldeza.marketplace.shopify;

import com.veldeza.marketplace.MarketplaceLauncher;

public class ShopifyLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // ste[1] is the frame of main itself, so ShopifyLauncher yields the name Shopify.
        String[] elems = ste[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length-1].replace("Launcher","");

        if (!isStaticCall(args,mainClassName)) {
            ShopifyDriver mainObj = (ShopifyDriver) init(mainClassName, args);

            if (!launch(mainObj)) {
                switch (methodToInvoke) {
                    default:
                        showUsage();
                }
            }
        }
    }

}
