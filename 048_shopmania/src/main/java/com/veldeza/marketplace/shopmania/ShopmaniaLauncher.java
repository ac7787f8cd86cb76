/*
 * Runs the driver named after this class with "Launcher" removed from the name, through the
 * inherited init and launch calls.
 */
package com.veldeza.marketplace.shopmania;

import com.veldeza.marketplace.MarketplaceLauncher;

public class ShopmaniaLauncher extends MarketplaceLauncher{

    public static void main(String[] args) throws Exception {
        String[] elems = (Thread.currentThread().getStackTrace()[1].getClassName()).split("\\.");
        String mainClassName = elems[elems.length-1].replace("Launcher","");
        if(!isStaticCall(args,mainClassName)){
            ShopmaniaDriver mainObj = (ShopmaniaDriver) init(mainClassName,args);
            // When launch handles nothing, the switch has no other case, so it always falls
            // through to showing usage.
            if(!launch(mainObj)){
                String methodToInvoke = ShopmaniaLauncher.methodToInvoke;
                switch(methodToInvoke){
                    default:
                        showUsage();
                }//end switch
            }
        }
    }
}
