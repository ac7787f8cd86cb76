/*
 * Chooses the pricing strategies for a context from its payment plan type and, for variable plans,
 * from its price variable rule. Flat and fixed plans yield one strategy that needs only the
 * context. Variable plans add order-based strategies that also receive the company and both DAOs.
 * Two helpers build a single fixed or variable strategy without looking at the plan type.
 */
package com.veldeza.payments.pricing;

import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.payments.exceptions.PaymentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Factory class for pricing strategies. Creates strategies based on the payment plan type.
 *
 */
public class PricingStrategyFactory
{
    /**
     *
     * @param company
     * @param dbDao
     * @param masterBaseDao
     * @param pricingContext
     * @return
     * @throws PaymentException
     */
    public static List<IPricingStrategy> build(Company company,
                                               BaseDAO dbDao,
                                               MasterBaseDao masterBaseDao,
                                               final PricingContext pricingContext)
            throws PaymentException
    {
        // Stays null when the plan type matches no case, so the caller gets null instead of a
        // list.
        List<IPricingStrategy> ret = null;

        // Switching on the enum throws NullPointerException when no plan type was set.
        switch (pricingContext.getPaymentPlanType()) {
            case FLAT:
            case FLAT_PREPAID:
                // Arrays.asList gives a fixed-size list, so callers cannot add strategies to it or
                // remove them.
                ret = Arrays.asList(new PricingStrategyFlat(pricingContext));
                break;

            case FLEX_FIXED:
                ret = Arrays.asList(new PricingStrategyFixed(pricingContext));
                break;

            case FLEX_FIXED_PREPAID:
                // A service whose code is among the codes of the bundle services is priced flat
                // even on a fixed prepaid plan; any other service gets fixed pricing.
                if (Sr_service.retrieveServicesBundle().stream().map(Sr_service.CODE::getCode).collect(Collectors.toList())
                    .contains(pricingContext.getService().getCode())) {
                    ret = Arrays.asList(new PricingStrategyFlat(pricingContext));
                } else {
                    ret = Arrays.asList(new PricingStrategyFixed(pricingContext));
                }
                break;

            case FLEX_VARIABLE:
                // A growable list, because zero, one or two strategies go in, fixed first. With
                // both flags true and rule total_order_price the result is [PricingStrategyFixed,
                // PricingStrategyOrdersTotal]; with both flags false it is empty.
                ret = new ArrayList<>();
                if (pricingContext.getAddFixedPrice()) {
                    ret.add(new PricingStrategyFixed(pricingContext));
                }
                if (pricingContext.getAddVariablePrice()) {
                    // The rule is matched as an exact, case-sensitive string; a null rule throws
                    // NullPointerException.
                    switch (pricingContext.getPriceVariableRule()) {
                        case "total_order_price":
                            ret.add(new PricingStrategyOrdersTotal(company, dbDao, masterBaseDao, pricingContext));
                            break;

                        case "total_order_price_catalog":
                            ret.add(new PricingStrategyOrdersCatalog(company, dbDao, masterBaseDao, pricingContext));
                            break;

                        default:
                            // An unknown rule fails with an unchecked RuntimeException, not
                            // PaymentException, whose message names the rule and the company
                            // service id.
                            throw new RuntimeException("price_variable_rule="+ pricingContext.getPriceVariableRule()+
                                    " on company_sr_service.id="+pricingContext.getCompanyService().getId() + " is not managed by system");
                    }
                    break;
                }
                break;

            case FLEX_VARIABLE_REGULAR:
                // Regular plans ignore both add flags and never include a fixed part, so the
                // result is always a single order-based strategy.
                switch (pricingContext.getPriceVariableRule()) {
                    case "total_order_price":
                        ret = Arrays.asList(new PricingStrategyOrdersTotal(company, dbDao, masterBaseDao, pricingContext));
                        break;

                    case "total_order_price_catalog":
                        ret = Arrays.asList(new PricingStrategyOrdersCatalog(company, dbDao, masterBaseDao, pricingContext));
                        break;

                    default:
                        throw new RuntimeException("price_variable_rule="+ pricingContext.getPriceVariableRule()+
                                " on company_sr_service.id="+pricingContext.getCompanyService().getId() + " is not managed for regular payments by system");
                }
                break;
        }

        return ret;
    }

    /**
     * Build just a flex-fixed pricing strategy.
     *
     * @param pricingContext
     * @return
     * @throws PaymentException
     */
    public static IPricingStrategy buildFlexFixed(final PricingContext pricingContext)
    throws PaymentException
    {
        // Builds fixed pricing regardless of the context's plan type.
        return new PricingStrategyFixed(pricingContext);
    }

    /**
     * Build just a flex-variable pricing strategy.
     *
     * @param company
     * @param dbDao
     * @param masterBaseDao
     * @param pricingContext
     * @return
     * @throws PaymentException
     */
    public static IPricingStrategy buildFlexVariable(Company company,
                                                     BaseDAO dbDao,
                                                     MasterBaseDao masterBaseDao,
                                                     final PricingContext pricingContext)
    throws PaymentException
    {
        // Uses the same rule mapping as the variable branches of build, but returns the bare
        // strategy and does not check addVariablePrice.
        switch (pricingContext.getPriceVariableRule()) {
            case "total_order_price":
                return new PricingStrategyOrdersTotal(company, dbDao, masterBaseDao, pricingContext);

            case "total_order_price_catalog":
                return new PricingStrategyOrdersCatalog(company, dbDao, masterBaseDao, pricingContext);

            default:
                throw new RuntimeException("price_variable_rule="+ pricingContext.getPriceVariableRule()+
                        " on company_sr_service.id="+pricingContext.getCompanyService().getId() + " is not managed by system");
        }
    }
}
