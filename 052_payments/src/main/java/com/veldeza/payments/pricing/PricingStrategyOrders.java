package com.veldeza.payments.pricing;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.payments.exceptions.PaymentException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Base class that implement variable pricing based on companies orders.
 *
 * Variable prices are computed from the orders to bill in the billing period,
 * converted to EUR and then passed through the pricing tiers.
 */
public abstract class PricingStrategyOrders extends PricingStrategyVariable
{
    protected static final String DB_MASTER = "sr_master";

    protected Company company;
    protected BaseDAO dbDao;
    protected MasterBaseDao masterBaseDao;
    /**
     * Filled during computeAmount; calling it again on the same instance appends duplicate ids.
     */
    protected List<Long> ordersBilled = new ArrayList<>();
    /**
     * Stays zero when there are no orders, so the tiers are still applied to zero.
     */
    protected Double totalOrders = 0D;
    protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /* constructors/initializers */
    /**
     * Instantiate object.
     *
     * @param company
     * @param dbDao
     * @param masterBaseDao
     * @param pricingContext
     */
    public PricingStrategyOrders(Company company,
                                 BaseDAO dbDao,
                                 MasterBaseDao masterBaseDao,
                                 PricingContext pricingContext)
    {
        super(pricingContext);

        this.company = company;
        this.dbDao = dbDao;
        this.masterBaseDao = masterBaseDao;
    }

    /* getter/setter */

    /**
     * Get the order identifier belonging to billed periods.
     *
     * @return
     */
    public List<Long> getOrdersBilled() { return ordersBilled; }

    /**
     * Return total value for all orders being billed.
     *
     * @return
     */
    public Double getTotalOrders() { return totalOrders; }

    /* public methods */

