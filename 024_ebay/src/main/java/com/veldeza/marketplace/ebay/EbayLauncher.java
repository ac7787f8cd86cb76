/*
 * Command-line entry of the eBay driver. After the shared commands, it runs three eBay-only ones
 * and prints their results.
 */
package com.veldeza.marketplace.ebay;

import com.veldeza.marketplace.MarketplaceLauncher;
import com.veldeza.marketplace.MpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EbayLauncher extends MarketplaceLauncher {

	public static void main(String[] args) throws Exception {
		// EbayLauncher gives the driver name Ebay
		String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
		String mainClassName = elems[elems.length - 1].replace("Launcher", "");

		if (isStaticCall(args, mainClassName)) return;

		EbayDriver mainObj = (EbayDriver) init(mainClassName, args);
		// the eBay-only commands of the usage
		if (!launch(mainObj)) {
			// Reached only when launch did not handle methodToInvoke. Any unknown name shows the
			// usage.
			switch (methodToInvoke) {
				case "getSessionId":
					out(mainObj.getSessionId());
					break;
				case "getToken":
					out(mainObj.getToken());
					break;
				case "getCases":
					JSONArray cases;
					// without params the last 30 days
					if (methodJsonParams == null || methodJsonParams.isEmpty()) {
						cases = mainObj.getCases();
					} else {
						// The JSON params must hold both fromDate and toDate, because getString
						// throws when either is missing.
						JSONObject pass = new JSONObject(methodJsonParams);
						cases = mainObj.getCases(MpUtils.string2Date(pass.getString("fromDate")), MpUtils.string2Date(pass.getString("toDate")));
					}
					// Printed as JSON indented by four spaces.
					System.out.println(cases.toString(4));
					break;
				default:
					showUsage();
			}
		}
	}
}
