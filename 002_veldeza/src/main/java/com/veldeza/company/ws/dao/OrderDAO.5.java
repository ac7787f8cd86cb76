package com.veldeza.company.ws.dao;

import com.google.common.base.Strings;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.profit.calculation.ProfitCalculatorNewImpl;
import com.veldeza.profit.calculation.ProfitCalculatorNewImpl.ChannelProfitLossData;
import com.veldeza.profit.calculation.ProfitLossTracer;
import com.veldeza.webcommon.WebCommonUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("UseOfObsoleteCollectionType")
public class OrderDAO {

    private static final Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());

    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    @Autowired
    private SessionManager session;
    @Autowired
    private WebCommonUtils commonUtils;
    @Autowired
    @Qualifier("sr_master_baseDao_ro")
    private MasterBaseDao masterBaseDao_ro;
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    public void calculateOrderRowBasedColumns(List<Map<String, Object>> orders) {
        // Groups the rows by order-head id, so each group is one order. Collectors.groupingBy
        // throws on a null key, so every row needs an id.
        Map<Object, List<Map<String, Object>>> mapByOrderHead = orders.stream().collect(Collectors.groupingBy(r -> r.get("id")));

        BiFunction<Map<String, Object>, String, BigDecimal> getBigDecimalField = (Map<String, Object> map, String column) -> {
            Number value = (Number) map.get(column);
            if (value == null) {
                return BigDecimal.ZERO;
            } else if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else {
                // new BigDecimal(double) keeps the full binary expansion of the double. isZero
                // uses compareTo, so the scale of the result does not matter there.
                BigDecimal bd = new BigDecimal(value.doubleValue());
                return bd;
            }
        };

        // CHECK IF IT MAKES SENSE
        BiPredicate<Map<String, Object>, String> isZero = (Map<String, Object> r, String rowField) -> {
            return BigDecimal.ZERO.compareTo(getBigDecimalField.apply(r, rowField)) == 0;
        };

        // ORDER ROW TOTAL = RQUANTITY * RPRICE
        Function<Map<String, Object>, BigDecimal> getOrderRowTotal = (Map<String, Object> map) -> {
            Number r_value = (Number) map.get("rquantity");
            if (r_value == null) {
                return BigDecimal.ZERO;
            }

            BigDecimal r_price = getBigDecimalField.apply(map, "rprice");

            // The quantity is truncated to a long before multiplying.
            BigDecimal res = r_price.multiply(BigDecimal.valueOf(r_value.longValue()));
            return res;
        };

        // Builds a splitter that spreads an order-head amount over the rows of that head. Rows
        // whose row field is already non-zero keep their value, and their sum is taken off the
        // head amount first. Only the remainder is shared among the rows still at zero, in
        // proportion to rquantity * rprice.
        BiFunction<String, String, Consumer<List<Map<String, Object>>>> splitterBuilder_new_balanced = (String headField, String rowField) -> (List<Map<String, Object>> ordersByOrderHead) -> {
            if (ordersByOrderHead == null || ordersByOrderHead.isEmpty()) {
                return;
            }

            // The head amount is read from the first row only, so every row of a group is expected
            // to carry the same head value.
            BigDecimal oh_marketplaceFee = getBigDecimalField.apply(ordersByOrderHead.get(0), headField);

            BigDecimal sum = ordersByOrderHead.stream().map(r -> getBigDecimalField.apply(r, rowField)).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal toSplit = oh_marketplaceFee.subtract(sum);

            // rest tracks what is still unassigned, so the last row can absorb rounding and the
            // rows always add up to the head amount. Example: toSplit 1.00 over three rows of
            // equal total gives a ratio of 0.3333 each, so the first two rows get 0.33 and the
            // last gets 0.33 + 0.01 = 0.34.
            BigDecimal rest = toSplit;

            // If no row is at zero, nothing is split, even when the existing row values do not add
            // up to the head amount.
            List<Map<String, Object>> rowToSplit = ordersByOrderHead.stream().filter(r -> isZero.test(r, rowField)).collect(Collectors.toList());
            if (rowToSplit.isEmpty()) {
                return;
            }

            BigDecimal sumOrderRowToSplitTotal = rowToSplit.stream().map(getOrderRowTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

            for (int i = 0; i < rowToSplit.size(); i++) {
                Map<String, Object> r = rowToSplit.get(i);



                // When all zero rows have a total of zero, there is no proportion to use. Those
                // rows are set to zero and the head remainder is not assigned.
                if (sumOrderRowToSplitTotal.compareTo(BigDecimal.ZERO) == 0) {
                    r.put(rowField, BigDecimal.ZERO);
                } else {

                    BigDecimal orderRowTotal = getOrderRowTotal.apply(r);

                    // The ratio is kept to 4 decimals and each share is rounded to 2. Example:
                    // toSplit 10.00 over row totals 1 and 2 gives ratios 0.3333 and 0.6667, so the
                    // shares are 3.33 and 6.67 and rest ends at 0.
                    BigDecimal ratio = orderRowTotal.divide(sumOrderRowToSplitTotal, 4, RoundingMode.HALF_UP);

                    BigDecimal valueSplitted = toSplit.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                    rest = rest.subtract(valueSplitted);
                    if (i == rowToSplit.size() - 1) {
                        r.put(rowField, valueSplitted.add(rest));
                    } else {
                        r.put(rowField, valueSplitted);
                    }

                }

            }

        };
        BiFunction<String, String, Consumer<List<Map<String, Object>>>> splitterBuilder = splitterBuilder_new_balanced;

        Consumer<List<Map<String, Object>>> marketplace_fee_splitter = splitterBuilder.apply("marketplace_fee", "rmarketplace_fee");
        Consumer<List<Map<String, Object>>> paypal_fee_splitter = splitterBuilder.apply("paypal_fee", "rpaypal_fee");
        Consumer<List<Map<String, Object>>> shipping_price_splitter = splitterBuilder.apply("shipping_price", "rshipping_price");
        Consumer<List<Map<String, Object>>> shipping_cost_splitter = splitterBuilder.apply("shipping_cost", "rshipping_cost");
        Consumer<List<Map<String, Object>>> price_discount_markup_splitter = splitterBuilder.apply("price_discount_markup", "rprice_discount_markup");

        // Each splitter writes a different row field in place on the shared row maps, so the order
        // of these calls does not change the results.
        for (List<Map<String, Object>> orderRowsByHead : mapByOrderHead.values()) {
            marketplace_fee_splitter.accept(orderRowsByHead);
            paypal_fee_splitter.accept(orderRowsByHead);
            shipping_price_splitter.accept(orderRowsByHead);
            shipping_cost_splitter.accept(orderRowsByHead);
            price_discount_markup_splitter.accept(orderRowsByHead);
        }

    }

    /**
     * A company value of zero counts as unset and falls back to the global property. If both are
     * missing, the result is 0.
     */
    public Double getDefaultVat() {
        Double default_vat = commonUtils.getPropertyValueAsDouble("company", "post-sales-default-vat-perc");
        if (default_vat == null || default_vat.equals(0d)) {
            default_vat = commonUtils.getPropertyValueAsDouble("global", "veldeza-defaults-post-sales-vat-perc");
            if (default_vat == null) {
                default_vat = 0d;
            }
        }
        return default_vat;
    }

    @SuppressWarnings("UseSpecificCatch")
    public Map<Long, ChannelProfitLossData> getChannelsProfitLossDataMap(Collection<Long> channels) {

        Map<Long, ChannelProfitLossData> res = new HashMap<>();

        // Returning early avoids running an IN clause with an empty list.
        if (channels.isEmpty()) {
            return res;
        }
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("ids", channels);

        // Ids missing from the channel table are simply absent from the result map.
        List<Map<String, Object>> list = masterBaseDao_ro.getNamedJdbcTemplate().queryForList("select id, vat, country, billing_country from channel where id in (:ids)", paramMap);

        list.stream().forEach(r -> {
            long channel_id = ((Number) r.get("id")).longValue();
            Number vat = (Number) r.get("vat");
            String country = (String) r.get("country");
            String billing_country = (String) r.get("billing_country");
            // vat must be non-null. It is rounded to 2 decimals, half up.
            res.put(channel_id, new ChannelProfitLossData(channel_id, BigDecimal.valueOf(vat.doubleValue()).setScale(2, RoundingMode.HALF_UP), country, billing_country));
        });
        return res;
    }

    public String getDefaultCurrency() {
        String default_currency = commonUtils.getPropertyValueAsString("company", "post-sales-default-currency");
        // The literal string "null" and the empty string count as unset. The global value is
        // returned as is and may itself be null.
        if (default_currency == null || default_currency.equalsIgnoreCase("null")
                || default_currency.equalsIgnoreCase("")) {
            default_currency = commonUtils.getPropertyValueAsString("global", "veldeza-defaults-post-sales-currency");
        }
        return default_currency;
    }

    /**
     * Accumulates one row into destination_view. It is called once per row with the same
     * destination map, so revenue, cost, profit_loss and shipping_price are running totals. The
     * row_* keys are overwritten by each call.
     */
    private void putRevenueAndProfitLossIntoOrder(Map<String, Object> order_row_view,
            Map<String, Object> destination_view, Double default_vat, Map<Long, ChannelProfitLossData> channelsProfitLossDataMap,
            String default_currency, HashMap<String, Double> rates, ProfitLossTracer profitLossTracer) {

        /*
        assign shipping price
         */
        Double totalShippingPrice = (Double) destination_view.getOrDefault("shipping_price", 0.0);

        Double profitLoss = (Double) destination_view.getOrDefault("profit_loss", 0.0);
        Double profitLossPerc = (Double) destination_view.getOrDefault("profit_loss_perc", null);
        Double rshipping_cost = order_row_view.get("shipping_cost") != null ? Double.parseDouble(order_row_view.get("shipping_cost").toString()) : 0d;

        Double oh_shipping_price = (Double) destination_view.getOrDefault("oh_shipping_price", null);

        //assign only the first one (order level data)
        if (oh_shipping_price == null) {
            destination_view.put("oh_shipping_price", order_row_view.get("shipping_price") != null ? Double.parseDouble(order_row_view.get("shipping_price").toString()) : 0d);
        }

        Double oh_shipping_cost = (Double) destination_view.getOrDefault("oh_shipping_cost", null);
        if (oh_shipping_cost == null) {
            destination_view.put("oh_shipping_cost", rshipping_cost);
        }

        String currency = order_row_view.get("currency") != null ? order_row_view.get("currency").toString() : "";
        Double rprice = order_row_view.get("rprice") != null ? Double.parseDouble(order_row_view.get("rprice").toString()) : 0;
        Double rquantity = order_row_view.get("rquantity") != null ? Double.parseDouble(order_row_view.get("rquantity").toString()) : 0;
        Double rshipping_price = order_row_view.get("rshipping_price") != null ? Double.parseDouble(order_row_view.get("rshipping_price").toString()) : 0;
        Double rprice_cost = order_row_view.get("rprice_cost") != null ? Double.parseDouble(order_row_view.get("rprice_cost").toString()) : 0;
        Double rprice_discount_markup = order_row_view.get("rprice_discount_markup") != null ? Double.parseDouble(order_row_view.get("rprice_discount_markup").toString()) : 0;
        // sku must be present: a null value throws here.
        String sku = order_row_view.get("sku").toString();
        String status = order_row_view.get("status") != null ? order_row_view.get("status").toString() : "";

        Double rowCost = rquantity * rprice_cost;
        Double rowRevenue = 0D;
        // Currency check
        if (default_currency != null && !currency.equalsIgnoreCase("") && !currency.equalsIgnoreCase(default_currency)) {
            //a different currency has been used. Use the current rate to convert it
            Double rate = rates.get(currency + default_currency);

            if (rate == null) {
                rate = commonUtils.getCurrencyRate(currency, default_currency);
                rates.put(currency + default_currency, rate);
            }

            // Revenue is quantity * price plus row shipping price plus discount/markup, all
            // converted with the same rate. Cost is converted too.
            rowRevenue = (rate * ((rquantity * rprice) + rshipping_price + rprice_discount_markup));
            rowCost = rate * rowCost;

            totalShippingPrice = totalShippingPrice + (rate * rshipping_price);
        } else {
            rowRevenue = ((rquantity * rprice) + rshipping_price + rprice_discount_markup);
            totalShippingPrice = totalShippingPrice + rshipping_price;
        }

        java.util.Date dateNewProfitLoss = getDateNewProfitLossSupplier();
        Double profitLossForRow = 0D;

        // Profit/loss is calculated only when the row has a positive unit cost or an empty sku.
        // Otherwise the row adds revenue and cost but no profit.
        if (rprice_cost > 0 || sku.equals("")) {
            // Cancelled rows are skipped unless force_profit_loss_calculation is 1 or true. Both
            // are checked because the driver may return either type.
            if ("cancelled".equalsIgnoreCase(status) && !Integer.valueOf(1).equals(order_row_view.get("force_profit_loss_calculation")) && !Boolean.TRUE.equals(order_row_view.get("force_profit_loss_calculation"))) {
                profitLossTracer.addTrace("pl_row_for_order_cancelled: _sku_", "sku", sku);
            } else {
                // date_order must be a non-null java.util.Date. Orders after the cutoff use the
                // new calculator, and all others use the marketplace driver.
                boolean useNewProfitLoss = ((java.util.Date) order_row_view.get("date_order")).after(dateNewProfitLoss);

                if (useNewProfitLoss) {
                    profitLossForRow = calcProfitLossNew(order_row_view, default_vat, channelsProfitLossDataMap, default_currency, rates, profitLossTracer);
                } else {
                    profitLossForRow = calcProfitLoss(order_row_view, default_vat, default_currency, rates);
                }

                profitLoss = profitLoss + profitLossForRow;
            }
        } else if (rprice_cost <= 0) {
            profitLossTracer.addTrace("pl_row_with_cost_zero: _sku_", "sku", sku);
        } else {
            profitLossTracer.addTrace("pl_row_with_sku_empty:");
        }

        profitLossTracer.addTrace("pl_total_after_row");
        Double total;
        total = (Double) destination_view.getOrDefault("revenue", 0.0);
        double _new = total + rowRevenue;
        profitLossTracer.addTrace("pl_total_after_row_revenue: _res_", "_res_", _new);
        destination_view.put("revenue", _new);

        Double totalCost;
        totalCost = (Double) destination_view.getOrDefault("cost", 0.0);
        double _new1 = totalCost + rowCost;
        destination_view.put("cost", _new1);
        profitLossTracer.addTrace("pl_total_after_row_cost: _res_", "_res_", _new1);

        destination_view.put("profit_loss", profitLoss);
        profitLossTracer.addTrace("pl_total_after_row_profit: _res_", "_res_", profitLoss);
        destination_view.put("profit_loss_perc", profitLossPerc);
        destination_view.put("shipping_price", totalShippingPrice);

        // row_cost includes shipping. It uses the row shipping cost when positive and otherwise
        // the row shipping price.
        rowCost = rowCost + (rshipping_cost > 0 ? rshipping_cost : rshipping_price);
        destination_view.put("row_revenue", rowRevenue);
        destination_view.put("row_cost", rowCost);

        destination_view.put("row_profit_loss", profitLossForRow);

        Double rowProfitLossPerc;
        // The percentage base is row_cost minus the row shipping price. Example: cost 30,
        // rshipping_cost 5 and rshipping_price 5 give row_cost 35 and a base of 30, so a row
        // profit of 6 gives 20.
        if (rowCost - rshipping_price == 0d) {
            rowProfitLossPerc = 0d;
        } else {
            rowProfitLossPerc = (profitLossForRow / (rowCost - rshipping_price)) * 100;
        }

        destination_view.put("row_profit_loss_perc", rowProfitLossPerc);
    }

    /**
     * Cutoff that chooses between the new and the old profit/loss calculation. It is taken at
     * midnight UTC.
     */
    public java.util.Date getDateNewProfitLossSupplier() {
        return java.util.Date.from(LocalDate.of(2022, Month.NOVEMBER, 1).atStartOfDay().atZone(ZoneId.of("UTC")).toInstant());
    }

    public Double calcProfitLoss(Map<String, Object> order, Double default_vat, String default_currency, HashMap<String, Double> rates) {
        String marketplace_code = (String) order.get("marketplace_code");
        return MarketplaceDriver.calcProfitLoss(marketplace_code, order, default_vat, default_currency, rates);
    }

    @SuppressWarnings("UseSpecificCatch")
    public Double calcProfitLossNew(Map<String, Object> order, Double default_vat, Map<Long, ChannelProfitLossData> channelsMap, String default_currency, HashMap<String, Double> rates, ProfitLossTracer profitLossTracer) {
        try {
            String marketplace_code = (String) order.get("marketplace_code");
            // The marketplace match is case-insensitive, and a null or empty code counts as not
            // Amazon.
            boolean isAmazon = Strings.isNullOrEmpty(marketplace_code) ? false : "Amazon".equalsIgnoreCase(marketplace_code);
            Set<String> vatOnCountry = new HashSet<>();

            Map<String, BigDecimal> _rates;

            if (rates == null) {
                _rates = null;
            } else {
                _rates = new HashMap<>();
                // Rates are rounded to 2 decimals before the new calculator sees them. A null
                // rates map stays null.
                rates.entrySet().forEach(e1 -> _rates.put(e1.getKey(), BigDecimal.valueOf(e1.getValue()).setScale(2, RoundingMode.HALF_UP)));
            }

            // A company without a vies setting is passed as "unknown".
            String vies = session.getCompany().getSetting().path("vies").asText("unknown");
            return new ProfitCalculatorNewImpl(BigDecimal.valueOf(default_vat), channelsMap, default_currency, _rates, vatOnCountry, isAmazon, vies).calcProfitLoss(order, profitLossTracer).doubleValue();
        } catch (Exception e) {
            logger.error("error during calcProfitLossNew for {} {} {} {}", order, default_vat, default_currency, rates, e);
            return -999999999d;
        }
    }

    /**
     * Returns null when the query fails. The schema name comes from the session company and is
     * concatenated into the SQL.
     */
    public List<Long> getOrderRowsIdByOrderHead(List<Long> orderHeadIds) {
        List<Long> res = null;

        Company company = session.getCompany();
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("ids", orderHeadIds);
            res = companyBaseDAO.getQueryLongItems(
                    "select distinct id from " + company.getDb_sr_company() + ".order_row where order_head in(:ids)", args);
        } catch (Exception ex) {
            logger.error("Unable to get rows id for company {}", company.getId(), ex);
        }

        return res;
    }

    /**
     * Get the rows of an Order
     */
    public List<Order_row> getOrderRows(Long id, Pagination pagination, List<String> projections) {
        List<Order_row> rows = null;

        try {
            Company company = session.getCompany();

            try {
                String query;
                MapSqlParameterSource args = new MapSqlParameterSource();
                args.addValue("id", id);
                args.addValue("company", company.getId());
                args.addValue("used_for", "post_sales");
                args.addValue("hidden", 0);

                // start and limit set to -1: no paging
                pagination.setStart(-1L);
                pagination.setLimit(-1);
                companyBaseDAO.setPagination(pagination);
                query = "SELECT ";
                if (projections != null && !projections.isEmpty()) {
                    String separator = "";
                    for (String projection : projections) {
                        // Projections are concatenated into the SQL, so each one must be a plain
                        // column identifier. Anything else aborts the query and the method returns
                        // null.
                        if (projection == null || !COLUMN_NAME.matcher(projection).matches()) {
                            throw new IllegalArgumentException("Invalid projection: " + projection);
                        }
                        query += separator + "order_row." + projection;
                        separator = ", ";
                    }
                } else {
                    query += " order_row.*";
                }
                query += " FROM order_row";
                query += " INNER JOIN order_head ON order_head.id = order_row.order_head";
                query += " INNER JOIN shop ON shop.id = order_head.shop";

                List<String> conditions = new ArrayList<>();
                conditions.add("order_head.id = :id");
                conditions.add("shop.used_for = :used_for");
                conditions.add("order_head.hidden = :hidden");

                if (pagination != null
                        && pagination.getQuery() != null
                        && !pagination.getQuery().equals("")) {
                    args.addValue("search", "%" + pagination.getQuery() + "%");
                }

                // Filters are normalized before addQueryFilters turns them into SQL and adds their
                // parameters to args.
                normalizeFilters(pagination.getFilter());
                String composed = commonUtils.addQueryFilters(pagination, args);
                if (!composed.equals("")) {
                    conditions.add(composed);
                }

                query += " WHERE " + String.join(" AND ", conditions);

                // getQueryOrder is given the default sort for when the pagination has no sort.
                query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id DESC ");
                query += companyBaseDAO.getQueryLimit();
                logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());

                rows = companyBaseDAO.getQueryItems(query, Order_row.class, args);
            } catch (DataAccessException e) {
                rows = null;
                logger.error("Unable to get Company {} Order {}", company.getId(), id, e);
            }
        } catch (Exception e) {
            rows = null;
            logger.error("Unable to get Company Order {}", id, e);
        }
        // Returns null on any failure, including a missing session company.
        return rows;
    }

    /**
     * Get all Orders Supplier for a given Order
     */
    public List<Map<String, Object>> getOrderOrdersSupplier(Long id, Pagination pagination) {

        try {
            Company company = session.getCompany();

            try {
                String query;
                MapSqlParameterSource args = new MapSqlParameterSource();
                args.addValue("order_head", id);
                args.addValue("company", company.getId());

                // start and limit set to -1: no paging
                pagination.setStart(-1L);
                pagination.setLimit(-1);
                companyBaseDAO.setPagination(pagination);

                query = " SELECT  id, supplier, code, date_pending, status, message_class,    message_code, message_content, pending, date_accepted, date_shipped, date_refused, note,    driver_info, created, modified,    (case when ohs.supplier > 0       then         (select name from company_supplier where id=ohs.supplier)       else       ''     end) as supplier_name  from order_head_supplier ohs  where id in(   select distinct order_head_supplier    from order_row_supplier ors    inner join order_row r on ors.order_row=r.id    where r.order_head=:order_head )";

                query += companyBaseDAO.getQueryOrder(" ORDER BY ohs.id");
                query += companyBaseDAO.getQueryLimit();
                logger.debug("Orders Supplier for given Order QUERY: {} [{}]", query, args.getValues());
                List<Map<String, Object>> orders = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
                return orders;

            } catch (DataAccessException e) {
                logger.error("DataAccessException getting Orders Supplier for Order {}", id, e);
            }
        } catch (Exception e) {
            logger.error("Exception getting Orders Supplier for order Order {}", id, e);
        }

        // Unlike the other getters, this one returns an empty list on failure instead of null.
        return List.of();
    }

    /**
     * Get the Order Supplier rows of an Order Supplier, or of an Order when context is "order_head"
     */
    public List<Map<String, Object>> getOrderSupplierRows(Long id, Pagination pagination, String context) {
        List<Map<String, Object>> orders = null;

        try {
            Company company = session.getCompany();

            try {
                String query;
                MapSqlParameterSource args = new MapSqlParameterSource();
                args.addValue("id", id);
                args.addValue("company", company.getId());

                // start and limit set to -1: no paging
                pagination.setStart(-1L);
                pagination.setLimit(-1);
                companyBaseDAO.setPagination(pagination);

                query = "SELECT ";
                query += " order_row_supplier.* from order_row_supplier where ";
                // The "order_head" context selects by order head id through order_row. Any other
                // value, including null, treats id as an order_head_supplier.
                if (context != null && context.equalsIgnoreCase("order_head")) {
                    query += "id in(select order_row_supplier from order_row where order_head=:id)";
                } else {
                    query += "order_head_supplier=:id";
                }
                query += companyBaseDAO.getQueryOrder(" ORDER BY order_row_supplier.id ");
                query += companyBaseDAO.getQueryLimit();

                logger.debug("Orders Rows Supplier for given Order Supplier QUERY: {} [{}]", query, args.getValues());
                orders = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);

            } catch (DataAccessException e) {
                orders = null;
                logger.error("DataAccessException getting Orders Rows Supplier for Order Supplier {}", id, e);
            }
        } catch (Exception e) {
            orders = null;
            logger.error("Exception getting Orders Rows Supplier for Order Supplier {}", id, e);
        }
        // Returns null on any failure.
        return orders;
    }

}