    /**
     * Compute amount for orders derived pricing case.
     *
     * @return
     * @throws PaymentException
     */
    @Override
    public Double computeAmount()
    throws PaymentException
    {
        Double totalVariable = 0D;

        final Sr_service service = pricingContext.getService();

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment calculate variable price using _rule_",
                "_rule_", service.getPrice_variable_rule()));

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
                "tr_payment using price_variable_rule=_price_variable_rule_",
                "_price_variable_rule_", service.getPrice_variable_rule()));

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment billing_start_date=_billing_start_date_, billing_end_date=_billing_end_date_",
                "_billing_start_date_", df.format(pricingContext.getStartDate()),
                "_billing_end_date_", df.format(pricingContext.getEndDate())));

        List<Order_head> orders = getOrdersToBill();
        if (!CollectionUtils.isEmpty(orders)) {
            // Only conversions into EUR are loaded, so every order total ends up in EUR.
            List<Loc_rate> rates = masterBaseDao.getQueryItems("select * from "+ DB_MASTER +".loc_rate where currency_out='EUR'",
                    Loc_rate.class);
            Map<String, Loc_rate> ratesMap = new HashMap<String, Loc_rate>();
            for (Loc_rate locRate : rates) {
                // The check uses the raw currency code but the stored key is lowercased, so with
                // mixed-case codes a later rate can replace an earlier one.
                if (!ratesMap.containsKey(locRate.getCurrency_in())) {
                    ratesMap.put(locRate.getCurrency_in().toLowerCase(), locRate);
                }
            }

            totalOrders = computeVariablePart_Orders(orders, ratesMap);
            // The subtraction hook returns zero in this base class; subclasses may remove parts of
            // the turnover before fees.
            totalOrders = totalOrders - computeVariablePart_ToExclude(orders, ratesMap);   // exclude total value

            addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                    "tr_payment total_variable_amount subject to fees _total_",
                    "_total_", fixedFormat.format(totalOrders)));
        } else {
            addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
                    "tr_payment no orders to bill"));
        }

        // apply pricing tier rules
        totalVariable = applyPricingRateTiers(totalOrders);

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
                "tr_payment total_variable_amount=_total_variable_amount_",
                "_total_variable_amount_", decimalFormat.format(totalVariable)));

        return totalVariable;
    }

    /* protected methods */

    /**
     * Compute any variable part that needs to be excluded by total orders cost for fees pricing.
     *
     * @param orders
     * @param ratesMap
     * @return
     */
    protected Double computeVariablePart_ToExclude(List<Order_head> orders,
                                                   Map<String, Loc_rate> ratesMap)
    {
        Double totalVariable = 0D;
        return totalVariable;
    }

    /**
     * Apply set of pricing tiers to apply SR fees on the gross turnover of orders being billed.
     *
     * @param totalOrderValue
     * @return
     */
    protected Double applyPricingRateTiers(Double totalOrderValue)
    {
        // Tiers are rebuilt on every call from the company and context.
        PricingTier tiers = PricingTier.build(company, pricingContext);
        Double amount = tiers.apply(totalOrderValue);

        addTraceMessages(tiers.getTraceMessages());
        return amount;
    }

    /**
     * Get list of orders for the scope of a billing period.
     *
     * @return
     */
    protected abstract List<Order_head> getOrdersToBill();

    /**
     * Compute amount for orders derived pricing case.
     * @param orders ordini
     * @param ratesMap mappa tassi di conerisone valute
     * @return valore variabile calcolato a partire da ordini
     */
    protected Double computeVariablePart_Orders(List<Order_head> orders, Map<String, Loc_rate> ratesMap)
    {
        Double totalVariable = 0D;
        List<Loc_rate> usedRates = new ArrayList<>();

        Double totalEur = 0D;
        Double totalNotEur = 0D;
        for (Order_head oh : orders) {
            // A missing currency aborts the whole computation rather than skipping the order.
            if (StringUtils.isBlank(oh.getCurrency())) {
                throw new RuntimeException("Order_head.id="+oh.getId()+" has no currency set");
            }
            // Case-insensitive comparison, so "eur" and "EUR" are both treated as euro.
            if ("EUR".compareToIgnoreCase(oh.getCurrency()) == 0) {
                totalEur += oh.getPrice();
            } else {
                // With no rate for the currency, a log trace records it and the order is left out
                // of the total and of the billed orders.
                Double orderPrice = oh.getPrice();
                String destRateKey = oh.getCurrency().toLowerCase();
                if (ratesMap.containsKey(destRateKey)) {
                    // Example: 100 USD at rate 0.9 adds 90 to the non-EUR total.
                    orderPrice = orderPrice * ratesMap.get(destRateKey).getRate();
                    // Each distinct rate is listed only once in the rate summary trace.
                    if (!usedRates.contains(ratesMap.get(destRateKey))) {
                        usedRates.add(ratesMap.get(destRateKey));
                    }
                } else {
                    addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
                            "tr_payment found no rate conversion EUR->_out_currency_, order.id=_order_id_",
                            "_out_currency_", oh.getCurrency(),
                            "_order_id_", oh.getId().toString()));
                    continue;
                }
                totalNotEur += orderPrice;
            }
            // Every order counted in the total is recorded as billed.
            ordersBilled.add(oh.getId());
        }
        totalVariable = totalEur + totalNotEur;
        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment total_variable_amount from orders in EUR=_total_eur_",
                "_total_eur_", fixedFormat.format(totalEur)));

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment total_variable_amount from orders not in EUR=_total_noeur_",
                "_total_noeur_", fixedFormat.format(totalNotEur)));

        // Builds a comma-separated list like "USD->EUR=0.9"; the trace is skipped when no rate was
        // used.
        String rateMsg = "";
        for (Loc_rate locRate : usedRates) {
            rateMsg += (rateMsg.equals("")?"":", ")+ locRate.getCurrency_in() +"->"+ locRate.getCurrency_out() +
                    "="+ decimalFormat.format(locRate.getRate());
        }
        if (!rateMsg.equals("")) {
            addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
                    "tr_payment total_variable_amount rates: _rates_",
                    "_rates_", rateMsg));
        }
        return totalVariable;
    }

}
