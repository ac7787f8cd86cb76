/*
 * Program entry point: derives the driver name from this class's own name and hands control to the
 * MarketplaceLauncher helpers, showing usage when none of them handles the call.
 */
package com.veldeza.marketplace.spartoo;

import com.veldeza.marketplace.MarketplaceLauncher;

public class SpartooLauncher extends MarketplaceLauncher
{
   public static void main(String[] args) throws Exception
   {
	   // Stack frame 1 is main itself, so this yields this class's qualified name. For example,
	   // ...spartoo.SpartooLauncher gives "Spartoo".
	   String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
       
	   String mainClassName = elems[elems.length-1].replace("Launcher", "");

       if ( isStaticCall(args, mainClassName) ) return;
       
       SpartooDriver mainObj =  (SpartooDriver)init(mainClassName, args);
       
       if ( launch(mainObj) ) return;
       
       // There are no specific cases, so any method that launch did not handle ends in showUsage.
       switch (methodToInvoke)
       {
       
           default:
           {
        	   
               showUsage();
           }
       }
   }
}
