package com.veldeza.company.ws.dao;
import com.google.common.base.Splitter;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.profit.calculation.ProfitCalculatorNewImpl;
import com.veldeza.profit.calculation.ProfitLossTracer;
import com.veldeza.webcommon.WebCommonUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

/**
 * Spring singleton. Per-request state comes from the session, so the DAO itself keeps no request
 * data between calls.
 */
@Component
public class OrderDAO {

    private static final Logger logger = LoggerFactory.getLogger(com.veldeza.company.ws.dao.OrderDAO.class.getName());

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

    /**
     * Rewrites filters in place but discards the generated parameter values. A rewritten "account"
     * filter then points at named parameters that are bound nowhere, so callers that need those
     * values must use the two-argument overload.
     */
    private void normalizeFilters(final List<Filter> filters) {
        normalizeFilters(filters, new MapSqlParameterSource());
    }

    /**
     * Maps UI filter properties onto real tables and columns before commonUtils.addQueryFilters
     * builds SQL from them. Filters are changed in place, so calling this twice on the same list
     * would try to rewrite filters that have already been rewritten.
     */
    private void normalizeFilters(final List<Filter> filters, final MapSqlParameterSource args) {
        // Each account filter gets its own parameter name (account_filter_0, account_filter_1,
        // ...), so two account filters in one request never overwrite each other's bound value.
        int accountIndex = 0;
        for (final Filter filter : filters) {
            switch (filter.getProperty()) {
                case "courier_name" -> {
                    filter.setProperty("name");
                    filter.setTable("company_courier");
                }
                case "channel" -> {
                    filter.setProperty("name");
                    filter.setTable("channel");
                }
                case "account" -> {
                    final String value;
                    // A null value is treated as an empty string. With "like" this becomes "%%",
                    // which matches every credential that has a non-null email or merchant id.
                    if (filter.getValue() == null) value = "";
                    else value = filter.getValue().toString();
                    final String paramName = "account_filter_" + accountIndex++;
                    if (filter.getOperator().equalsIgnoreCase("like")) {
                        // Escapes the LIKE wildcards in the user's text so they match literally.
                        // For example, "a_b" is bound as "%a\_b%" and does not match "axb".
                        args.addValue(paramName, "%" + value.replace("%", "\\%").replace("_", "\\_") + "%");
                        filter.setOperator("customValue");
                        filter.setValue("CONCAT_WS(' ', credential.email, credential.merchant_id) LIKE :" + paramName);
                        // The table and db are blanked because the filter builder prefixes them to
                        // the property or value. A non-empty table would corrupt the raw SQL
                        // expression.
                        filter.setTable("");//yes it will concatenate table name to CONCAT string
                        filter.setDb("");
                    } else {
                        args.addValue(paramName, value);
                        filter.setOperator("custom");
                        // Exact match against either column, sharing one bound parameter. The
                        // parentheses keep the OR from leaking into the surrounding AND chain.
                        filter.setProperty("(credential.email = :" + paramName + " OR credential.merchant_id = :" + paramName + ")");
                        filter.setTable("");//yes it will concatenate table name to CONCAT string
                        filter.setDb("");
                    }
                }
                case "skus" -> {
                    filter.setProperty("sku");
                    filter.setTable("order_row");
                    filter.setOperator("regexp");
                    // Requires a company in the session. Without one, getDb_sr_company() is called
                    // on null and throws.
                    final Company company = session.getAttribute("company", Company.class);
                    filter.setDb(company.getDb_sr_company());
                }
                default -> {
                }
            }
        }
    }

