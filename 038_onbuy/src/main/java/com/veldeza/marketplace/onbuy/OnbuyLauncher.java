/*
 * Entry point that derives a short name from its own class, passes it with the arguments to
 * inherited launcher helpers, and shows usage when launching fails.
 */
package com.veldeza.marketplace.onbuy;

import com.veldeza.marketplace.MarketplaceLauncher;

public class OnbuyLauncher extends MarketplaceLauncher {

    public static void main(String []args) throws Exception {

        // Frame 1 is this main method, so its class name is read here.
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length - 1];
        // For example, OnbuyLauncher becomes Onbuy.
        mainClassName = mainClassName.replace("Launcher","");

        if(isStaticCall(args,mainClassName))
            return;

        OnbuyDriver mainObj = (OnbuyDriver) init(mainClassName,args);

        if(!launch(mainObj)) {
            // Only a default branch exists, so every method name leads to usage.
            switch (methodToInvoke){
                default:showUsage();
            }
        }
    }
}
