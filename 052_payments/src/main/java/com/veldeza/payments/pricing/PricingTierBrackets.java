/*
 * Charges progressive percentages over brackets read from the service setting's variable_price
 * array, where each element gives a min and a value in percent. apply validates the setting and
 * passes the period total and the context's last payment amount to applyTiers. applyTiers treats
 * that earlier amount as the point on the scale where this period begins. A period that crosses a
 * bracket boundary therefore pays the old percentage up to the boundary and the new one above it.
 * main runs two sample tables through applyTiers and asserts the rounded results.
 */
package com.veldeza.payments.pricing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.payments.PaymentUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.util.Assert;

public class PricingTierBrackets extends PricingTier {

	DecimalFormat fixedFormat = new DecimalFormat("#.00");

	public PricingTierBrackets(PricingContext pricingContext) {
		super(pricingContext);
	}

	@Override
	public Double apply(Double amount) {
		Double totalOwed = 0d;//returned amount
		
		Sr_service service = pricingContext.getService();
		JsonNode setting = pricingContext.getSetting();
		
		// The earlier amount only sets the starting point on the bracket scale; it is not charged
		// again.
		Double refThreshold = pricingContext.getLastPaymentAmount();
		Double totalOrders = amount;
		Double totalOrdersOverall = refThreshold+ totalOrders;
		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_overall _total_",
					new String[] {"_total_", fixedFormat.format(totalOrdersOverall)} ));

		
		if (!setting.has("variable_price")) {
			throw new RuntimeException("attribute sr_service.setting.variable_price is missing in service="+service.getId()+", setting: "+ setting.toString() );
		}
		if (!setting.get("variable_price").isArray() ) {
			throw new RuntimeException("attribute sr_service.setting.variable_price is not an array in service="+service.getId()+", setting: "+ setting.toString() );
		}
		ArrayNode aTiers = (ArrayNode)setting.get("variable_price");
		// An empty array is rejected here because the final trace message in applyTiers reads the
		// first bracket.
		if (aTiers.size() == 0) {
			throw new RuntimeException("variable_price in sr_service.setting has no elements, each element should be as {threshold: ..., perc: ...}" );
		}
		
		List<JsonNode> pricingTiers = new ArrayList<>();
		aTiers.forEach(pricingTiers::add);
		
		totalOwed = applyTiers(pricingTiers, amount, refThreshold);		

		return totalOwed;
	}


	protected int searchTier(Integer start, Integer end, Double v, List<JsonNode> tiers){
		if (start >= end){return start;}
		int mid = (end+start)/2;
		JsonNode j = tiers.get(mid);
		int compare = v.compareTo(j.get("min").asDouble());
		if (compare<0) {
			return searchTier(start, mid, v, tiers);
		}else if (mid+1<=end && !(v<=tiers.get(mid+1).get("min").asDouble())){
			return searchTier(mid+1, end, v, tiers);
		}
		return mid;
	}

	
	/**
	 * apply fidelity table's brackets to the totalOrders, according with the amount already billed refThreshold
	 * @param pricingTiers
	 * @param totalOrders
	 * @param refThreshold
	 */
	protected Double applyTiers(List<JsonNode> pricingTiers, Double totalOrders, Double refThreshold){
		Double totalOwed = 0d;//returned amount
		// Sorts the caller's list in place by min, so the brackets may appear in any order in the
		// setting.
		Collections.sort(pricingTiers, new Comparator<JsonNode>() {
			@Override
			public int compare(JsonNode o1, JsonNode o2) {
				Double d1 = o1.get("min").asDouble();
				Double d2 = o2.get("min").asDouble();
				return d1.compareTo(d2);
			}
		});
		Double refPerc =0d;
		int i = 0;
		// The first pass walks the brackets whose min is at or below refThreshold, and refPerc
		// ends as the percentage of the last one. It stays 0 when refThreshold is below the first
		// min, so amounts below the lowest bracket cost nothing. i is left on the first bracket
		// not yet reached.
		while (i<pricingTiers.size()) {
			JsonNode j = pricingTiers.get(i);
			if (refThreshold < j.get("min").asDouble()) {
				break;
			}else {
				refPerc = j.get("value").asDouble();
			}
			i++;
		}

		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment starting tier=_min_ to _max_ (_perc_%)",
				new String[] {"_min_", i==0 ? "0.0" : pricingTiers.get(i-1).get("min").asText(),"_max_", i==pricingTiers.size() ? "INF" : pricingTiers.get(i).get("min").asText(),"_perc_", refPerc.toString()} ));

		
		Double totalLeft = totalOrders;	
		// The second pass handles each boundary that refThreshold plus totalLeft crosses. It
		// charges the stretch up to that boundary at the current percentage, then moves
		// refThreshold to the boundary and switches to that bracket's percentage.
		while (i<pricingTiers.size()){
			JsonNode j = pricingTiers.get(i);
			if (refThreshold +totalLeft > j.get("min").asDouble()) {
				Double applyInRange = j.get("min").asDouble() - refThreshold;

				Double tierTotal = applyInRange*refPerc/100;
				addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment tier=_min_ to _max_ (_perc_%): amout applied _amount_in_range_ -- > _partial_total_",
						new String[] {"_min_", i ==0 ? "0.0" : pricingTiers.get(i-1).get("min").asText(),
								"_max_", pricingTiers.get(i).get("min").asText(),
								"_perc_", refPerc.toString(),
								"_amount_in_range_", Double.valueOf(PaymentUtils.roundAmount(applyInRange)).toString(),
								"_partial_total_", Double.valueOf(PaymentUtils.roundAmount(tierTotal)).toString()} ));

				totalOwed += tierTotal;
				totalLeft -= applyInRange;
				refThreshold = j.get("min").asDouble();
				refPerc =j.get("value").asDouble();
			}else {
				totalLeft = Math.max(totalLeft, 0d);
				break;
			}
			i++;
		}
		//from last threshold on, apply the refPerc 
		if (totalLeft>0) {
			Double tierTotal = totalLeft*refPerc/100;
			totalOwed += (totalLeft*refPerc/100);
			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment tier=_min_ to _max_ (_perc_%): remaining amount applied _total_left_ -- > _partial_total_",
						new String[] {"_min_",i==0 ? pricingTiers.get(i).get("min").asText() : refThreshold.toString(),
								"_max_", i > pricingTiers.size() -1 ? "INF" : pricingTiers.get(i).get("min").asText(),
								"_perc_", refPerc.toString(),
								"_total_left_", i==0 ? Double.valueOf(PaymentUtils.roundAmount(totalLeft+refThreshold)).toString() :  Double.valueOf(PaymentUtils.roundAmount(totalLeft)).toString(),
								"_partial_total_", Double.valueOf(PaymentUtils.roundAmount(tierTotal)).toString()} ));
		}
		return totalOwed;	
	}
	
	// only to test formula with some example
	public static void main(String[] args) {
		PricingTierBrackets obj = new PricingTierBrackets(null);
		ArrayNode aTiers = new ObjectMapper().createArrayNode();
		ObjectNode tt = new ObjectMapper().createObjectNode();
		tt.put("min", 10_000);
		tt.put("value", 0.63);
		aTiers.add(tt);
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 30_000);
		tt.put("value", 0.5);
		aTiers.add(tt);
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 50_000);
		tt.put("value", 0.38);
		aTiers.add(tt);
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 105_000);
		tt.put("value", 0.25);
		aTiers.add(tt);
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 1_000_000);
		tt.put("value", 0.2);
		aTiers.add(tt);
		
		List<JsonNode> pricingTiers = new ArrayList<>();
		for (int i =0;i<aTiers.size();i++) {
			pricingTiers.add(aTiers.get(i));
		}
		
		
		Double totalOwed;  
		Double lastPartialTotal = 101325.39;
		Double _totalOrderValue = 30662.99; 
		Double totalOrders = _totalOrderValue;
		Double totalOrdersOverall = lastPartialTotal + totalOrders;
		System.out.println("lastPartialTotal: "+lastPartialTotal);
		System.out.println("_totalOrderValue: "+_totalOrderValue);
		System.out.println("totalOrdersOverall: "+totalOrdersOverall);

		totalOwed = obj.applyTiers(pricingTiers, totalOrders, lastPartialTotal);
		System.out.println("totalOwed: "+totalOwed);
		System.out.println("\n");
		// Checks the worked example traced above applyTiers' final step, rounded to 81.43.
		Assert.isTrue(PaymentUtils.roundAmount(totalOwed)==81.43);
		
		/**
		 * a fake counter-example used for test
		 */
		aTiers = new ObjectMapper().createArrayNode();
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 500_000);
		tt.put("value", 0.5164);
		aTiers.add(tt);
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 750_000);
		tt.put("value", 0.4098);
		aTiers.add(tt);
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 1_000_000);
		tt.put("value", 0.3115);
		aTiers.add(tt);
		tt = new ObjectMapper().createObjectNode();
		tt.put("min", 1_500_000);
		tt.put("value", 0.2049);
		aTiers.add(tt);
		pricingTiers = new ArrayList<>();
		for (int i =0;i<aTiers.size();i++) {
			pricingTiers.add(aTiers.get(i));
		}
				
		// Here refThreshold lies beyond every min, so the first pass ends on the last bracket's
		// 0.2049 and no boundary is crossed. The whole 545613.74278 is charged at that rate, about
		// 1117.96.
		totalOrders = 545613.74278;
		lastPartialTotal = 2025708.238315;
		System.out.println("lastPartialTotal: "+lastPartialTotal);
		System.out.println("_totalOrderValue: "+_totalOrderValue);
		System.out.println("totalOrdersOverall: "+totalOrdersOverall);

		totalOwed = obj.applyTiers(pricingTiers, totalOrders, lastPartialTotal);
		System.out.println("totalOwed: "+totalOwed);
		System.out.println("\n");
		Assert.isTrue(PaymentUtils.roundAmount(totalOwed)== 1117.96);
	}
}
