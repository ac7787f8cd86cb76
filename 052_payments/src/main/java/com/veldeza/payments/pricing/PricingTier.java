/*
 * Base pricing tier that turns a period's order amount into the amount owed. build picks the
 * subclass from the context's bracket type, and any other type gets this class, whose apply
 * returns the amount unchanged. Each tier collects its own trace messages, starting with one
 * written by the constructor.
 */
package com.veldeza.payments.pricing;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

class PricingTier {
	
	protected PricingContext pricingContext;
	
	/*tracks the computation*/
	protected List<String> traceMessages = new ArrayList<>(); 
	/**
	 * Formats with at most four decimals; used by subclasses for the amounts in their trace
	 * messages.
	 */
	protected DecimalFormat decimalFormat = new DecimalFormat("#.####");
	
	public List<String>  getTraceMessages (){
		return this.traceMessages;
	}

	protected void addTraceMessage(String msg) {
		traceMessages.add(msg);
	}
	
	public PricingTier(PricingContext pricingContext) {
		this.pricingContext = pricingContext;
		// getClass returns the runtime subclass, so the message names the concrete tier even
		// though this constructor writes it.
		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment pricing tier=_msg_",
				new String[] {"_msg_", pricingContext.getPricingBracketType()+" ("+this.getClass().getSimpleName()+")"} ));		
	}

	
	public  Double apply(Double amount) {
		return amount;
	}
	
	public static PricingTier build(Company company, PricingContext pricingContext) {
		switch (pricingContext.getPricingBracketType()) {
		case percent_progressive:
			return new PricingTierBrackets(pricingContext);
		case fee_fixed:
			return new PricingTierFee(company, pricingContext);
		case percent_fixed:
			return new PricingTierPercent(pricingContext);
		}
		return new PricingTier(pricingContext);
	}
}