    /**
     * Loads order rows matching the pagination's search and filters, then writes revenue, cost,
     * profit_loss and profit_loss_perc into the matching entries of data. Does nothing when data
     * is null or empty.
     */
    public void getOrderCounters(final Pagination pagination, final List<Map<String, Object>> data) {
        if (data == null || data.isEmpty()) return;

        // Get current Company
        final Company company = session.getCompany();

        final MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", company.getId());
        args.addValue("used_for", "post_sales");
        args.addValue("hidden", 0);
        args.addValue("channel_payment", "channel_payment");


        final SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
        final SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
        final SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
        final SrMasterJoinDaoHelper.TableJoiner<Company> companyJoin = srMasterJoinDaoHelper.getCompanyJoin(company);

        // Credentials and channels live in the master database and are inlined as UNION
        // subqueries. If there are none, the INNER JOINs could match nothing, so the query is
        // skipped and data is left untouched.
        if (credentialJoin.getIds().isEmpty()) return;
        if (channelJoin.getIds().isEmpty()) return;

        this.companyBaseDAO.setPagination(pagination);

        String query =
                "SELECT order_head.id";
        query += ", order_row.id AS `row`";
        query += ", order_head.marketplace_code";
        query += ", order_head.currency";
        query += ", order_head.date_order";
        query += ", order_head.date_payment";
        query += ", order_head.status";
        query += ", order_head.is_b2b";
        query += ", order_head.shipped_by_marketplace";
        query += ", order_head.is_prime";
        query += ", channel.country as channel_country";
        query += ", company.country as company_country";
        query += ", order_row.quantity AS rquantity";
        query += ", order_head.payment_code";
        query += ", order_head.paypal_fee";
        query += ", order_head.shipping_price";
        query += ", order_head.shipping_cost";
        query += ", order_head.marketplace_fee";
        query += ", order_head.price_discount_markup";
        query += ", order_head.force_profit_loss_calculation";
        query += ", order_row.sku";
        query += ", order_row.price AS rprice";
        query += ", order_row.price_cost AS rprice_cost";
        query += ", order_row.refund_price AS rrefund_price";
        query += ", order_row.cod_price AS rcod_price";
        query += ", order_row.vat_perc  AS rvat_perc";
        query += ", order_row.no_vat  AS rno_vat";
        // Row-level amounts that are not positive (not negative for the discount) are returned as
        // null. This keeps zeros out of the later per-row calculations.
        query += ", IF(order_row.shipping_price > 0, order_row.shipping_price, null) AS rshipping_price";
        query += ", IF(order_row.shipping_cost > 0, order_row.shipping_cost, null) AS rshipping_cost";
        query += ", IF(order_row.price_discount_markup < 0, order_row.price_discount_markup, null) AS rprice_discount_markup";
        query += ", IF(order_row.marketplace_fee > 0, order_row.marketplace_fee, null) AS rmarketplace_fee";
        query += ", shop.channel as channel ";

        query += " FROM order_head";
        query += " INNER JOIN shop ON shop.id = order_head.shop";
        query += " INNER JOIN (" + channelJoin.unionBuilder()
                .with("id", Channel::getId)
                .with("name", Channel::getName)
                .with("country", Channel::getCountry)
                .generate()
                + ") as channel ON channel.id = shop.channel";
        query += " INNER JOIN (" + credentialJoin.unionBuilder()
                .with("id", EntityBase::getId)
                .with("email", Credential::getEmail)
                .with("merchant_id", Credential::getMerchant_id)
                .generate()
                + ") as credential ON credential.id = shop.credential";
        query += " INNER JOIN (" + companyJoin.unionBuilder()
                .with("id", Company::getId)
                .with("country", Company::getCountry)
                .generate()
                + ") as company ON company.id = shop.company";
        // LEFT join, so an order head without rows still comes back with a null "row". Those
        // results are later skipped with an "order empty" warning.
        query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
        query += " LEFT JOIN company_courier ON company_courier.id = order_head.courier";
        query += " LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier";


        final List<String> conditions = new ArrayList<>();
        conditions.add("shop.used_for = :used_for");
        conditions.add("order_head.hidden = :hidden");

        if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
            // A query starting with this marker is read as a comma-separated list of order head
            // ids instead of a free-text search. Example: marker + "12, 34" selects ids 12 and 34.
            // A non-numeric item makes parseLong throw NumberFormatException.
            if (pagination.getQuery().contains("___SRO_QUERY_HACKING_PATTERN___")) {
                final String[] idsString = pagination.getQuery().substring("___SRO_QUERY_HACKING_PATTERN___".length()).split(",");
                final List<Long> ids = new ArrayList<>();
                for (int i = 0; i < idsString.length; i++) {
                    ids.add(Long.parseLong(idsString[i].trim()));
                }
                conditions.add("order_head.id IN (:ids)");
                args.addValue("ids", ids);
            } else {
                // The search text is not escaped here, so % and _ typed by the user act as LIKE
                // wildcards.
                args.addValue("search", "%" + pagination.getQuery() + "%");

                String search = " CONCAT_WS(' ', order_head.marketplace_code";
                search += ", order_head.supplier_code";
                search += ", order_head.buyer_user_id";
                search += ", order_head.buyer_email";
                search += ", order_head.buyer_name";
                search += ", order_head.buyer_vat";
                search += ", order_head.buyer_fiscal_code";
                search += ", order_head.buyer_address1";
                search += ", order_head.buyer_address2";
                search += ", order_head.buyer_name_dd";
                search += ", order_head.buyer_address1_dd";
                search += ", order_head.buyer_address2_dd";
                search += ", order_head.code";
                search += ", order_head.code_number";
                search += ", order_row.sku";
                search += ", order_row.sku_parent";
                search += ", order_row.ean";
                search += ", order_row.mpn";
                search += ", order_row.brand";
                search += ", order_row.product_id";
                search += ", order_row.order_supplier_code";
                search += ", company_supplier.code";
                search += ", company_supplier.name";
                search += ") LIKE :search";
                conditions.add(search);
            }
        }

