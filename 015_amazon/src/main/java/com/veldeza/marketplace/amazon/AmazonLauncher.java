/*
 * Command-line entry point that takes the driver name from its own class name and, when
 * isStaticCall returns false, builds an AmazonDriver through the inherited init. If launch returns
 * false, it dispatches on the inherited methodToInvoke to one of three report methods. Their
 * arguments are read from the JSON text in methodJsonParams, and the result is printed to standard
 * output.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.amazon_api.enums.AmzReportTypeEnum;
import com.veldeza.marketplace.MarketplaceLauncher;
import com.veldeza.marketplace.MpUtils;

import java.util.List;

import org.json.JSONObject;

public class AmazonLauncher extends MarketplaceLauncher{

	
		@SuppressWarnings("unused")
		public static void main(String[] args) throws Exception {

			/*
			 * derive the driver class name from this launcher's simple class name
			 * (e.g. AmazonLauncher -> Amazon)
			 */
			String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
			// Element 0 of the trace is getStackTrace itself, so element 1 is this main frame;
			// replace removes every occurrence of Launcher.
			String mainClassName = elems[elems.length-1].replace("Launcher", "");
			
			if(!isStaticCall(args, mainClassName)) {

				// The cast throws ClassCastException if init returns an object that is not an
				// AmazonDriver.
				AmazonDriver mainObj = (AmazonDriver)init(mainClassName, args);
				if(!launch(mainObj)) {
						switch(methodToInvoke) {
							case "getReportRequest":
								// The JSON needs reportType, which must exactly match an
								// AmzReportTypeEnum constant name or valueOf throws, plus fromDate
								// and toDate strings for MpUtils.string2Date.
								JSONObject pass = new JSONObject(methodJsonParams);
								String response = mainObj.getReportRequest(
										AmzReportTypeEnum.valueOf(pass.getString("reportType")), 
										MpUtils.string2Date(pass.getString("fromDate")), 
										MpUtils.string2Date(pass.getString("toDate")));
								System.out.println(response);
								break;
							case "getReportListByType":
								pass = new JSONObject(methodJsonParams);
								List<String> response2 = mainObj.getReportListByType(
										AmzReportTypeEnum.valueOf(pass.getString("reportType")), 
										MpUtils.string2Date(pass.getString("fromDate")), 
										MpUtils.string2Date(pass.getString("toDate")));
								System.out.println(response2.toString());
								break;
							case "getReport":
								// The keys are reportRequestId, fileName and minutesTimeout;
								// getInt throws a JSONException if minutesTimeout is missing or
								// not numeric.
								pass = new JSONObject(methodJsonParams);
								Boolean response3 = mainObj.getReport(
										pass.getString("reportRequestId"), 
										pass.getString("fileName"), 
										pass.getInt("minutesTimeout"));
								System.out.println(response3.toString());
								break;
							// Any method name other than the three above prints the usage text.
							default:
								showUsage();
						}
				}
			}
			
		}
}
