/*
 * Charges a flat fee picked from the service setting's variable_price array, whose elements give
 * min, max, value and an optional label. apply returns the value of the first element, in array
 * order, whose inclusive min–max range holds the amount, and logs which range was used. A demo
 * company always gets the first element. An amount that fits no range gets the last element's
 * value.
 */
package com.veldeza.payments.pricing;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Sr_service;

import java.text.DecimalFormat;

public class PricingTierFee  extends PricingTier {

	private Company company;
	private DecimalFormat fixedFormat= new DecimalFormat("#.00");


	public PricingTierFee(Company company, PricingContext pricingContext) {
		super(pricingContext);
		this.company = company;
	}

	/**
	 * returns the fee amount
	 */
	@Override
	public Double apply(Double amount) {
		Sr_service service = pricingContext.getService();
		JsonNode setting = pricingContext.getSetting();
		Double totalVariable = 0d;
		if (!setting.has("variable_price")) {
			throw new RuntimeException("attribute sr_service.setting.variable_price is missing in service="+service.getId()+", setting: "+ setting.toString() );
		}
		if (!setting.get("variable_price").isArray() ) {
			throw new RuntimeException("attribute sr_service.setting.variable_price is not an array in service="+service.getId()+", setting: "+ setting.toString() );
		}
		JsonNode curNode = null;
		Boolean found = false;
		JsonNode prices =  setting.get("variable_price");
		for (JsonNode jsonNode : prices) {
			curNode = jsonNode;
			 // Both bounds are inclusive, so when ranges share an edge the earlier element wins.
			 // Example: with ranges 0–1000 and 1000–5000, an amount of 1000 takes the first range.
			 if (company.getDemo() == 1 ||(curNode.get("min") .asDouble() <= amount && amount <= curNode.get("max").asDouble())) {
				 found = true;
				 totalVariable = curNode.get("value").asDouble();
				 break;
			 }
		}
		// curNode stays null only when the array is empty.
		if (null == curNode) {
			throw new RuntimeException("variable_price in sr_service.setting has no elements, each element should be as {min: ..., max: ..., value: ...}" );
		}
		
		// After a full loop with no match, curNode is the last element, so its value is charged.
		if(!found) {
			totalVariable = curNode.get("value").asDouble();
		}
		
		// An element without a label is logged with an empty label.
		String nodeLabel = curNode.has("label") && curNode.get("label")!=null ? curNode.get("label").asText() : "";
		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "applied to amount =_total_order_value_ (_price_interval_label_: _price_interval_min_ - _price_interval_max_ => _price_value_)",
				new String[] {"_total_order_value_", decimalFormat.format(amount),
						"_price_interval_label_",nodeLabel,"_price_interval_min_", decimalFormat.format(curNode.get("min") .asDouble()),"_price_interval_max_", decimalFormat.format(curNode.get("max") .asDouble()),
						"_price_value_", fixedFormat.format(curNode.get("value").asDouble())} ));

		return totalVariable;
		
	}
}
