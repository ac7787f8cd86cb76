/*
 * Charges a percentage chosen by tier. apply checks that the context setting holds a non-empty
 * variable_price array, copies its elements into a list and passes them to applyTiers. applyTiers
 * sorts the tiers by their min field, takes the rate of the highest tier whose min does not exceed
 * the amount, and applies that rate to the whole amount rather than slice by slice. searchTier is
 * a recursive binary search over a list already sorted by min.
 */
package com.veldeza.payments.pricing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Sr_service;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PricingTierPercent extends PricingTier {

    DecimalFormat fixedFormat = new DecimalFormat("#.00");

    public PricingTierPercent(PricingContext pricingContext) {
        super(pricingContext);
    }

    @Override
    public Double apply(Double amount) {
        Sr_service service = pricingContext.getService();
        JsonNode setting = pricingContext.getSetting();
        // Each of these three checks throws a RuntimeException, so a misconfigured service fails
        // before any fee is computed.
        if (!setting.has("variable_price")) {
            throw new RuntimeException("attribute sr_service.setting.variable_price is missing in service=" + service.getId() + ", setting: " + setting.toString());
        }
        if (!setting.get("variable_price").isArray()) {
            throw new RuntimeException("attribute sr_service.setting.variable_price is not an array in service=" + service.getId() + ", setting: " + setting.toString());
        }
        ArrayNode tiersNode = (ArrayNode) setting.get("variable_price");
        if (tiersNode.size() == 0) {
            throw new RuntimeException("variable_price in sr_service.setting has no elements, each element should be as {threshold: ..., perc: ...}");
        }
        List<JsonNode> pricingTiers = new ArrayList<JsonNode>();
        tiersNode.forEach(pricingTiers::add);
        Double totalOwed = applyTiers(pricingTiers, amount);
        return totalOwed;
    }

    //Returns the pos in which the value "v" resides in the range included between "start" and "end". This method is called by "searchTier"
    protected int searchTier(Integer start, Integer end, Double v, List<JsonNode> tiers) {
        // Expects tiers sorted ascending by min, and the range shrinks on each call until start
        // meets end. A value below mid's min goes left, and a value above the next tier's min goes
        // right. Otherwise mid holds it.
        if (start >= end) {
            return start;
        } else {
            int mid = (end + start) / 2;
            JsonNode j = tiers.get(mid);
            int compare = v.compareTo(j.get("min").asDouble());

            if (compare < 0) {
                return searchTier(start, mid, v, tiers);
            } else if (mid + 1 <= end && !(v <= tiers.get(mid + 1).get("min").asDouble())) {
                return searchTier(mid + 1, end, v, tiers);
            } else {
                return mid;
            }
        }
    }

    //It applies to "totalOrders" the percentage corresponding to the tier which contains the value
    protected Double applyTiers(List<JsonNode> pricingTiers, Double totalOrders) {
        Double totalOwed = 0.0;

        // Sorting first lets the loop below stop at the first tier whose min exceeds the amount.
        Collections.sort(pricingTiers, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode o1, JsonNode o2) {
                Double d1 = o1.get("min").asDouble();
                Double d2 = o2.get("min").asDouble();
                return d1.compareTo(d2);
            }
        });
        
        Double refPerc = 0.0;
        int i = 0;
        // After the loop, i is the index of the first tier above the amount, or the list size, so
        // tier i-1 is the one applied. With tiers {min 0, value 2} and {min 1000, value 1.5} and
        // amount 1500, i ends at 2, the rate is 1.5 and the result is 22.5. An amount below every
        // min keeps rate 0 and owes 0.
        for (; i < pricingTiers.size(); i++) {
            JsonNode j = pricingTiers.get(i);
            if (totalOrders < j.get("min").asDouble()) {
                break;
            } else {
                refPerc = j.get("value").asDouble();
            };
        }
        // The trace shows 0.0 as the lower bound when no tier matched, and INF as the upper bound
        // when the last tier applied.
        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment starting tier=_min_ to _max_ (_perc_%)", 
                new String[] {"_min_", (i == 0 ? "0.0" : pricingTiers.get(i-1).get("min").asText()), 
                              "_max_", (i == pricingTiers.size() ? "INF" : pricingTiers.get(i).get("min").asText()), 
                              "_perc_", refPerc.toString()}));
        totalOwed = (totalOrders * refPerc / 100);        
        return totalOwed;
    }
}