        normalizeFilters(pagination.getFilter(), args);

        // Must run after normalizeFilters, because it reads the rewritten filters and the account
        // parameters already added to args.
        final String composed = commonUtils.addQueryFilters(pagination, args);
        if (!composed.equals("")) conditions.add(composed);
        query += " WHERE " + String.join(" AND ", conditions);
        logger.debug("Order get Counters QUERY: {} [{}]", query, args.getValues());

        final List<Map<String, Object>> orders = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
        addStatsToDataFromOrders(data, orders);
    }

    /**
     * Aggregates order rows per order head and adds the totals into result rows in data. A result
     * row is matched either by its "ids" list or by a single "order_row_id". Mutates both orders
     * and data.
     */
    public void addStatsToDataFromOrders(final List<Map<String, Object>> data, final List<Map<String, Object>> orders) {
        calculateOrderRowBasedColumns(orders);
        addMasterPaymentCod(orders);

        final HashMap<String, Double> rates = new HashMap<>();
        final Collection<Long> channels = orders.stream().map(r -> r.get("channel")).filter(c -> c != null).map(c -> ((Number) c).longValue()).distinct().collect(Collectors.toSet());


        final Double default_vat = getDefaultVat();
        final Map<Long, ProfitCalculatorNewImpl.ChannelProfitLossData> defaultVatForChannel = getChannelsProfitLossDataMap(channels);

        final String default_currency = getDefaultCurrency();

        // Only string order_row_id values are indexed. If the same id appears twice,
        // Collectors.toMap throws IllegalStateException.
        final Map<Long, Map<String, Object>> mapSingleIdRowToResult = data.stream()
                .filter(o -> o != null)
                .filter(d -> d.get("order_row_id") != null)
                .filter(d -> d.get("order_row_id") instanceof String)
                .collect(Collectors.toMap(d -> Long.valueOf(d.get("order_row_id").toString()), d -> d));

        // Groups the flat SQL rows by order head id. Every row must therefore have a numeric "id".
        final Map<Long, List<Map<String, Object>>> mapOrderHeadToRows = orders
                .stream().collect(Collectors.groupingBy(order -> ((Number) order.get("id")).longValue()));

        // "ids" holds the '|'-separated order row ids aggregated into each result row
        final Map<Long, Map<String, Object>> mapIdRowToResult = data.stream()
                .filter(o -> o != null)
                .filter(d -> d.get("ids") != null)
                .filter(d -> d.get("ids") instanceof String)
                .flatMap(
                        d -> {
                            final List<String> orderRowIdList = Splitter.on("|").splitToList(d.get("ids").toString());
                            return orderRowIdList.stream()
                                    .filter(orderRowId -> !orderRowId.equals(""))
                                    .map(orderRowId -> Map.entry(Long.valueOf(orderRowId), d));
                        }
                ).collect(Collectors.toMap(e1 -> e1.getKey(), e1 -> e1.getValue()));

        // For each order head, the distinct result rows its order rows belong to. This contains
        // null when a row id is not present in any result row.
        final Map<Long, List<Map<String, Object>>> mapOrderHeadIdToResult = mapOrderHeadToRows.entrySet().stream()
                .map(e1 -> {
                    final List<Map<String, Object>> orderRowIdList = e1.getValue().stream()
                            .filter(o -> o.get("row") != null)
                            .map(o -> ((Number) o.get("row")).longValue())
                            .map(mapIdRowToResult::get)
                            .distinct()
                            .collect(Collectors.toList());
                    return Map.entry(e1.getKey(), orderRowIdList);
                })
                .collect(Collectors.toMap(e1 -> e1.getKey(), e1 -> e1.getValue()));


        for (final Map.Entry<Long, List<Map<String, Object>>> e : mapOrderHeadToRows.entrySet()) {
            // Accumulates values across all rows of one head. The row_* keys are overwritten by
            // each row, so they are copied into the single-row result right after each
            // calculation.
            final Map<String, Object> orderHeadRow = new HashMap<>();
            final List<Long> orderRowIdList = new ArrayList<>();
            final ProfitLossTracer profitLossTracer = new ProfitLossTracer();

            for (final Map<String, Object> order : e.getValue()) {
                // A missing or non-positive row id means the head had no rows (see the LEFT join).
                // That entry contributes nothing.
                final Long id = order.get("row") != null ? Long.parseLong(order.get("row").toString()) : 0L;
                if (id <= 0) {
                    logger.warn("order empty: {}", order.get("id"));
                    continue;
                }
                putRevenueAndProfitLossIntoOrder(order, orderHeadRow, default_vat, defaultVatForChannel, default_currency, rates, profitLossTracer);
                orderRowIdList.add(id);

                if (mapSingleIdRowToResult.containsKey(id)) {
                    final Map<String, Object> orderRowResult = mapSingleIdRowToResult.get(id);
                    orderRowResult.put("row_revenue", orderHeadRow.get("row_revenue"));
                    orderRowResult.put("row_cost", orderHeadRow.get("row_cost"));
                    orderRowResult.put("row_profit_loss", orderHeadRow.get("row_profit_loss"));
                    orderRowResult.put("row_profit_loss_perc", orderHeadRow.get("row_profit_loss_perc"));
                }

            }

            profitLossTracer.addTrace("pl_order_profit_loss_calculation");
            Double cost = (double) orderHeadRow.getOrDefault("cost", 0D);


            // Worked example: head shipping price 10 and row shipping prices summing to 6. The
            // rest is 4, so cost gets +10, then either +head shipping cost (if positive) or +4.
            final Double totalShippingPrice = (double) orderHeadRow.getOrDefault("shipping_price", 0D);
            Double oh_shipping_price = (Double) orderHeadRow.remove("oh_shipping_price");
            oh_shipping_price = oh_shipping_price != null ? oh_shipping_price : 0D;
            final Double oh_shipping_cost = (Double) orderHeadRow.remove("oh_shipping_cost");
            final Double oh_shipping_cost_ = oh_shipping_cost != null ? oh_shipping_cost : 0D;
            cost += oh_shipping_price;

            // When rows already account for all head shipping, only an explicit positive head
            // shipping cost is added.
            final Double restOfShippingPrice = oh_shipping_price - totalShippingPrice;
            if (restOfShippingPrice > 0D) {
                cost += (oh_shipping_cost_ > 0D ? oh_shipping_cost_ : restOfShippingPrice);
            } else {
                cost += (oh_shipping_cost_ > 0D ? oh_shipping_cost_ : 0D);
            }
            orderHeadRow.put("cost", cost);

            // Sums this head into every result row it touches. A result row covering several heads
            // accumulates their totals.
            for (final Map<String, Object> destination_view : mapOrderHeadIdToResult.get(e.getKey())) {
                // Null entries are rows of this head that no result row refers to.
                if (destination_view == null) {
                    continue;
                }
                final double old = (double) destination_view.getOrDefault("revenue", 0D);
                final double row = (double) orderHeadRow.getOrDefault("revenue", 0D);
                final double res = old + row;
                destination_view.put("revenue", res);
                profitLossTracer.addTrace("pl_order_total_revenue: _new_", "_new_", res);


                final Double totalCost = (double) destination_view.getOrDefault("cost", 0D);
                final Double new_total_cost = totalCost + (double) orderHeadRow.getOrDefault("cost", 0D);
                destination_view.put("cost", new_total_cost);

                final Double profitLoss = (double) destination_view.getOrDefault("profit_loss", 0D);
                final Double new_profit_loss = profitLoss + (double) orderHeadRow.getOrDefault("profit_loss", 0D);
                destination_view.put("profit_loss", new_profit_loss);

                final Double new_totalShippingPrice = (double) destination_view.getOrDefault("shipping_price", 0D) + (double) orderHeadRow.getOrDefault("shipping_price", 0D);
                destination_view.put("shipping_price", new_totalShippingPrice);

                // The percentage base excludes shipping price. Example: cost 100, shipping 20,
                // profit 16 gives 16 / 80 * 100 = 20%.
                final double cost_for_profit_perc_calc = new_total_cost - new_totalShippingPrice;

                profitLossTracer.addTrace("pl_order_total_cost: _new_", "_new_", cost_for_profit_perc_calc);
                profitLossTracer.addTrace("pl_order_total_profit: _new_", "_new_", new_profit_loss);
                profitLossTracer.addTrace("pl_order_total_shipping_price: _new_", "_new_", new_totalShippingPrice);
                // A zero base yields 0% rather than dividing by zero.
                if (cost_for_profit_perc_calc == 0D) {
                    destination_view.put("profit_loss_perc", 0D);
                    profitLossTracer.addTrace("pl_order_total_cost_zero_no_perc");
                } else {
                    final double profit_loss_perc = (new_profit_loss / cost_for_profit_perc_calc) * 100D;
                    profitLossTracer.addTrace("pl_order_profit_loss_perc: _newProfitLoss_ / ( _costProducts_) = _new_",
                            "_newProfitLoss_", new_profit_loss,
                            "_costProducts_", cost_for_profit_perc_calc,
                            "_new_", profit_loss_perc
                    );
                    destination_view.put("profit_loss_perc", profit_loss_perc);
                }
                // Each head's trace replaces the previous one. A result row spanning several heads
                // keeps only the last head's trace.
                destination_view.put("pl_trace", profitLossTracer.getTrace());
            }
        }

        // Result rows that no order reached still get profit_loss_perc = 0.
        data.forEach(row -> {
            if (row.containsKey("profit_loss_perc")) return;
            row.put("profit_loss_perc", 0D);
        });
    }





    private void addCourierCodeNameForOrderView(final List<OrderView> orders) {
        final MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("ch_value_map_courier", "courier");
        final List<Map<String, Object>> list =
                masterBaseDao_ro.getNamedJdbcTemplate().queryForList(
                        " SELECT code, channel_code, channel  FROM sr_master.channel_value_map map " +
                                " WHERE map.object_type = :ch_value_map_courier "
                        , paramMap);

        // If no mapping matches the channel and courier code, the courier code is kept as is.
        orders.forEach(o -> {
            final String courier_code = o.getCourier_code();
            final Long channel = o.getChannel_id();

            // Compares with equals against the database row's "channel" object. This matches only
            // if that value is of the same boxed type as the Long channel id.
            final String res = list.stream().filter(map -> map.get("channel_code").equals(courier_code))
                    .filter(map -> map.get("channel").equals(channel))
                    .map(map -> (String) map.get("code")).findFirst().orElse(courier_code);

            o.setCourier_code(res);
        });
    }

    private void addMasterPaymentCodForOrderView(final List<OrderView> orders) {
        final MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("channel_payment", "channel_payment");
        final List<Map<String, Object>> list =
                masterBaseDao_ro.getNamedJdbcTemplate().queryForList("select code, channel_code, channel from sr_master.channel_value_map map WHERE map.object_type = :channel_payment", paramMap);

        orders.forEach(o -> {
            final String payment_code = o.getPayment_code();
            final Long channel = o.getChannel_id();

            // With no matching mapping, the master payment code is set to an empty string.
            final String masterPaymentCod = list.stream().filter(map -> map.get("channel_code").equals(payment_code))
                    .filter(map -> map.get("channel").equals(channel))
                    .map(map -> (String) map.get("code")).findFirst().orElse("");

            o.setMasterPaymentCod(masterPaymentCod);
        });
    }

    /**
     * Map-based variant used in the profit calculation. It reads "payment_code" and "channel" as
     * raw objects, so the match depends on equals between the database value types.
     */
    private void addMasterPaymentCod(final List<Map<String, Object>> orders) {
        final MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("channel_payment", "channel_payment");
        final List<Map<String, Object>> list =
                masterBaseDao_ro.getNamedJdbcTemplate().queryForList("select code, channel_code, channel from sr_master.channel_value_map map WHERE map.object_type = :channel_payment", paramMap);

        orders.forEach(o -> {
            final Object payment_code = o.get("payment_code");
            final Object channel = o.get("channel");

            final String masterPaymentCod = list.stream().filter(map -> map.get("channel_code").equals(payment_code))
                    .filter(map -> map.get("channel").equals(channel))
                    .map(map -> (String) map.get("code")).findFirst().orElse("");

            o.put("masterPaymentCod", masterPaymentCod);
        });
    }
}
