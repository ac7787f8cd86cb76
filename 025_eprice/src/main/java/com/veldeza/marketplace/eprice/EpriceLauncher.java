/*
 * Takes the driver name from its own class name by dropping "Launcher" ("EpriceLauncher" becomes
 * "Eprice"). It handles static calls, then initialises and launches an EpriceDriver, and shows
 * usage when launch returns false.
 */
package com.veldeza.marketplace.eprice;

import com.veldeza.marketplace.MarketplaceLauncher;

public class EpriceLauncher extends MarketplaceLauncher {

  public static void main(String[] args) throws Exception {

      String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
      String mainClassName = elems[elems.length - 1].replace("Launcher", "");
      
      if (isStaticCall(args, mainClassName)) return;

      EpriceDriver mainObj = (EpriceDriver)init(mainClassName, args);
      if (!launch(mainObj)) {
          switch (methodToInvoke) {
              
              default: showUsage();
            	  
          }
      }
  }

}
