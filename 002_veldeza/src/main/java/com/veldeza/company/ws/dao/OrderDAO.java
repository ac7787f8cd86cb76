/*
 * Reads and changes orders in the current company's database, where each order is an order_head
 * with its order_row lines. List queries join those tables with shop, supplier, courier and
 * run_request data, plus derived tables that SrMasterJoinDaoHelper builds from master-database
 * rows (credentials, channels, marketplaces, company). Listed orders are then given supplier,
 * courier and billing issue details and per-order revenue, cost and profit/loss. That calculation
 * runs getOrderCounters, then addStatsToDataFromOrders, then calculateOrderRowBasedColumns and
 * putRevenueAndProfitLossIntoOrder. The DAO also handles exports through temporary tables,
 * dashboard aggregates and bulk updates and deletes. Paging and sorting are state held on
 * companyBaseDAO, so each method calls setPagination before getQueryOrder and getQueryLimit read
 * that state.
 */
package com.veldeza.company.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.enums.BillingDocumentTypeEnum;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Billing;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.common.model.json.ShippingInfoDriverInfo;
import com.veldeza.company.ws.controller.QueryParams;
import com.veldeza.company.ws.dto.OrdersStatisticsDto;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.courier.qapla.enums.QaplaShipmentStatusEnum;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.profit.calculation.ProfitCalculatorNewImpl.ChannelProfitLossData;
import com.veldeza.profit.calculation.ProfitCalculatorNewImpl;
import com.veldeza.profit.calculation.ProfitLossTracer;
import com.veldeza.webcommon.WebCommonUtils;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Extract all info from company ORDERS
 * Orders info includes, orders and order messages.
 */
@Component
@SuppressWarnings("UseOfObsoleteCollectionType")
public class OrderDAO
{
	/**
	 * One logger shared by every method; query text and bound parameter values are logged at debug
	 * level just before execution.
	 */
	private static final Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());
	/**
	 * Gives the current company for each call (its id, its database name, its settings) and
	 * session attributes such as timezone; nearly every method reads it first, so these methods
	 * only work inside a session that has a company.
	 */
	@Autowired
	private SessionManager session;
	/**
	 * Turns Pagination filters into SQL text and binds their values into the given parameter
	 * source; also supplies translations, configuration properties, currency rates, timezone
	 * mapping, column lists and export field transforms.
	 */
	@Autowired
	private WebCommonUtils commonUtils;

	/**
	 * Read-only master-database DAO; it supplies the rows behind the credential, channel,
	 * marketplace and company derived tables, the channel_value_map lookups, channel VAT data and
	 * the rows copied into temporary tables during exports.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;

	/**
	 * Company-database DAO. Besides running queries it keeps the current Pagination, which
	 * getQueryOrder and getQueryLimit turn into ORDER BY and LIMIT text, so whatever setPagination
	 * was last given decides the sort and page of the next query built here.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	/**
	 * Maps list property names that may be used as filters or sorts to the SQL expressions
	 * getOrdersFast puts in its id query; aggregate entries such as GROUP_CONCAT and SUM are valid
	 * there because that query groups by order_head.id. Names not in the map fall back to
	 * order_head.<name>.
	 */
	private static Map<String, Supplier<String>> mapOrderColumn;
	static {
		// A LinkedHashMap keeps insertion order; once filled it is wrapped unmodifiable, so the
		// shared static map cannot be changed at run time.
		Map<String, Supplier<String>> mapColumns = new LinkedHashMap<>();
		mapColumns.put("price"                        , () -> "order_head.price");
		// Packs each row as quantity#|#sku#|#title and joins the rows with $|$; for example, rows
		// (2, A1, Mug) and (1, B2, Cap) give "2#|#A1#|#Mug$|$1#|#B2#|#Cap".
		mapColumns.put("products"                     , () -> "GROUP_CONCAT(CONCAT_WS('#|#', order_row.quantity, order_row.sku, order_row.title) SEPARATOR '$|$')");
		// Takes catalog_name from product_info only when it is valid JSON, so rows with bad or
		// empty JSON give 'N/A' instead of a JSON error.
		mapColumns.put("catalogs"                     , () -> "GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku, CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE 'N/A' END) SEPARATOR '$|$')");
		mapColumns.put("skus"                         , () -> " GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku) SEPARATOR '$|$') ");
		mapColumns.put("marketplace_name"             , () -> " marketplace.name ");
		mapColumns.put("shop_name"                    , () -> " shop.name ");
		mapColumns.put("courier_name"                 , () -> " company_courier.name ");
		// Shows the credential email when it is non-empty, otherwise the merchant id.
		mapColumns.put("account"                      , () -> " IF (credential.email <> '', credential.email, credential.merchant_id) ");
		mapColumns.put("channel"                      , () -> " channel.name ");
		mapColumns.put("channelDescription"           , () -> " channel.description ");
		mapColumns.put("supplier_name"                , () -> " IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) ");
		// Adds each row's cost times quantity plus its shipping cost; for example, rows with cost
		// 5, quantity 2, shipping 1 and cost 3, quantity 1, shipping 0 give 11 + 3 = 14.
		mapColumns.put("priceCost"                    , () -> " SUM((order_row.price_cost * order_row.quantity) + order_row.shipping_cost) ");
		mapColumns.put("priceRefund"				  , () -> " SUM(order_row.refund_price) ");
		// Correlated subquery that returns the tracking of the lowest-id row of the order that
		// meets the tracking condition, so it gives one value per order without grouping.
		mapColumns.put("rowTracking"           		  , () -> " (SELECT tracking FROM order_row WHERE order_row.order_head = order_head.id AND (tracking <> '' OR tracking IS NOT NULL) ORDER BY id ASC LIMIT 1) ");
		mapColumns.put("buyer"                        , () -> "order_head.buyer_name ");
		// CONCAT of the alternate-destination fields; in MySQL, CONCAT returns NULL when any part
		// is NULL.
		mapColumns.put("alternative_destination"      , () -> "concat(order_head.buyer_name_dd,order_head.buyer_address1_dd,order_head.buyer_zip_dd,order_head.buyer_city_dd,order_head.buyer_province_dd,order_head.buyer_country_dd) ");
		// Latest on_demand_date across the order's rows, computed per order by a subquery.
		mapColumns.put("on_demand_date"       		  , () -> "(SELECT MAX(order_row.on_demand_date) FROM order_row WHERE order_row.order_head=order_head.id)");
		// on_demand and on_demand_date are the two properties whose filters go into a HAVING
		// clause rather than WHERE in both list methods.
		mapColumns.put("on_demand"			          , () -> " JSON_VALUE(order_head.driver_info, '$.on_demand') ");
		mapOrderColumn = Collections.unmodifiableMap(mapColumns);
	}

	//----- Order Methods Block: Start------//

	public OrderView getOrder(Long id) throws BaseException{
		// A null projection list means the full column set, including the master payment code and
		// courier code lookups.
		return getOrder(id, null);
	}

	/**
	 * Counts all order_head rows with hidden = 0, with no shop, used_for or pagination filtering;
	 * any failure becomes ORDER_DASHBOARD_COUNT_ERROR.
	 */
	public Long count() throws BaseException {
		Long count = 0L;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();

			// build query

			args.addValue("hidden", 0);

			String query = "SELECT COUNT(*)";
			query += " FROM order_head";
			query += " WHERE order_head.hidden = :hidden";

			// queryForLong returns the single COUNT(*) value, which is 0 when no row matches.
			count = companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args);
		}
		catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_COUNT_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}

	/**
	 * Returns the sum of order prices converted to EUR and the number of distinct orders matching
	 * the pagination filters. Returns null when there are no post_sales credentials or channels to
	 * join, and returns an empty DTO instead of throwing on any failure.
	 */
	public OrdersStatisticsDto getOrdersStatistics(Pagination pagination, List<String> projections) throws BaseException {
		OrdersStatisticsDto ret = null;
		try {
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<String> conditions = new ArrayList<>();

			// build query

			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			args.addValue("channel_payment", "channel_payment");
			args.addValue("ch_value_map_courier", "courier");

			// Resets the shared pagination on companyBaseDAO to a new Pagination, so a sort or
			// page left by an earlier call does not carry over.
			companyBaseDAO.setPagination(new Pagination());

			// collect related entity data
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
			
			// The credential join is a TableJoiner whose unionBuilder turns the master rows into
			// an inline derived table that can be joined in the company database; with no ids that
			// INNER JOIN could match nothing, so the method returns early.
			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			if(credentialJoin.getIds().isEmpty()) {
				return null;
			}
			
			// Same early return for channels; both checks run before any SQL is built.
			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			if(channelJoin.getIds().isEmpty()) {
				return null;
			}
			
			// Builds the used_for and hidden conditions, the free-text or id:/code: search, and
			// the pagination filters except on_demand ones; values are bound into args by the same
			// call.
			conditions = buildOrderConditionList(pagination, null, args);
			// The inner query groups by order_head.id, so each order gives one (price, rate) pair
			// however many rows it joins; the outer query sums price * rate. Because loc_rate is
			// an inner join on currency_out 'EUR', an order counts only if a rate row from its
			// currency to EUR exists. For example, 100 USD at rate 0.92 plus 50 EUR at rate 1
			// gives totalPrice 142 and numOrders 2.
			String query = " SELECT "
				+ "   IFNULL(SUM(x.price * x.rate), 0) AS totalPrice, "
				+ "   COUNT(distinct x.id) AS numOrders "
				+ " FROM ( "
			    + "   SELECT "
			    + "     order_head.id, "
			    + "     order_head.price, "
			    + "     IFNULL(loc_rate.rate, 1) AS rate "
			    + "   FROM order_head "
			    + "   LEFT JOIN company_courier ON order_head.courier = company_courier.id "
			    + "   INNER JOIN shop ON shop.id = order_head.shop "
			    + "   INNER JOIN (" + credentialJoin.unionBuilder()
			    		.with("id", EntityBase::getId)
			    		.with("email", Credential::getEmail)
			    		.with("merchant_id", Credential::getMerchant_id)
			    		.generate() 
			    	+ "   ) AS credential ON credential.id = shop.credential "
			    + "    INNER JOIN (" + channelJoin.unionBuilder()
		    		.with("id", Channel::getId)
		    		.with("name", Channel::getName)
		    		.with("marketplace", Channel::getMarketplace)
		    		.generate()
		    	 + "    ) as channel ON channel.id = shop.channel "
			    + "   INNER JOIN sr_master.loc_rate loc_rate "
			    + "     ON loc_rate.currency_in  = order_head.currency AND loc_rate.currency_out = 'EUR' "
			    + "   LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id "
			    + "   LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier "
			    + "  WHERE " + String.join(" AND ", conditions)
			    + "    GROUP BY order_head.id "
			    + " ) x";
			
			// Maps the single result row onto OrdersStatisticsDto by column alias (totalPrice,
			// numOrders).
			ret = companyBaseDAO.getQueryItem(query, OrdersStatisticsDto.class, args);
		}
		catch (Exception e) {
			// Any exception, including SQL errors, gives an empty DTO, so callers cannot tell a
			// failure from an empty result here.
			ret = new OrdersStatisticsDto();
		}
		return ret;
	}

	/**
	 * Takes the two-step fast path only for enabled pagination with a limit of 200 or less;
	 * otherwise it runs the single full query in getOrders.
	 */
	public List<OrderView> getOrdersFast(Pagination pagination,List<String> projections) throws BaseException{
		if (pagination.isPaginationEnabled() && pagination.getLimit() <= 200) {
			return getOrdersFast(pagination, projections, null);
		}else{
			return getOrders(pagination,projections);
		}
	}

	/**
	 * Get Orders List
	 * selects the matching order ids first, then loads the full orders for those ids
	 * @param pagination
	 * @param projections
	 * @param ids
	 * @return
	 * @throws BaseException
	 */
	public List<OrderView> getOrdersFast(Pagination pagination, List<String> projections, List<Long> ids) throws BaseException {
		//Slow-path
		if (!(pagination.isPaginationEnabled() && pagination.getLimit() <= 200)) {
			// Same 200-row threshold as the two-argument overload, so a direct call with a large
			// or disabled page still gets the full query.
			return getOrders(pagination, projections);
		}
		try {
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();

			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);

			// The caller's pagination goes onto companyBaseDAO here, so the sort and limit added
			// to the id query below come from it.
			companyBaseDAO.setPagination(pagination);

			// Step one selects only order ids plus the columns that filters and sorts refer to,
			// keeping the grouped query small; step two loads full orders just for those ids
			// through getOrders.
			String query = "select order_head.id ";
			// Collects the distinct property names used by filters (except those whose operator,
			// compared in lower case, is custom or customvalue) and by sort orders; each one
			// becomes a select column so WHERE, HAVING and ORDER BY can refer to it by alias.
			List<String> propertyList = Stream.of(
					//filtered column
					pagination
							.getFilter()
							.stream()
							.filter(o -> !Arrays.asList(new String[]{"custom","customvalue"}).contains(o.getOperator().toLowerCase()))
							.map(Filter::getProperty).collect(Collectors.toList()),
					//sorted colum
					pagination
							.getSort()
							.stream()
							.map(Order::getProperty)
							.collect(Collectors.toList())
			)
					.flatMap(Collection::stream)
					.distinct()
					.collect(Collectors.toList());

			// Turns each property into select text. Names starting with sr_company_, order_row. or
			// credential. add only a blank. A name starting with master. is validated and added
			// bare. Any other name is validated and added as ", <expression> AS <name>", for
			// example "price" gives ", order_head.price AS price" and "status" gives ",
			// order_head.status AS status".
			query += propertyList
				.stream()
				.map(f -> {
					if(f.startsWith("sr_company_"))
						return " ";
					if(f.startsWith("master."))
						return  requireColumnName(f.replaceFirst("master\\.", ""));
					if(f.startsWith("order_row."))
						return " ";
					if(f.startsWith("credential."))
						return " ";

					// Validation comes before the name is placed in SQL text; a name such as "a;b"
					// throws IllegalArgumentException, which the outer catch turns into
					// ORDER_GET_LIST_ERROR.
					requireColumnName(f);
					return ", " + mapOrderColumn.getOrDefault(f, () -> "order_head."+f).get() + " AS " + f;
				})
				.collect(Collectors.joining(" "));

			// collect related entity data
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
			
			// The three joiners are built from shops whose used_for is post_sales; the marketplace
			// joiner takes the channel ids, so it must be built after the channel joiner.
			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = srMasterJoinDaoHelper.getMarketplaceJoinByChannels(channelJoin.getIds());
			
			// join loose entities
			if(credentialJoin.getIds().isEmpty()) return new ArrayList<>();
			// If any join set is empty the result is an empty list, without running the query.
			if(channelJoin.getIds().isEmpty()) return new ArrayList<>();
			if(marketplaceJoin.getIds().isEmpty()) return new ArrayList<>();
			
			// The joins match those in getOrders, so any column a filter or sort refers to
			// resolves the same way in both steps; channel also has country here for filters on
			// it.
			query += "   FROM order_head " +
				"    INNER JOIN shop ON shop.id = order_head.shop " +
				"    LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id " +
				"    LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier " +
				"    INNER JOIN (" + credentialJoin.unionBuilder()
					.with("id", EntityBase::getId)
					.with("email", Credential::getEmail)
					.with("merchant_id", Credential::getMerchant_id)
					.generate()
				+ "    ) as credential ON credential.id = shop.credential " +
				"    LEFT OUTER JOIN company_courier ON company_courier.id = order_head.courier " +
				"    INNER JOIN (" + channelJoin.unionBuilder()
					.with("id", Channel::getId)
					.with("name", Channel::getName)
					.with("description", Channel::getDescription)
					.with("country", Channel::getCountry)
					.with("marketplace", Channel::getMarketplace)
					.generate()
					
				+ "    ) as channel ON channel.id = shop.channel " +
				"    LEFT OUTER JOIN ("+ marketplaceJoin.unionBuilder()
					.with("id", Marketplace::getId)
					.with("name", Marketplace::getName)
					.generate()
				+ ") as marketplace ON marketplace.id = channel.marketplace ";


			// When ids are given they become an IN condition, which limits the id query to those
			// orders.
			List<String> conditions = buildOrderConditionList(pagination, ids, args);

			query += " WHERE " + String.join(" AND ", conditions);

			// Grouping makes one result row per order; the aggregate columns from mapOrderColumn
			// depend on it.
			query += " GROUP BY order_head.id";

			// on_demand filters work on aggregated columns, so they go into HAVING
			List<String> exclusions = new ArrayList<>();
			// Every filter not on an on_demand property goes into the exclusions, so
			// addQueryFilters below emits only the on_demand conditions, which
			// buildOrderConditionList left out of WHERE. For example, filters status=paid and
			// on_demand=1 put status in WHERE and on_demand in HAVING.
			Boolean haveHaving = false;
			for (Filter filter : pagination.getFilter()){
				if(!filter.getProperty().startsWith("on_demand")){
					exclusions.add(filter.getProperty());
				}else{
					haveHaving = true;
				}
			}

			if(haveHaving) {
				String havingClause = commonUtils.addQueryFilters(pagination, args, exclusions, "order_head");
				// Removing the "order_head." prefix makes the HAVING conditions refer to the
				// select aliases on_demand and on_demand_date; this only works because those
				// filter properties were added as select columns above.
				havingClause = havingClause.replace("order_head.","");
				query += " HAVING " + havingClause;
			}

			// Orders by id descending when the pagination has no sort.
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Order get List QUERY: {} [{}]",query,args.getValues());

			// Rows are mapped to OrderView only to read their ids; the ids keep the order of the
			// id query.
			List<Long> ordersId =  companyBaseDAO.getQueryItems(query, OrderView.class, args).stream().map(Order_head::getId).collect(Collectors.toList());

			if (ordersId.isEmpty())
				return new ArrayList<>();

			// Step two uses a new Pagination with no paging and the caller's sort copied over;
			// getOrders then sets page 1 and limit equal to the id count, so every selected order
			// is loaded and sorted the same way.
			Pagination empty_pagination = new Pagination();
			empty_pagination.setLimit(-1);
			empty_pagination.setPage(-1);
			empty_pagination.copySortFrom(pagination);
			return getOrders(empty_pagination, projections, ordersId);
		}
		catch (Exception e) {
			// Any failure, including a BaseException from step two, is wrapped as
			// ORDER_GET_LIST_ERROR.
			throw new BaseException("ORDER_GET_LIST_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	public List<OrderView> getOrders(Pagination pagination, List<String> projections) throws BaseException {
		return getOrders(pagination, projections, null);
	}

	/**
	 * Allows only names made of letters, digits and underscore, because the result is put directly
	 * into SQL text; null or anything else throws IllegalArgumentException.
	 */
	private static String requireColumnName(String name) {
		if (name == null || !name.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid property name: " + name);
		}
		return name;
	}

	/**
	 * Main list query: builds the select list from projections or the full column set, joins the
	 * master derived tables, applies conditions, HAVING for on_demand filters, sort and limit. It
	 * then adds master codes, supplier, courier and billing issues, working markers from active
	 * run requests, and profit/loss figures. It also sets the total count on the caller's
	 * pagination.
	 */
	public List<OrderView> getOrders(Pagination pagination, List<String> projections, List<Long> ids) throws BaseException {
		List<OrderView> orders = null;

		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			args.addValue("channel_payment", "channel_payment");

			// With explicit ids, the caller's pagination is changed to page 1 with a limit equal
			// to the id count, so LIMIT never cuts off any of the requested orders.
			if (ids != null && ids.size() > 0) {
				pagination.setPage(1);
				pagination.setLimit(ids.size());
			}

			this.companyBaseDAO.setPagination(pagination);

			// channel.id is always selected first because the master payment and courier code
			// lookups after the query match channel_value_map entries by channel id.
			String query = "SELECT channel.id AS channel_id, ";

			// The separator starts empty, so the first projection follows the "channel.id AS
			// channel_id, " prefix directly; known names expand to their expressions with aliases.
			if (projections != null && !projections.isEmpty()) {
				String separator = "";

				for (String projection : projections) {

					switch (projection) {
						case "products":
							query += separator + " GROUP_CONCAT(CONCAT_WS('#|#', order_row.quantity, order_row.sku, order_row.title) SEPARATOR '$|$') AS products";
							break;
						case "catalogs":
							query += separator + " GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku, CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE 'N/A' END) SEPARATOR '$|$') AS catalogs";
							break;
						case "skus":
							query += separator + " GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku) SEPARATOR '$|$') AS skus";
							break;
						case "marketplace_name":
							query += separator + " marketplace.name AS marketplace_name";
							break;
						case "shop_name":
							query += separator + " shop.name AS shop_name";
							break;
						case "runRequestStatus":
							query += ", run_request.status AS runRequestStatus";
							break;
						case "runRequestExitCode":
							query += ", run_request.exit_code AS runRequestExitCode";
							break;
						case "courier_name":
							query += separator + " company_courier.name AS courier_name";
							break;
						case "account":
							query += separator + " IF (credential.email <> '', credential.email, credential.merchant_id) AS account";
							break;
						case "channel":
							query += separator + " channel.name AS channel";
							break;
						case "channelDescription":
							query += separator + " channel.description AS channelDescription";
							break;
						case "supplier_name":
							query += separator + " IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) AS supplier_name";
							break;
						case "priceCost":
							query += separator + (" SUM((order_row.price_cost * order_row.quantity) + order_row.shipping_cost) AS priceCost");
							break;
						// Selects only the raw payment_code; the master code is filled in after
						// the query by addMasterPaymentCodForOrderView, which runs because this
						// name is in the projections.
						case "masterPaymentCod":
							query += separator + " order_head.payment_code";
							break;
						case "priceRefund":
							query += separator + " SUM(order_row.refund_price) AS priceRefund";
							break;
						case "rowTracking":
							query += separator + " (SELECT tracking FROM order_row WHERE order_row.order_head = order_head.id AND (tracking <> '' OR tracking IS NOT NULL) ORDER BY id ASC LIMIT 1) AS rowTracking";
							break;
						case "trackingLink":
							query += ", CASE WHEN JSON_VALID(order_head.courier_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_head.courier_info, '$.tracking_url')) ELSE '' END  AS trackingLink ";
							break;
						// Selects the raw courier_code, which addCourierCodeNameForOrderView later
						// replaces with the master code where a mapping exists.
						case "courierCodeName":
							query += separator + " order_head.courier_code";
							break;
						// Unknown names are quoted part by part; a dotted name keeps its own
						// table, for example "shop.name" gives `shop`.`name`, while a bare name
						// gets the order_head prefix, for example "buyer_name" gives
						// order_head.`buyer_name`.
						default:
							if (projection.indexOf(".") != -1) {
								query += separator + quoteIdentifier(projection);
							} else {
								query += separator + "order_head." + quoteIdentifier(projection);
							}
							break;
					}

					separator = ", ";
				}
			} else {
				// With no projections, the full set adds order_head.* and every derived column,
				// including orderRowIds and the on_demand columns that the later steps and the
				// HAVING clause use.
				query += " order_head.*";
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.quantity, order_row.sku, order_row.title) SEPARATOR '$|$') AS products";
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku, CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE 'N/A' END) SEPARATOR '$|$') AS catalogs";
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku) SEPARATOR '$|$') AS skus";
				query += ", marketplace.name AS marketplace_name";
				query += ", shop.name AS shop_name";
				query += ", run_request.status AS runRequestStatus";
				query += ", run_request.exit_code AS runRequestExitCode";
				query += ", company_courier.name AS courier_name";
				query += ", IF (credential.email <> '', credential.email, credential.merchant_id) AS account";
				query += ", channel.name AS channel, channel.description AS channelDescription";
				query += ", IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) AS supplier_name";
				query += ", SUM((order_row.price_cost * order_row.quantity) + order_row.shipping_cost) AS priceCost";
				query += ", SUM(order_row.refund_price) AS priceRefund";
				query += ", channel.id AS channel_id ";
				query += ", (SELECT tracking FROM order_row WHERE order_row.order_head = order_head.id AND (tracking <> '' OR tracking IS NOT NULL) ORDER BY id ASC LIMIT 1) AS rowTracking";
				query += ", CASE WHEN JSON_VALID(order_head.courier_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_head.courier_info, '$.tracking_url')) ELSE '' END  AS trackingLink ";
				// Joins row ids with '|', for example "12|13|14"; the supplier step counts rows
				// from it and the profit step sends it as "ids".
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.id) SEPARATOR '|') AS `orderRowIds`";
				query += ", JSON_VALUE(order_head.driver_info, '$.on_demand') AS `on_demand`";
				query += ", (SELECT MAX(order_row.on_demand_date) FROM order_row WHERE order_row.order_head=order_head.id) AS `on_demand_date`";
			}

			// The join helpers read master rows for post_sales shops only; the marketplace set
			// comes from the channel ids.
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);

			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper
					.getCredentialJoinByShop(companyBaseDAO, "post_sales");

			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper
					.getChannelJoinByShop(companyBaseDAO, "post_sales");

			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = srMasterJoinDaoHelper
					.getMarketplaceJoinByChannels(channelJoin.getIds());

			// With no credentials, channels or marketplaces to join, an empty list is returned and
			// pagination total is not set.
			if(credentialJoin.getIds().isEmpty()) {
				return new ArrayList<>();
			}

			if(channelJoin.getIds().isEmpty()) {
				return new ArrayList<>();
			}

			if(marketplaceJoin.getIds().isEmpty()) {
				return new ArrayList<>();
			}


			// The FROM and JOIN text is kept in its own string so the count query below reuses
			// exactly the same joins.
			String from = "";
			from += " FROM order_head";
			from += " INNER JOIN shop ON shop.id = order_head.shop";

			from += " INNER JOIN ( " + channelJoin.unionBuilder()
					.with("id", Channel::getId)
					.with("name", Channel::getName)
					.with("description", Channel::getDescription)
					.with("marketplace", Channel::getMarketplace)
					.generate() + " ) as channel ON channel.id = shop.channel";

			from += " INNER JOIN (" + credentialJoin.unionBuilder()
					.with("id", EntityBase::getId)
					.with("merchant_id", Credential::getMerchant_id)
					.with("email", Credential::getEmail)
					.generate() + " ) as credential ON credential.id = shop.credential";

			from += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";

			from += " LEFT OUTER JOIN ( " + marketplaceJoin.unionBuilder()
					.with("id", Marketplace::getId)
					.with("name", Marketplace::getName)
					.generate() + " ) as marketplace ON marketplace.id = channel.marketplace";

			from += " LEFT OUTER JOIN company_courier ON company_courier.id = order_head.courier";
			from += " LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier";
			from += " LEFT OUTER JOIN run_request ON run_request.id = order_head.run_request";

			query += from;

			// Counts distinct order ids because the row and supplier joins give several rows per
			// order; the count query has no GROUP BY or HAVING.
			String queryCount = "select count(distinct order_head.id) " + from;

			// The conditions and the bound args are shared by the count query and the main query,
			// so both see the same filters.
			List<String> conditions = this.buildOrderConditionList(pagination, ids, args);

			queryCount += " WHERE " + String.join(" AND ", conditions);

			query += " WHERE " + String.join(" AND ", conditions);

			query += " GROUP BY order_head.id";
			// filters on the aggregated on_demand columns go into HAVING, all others are excluded there
			List<String> exclusions = new ArrayList<String>();
			// Same split as in getOrdersFast: non-on_demand filters are excluded from the HAVING
			// text, and on_demand filters, which buildOrderConditionList kept out of WHERE, go
			// only into HAVING.
			Boolean haveHaving = false;
			for (Filter filter : pagination.getFilter()) {
				if (!filter.getProperty().startsWith("on_demand")) {
					exclusions.add(filter.getProperty());
				} else {
					haveHaving = true;
				}
			}

			if (haveHaving) {
				String havingClause = this.commonUtils.addQueryFilters(pagination, args, exclusions, "order_head")
						.replace("order_head.", "");
				query += " HAVING " + havingClause;
			}

			// Sort aliases that are not plain order_head columns are rewritten into real
			// expressions before getQueryOrder builds ORDER BY. The Order objects are changed in
			// place, so the caller's pagination keeps the rewritten names.
			if (pagination.getSort() != null && !pagination.getSort().isEmpty()) {
				for (Order sort_order : pagination.getSort()) {
					if (sort_order.getProperty().equals("buyer")) {
						sort_order.setProperty("order_head.buyer_name");
					} else if (sort_order.getProperty().equals("alternative_destination")) {
						sort_order.setProperty("concat(order_head.buyer_name_dd,order_head.buyer_address1_dd,order_head.buyer_zip_dd,order_head.buyer_city_dd,order_head.buyer_province_dd,order_head.buyer_country_dd)");
					} else if (sort_order.getProperty().equals("courier_name")) {
						sort_order.setProperty("company_courier.name");		// use the real column name
					} else if (sort_order.getProperty().equals("price")) {
						sort_order.setProperty("order_head.price");
					}
				}
			}

			// ORDER BY comes from the pagination set above, falling back to id descending, and
			// LIMIT from its page and limit.
			query += this.companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
			query += this.companyBaseDAO.getQueryLimit();

			logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());

			// Each grouped row maps onto an OrderView by column alias.
			orders = this.companyBaseDAO.getQueryItems(query, OrderView.class, args);

			// Lookups from the master database run only for the full projection or when a caller
			// asks for them by name. Their switch cases above add at most the code column they read.
			if((projections == null || projections.isEmpty()) || projections.contains("masterPaymentCod")) {
				addMasterPaymentCodForOrderView(orders);
			}

			if((projections == null || projections.isEmpty()) || projections.contains("courierCodeName")) {
				addCourierCodeNameForOrderView(orders);
			}

			// The total is read before enrichment and stored on pagination at the end, only if
			// nothing before that throws.
			Integer orderCount = this.companyBaseDAO.getQueryIntegerItem(queryCount, args);

			// The enrichment steps below run only when the page has orders, since each builds an
			// IN list from their ids.
			if(orders.size() > 0) {
				MapSqlParameterSource params = new MapSqlParameterSource();
				// Distinct head ids for the :oh_ids list, kept in result order.
				List<Long> ohIds = new ArrayList<>();
				for(OrderView ov : orders) {
					if(!ohIds.contains(ov.getId())) {
						ohIds.add(ov.getId());
					}
				}
				params.addValue("oh_ids", ohIds);

				// Each step fills status, message and issue fields on the OrderView objects and
				// catches its own errors, writing an error message instead of failing the whole
				// list.
				supplierIssuesElaboration(orders);

				courierIssuesElaboration(orders);

				billingIssuesElaboration(orders);

				// Only requests in these statuses count as still in progress.
				List<String> allowedStatus = Arrays.asList(new String[]{"pending","working","fetching"});
				params.addValue("allowed_status", allowedStatus);

				// Reads all active order_upload run requests, not only those for these orders;
				// matching is done in memory below.
				List<Run_request> rqs = this.companyBaseDAO.getQueryItems("select id, object_ids, arguments from run_request where operation='order_upload' and status in(:allowed_status)", Run_request.class, params);
				// Row ids per head are needed because supplier requests list order row ids, not
				// order ids.
				List<Order_row> rows = this.companyBaseDAO.getQueryItems("select id, order_head from order_row where order_head in(:oh_ids)", Order_row.class, params);
				
				if(rqs != null && rows != null) {
					// Builds head id to row id list, for example head 7 to [12, 13].
					Map<Long,List<Long>> headToRows = new HashMap<>();
					for(Order_row r : rows) {
						if(!headToRows.containsKey(r.getOrder_head())) {
							headToRows.put(r.getOrder_head(), new ArrayList<>());
						}
						headToRows.get(r.getOrder_head()).add(r.getId());
					}
					for(Run_request rq : rqs) {
						// For a request whose action is "supplier", object_ids are order row ids;
						// an order gets "<br>[working]" once if any of its rows is listed. For
						// example, object_ids "12,15" with head 7 rows [12, 13] marks order 7.
						if(!rq.getObject_ids().equals("") && rq.getArguments() != null && rq.getArguments().has("action") && rq.getArguments().get("action").asText().equals("supplier")) {
							List<String> _ids = Arrays.asList(rq.getObject_ids().split(","));
							if(_ids.size() > 0) {
								for(OrderView ov : orders) {
									// Orders already marked, or with no rows, are skipped, so the
									// marker is never added twice by supplier requests.
									if((ov.getSupplierStatus() != null && ov.getSupplierStatus().contains("[working]")) || !headToRows.containsKey(ov.getId())) {
										continue;
									}
									for(Long rowId : headToRows.get(ov.getId())) {
										if(_ids.contains(rowId.toString())) {
											ov.setSupplierStatus(ov.getSupplierStatus() + "<br>[working]");
											break;
										}
									}
								}
							}
						}
						// For an action starting with "shipment", object_ids are order ids, and
						// the shipping status gets the marker unless it already has it.
						if(!rq.getObject_ids().equals("") && rq.getArguments() != null && rq.getArguments().has("action") && rq.getArguments().get("action").asText().startsWith("shipment")) {
							List<String> _ids = Arrays.asList(rq.getObject_ids().split(","));
							if(_ids.size() > 0) {
								for(OrderView ov : orders) {
									if((_ids.contains(ov.getId().toString()))) {
										if(ov.getShippingStatus() == null || !ov.getShippingStatus().contains("[working]")) {
											ov.setShippingStatus(ov.getShippingStatus() + "<br>[working]");
										}
									}
								}
							}
						}
					}
				}
			}

			// calculate the profit/loss for the order list
			if(!orders.isEmpty()) {
				Map<Long, String> shopNames = new HashMap<>();
				List<Map<String, Object>> forProfitLossCalcOrders = new ArrayList<>();
				// Head ids are collected in list order, so the i-th calculation map and the i-th
				// order line up when results are copied back.
				Long[] orderHeadIds = new Long[orders.size()];
				int cntr = 0;
				for (OrderView order : orders) {
					// Each map sends "ids" (the '|'-separated row ids) so addStatsToDataFromOrders
					// can attribute each row's figures to this map; revenue and profit start at
					// 0.0.
					Map<String, Object> forProfitLossCalcOrder = new HashMap<>();
					forProfitLossCalcOrder.put("ids", order.getOrderRowIds());
					forProfitLossCalcOrder.put("profit_loss", 0.00);
					forProfitLossCalcOrder.put("revenue", 0.00);
					forProfitLossCalcOrders.add(forProfitLossCalcOrder);
					orderHeadIds[cntr++] = order.getId();
				}

				if (!forProfitLossCalcOrders.isEmpty()) {
					// Builds a Pagination with no paging and a single "order_head.id in [...]"
					// filter, set as JSON text because setFilter takes a string.
					Pagination rePagination = new Pagination();
					rePagination.setLimit(-1);
					rePagination.setStart(-1L);
					ObjectMapper mapper = new ObjectMapper();
					List<Filter> filters = new ArrayList<>();
					Filter filter = new Filter();
					filter.setProperty("order_head.id");
					filter.setOperator("in");
					filter.setValue(orderHeadIds);
					filters.add(filter);

					rePagination.setFilter(mapper.writeValueAsString(filters));
					try {
						// A failure here is only logged; the maps keep their zero defaults, so the
						// orders show zero revenue and profit instead of an error.
						getOrderCounters(rePagination, forProfitLossCalcOrders);
					} catch (Exception e) {
						logger.error("Unable to get Company Order Counters", e);
					}
					// Copies results back by index; a missing profit_loss_perc becomes 0.
					for (int i=0; i<forProfitLossCalcOrders.size(); i++) {
						orders.get(i).setRevenue((Double) forProfitLossCalcOrders.get(i).getOrDefault("revenue", 0d));
						orders.get(i).setProfit_loss((Double) forProfitLossCalcOrders.get(i).getOrDefault("profit_loss", 0d));
						orders.get(i).setProfit_loss_perc((Double) forProfitLossCalcOrders.get(i).getOrDefault("profit_loss_perc", 0d));
					}
				}
			}

			// Sets the total on the caller's pagination; this also runs when the page came back
			// empty.
			pagination.setTotal(orderCount.intValue());
		} catch (BaseException e) {
			// Re-wraps a BaseException with its original message and cause under
			// ORDER_GET_LIST_ERROR.
			throw new BaseException("ORDER_GET_LIST_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("ORDER_GET_LIST_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}

		return orders;
	}

	/**
	 * Quotes a possibly dotted identifier for use in SQL text.
	 */
	private static String quoteIdentifier(String identifier) {
		// The -1 limit keeps empty parts, so "a..b" gives three parts and an empty quoted name in
		// the middle.
		String[] parts = identifier.split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			// A bare "*" part is kept unquoted so "order_row.*" gives `order_row`.*.
			if ("*".equals(parts[i])) {
				sb.append('*');
			} else {
				// Each part is wrapped in backticks and embedded backticks are doubled, for
				// example "a`b" gives `a``b`.
				sb.append('`').append(parts[i].replace("`", "``")).append('`');
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the billing issues per order: loads billing_info rows for the orders newest first,
	 * looks up each one's company_billing code, and creates one issue per billing_info with status
	 * label, document type, message and driver name.
	 */
	private void billingIssuesElaboration(List<OrderView> orders) {
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			// A Set of distinct head ids goes into the IN list.
			params.addValue("oh_ids", orders.stream().map(Order_head::getId).distinct().collect(Collectors.toSet()));
			// With no billing rows, the orders keep no billing issues.
			List<Billing_info> billings = this.companyBaseDAO.getQueryItems("select * from billing_info where order_head in(:oh_ids) order by id desc", Billing_info.class, params);
			if(CollectionUtils.isEmpty(billings)) {
				return;
			}
			// groupingBy keeps the query's newest-first order inside each order's list.
			Map<Long,List<Billing_info>> mapBillings = billings.stream().collect(Collectors.groupingBy(Billing_info::getOrder_head));

			// Loads only id and code for the billing configurations the rows refer to.
			params.addValue("cb_ids", billings.stream().map(Billing_info::getBilling).distinct().collect(Collectors.toSet()));
			List<Company_billing> cbs = this.companyBaseDAO.getQueryItems("select id, code from company_billing where id in(:cb_ids) order by id desc", Company_billing.class, params);
			// Maps company_billing id to row for the code lookup per billing_info below.
			Map<Long,Company_billing> mapCompanyBillings = cbs.stream().collect(Collectors.toMap(Company_billing::getId, Function.identity()));

			for(OrderView ov : orders) {
				if(mapBillings.containsKey(ov.getId())) {
					List<Billing_info> lst = mapBillings.get(ov.getId());
					List<OrderView.OrderIssue> _issues = new ArrayList<>();
					lst.forEach(bi -> {
						OrderView.OrderIssue oe = ov.buildOrderElaboration();
						// Maps the stored status number to a label; any other value leaves the
						// issue status unset.
						switch (bi.getStatus()) {
							case 1:
								oe.setStatus("AWAITING ELABORATION");
								break;
							case 2:
								oe.setStatus("WAITING FOR GATEWAY ELABORATION");
								break;
							case 3:
								oe.setStatus("ELABORATION COMPLETED");
								break;
							case 4:
								oe.setStatus("CANCELLED");
								break;
						}
						oe.setItemId(bi.getId());
						oe.setInfo(bi.getDocument_type());
						oe.setError(bi.getMessage_class());
						// The driver's available options decide which send results appear; if a
						// billing_info refers to a company_billing not loaded above, the lookup
						// throws and the catch below replaces every order's billing issues.
						List<BillingOptionFieldEnum> availableOptions = BillingDriver.getAvailableOptions(mapCompanyBillings.get(bi.getBilling()).getCode());
						BillingInfoDriverInfo driver_info = new BillingInfoDriverInfo(bi);
						String message = "";
						// With no message content, or message class "none", the message is built
						// from the send results in driver_info; otherwise it is
						// message_code<br>message_content.
						if(bi.getMessage_content().equals("") || bi.getMessage_class().equals("none")) {
							if(availableOptions.contains(BillingOptionFieldEnum.sendEmail)) {
								Boolean b = driver_info.getProperty(BillingInfoDriverInfo.Property.SEND_EMAIL_RES, Boolean.FALSE);
								// Shows the e-mail sent or not-yet-sent label depending on the
								// stored flag, which defaults to false.
								message = (Boolean.TRUE.compareTo(b) == 0 ? this.commonUtils.translate("BILLING_EMAIL_SENT") : this.commonUtils.translate("BILLING_EMAIL_NOT_YET_SENT"));
							}
							if(availableOptions.contains(BillingOptionFieldEnum.sendEInvoice) && BillingDocumentTypeEnum.invoice.toString().compareTo(bi.getDocument_type()) == 0) {
								Boolean b = driver_info.getProperty(BillingInfoDriverInfo.Property.SEND_EINVOICE_RES, Boolean.FALSE);
								// The e-invoice line applies only to invoice documents and always
								// starts with "<br>", even when no e-mail line came before.
								message += "<br>" + (Boolean.FALSE.compareTo(b) == 0 ? this.commonUtils.translate("BILLING_EINVOICE_NOT_SENT") : this.commonUtils.translate("BILLING_EINVOICE_SENT"));
							}
						} else {
							message = bi.getMessage_code() + "<br>" + bi.getMessage_content();
						}
						oe.setMessage(message);
						// The driver name comes from driver_info, with an empty string as default.
						oe.setDriver(driver_info.getProperty(BillingInfoDriverInfo.Property.DRIVER_NAME, ""));
						_issues.add(oe);
					});
					// Replaces any earlier billing issue list for this order.
					ov.getIssues().put(OrderView.OrderIssueTypeEnum.billings.toString(), _issues);
				}
			}
		} catch (Exception ex) {
			// On any failure every order gets one issue with an error message under the billings
			// key.
			orders.forEach(ov -> {
				OrderView.OrderIssue oe = ov.buildOrderElaboration();
				oe.setMessage("Error retrieving billing info");
				ov.getIssues().put(OrderView.OrderIssueTypeEnum.billings.toString(), Arrays.asList(oe));
			});
		}
	}

	// =========================================================================
	// ISSUES
	// =========================================================================

	/**
	 * SUPPLIERS ISSUES
	 * 
	 * @param orders
	 */
	private void supplierIssuesElaboration(List<OrderView> orders) {
		// Works out each order's supplier status, message, class and partially-shipped flag from
		// order_head_supplier rows reached through its order rows; the highest-ranked status wins.
		try {

			// prepare input parameters list
			MapSqlParameterSource params = new MapSqlParameterSource();
			// A Set of distinct head ids goes into the IN list.
			params.addValue("oh_ids", orders.stream().map(Order_head::getId).distinct().collect(Collectors.toSet()));

			// get DB suppliers status
			Company company = session.getCompany();
			// Table names are qualified with the company database name; DISTINCT leaves one record
			// per order and supplier head combination, and rows without a supplier link
			// (order_row_supplier = 0) are left out.
			List<Map<String, Object>> supStatus = companyBaseDAO.getNamedJdbcTemplate()
					.queryForList("select distinct(r.order_head) as order_head, hs.status as status, " +
							"hs.message_content as message_content, hs.message_class as message_class, hs.id as order_supplier_id " +
							"from " + company.getDb_sr_company()
							+ ".order_row r inner join " + company.getDb_sr_company()
							+ ".order_row_supplier rs on r.order_row_supplier=rs.id " +
							"inner join " + company.getDb_sr_company() + ".order_head_supplier hs on rs.order_head_supplier=hs.id " +
							"where r.order_head in(:oh_ids) and r.order_row_supplier > 0", params);

			// status ranking
			Map<String, Integer> statusRanking = new HashMap<>();
			// Ranks statuses from none (0) to shipped (7); an order takes the highest-ranked
			// status among its records, for example pending and shipped give shipped.
			statusRanking.put("none", 0);
			statusRanking.put("standby", 1);
			statusRanking.put("pending", 2);
			statusRanking.put("refused", 3);
			statusRanking.put("accepted_partial", 4);
			statusRanking.put("accepted", 5);
			statusRanking.put("shipped_partial", 6);
			statusRanking.put("shipped", 7);
			// default "supplierStatus" = none for all orders
			for (OrderView ov : orders) {
				// Defaults are set before the early return, so every order has at least "none" and
				// partiallyShipped 0 even when there are no supplier records.
				if (ov.getSupplierStatus() == null || ov.getSupplierStatus().equals("")) {
					ov.setSupplierStatus("none");
				}
				ov.setPartiallyShipped(0);
			}
			// leave if no suppliers status found
			if (supStatus == null || supStatus.size() <= 0) {
				// No supplier records means the defaults stand.
				return;
			}

			// supplier partially shipped
			Integer supplierShippedCount = 0;
			Integer supplierTotCount = 0;
			Integer supplierRowCount;
			String supplierMessage = "";

			/*
			 * evaluation Supplier Status
			 * 0 - none
			 * 1 - standby
			 * 2 - pending
			 * 3 - refused
			 * 4 - accepted_partial
			 * 5 - accepted
			 * 6 - shipped_partial
			 * 7 - shipped
			 */
			for (OrderView ov : orders) {
				if (ov.getOrderRowIds() == null) {
					supplierRowCount = 0;
				} else {
					// The order's row count comes from orderRowIds, for example "12|13|14" gives
					// 3; without that column it is 0.
					supplierRowCount = ov.getOrderRowIds().split("\\|").length;
				}
				supplierTotCount = 0;
				supplierShippedCount = 0;
				supplierMessage = "";

				OrderView.OrderIssue oe = ov.buildOrderElaboration();
				// Collects this order's records by comparing ids as longs.
				List<Map<String, Object>> records = supStatus.stream().filter(record -> ov.getId().equals(Long.parseLong(record.get("order_head").toString()))).collect(Collectors.toList());

				for (Map<String, Object> record : records) {
					if (ov.getId().equals(Long.parseLong(record.get("order_head").toString()))) {
						// With several records, itemId ends up as the last record's supplier head
						// id.
						oe.setItemId(Long.parseLong(record.get("order_supplier_id").toString()));
						supplierTotCount++;
						// recovery Supplier Status
						if (statusRanking.containsKey(record.get("status"))) {
							// A record replaces the order status only when its rank is higher, so
							// the result does not depend on record order.
							if (statusRanking.get(record.get("status")) > statusRanking.get(ov.getSupplierStatus())) {
								ov.setSupplierStatus(record.get("status").toString());
								oe.setStatus(record.get("status").toString());
							}
							// Counts records in a shipped or partially shipped state for the "x /
							// y" suffix and the partial flag.
							if (record.get("status").equals("shipped")
									|| record.get("status").equals("shipped_partial")) {
								supplierShippedCount++;
							}
						}
						// recovery Supplier Message
						if (record.get("message_content") != null && !record.get("message_content").equals("")) {
							// Messages from several records are joined with line separators; when
							// the order has more than one record, each part is headed with its
							// order_head_supplier id.
							supplierMessage = supplierMessage + (supplierMessage.equals("") ? "" : System.lineSeparator());
							if (records.size() > 1) {
								supplierMessage = supplierMessage + "--- order_head_supplier.id = " + record.get("order_supplier_id").toString()
										+ " ---" + System.lineSeparator();
							}
							supplierMessage = supplierMessage + record.get("message_content");
						}
						ov.setSupplierMessage(supplierMessage);
						oe.setMessage(supplierMessage);
						// recovery Supplier Class
						if (record.containsKey("message_class") && !record.get("message_class").equals("")) {
							// The message class of the last record that has one wins.
							ov.setSupplierClass(record.get("message_class").toString());
							oe.setError(record.get("message_class").toString());
						}

						// The same issue object is stored again for each record, so one issue per
						// order holds the last values.
						ov.getIssues().put(OrderView.OrderIssueTypeEnum.supplier.toString(), Arrays.asList(oe));
					}
				}
				// Shipped statuses get a "shipped / total" suffix, for example "shipped<br>1 / 2"
				// for one shipped record out of two.
				if (ov.getSupplierStatus().equals("shipped") || ov.getSupplierStatus().equals("shipped_partial")) {
					ov.setSupplierStatus(ov.getSupplierStatus() + "<br>" + supplierShippedCount + " / " + supplierTotCount);
					oe.setStatus(oe.getStatus() + " " + supplierShippedCount + " / " + supplierTotCount);
				}
				// Flags a partial shipment when at least one shipped record exists but the shipped
				// count differs from the order's row count, for example 1 shipped record against 3
				// rows.
				if (supplierShippedCount > 0 && supplierShippedCount != supplierRowCount) {
					ov.setPartiallyShipped(1);
				}
			}
		} catch (Exception ex) {
			// On any failure every order gets the error text as supplier message; statuses already
			// set stay as they are.
			orders.forEach(order -> order.setSupplierMessage("Error retrieving supplier info"));
		}
	}

	/**
	 * COURIER ISSUES
	 * 
	 * @param orders
	 */
	private void courierIssuesElaboration(List<OrderView> orders) {
		// Fills each order's shipping status, message, gateway and courier issue from its newest
		// shipping_info row.
		try {

			// prepare input parameters list
			MapSqlParameterSource params = new MapSqlParameterSource();
			// A Set of distinct head ids goes into the IN list.
			params.addValue("oh_ids", orders.stream().map(Order_head::getId).distinct().collect(Collectors.toSet()));

			// get DB shipping info
			Company company = session.getCompany();
			// Newest first, so the first row seen per order is the latest.
			List<Shipping_info> _infos = companyBaseDAO.getQueryItems("select * from " + company.getDb_sr_company() + ".shipping_info " +
					"where order_head in(:oh_ids) order by id desc", Shipping_info.class, params);
			// Keeps only the first, and so the newest, shipping_info per order.
			Map<Long, Shipping_info> infos = new HashMap<>();
			for (Shipping_info info : _infos) {
				if (!infos.containsKey(info.getOrder_head())) {
					infos.put(info.getOrder_head(), info);
				}
			}

			// Pickup dates in the message are formatted day-month-year.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			for (OrderView ov : orders) {
				String shippingMessage = "";
				// Shipping
				if (infos.containsKey(ov.getId())) {
					// Orders without shipping_info get no courier issue and an empty shipping
					// message.
					OrderView.OrderIssue oe = ov.buildOrderElaboration();

					Shipping_info info = infos.get(ov.getId());
					String value = "";
					// An empty shipping code means no shipment: the status shown is blank and the
					// issue status is empty.
					if (info.getCode().equals("")) {
						ov.setShippingStatus("");
					} else {
						ov.setShippingStatus(info.getStatus());
						value = info.getStatus();
					}
					oe.setItemId(info.getId());
					oe.setStatus(value);
					oe.setError(info.getMessage_class());

					// The message starts with class, code and content; if the content starts with
					// the courier's exception status name (case-insensitive), a translated
					// contact-the-courier line is added.
					if (!info.getMessage_content().equals("")) {
						shippingMessage = info.getMessage_class() + " " + info.getMessage_code() + "<br>" + info.getMessage_content();
						if (info.getMessage_content().toLowerCase().startsWith(QaplaShipmentStatusEnum.EXCEPTION.getName().toLowerCase())) {
							shippingMessage = shippingMessage + "<br>" + commonUtils.translate("CONTACT_COURIER");
						}
					}
					// For accepted, requested or none with a pickup date, the translated pickup
					// date is added, plus a pickup code when driver_info has that key.
					if ((info.getStatus().equals("accepted") || info.getStatus().equals("requested")
							|| info.getStatus().equals("none")) && info.getDate_pick() != null) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Pickup date") + ": "
								+ sdf.format(info.getDate_pick());
						if (info.getDriver_info().has("gsped_pickup_num_orm")) {
							shippingMessage = shippingMessage + "<br>" + commonUtils.translate("Pickup code") + ": "
									+ info.getDriver_info().get("gsped_pickup_num_orm").asText();
						}
					} else if (info.getStatus().equals("accepted") && info.getDate_pick() == null) {
						// Accepted without a pickup date gets the translated pre-agreed pickup
						// note.
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Pickup pre-agreed");
					}
					// Tracking is shown only for accepted or requested shipments with a non-empty
					// tracking value.
					if ((info.getStatus().equals("accepted") || info.getStatus().equals("requested"))
							&& !info.getTracking().equals("")) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Tracking") + ": "
								+ info.getTracking();
					}
					// A non-blank first label adds the label-ready note.
					if (StringUtils.isNotBlank(info.getLabel1())) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Shipping label ready");
					}
					// Either of the two manifest keys in driver_info adds the manifest-ready note.
					if (info.getDriver_info().has("gsped_shipmentconfirm_manifest")
							|| info.getDriver_info().has(ShippingInfoDriverInfo.Property.SHIPMENT_CONFIRM_MANIFEST.getKey())) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Shipping manifest ready");
					}

					// Two driver_name values, compared without case, map to the gateway labels
					// shown; any other driver leaves the gateway unset.
					if (info.getDriver_info().has("driver_name")) {
						if (info.getDriver_info().get("driver_name").asText().equalsIgnoreCase("courier")) {
							ov.setShippingGateway("gsped");
						}
						if (info.getDriver_info().get("driver_name").asText().equalsIgnoreCase("Qapla")) {
							ov.setShippingGateway("qapla");
						}

					}

					oe.setMessage(shippingMessage);
					// The issue's driver is read from driver_info through the named property.
					oe.setDriver(info.extractDriverInfoField(ShippingInfoDriverInfo.Property.DRIVER_NAME));
					ov.getIssues().put(OrderView.OrderIssueTypeEnum.courier.toString(), Arrays.asList(oe));
				}
				// Set for every order, empty when there was no shipping_info.
				ov.setShippingMessage(shippingMessage);
			}
		} catch (Exception ex) {
			// On any failure every order gets the error text as shipping message.
			orders.forEach(order -> order.setShippingMessage("Error retrieving shipping info"));
		}
	}
	
	/**
	 * Costruisce una lista di condizioni da utilizzare in una query SQL. Le condizioni vengono generate in base ai parametri
	 * forniti, inclusi gli ID degli ordini e il filtro di ricerca.
	 *
	 * <p>Il metodo verifica i seguenti criteri:
	 * <ul>
	 *   <li>Se la lista degli ID non è vuota, aggiunge una condizione per
	 *       filtrare i risultati rispetto a quegli ID.</li>
	 *   <li>Se la query di ricerca non è vuota, controlla se inizia con
	 *       "id:" o "code:" per applicare i filtri specifici. In caso contrario,
	 *       crea una condizione che confronta la query con vari campi
	 *       di testo utilizzando l'operatore LIKE.</li>
	 * </ul>
	 *
	 * @param pagination l'oggetto paginazione contenente la query di ricerca
	 * @param ids una lista di ID per filtrare i risultati
	 * @param args una mappa di parametri da utilizzare nella query SQL
	 * @return una lista di condizioni da usare per costruire la query SQL
	 */
	private List<String> buildOrderConditionList(Pagination pagination, List<Long> ids, MapSqlParameterSource args) {
		// Inizializza la lista delle condizioni
		List<String> conditions = new ArrayList<>();
		
		// The two base conditions are always present, so the list is never empty and callers can
		// always write WHERE followed by the joined list.
		conditions.add("shop.used_for = :used_for");
		conditions.add("order_head.hidden = :hidden");
		
		// Se ci sono ID, aggiungi la condizione per filtrare le query con quegli ID
		if (ids != null && !ids.isEmpty()) {
			// The ids are bound as a list so the named template expands IN (:ids).
			args.addValue("ids", ids);
			conditions.add("order_head.id IN (:ids)");
		}
		
		// Processa la query di paginazione
		if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
			// Crea un pattern per controllare la presenza di "id:" o "code:"
			Pattern pattern = Pattern.compile("^(id\\s*:\\s*|code\\s*:\\s*)", Pattern.CASE_INSENSITIVE);
			// The pattern matches an "id:" or "code:" prefix in any case, with optional spaces
			// around the colon.
			Matcher matcher = pattern.matcher(pagination.getQuery());
			
			// A matched prefix means an exact-value filter on that column instead of free-text
			// search.
			if (matcher.find()) {
				// Se trova "id:" o "code:", lavora sui filtri specifici
				String found = matcher.group();
				// The field name comes only from the matched prefix with spaces and colon removed
				// and lower-cased, so only "id" or "code" reach the SQL text; for example "ID :
				// 5,6" gives "id".
				String field = found.replaceAll("\\s*:\\s*", "").toLowerCase();
				// The greedy regex keeps the text after the last colon, trimmed; "id: 5,6" gives
				// "5,6", bound below as the list ["5", "6"] for an IN condition.
				String value = pagination.getQuery().replaceAll("^.*:\\s*(.*)", "$1").trim();
				
				// Aggiungi il valore e la condizione per il campo
				args.addValue(field, Arrays.asList(value.split(",")));
				conditions.add("order_head." + field + " in (:" + field + ")");
			} else {
				// Se non trova "id:" o "code:", aggiungi una condizione LIKE
				args.addValue("search", "%" + pagination.getQuery().replace("%", "\\%").replace("_", "\\_") + "%");
				
				// Campi su cui applicare la condizione LIKE
				String search = " CONCAT_WS(' '";
				// Head, row and supplier fields are joined with spaces and matched with one LIKE;
				// row fields match if any row of the order matches, since WHERE runs before
				// grouping.
				search += ", order_head.marketplace_code";
				search += ", order_head.id";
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
				search += ", order_head.agent";
				search += ", order_head.code";
				search += ", order_head.code_number";
				search += ", order_head.tracking";
				search += ", order_head.note";
				search += ", order_row.sku";
				search += ", order_row.sku_parent";
				search += ", order_row.ean";
				search += ", order_row.mpn";
				search += ", order_row.brand";
				search += ", order_row.product_id";
				search += ", order_row.order_supplier_code";
				search += ", order_row.title";
				search += ", company_supplier.code";
				search += ", company_supplier.name";
				search += ") LIKE :search";
				
				// Aggiungi la condizione
				conditions.add(search);
			}
		}
		
		// Normalizza i filtri
		if (pagination != null) {
			// normalizeFilters rewrites alias filters in place and binds account parameters into
			// args, so it must run before addQueryFilters reads the filters.
			normalizeFilters(pagination.getFilter(), args);
		}
		
		// Aggiungi eventuali filtri aggiuntivi
		String composed = commonUtils.addQueryFilters(pagination, args, List.of("on_demand", "on_demand_date"), "order_head");
		// on_demand and on_demand_date were excluded above because callers apply them in HAVING;
		// the composed text is added only when non-empty.
		if (!composed.equals("")) {
			conditions.add(composed);
		}

		return conditions;
	}

	/**
	 * Metodo per ricevere un ordine, e le relative righe prodotti.
	 * 
	 * @param id
	 * @param projections
	 * @return
	 * @throws BaseException
	 */
	public OrderView getOrder(final Long id, List<String> projections) throws BaseException {

		// Loads one order by id with the same joins and derived columns as the list query; returns
		// null when there are no join sets or no visible post_sales order with that id.
		OrderView order = null;

		try {
			// The company id is bound, though only used_for, hidden and id appear in the
			// conditions below.
			Company company = session.getCompany();

			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			args.addValue("channel_payment", "channel_payment");

			// shop.channel is selected as channel_id because the master code lookups after the
			// query match on channel.
			String query = "SELECT shop.channel as channel_id, ";
			// Unlike getOrders, no case here adds the master payment or courier code columns;
			// those names fall to the default and select order_head.`masterPaymentCod` or
			// order_head.`courierCodeName`.
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
				for (String projection : projections) {
					switch (projection) {
						case "products" ->
								query += separator + " GROUP_CONCAT(CONCAT_WS('#|#', order_row.quantity, order_row.sku, order_row.title) SEPARATOR '$|$') AS products";
						case "catalogs" ->
								query += separator + " GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku, CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE 'N/A' END) SEPARATOR '$|$') AS catalogs";
						case "skus" ->
								query += separator + " GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku) SEPARATOR '$|$') AS skus";
						case "marketplace_name" -> query += separator + " marketplace.name AS marketplace_name";
						case "shop_name" -> query += separator + " shop.name AS shop_name";
						case "runRequestStatus" -> query += ", run_request.status AS runRequestStatus";
						case "runRequestExitCode" -> query += ", run_request.exit_code AS runRequestExitCode";
						case "courier_name" -> query += separator + " company_courier.name AS courier_name";
						case "account" ->
								query += separator + " IF (credential.email <> '', credential.email, credential.merchant_id) AS account";
						case "channel" -> query += separator + " channel.name AS channel";
						case "channelDescription" -> query += separator + " channel.description AS channelDescription";
						case "supplier_name" ->
								query += separator + " IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) AS supplier_name";
						case "priceCost" ->
								query += separator + " SUM((order_row.price_cost * order_row.quantity) + order_row.shipping_cost) AS priceCost";
						case "priceRefund" -> query += separator + " SUM(order_row.refund_price) AS priceRefund";
						// Same default as getOrders: dotted names are quoted as given, bare names
						// get the order_head prefix.
						default -> query += separator + ((projection.indexOf(".") == -1) ? "order_head." + quoteIdentifier(projection) : quoteIdentifier(projection));
					}
					separator = ", ";
				}
			} else {
				query += " order_head.*";
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.quantity, order_row.sku, order_row.title) SEPARATOR '$|$') AS products";
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku, CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE 'N/A' END) SEPARATOR '$|$') AS catalogs";
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku) SEPARATOR '$|$') AS skus";
				query += ", marketplace.name AS marketplace_name";
				query += ", shop.name AS shop_name";
				query += ", run_request.status AS runRequestStatus";
				query += ", run_request.exit_code AS runRequestExitCode";
				query += ", company_courier.name AS courier_name";
				query += ", IF (credential.email <> '', credential.email, credential.merchant_id) AS account";
				query += ", channel.name AS channel, channel.description AS channelDescription";
				query += ", IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) AS supplier_name";
				query += ", SUM((order_row.price_cost * order_row.quantity) + order_row.shipping_cost) AS priceCost";
				query += ", SUM(order_row.refund_price) AS priceRefund";
			}
			// The join sets are built the same way as in getOrders.
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);

			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = srMasterJoinDaoHelper.getMarketplaceJoinByChannels(channelJoin.getIds());
			// Returns null, not an empty result, when any join set is empty.
			if (credentialJoin.getIds().isEmpty()) {
				return null;
			}
			if (channelJoin.getIds().isEmpty()) {
				return null;
			}
			if (marketplaceJoin.getIds().isEmpty()) {
				return null;
			}
			query += " FROM order_head";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += "    INNER JOIN (" + channelJoin.unionBuilder()
					.with("id", Channel::getId)
					.with("name", Channel::getName)
					.with("description", Channel::getDescription)
					.with("country", Channel::getCountry)
					.with("marketplace", Channel::getMarketplace).generate() + "    ) as channel ON channel.id = shop.channel ";
			query += " INNER JOIN (" + credentialJoin.unionBuilder()
					.with("id", EntityBase::getId)
					.with("email", Credential::getEmail)
					.with("merchant_id", Credential::getMerchant_id).generate() + "    ) as credential ON credential.id = shop.credential ";
			query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
			query += "    LEFT OUTER JOIN (" + marketplaceJoin.unionBuilder()
					.with("id", Marketplace::getId)
					.with("name", Marketplace::getName).generate() + ") as marketplace ON marketplace.id = channel.marketplace ";
			query += " LEFT OUTER JOIN company_courier ON company_courier.id = order_head.courier";
			query += " LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier";
			query += " LEFT OUTER JOIN run_request ON run_request.id = order_head.run_request";

			// Conditions are built by hand, so pagination filters and search text do not apply to
			// a single-order read.
			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			args.addValue("id", id);
			conditions.add("order_head.id = :id");

			query += " WHERE " + String.join(" AND ", conditions);

			query += " GROUP BY order_head.id";
			// A new Pagination resets the shared state, so ORDER BY and LIMIT come from defaults
			// rather than the last list query.
			companyBaseDAO.setPagination(new Pagination());
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());

			// getQueryItem maps the single grouped row; null when nothing matched.
			order = companyBaseDAO.getQueryItem(query, OrderView.class, args);
			if (order != null) {
				// Master lookups run only for the full projection or when the caller asks for them
				// by name.
				if (projections == null || projections.isEmpty() || projections.contains("masterPaymentCod")) {
					addMasterPaymentCodForOrderView(Arrays.asList(order));
				}
				if (projections == null || projections.isEmpty() || projections.contains("courierCodeName")) {
					addCourierCodeNameForOrderView(Arrays.asList(order));
				}
			}
			return order;

		} catch (BaseException e) {
			throw new BaseException("ORDER_GET_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("ORDER_GET_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

    /**
     * For callers with no parameter source; any account parameters are bound into a new source
     * local to this call.
     */
    private void normalizeFilters(final List<Filter> filters) {
        normalizeFilters(filters, new MapSqlParameterSource());
    }

    /**
     * Rewrites filters that use list aliases into forms addQueryFilters can turn into SQL:
     * courier_name and channel become the name column of their tables, account becomes SQL over
     * credential email and merchant id, and skus becomes a regexp on order_row.sku in the company
     * database. Other properties are left as they are.
     */
    private void normalizeFilters(final List<Filter> filters, final MapSqlParameterSource args) {
        // Numbers the account parameters so several account filters in one request bind
        // account_filter_0, account_filter_1 and so on without clashing.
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
                    if (filter.getValue() == null) value = "";
                    else value = filter.getValue().toString();
                    final String paramName = "account_filter_" + accountIndex++;
                    // For like, the value is escaped and wrapped in %, the operator becomes
                    // customValue and the filter value holds the LIKE expression; table and db are
                    // cleared so no prefix is added to it.
                    if (filter.getOperator().equalsIgnoreCase("like")) {
                        args.addValue(paramName, "%" + value.replace("%", "\\%").replace("_", "\\_") + "%");
                        filter.serverCondition().setOperator("customValue");
                        filter.setValue("CONCAT_WS(' ', credential.email, credential.merchant_id) LIKE :" + paramName);
                        filter.setTable("");//yes it will concatenate table name to CONCAT string
                        filter.setDb("");
                    } else {
                        // Any other operator becomes an exact match against email or merchant id,
                        // using the same parameter for both, with the whole expression placed in
                        // the property.
                        args.addValue(paramName, value);
                        filter.serverCondition().setOperator("custom");
                        filter.setProperty("(credential.email = :" + paramName + " OR credential.merchant_id = :" + paramName + ")");
                        filter.setTable("");//yes it will concatenate table name to CONCAT string
                        filter.setDb("");
                    }
                }
                // skus becomes a regexp match on order_row.sku, qualified with the company
                // database name from the session attribute.
                case "skus" -> {
                    filter.setProperty("sku");
                    filter.setTable("order_row");
                    filter.setOperator("regexp");
                    final Company company = session.getAttribute("company", Company.class);
                    filter.setDb(company.getDb_sr_company());
                }
                default -> {
                }
            }
        }
    }

    /**
     * Runs one query with a row per order line (head fields plus row amounts) for the orders
     * matching pagination, then passes them to addStatsToDataFromOrders, which adds revenue, cost
     * and profit/loss into the given data maps. With null or empty data, or no credentials or
     * channels, data is left untouched.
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
        // The company derived table supplies the company country, which the profit calculation
        // reads as company_country.
        final SrMasterJoinDaoHelper.TableJoiner<Company> companyJoin = srMasterJoinDaoHelper.getCompanyJoin(company);

        if (credentialJoin.getIds().isEmpty()) return;
        if (channelJoin.getIds().isEmpty()) return;

        // The pagination is stored on companyBaseDAO, though this query adds no ORDER BY or LIMIT
        // text.
        this.companyBaseDAO.setPagination(pagination);

        String query =
                "SELECT order_head.id";
        // `row` is null for an order without rows because of the outer join;
        // addStatsToDataFromOrders logs and skips such records.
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
        // Row amounts that are zero or less come back as null, so the splitters in
        // calculateOrderRowBasedColumns treat them as missing and fill them with a share of the
        // head amount.
        query += ", IF(order_row.shipping_price > 0, order_row.shipping_price, null) AS rshipping_price";
        query += ", IF(order_row.shipping_cost > 0, order_row.shipping_cost, null) AS rshipping_cost";
        // The discount/markup row value is kept only when negative; zero or positive values come
        // back as null and are filled from the head amount.
        query += ", IF(order_row.price_discount_markup < 0, order_row.price_discount_markup, null) AS rprice_discount_markup";
        query += ", IF(order_row.marketplace_fee > 0, order_row.marketplace_fee, null) AS rmarketplace_fee";
        // shop.channel is read as "channel" for the payment code lookup and the channel VAT data.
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
        // Joins the single company row through shop.company for its country.
        query += " INNER JOIN (" + companyJoin.unionBuilder()
                .with("id", Company::getId)
                .with("country", Company::getCountry)
                .generate()
                + ") as company ON company.id = shop.company";
        // Outer joins keep orders without rows, supplier or courier.
        query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
        query += " LEFT JOIN company_courier ON company_courier.id = order_head.courier";
        query += " LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier";


        // Only the two base conditions; unlike buildOrderConditionList, there is no id:/code:
        // handling.
        final List<String> conditions = new ArrayList<>();
        conditions.add("shop.used_for = :used_for");
        conditions.add("order_head.hidden = :hidden");

        if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
            // A query string starting with the fixed marker is read as comma-separated order ids
            // after the marker, for example marker plus "5, 9" gives [5, 9]; a non-numeric part
            // throws NumberFormatException.
            if (pagination.getQuery().contains("___SRO_QUERY_HACKING_PATTERN___")) {
                final String[] idsString = pagination.getQuery().substring("___SRO_QUERY_HACKING_PATTERN___".length()).split(",");
                final List<Long> ids = new ArrayList<>();
                for (int i = 0; i < idsString.length; i++) {
                    ids.add(Long.parseLong(idsString[i].trim()));
                }
                conditions.add("order_head.id IN (:ids)");
                args.addValue("ids", ids);
            } else {
                // Other search text is wrapped in % without escaping, so % and _ in it act as LIKE
                // wildcards here.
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

        // Filters are normalized with args so account parameters are bound for this query.
        normalizeFilters(pagination.getFilter(), args);

        // Unlike the list queries, no exclusions are passed, so on_demand filters, if any, would
        // go into WHERE here.
        final String composed = commonUtils.addQueryFilters(pagination, args);
        if (!composed.equals("")) conditions.add(composed);
        query += " WHERE " + String.join(" AND ", conditions);
        logger.debug("Order get Counters QUERY: {} [{}]", query, args.getValues());

        // Plain maps keyed by column label; each map is one order row with its head fields
        // repeated.
        final List<Map<String, Object>> orders = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
        // The result goes into the caller's data maps; this method returns nothing.
        addStatsToDataFromOrders(data, orders);
    }

    /**
     * Adds, per order, revenue, cost, profit/loss and profit percentage into the data maps whose
     * "ids" list its rows, and per-row figures into maps whose "order_row_id" matches a row.
     */
    public void addStatsToDataFromOrders(final List<Map<String, Object>> data, final List<Map<String, Object>> orders) {
        // Head-level fees, shipping and discount amounts are split onto rows first, because the
        // per-row revenue below reads the row fields.
        calculateOrderRowBasedColumns(orders);
        // Adds masterPaymentCod to each order row map for the profit calculators.
        addMasterPaymentCod(orders);

        // Rate cache shared by all rows of this call, keyed by source plus default currency, for
        // example "USDEUR", so each pair is looked up once.
        final HashMap<String, Double> rates = new HashMap<>();
        // Distinct channel ids, for loading the channel VAT data in one query.
        final Collection<Long> channels = orders.stream().map(r -> r.get("channel")).filter(c -> c != null).map(c -> ((Number) c).longValue()).distinct().collect(Collectors.toSet());


        // Company default VAT, or the global one, or 0.
        final Double default_vat = getDefaultVat();
        final Map<Long, ProfitCalculatorNewImpl.ChannelProfitLossData> defaultVatForChannel = getChannelsProfitLossDataMap(channels);

        // May be null when neither property is set; putRevenueAndProfitLossIntoOrder then skips
        // conversion.
        final String default_currency = getDefaultCurrency();

        // Maps an order row id to its data entry for results with one row each; only entries whose
        // order_row_id is a String are kept, and duplicate ids would make toMap throw.
        final Map<Long, Map<String, Object>> mapSingleIdRowToResult = data.stream()
                .filter(o -> o != null)
                .filter(d -> d.get("order_row_id") != null)
                .filter(d -> d.get("order_row_id") instanceof String)
                .collect(Collectors.toMap(d -> Long.valueOf(d.get("order_row_id").toString()), d -> d));

        // Groups the order row maps by head id, for example head 7 to its rows 12 and 13.
        final Map<Long, List<Map<String, Object>>> mapOrderHeadToRows = orders
                .stream().collect(Collectors.groupingBy(order -> ((Number) order.get("id")).longValue()));

        // "ids" holds the '|'-separated order row ids aggregated into each result row
        final Map<Long, Map<String, Object>> mapIdRowToResult = data.stream()
                .filter(o -> o != null)
                .filter(d -> d.get("ids") != null)
                .filter(d -> d.get("ids") instanceof String)
                .flatMap(
                        d -> {
                            // Splits "ids" on '|' and drops empty pieces, so dashboard values such
                            // as "|12|13|" give 12 and 13; a row id listed by two data entries
                            // makes toMap throw IllegalStateException.
                            final List<String> orderRowIdList = Splitter.on("|").splitToList(d.get("ids").toString());
                            return orderRowIdList.stream()
                                    .filter(orderRowId -> !orderRowId.equals(""))
                                    .map(orderRowId -> Map.entry(Long.valueOf(orderRowId), d));
                        }
                ).collect(Collectors.toMap(e1 -> e1.getKey(), e1 -> e1.getValue()));

        // For each head, the distinct data entries its rows feed; a row id found in no entry gives
        // a null that the loop below skips.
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


        // Each order adds up its rows into a fresh orderHeadRow and traces the steps in its own
        // tracer.
        for (final Map.Entry<Long, List<Map<String, Object>>> e : mapOrderHeadToRows.entrySet()) {
            final Map<String, Object> orderHeadRow = new HashMap<>();
            final List<Long> orderRowIdList = new ArrayList<>();
            final ProfitLossTracer profitLossTracer = new ProfitLossTracer();

            for (final Map<String, Object> order : e.getValue()) {
                // Records without a row id (orders with no rows) are logged and skipped.
                final Long id = order.get("row") != null ? Long.parseLong(order.get("row").toString()) : 0L;
                if (id <= 0) {
                    logger.warn("order empty: {}", order.get("id"));
                    continue;
                }
                // Adds the row's revenue, cost and profit into orderHeadRow and stores that row's
                // own figures under row_* keys.
                putRevenueAndProfitLossIntoOrder(order, orderHeadRow, default_vat, defaultVatForChannel, default_currency, rates, profitLossTracer);
                orderRowIdList.add(id);

                // The row_* values are copied right after each row, before the next row overwrites
                // them.
                if (mapSingleIdRowToResult.containsKey(id)) {
                    final Map<String, Object> orderRowResult = mapSingleIdRowToResult.get(id);
                    orderRowResult.put("row_revenue", orderHeadRow.get("row_revenue"));
                    orderRowResult.put("row_cost", orderHeadRow.get("row_cost"));
                    orderRowResult.put("row_profit_loss", orderHeadRow.get("row_profit_loss"));
                    orderRowResult.put("row_profit_loss_perc", orderHeadRow.get("row_profit_loss_perc"));
                }

            }

            profitLossTracer.addTrace("pl_order_profit_loss_calculation");
            // After the rows, head shipping is added to cost. The head shipping price is always
            // added. If it exceeds the sum of row shipping prices, the head shipping cost is added
            // when positive, otherwise the difference. If not, only a positive head shipping cost
            // is added. For example, row costs 30, head shipping price 10, row shipping sum 6 and
            // head shipping cost 0 give 30 + 10 + 4 = 44.
            Double cost = (double) orderHeadRow.getOrDefault("cost", 0D);


            final Double totalShippingPrice = (double) orderHeadRow.getOrDefault("shipping_price", 0D);
            // The oh_* values were stored by the first row only and are removed here so they are
            // not copied to the data entries.
            Double oh_shipping_price = (Double) orderHeadRow.remove("oh_shipping_price");
            oh_shipping_price = oh_shipping_price != null ? oh_shipping_price : 0D;
            final Double oh_shipping_cost = (Double) orderHeadRow.remove("oh_shipping_cost");
            final Double oh_shipping_cost_ = oh_shipping_cost != null ? oh_shipping_cost : 0D;
            cost += oh_shipping_price;

            final Double restOfShippingPrice = oh_shipping_price - totalShippingPrice;
            if (restOfShippingPrice > 0D) {
                cost += (oh_shipping_cost_ > 0D ? oh_shipping_cost_ : restOfShippingPrice);
            } else {
                cost += (oh_shipping_cost_ > 0D ? oh_shipping_cost_ : 0D);
            }
            orderHeadRow.put("cost", cost);

            // Adds this order's totals into each data entry it feeds; an entry shared by several
            // orders sums all of them.
            for (final Map<String, Object> destination_view : mapOrderHeadIdToResult.get(e.getKey())) {
                if (destination_view == null) {
                    continue;
                }
                // Casts to double, so revenue and the other values in the entries must be Double.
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

                // The percentage base is total cost minus total shipping price; for example cost
                // 44, shipping 6 and profit 7.6 give 7.6 / 38 * 100 = 20.
                final double cost_for_profit_perc_calc = new_total_cost - new_totalShippingPrice;

                profitLossTracer.addTrace("pl_order_total_cost: _new_", "_new_", cost_for_profit_perc_calc);
                profitLossTracer.addTrace("pl_order_total_profit: _new_", "_new_", new_profit_loss);
                profitLossTracer.addTrace("pl_order_total_shipping_price: _new_", "_new_", new_totalShippingPrice);
                // A zero base gives 0 instead of dividing by zero.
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
                // The trace is stored on each entry, so an entry fed by several orders keeps the
                // last order's trace.
                destination_view.put("pl_trace", profitLossTracer.getTrace());
            }
        }

        // Entries no order touched still get profit_loss_perc 0, so callers can always read the
        // key.
        data.forEach(row -> {
            if (row.containsKey("profit_loss_perc")) return;
            row.put("profit_loss_perc", 0D);
        });
    }





    /**
     * Loads every courier mapping from channel_value_map and, per order, replaces courier_code
     * with the master code whose channel_code equals it on the order's channel; with no match the
     * original code stays.
     */
    private void addCourierCodeNameForOrderView(final List<OrderView> orders) {
        final MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("ch_value_map_courier", "courier");
        final List<Map<String, Object>> list =
                masterBaseDao_ro.getNamedJdbcTemplate().queryForList(
                        " SELECT code, channel_code, channel  FROM sr_master.channel_value_map map " +
                                " WHERE map.object_type = :ch_value_map_courier "
                        , paramMap);

        orders.forEach(o -> {
            final String courier_code = o.getCourier_code();
            final Long channel = o.getChannel_id();

            // The channel test uses equals, so a match needs the column value and channel_id to be
            // the same boxed type as well as the same value.
            final String res = list.stream().filter(map -> map.get("channel_code").equals(courier_code))
                    .filter(map -> map.get("channel").equals(channel))
                    .map(map -> (String) map.get("code")).findFirst().orElse(courier_code);

            o.setCourier_code(res);
        });
    }

    /**
     * Same lookup for payment codes; an order with no matching mapping gets an empty
     * masterPaymentCod rather than its raw code.
     */
    private void addMasterPaymentCodForOrderView(final List<OrderView> orders) {
        final MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("channel_payment", "channel_payment");
        final List<Map<String, Object>> list =
                masterBaseDao_ro.getNamedJdbcTemplate().queryForList("select code, channel_code, channel from sr_master.channel_value_map map WHERE map.object_type = :channel_payment", paramMap);

        orders.forEach(o -> {
            final String payment_code = o.getPayment_code();
            final Long channel = o.getChannel_id();

            final String masterPaymentCod = list.stream().filter(map -> map.get("channel_code").equals(payment_code))
                    .filter(map -> map.get("channel").equals(channel))
                    .map(map -> (String) map.get("code")).findFirst().orElse("");

            o.setMasterPaymentCod(masterPaymentCod);
        });
    }

    /**
     * Map version used by the profit path: writes masterPaymentCod into each row map, comparing
     * the raw payment_code and channel objects.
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

    /**
     * Allows identifiers that start with a letter or underscore followed by letters, digits or
     * underscores; getOrderRows checks projections with it before putting them in SQL.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Spreads head-level amounts (marketplace fee, paypal fee, shipping price, shipping cost,
     * discount/markup) onto each order's rows whose row value is zero or null. Each row gets a
     * share proportional to quantity times price, rounded to cents, and the last row takes the
     * rounding remainder. The row maps are changed in place.
     */
    public void calculateOrderRowBasedColumns(List<Map<String, Object>> orders) {
        // Groups rows by head id so each order is split on its own.
        Map<Object, List<Map<String, Object>>> mapByOrderHead = orders.stream().collect(Collectors.groupingBy(r -> r.get("id")));

        // Reads a numeric column as BigDecimal; null becomes zero.
        BiFunction<Map<String, Object>, String, BigDecimal> getBigDecimalField = (Map<String, Object> map, String column) -> {
            Number value = (Number) map.get(column);
            if (value == null) {
                return BigDecimal.ZERO;
            } else if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else {
                // new BigDecimal(double) keeps the exact binary value, so doubles like 0.1 carry
                // long fractions until the setScale calls below.
                return new BigDecimal(value.doubleValue());
            }
        };

        // CHECK IF IT MAKES SENSE
        BiPredicate<Map<String, Object>, String> isZero = (Map<String, Object> r, String rowField) -> {
            // Null and zero both count as zero, so rows whose amount came back null from the query
            // get a share.
            return BigDecimal.ZERO.compareTo(getBigDecimalField.apply(r, rowField)) == 0;
        };

        // ORDER ROW TOTAL = RQUANTITY * RPRICE
        Function<Map<String, Object>, BigDecimal> getOrderRowTotal = (Map<String, Object> map) -> {
            // A row without quantity has a total of zero and so a share of zero, unless every
            // candidate row totals zero.
            Number r_value = (Number) map.get("rquantity");
            if (r_value == null) {
                return BigDecimal.ZERO;
            }

            BigDecimal r_price = getBigDecimalField.apply(map, "rprice");

            return r_price.multiply(BigDecimal.valueOf(r_value.longValue()));
        };

        // Returns a splitter for one head/row field pair; each of the five pairs gets its own
        // splitter from the same code.
        BiFunction<String, String, Consumer<List<Map<String, Object>>>> splitterBuilder_new_balanced = (String headField, String rowField) -> (List<Map<String, Object>> ordersByOrderHead) -> {
            if (ordersByOrderHead == null || ordersByOrderHead.isEmpty()) {
                return;
            }

            // Reads the head amount from the first row, since every row of one order carries the
            // same head values.
            BigDecimal oh_marketplaceFee = getBigDecimalField.apply(ordersByOrderHead.get(0), headField);

            BigDecimal sum = ordersByOrderHead.stream().map(r -> getBigDecimalField.apply(r, rowField)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Only what existing row values do not already cover is split; for example a head fee
            // of 10.00 with one row already at 2.00 leaves 8.00.
            BigDecimal toSplit = oh_marketplaceFee.subtract(sum);

            BigDecimal rest = toSplit;

            // Rows that already have a non-zero value keep it; with none to fill, nothing changes.
            List<Map<String, Object>> rowToSplit = ordersByOrderHead.stream().filter(r -> isZero.test(r, rowField)).collect(Collectors.toList());
            if (rowToSplit.isEmpty()) {
                return;
            }

            // Sum of quantity times price over the rows to fill, used as the ratio base.
            BigDecimal sumOrderRowToSplitTotal = rowToSplit.stream().map(getOrderRowTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

            for (int i = 0; i < rowToSplit.size(); i++) {
                Map<String, Object> r = rowToSplit.get(i);



                // When the base is zero, each row to fill gets zero and the amount is not spread.
                if (sumOrderRowToSplitTotal.compareTo(BigDecimal.ZERO) == 0) {
                    r.put(rowField, BigDecimal.ZERO);
                } else {

                    BigDecimal orderRowTotal = getOrderRowTotal.apply(r);

                    // The ratio has 4 decimals; for example rows totalling 30 and 20 give 0.6000
                    // and 0.4000, so 8.00 splits into 4.80 and 3.20.
                    BigDecimal ratio = orderRowTotal.divide(sumOrderRowToSplitTotal, 4, RoundingMode.HALF_UP);

                    // Each share is rounded to cents and taken from the remainder; for example
                    // 10.00 over three equal rows gives 3.33, 3.33, and 3.34 for the last row, so
                    // the shares add up to the head amount.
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
        // Single point to pick the splitting strategy used below.
        BiFunction<String, String, Consumer<List<Map<String, Object>>>> splitterBuilder = splitterBuilder_new_balanced;

        // rpaypal_fee is not selected by getOrderCounters, so every row reads it as zero and
        // receives a share of the head paypal fee.
        Consumer<List<Map<String, Object>>> marketplace_fee_splitter = splitterBuilder.apply("marketplace_fee", "rmarketplace_fee");
        Consumer<List<Map<String, Object>>> paypal_fee_splitter = splitterBuilder.apply("paypal_fee", "rpaypal_fee");
        Consumer<List<Map<String, Object>>> shipping_price_splitter = splitterBuilder.apply("shipping_price", "rshipping_price");
        Consumer<List<Map<String, Object>>> shipping_cost_splitter = splitterBuilder.apply("shipping_cost", "rshipping_cost");
        Consumer<List<Map<String, Object>>> price_discount_markup_splitter = splitterBuilder.apply("price_discount_markup", "rprice_discount_markup");

        // The five fields are independent, so the splitter order does not change the result.
        for (List<Map<String, Object>> orderRowsByHead : mapByOrderHead.values()) {
            marketplace_fee_splitter.accept(orderRowsByHead);
            paypal_fee_splitter.accept(orderRowsByHead);
            shipping_price_splitter.accept(orderRowsByHead);
            shipping_cost_splitter.accept(orderRowsByHead);
            price_discount_markup_splitter.accept(orderRowsByHead);
        }

    }

    /**
     * Company property first; null or zero falls back to the global property, and a missing global
     * value gives 0.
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

    /**
     * Loads VAT, country and billing country per channel from the master database; an empty id
     * collection returns an empty map without a query, since IN () is not valid SQL.
     */
    @SuppressWarnings("UseSpecificCatch")
    public Map<Long, ChannelProfitLossData> getChannelsProfitLossDataMap(Collection<Long> channels) {

        Map<Long, ChannelProfitLossData> res = new HashMap<>();

        if (channels.isEmpty()) {
            return res;
        }
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("ids", channels);

        List<Map<String, Object>> list = masterBaseDao_ro.getNamedJdbcTemplate().queryForList("select id, vat, country, billing_country from channel where id in (:ids)", paramMap);

        list.stream().forEach(r -> {
            long channel_id = ((Number) r.get("id")).longValue();
            Number vat = (Number) r.get("vat");
            String country = (String) r.get("country");
            String billing_country = (String) r.get("billing_country");
            // VAT is rounded to 2 decimals with HALF_UP before it goes to the calculator.
            res.put(channel_id, new ChannelProfitLossData(channel_id, BigDecimal.valueOf(vat.doubleValue()).setScale(2, RoundingMode.HALF_UP), country, billing_country));
        });
        return res;
    }

    /**
     * Company property first; null, the text "null" (any case) or empty falls back to the global
     * property, which may itself be null.
     */
    public String getDefaultCurrency() {
        String default_currency = commonUtils.getPropertyValueAsString("company", "post-sales-default-currency");
        if (default_currency == null || default_currency.equalsIgnoreCase("null")
                || default_currency.equalsIgnoreCase("")) {
            default_currency = commonUtils.getPropertyValueAsString("global", "veldeza-defaults-post-sales-currency");
        }
        return default_currency;
    }

    /**
     * Adds one order row into the running totals in destination_view: converted revenue, cost,
     * profit/loss and shipping price. It also stores that row's own revenue, cost, profit and
     * percentage under row_* keys, which the caller copies out before the next row.
     */
    private void putRevenueAndProfitLossIntoOrder(Map<String, Object> order_row_view,
            Map<String, Object> destination_view, Double default_vat, Map<Long, ChannelProfitLossData> channelsProfitLossDataMap,
            String default_currency, HashMap<String, Double> rates, ProfitLossTracer profitLossTracer) {

        /*
        assign shipping price
         */
        Double totalShippingPrice = (Double) destination_view.getOrDefault("shipping_price", 0.0);

        // The percentage is carried through unchanged; the caller computes the real value after
        // all rows.
        Double profitLoss = (Double) destination_view.getOrDefault("profit_loss", 0.0);
        Double profitLossPerc = (Double) destination_view.getOrDefault("profit_loss_perc", null);
        // Reads the "shipping_cost" key, which in the getOrderCounters rows is the head-level
        // column, not the aliased row one.
        Double rshipping_cost = order_row_view.get("shipping_cost") != null ? Double.parseDouble(order_row_view.get("shipping_cost").toString()) : 0d;

        Double oh_shipping_price = (Double) destination_view.getOrDefault("oh_shipping_price", null);

        //assign only the first one (order level data)
        if (oh_shipping_price == null) {
            // Only the first row of an order stores the head shipping price and cost; later rows
            // find them already set.
            destination_view.put("oh_shipping_price", order_row_view.get("shipping_price") != null ? Double.parseDouble(order_row_view.get("shipping_price").toString()) : 0d);
        }

        Double oh_shipping_cost = (Double) destination_view.getOrDefault("oh_shipping_cost", null);
        if (oh_shipping_cost == null) {
            destination_view.put("oh_shipping_cost", rshipping_cost);
        }

        // Missing numeric fields read as 0, so a row without price or quantity adds nothing to
        // revenue.
        String currency = order_row_view.get("currency") != null ? order_row_view.get("currency").toString() : "";
        Double rprice = order_row_view.get("rprice") != null ? Double.parseDouble(order_row_view.get("rprice").toString()) : 0;
        Double rquantity = order_row_view.get("rquantity") != null ? Double.parseDouble(order_row_view.get("rquantity").toString()) : 0;
        Double rshipping_price = order_row_view.get("rshipping_price") != null ? Double.parseDouble(order_row_view.get("rshipping_price").toString()) : 0;
        Double rprice_cost = order_row_view.get("rprice_cost") != null ? Double.parseDouble(order_row_view.get("rprice_cost").toString()) : 0;
        Double rprice_discount_markup = order_row_view.get("rprice_discount_markup") != null ? Double.parseDouble(order_row_view.get("rprice_discount_markup").toString()) : 0;
        // sku is read without a null check, so rows need a non-null sku.
        String sku = order_row_view.get("sku").toString();
        String status = order_row_view.get("status") != null ? order_row_view.get("status").toString() : "";

        // Cost is quantity times unit cost, for example 2 × 7.50 = 15.
        Double rowCost = rquantity * rprice_cost;
        Double rowRevenue = 0D;
        // Currency check
        if (default_currency != null && !currency.equalsIgnoreCase("") && !currency.equalsIgnoreCase(default_currency)) {
            //a different currency has been used. Use the current rate to convert it
            Double rate = rates.get(currency + default_currency);

            // Each currency pair is looked up once per call and then read from the shared cache.
            if (rate == null) {
                rate = commonUtils.getCurrencyRate(currency, default_currency);
                rates.put(currency + default_currency, rate);
            }

            // Revenue is quantity × price + row shipping price + discount/markup, converted by the
            // rate; for example 2 × 15 + 5 - 2 at rate 0.9 gives 29.7. Cost and shipping are
            // converted with the same rate.
            rowRevenue = (rate * ((rquantity * rprice) + rshipping_price + rprice_discount_markup));
            rowCost = rate * rowCost;

            totalShippingPrice = totalShippingPrice + (rate * rshipping_price);
        } else {
            // Same currency, or no default currency, means no conversion.
            rowRevenue = ((rquantity * rprice) + rshipping_price + rprice_discount_markup);
            totalShippingPrice = totalShippingPrice + rshipping_price;
        }

        // The cutoff decides which calculator handles the row, by order date.
        java.util.Date dateNewProfitLoss = getDateNewProfitLossSupplier();
        Double profitLossForRow = 0D;

        // Profit is computed only when the row has a positive cost or an empty sku; cancelled
        // orders are skipped unless force_profit_loss_calculation is 1 or true.
        if (rprice_cost > 0 || sku.equals("")) {
            if ("cancelled".equalsIgnoreCase(status) && !Integer.valueOf(1).equals(order_row_view.get("force_profit_loss_calculation")) && !Boolean.TRUE.equals(order_row_view.get("force_profit_loss_calculation"))) {
                profitLossTracer.addTrace("pl_row_for_order_cancelled: _sku_", "sku", sku);
            } else {
                // Orders placed after the cutoff use the new calculator; date_order must be a
                // java.util.Date, or the cast fails.
                boolean useNewProfitLoss = ((java.util.Date) order_row_view.get("date_order")).after(dateNewProfitLoss);

                if (useNewProfitLoss) {
                    profitLossForRow = calcProfitLossNew(order_row_view, default_vat, channelsProfitLossDataMap, default_currency, rates, profitLossTracer);
                } else {
                    profitLossForRow = calcProfitLoss(order_row_view, default_vat, default_currency, rates);
                }

                // The row's profit is added to the order's running total only when a calculator
                // ran.
                profitLoss = profitLoss + profitLossForRow;
            }
        } else if (rprice_cost <= 0) {
            profitLossTracer.addTrace("pl_row_with_cost_zero: _sku_", "sku", sku);
        } else {
            profitLossTracer.addTrace("pl_row_with_sku_empty:");
        }

        profitLossTracer.addTrace("pl_total_after_row");
        Double total;
        // Revenue, cost and profit are accumulated in destination_view, so the caller needs a
        // fresh map per order.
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
        // Writes back the percentage read at the start, leaving it as the caller last set it.
        destination_view.put("profit_loss_perc", profitLossPerc);
        destination_view.put("shipping_price", totalShippingPrice);

        // The row cost for the per-row figures adds rshipping_cost when positive, otherwise the
        // row shipping price.
        rowCost = rowCost + (rshipping_cost > 0 ? rshipping_cost : rshipping_price);
        destination_view.put("row_revenue", rowRevenue);
        destination_view.put("row_cost", rowCost);

        destination_view.put("row_profit_loss", profitLossForRow);

        Double rowProfitLossPerc;
        // The row percentage divides profit by that cost minus the row shipping price; for example
        // 35 - 5 = 30 and profit 6 give 20, and a zero base gives 0.
        if (rowCost - rshipping_price == 0d) {
            rowProfitLossPerc = 0d;
        } else {
            rowProfitLossPerc = (profitLossForRow / (rowCost - rshipping_price)) * 100;
        }

        destination_view.put("row_profit_loss_perc", rowProfitLossPerc);
    }

    /**
     * Returns a fixed instant at the start of a UTC day; rows with date_order after it use
     * calcProfitLossNew.
     */
    public java.util.Date getDateNewProfitLossSupplier() {
        return java.util.Date.from(LocalDate.of(2022, Month.NOVEMBER, 1).atStartOfDay().atZone(ZoneId.of("UTC")).toInstant());
    }

    /**
     * Older orders are handled by MarketplaceDriver, selected by the row's marketplace_code.
     */
    public Double calcProfitLoss(Map<String, Object> order, Double default_vat, String default_currency, HashMap<String, Double> rates) {
        String marketplace_code = (String) order.get("marketplace_code");
        return MarketplaceDriver.calcProfitLoss(marketplace_code, order, default_vat, default_currency, rates);
    }

    @SuppressWarnings("UseSpecificCatch")
    public Double calcProfitLossNew(Map<String, Object> order, Double default_vat, Map<Long, ChannelProfitLossData> channelsMap, String default_currency, HashMap<String, Double> rates, ProfitLossTracer profitLossTracer) {
        try {
            String marketplace_code = (String) order.get("marketplace_code");
            boolean isAmazon = Strings.isNullOrEmpty(marketplace_code) ? false : "Amazon".equalsIgnoreCase(marketplace_code);
            Set<String> vatOnCountry = new HashSet<>();

            Map<String, BigDecimal> _rates;

            // A null rate map stays null rather than becoming empty.
            if (rates == null) {
                _rates = null;
            } else {
                _rates = new HashMap<>();
                rates.entrySet().forEach(e1 -> _rates.put(e1.getKey(), BigDecimal.valueOf(e1.getValue()).setScale(2, RoundingMode.HALF_UP)));
            }

            // path().asText(default) returns "unknown" when the setting is missing.
            String vies = session.getCompany().getSetting().path("vies").asText("unknown");
            return new ProfitCalculatorNewImpl(BigDecimal.valueOf(default_vat), channelsMap, default_currency, _rates, vatOnCountry, isAmazon, vies).calcProfitLoss(order, profitLossTracer).doubleValue();
        } catch (Exception e) {
            logger.error("error during calcProfitLossNew for {} {} {} {}", order, default_vat, default_currency, rates, e);
            return -999999999d;
        }
    }

    /**
     * Returns the distinct row ids of the given orders, from the company database named on the
     * session company; on failure it logs and returns null.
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
        // Returns an order's rows, optionally limited to validated projected columns; paging is
        // turned off on the caller's pagination, and any failure gives null.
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
                // Setting start and limit to -1 turns off paging on the caller's object, which is
                // then stored on companyBaseDAO.
                pagination.setLimit(-1);
                companyBaseDAO.setPagination(pagination);
                query = "SELECT ";
                if (projections != null && !projections.isEmpty()) {
                    String separator = "";
                    for (String projection : projections) {
                        // Each projection must match COLUMN_NAME before it is placed after
                        // "order_row."; a bad name throws, is caught below and gives null.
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

                // Only binds the search value; no condition in this method refers to :search.
                if (pagination != null
                        && pagination.getQuery() != null
                        && !pagination.getQuery().equals("")) {
                    args.addValue("search", "%" + pagination.getQuery() + "%");
                }

                // The overload without args is used, so account filter parameters are not bound
                // for this query.
                normalizeFilters(pagination.getFilter());
                String composed = commonUtils.addQueryFilters(pagination, args);
                if (!composed.equals("")) {
                    conditions.add(composed);
                }

                query += " WHERE " + String.join(" AND ", conditions);

                query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id DESC ");
                query += companyBaseDAO.getQueryLimit();
                logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());

                // Conditions keep only rows of a visible post_sales order with this id.
                rows = companyBaseDAO.getQueryItems(query, Order_row.class, args);
            } catch (DataAccessException e) {
                rows = null;
                logger.error("Unable to get Company {} Order {}", company.getId(), id, e);
            }
        } catch (Exception e) {
            rows = null;
            logger.error("Unable to get Company Order {}", id, e);
        }
        return rows;
    }

    /**
     * Get all Orders Supplier for a given Order
     */
    public List<Map<String, Object>> getOrderOrdersSupplier(Long id, Pagination pagination) {

        // Returns the supplier heads linked to any row of the order, with the supplier name or ''
        // when the supplier id is not positive; on any error it logs and returns an empty
        // immutable list.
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

                // The IN subquery goes from rows of the order through order_row_supplier to the
                // distinct supplier head ids.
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

        // Reached only after an error; a successful query returns inside the try.
        return List.of();
    }

    /**
     * Get the Order Supplier rows of an Order Supplier, or of an Order when context is "order_head"
     */
    public List<Map<String, Object>> getOrderSupplierRows(Long id, Pagination pagination, String context) {
        // Returns order_row_supplier rows either for one supplier head (the default) or, when
        // context is "order_head" (any case), for all rows of an order; null on error.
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
                // The order_head context selects the supplier rows linked from the order's rows.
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
        return orders;
    }

	/**
	 * Throws FIELD_NOT_RECOGNIZED with the field name unless the name is a readable bean property
	 * of the type; null and "class" are always rejected, so callers can use the name in SQL text.
	 */
	private static void checkProperty(Class<?> type, String name) throws BaseException, IntrospectionException
	{
		if (name != null && !"class".equals(name))
		{
			for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors())
			{
				if (pd.getName().equals(name))
				{
					return;
				}
			}
		}
		// The field name goes into the error parameters for the message placeholder.
		HashMap<String, Object> map = new HashMap<>();
		map.put("field", name);
		throw new BaseException("FIELD_NOT_RECOGNIZED {field}", "sr_company_ws.error.generic", null, map);
	}

	/**
	 * Returns an order's rows as maps with supplier name, head currency and fee columns,
	 * r-prefixed amount aliases and supplier status ('none' when unlinked). On a runtime failure
	 * it returns null, after retrying the query once for two driver error messages.
	 */
	public List<Map<String, Object>> getOrderRows(Long id, Pagination pagination)
	{
		try
		{
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("id", id);
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			pagination.setStart(-1L);
			pagination.setLimit(-1);
			companyBaseDAO.setPagination(pagination);

			String query = "SELECT ";
			query += " order_row.*, IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) as supplier_name";
			query += ", order_head.marketplace_code";
			query += ", order_head.currency";
			query += ", order_head.force_profit_loss_calculation";
			query += ", order_head.paypal_fee";
			query += ", order_row.quantity AS rquantity";
			query += ", order_row.price AS rprice";
			query += ", order_row.price_cost AS rprice_cost";
			query += ", order_row.refund_price AS rrefund_price";
			query += ", order_row.cod_price AS rcod_price";
			query += ", order_row.price_discount_markup  AS rprice_discount_markup";
			query += ", order_row.vat_perc  AS rvat_perc";
			query += ", IF(order_row_supplier.status is null, 'none', order_row_supplier.status) AS supplierStatus";
			// Zero or negative shipping and fee amounts come back as null.
			query += ", IF(order_row.shipping_price > 0, order_row.shipping_price, null) AS rshipping_price";
			query += ", IF(order_row.shipping_cost > 0, order_row.shipping_cost, null) AS rshipping_cost";
			query += ", IF(order_row.marketplace_fee > 0, order_row.marketplace_fee, null) AS rmarketplace_fee";
			query += " FROM order_row";
			query += " INNER JOIN order_head ON order_head.id = order_row.order_head";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += " LEFT JOIN company_supplier ON company_supplier.id = order_row.supplier";
			query += " LEFT JOIN order_row_supplier ON order_row.order_row_supplier = order_row_supplier.id";
			List<String> whereClause = new ArrayList<>();
			whereClause.add("order_head.id = :id");
			whereClause.add("shop.used_for = :used_for");
			whereClause.add("order_head.hidden = :hidden");

			if (pagination.getQuery() != null && !pagination.getQuery().equals(""))
			{
				args.addValue("search", "%" + pagination.getQuery() + "%");
			}

			normalizeFilters(pagination.getFilter());
			String addWhere = commonUtils.addQueryFilters(pagination, args);
			if (!addWhere.equals(""))
			{
				whereClause.add(addWhere);
			}

			query += " WHERE " + String.join(" AND ", whereClause);
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id DESC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());
			// The inner try retries only for errors whose message contains one of two driver error
			// texts; any other error goes to the outer catch, which logs and returns null.
			try
			{
				return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			}
			catch (RuntimeException re)
			{
				// Some driver errors are transient: run the query once more, else rethrow the original error
				if (re.getMessage() == null)
				{
					// A null message cannot be matched, so the error goes straight to the outer
					// catch.
					throw re;
				}
				// One retry; if it fails too, the original error is rethrown, not the retry's.
				if (re.getMessage().contains("Bad format for BigDecimal"))
				{
					logger.warn("We got a 'Bad format for BigDecimal' that seem a bug on jdbc side that can fix itself.... so we retry the query ", re);
					try
					{
						return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
					}
					catch (Exception e)
					{
						logger.warn("The retry failed so we rethrow the original exception");
						throw re;
					}
				}
				// Same single retry for the second message; any other message is rethrown.
				if (!re.getMessage().contains("IndexOutOfBoundsException"))
				{
					throw re;
				}
				logger.warn("We got a 'IndexOutOfBoundsException' that seem a bug on jdbc side that can fix itself.... so we retry the query ", re);
				try
				{
					return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
				}
				catch (Exception e)
				{
					logger.warn("The retry failed so we rethrow the original exception");
					throw re;
				}
			}
		}
		catch (RuntimeException e)
		{
			logger.error("Unable to get Company Order {}", id, e);
			return null;
		}
	}

	/**
	 * Returns shop messages for an order code from post_sales shops, newest first; fields are
	 * checked as Shop_message properties before use, and any error gives null.
	 */
	public List<Shop_message> getOrderMessages(String code, List<String> fields)
	{
		List<Shop_message> orders;
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("code", code);
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				args.addValue("hidden", 0);
				Pagination pagination = new Pagination();
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);

				String query = "SELECT ";

				// Manage field projections
				if (fields != null && !fields.isEmpty())
				{
					String cs = "";
					for (String c : fields)
					{
						// An unknown field throws BaseException, caught below, so the method
						// returns null.
						checkProperty(Shop_message.class, c);
						query += cs + "shop_message." + c;
						cs = ", ";
					}
				}
				else
				{
					query += " shop_message.*";
				}
				query += " FROM shop_message";
				query += " INNER JOIN shop ON shop.id = shop_message.shop";
				List<String> whereClause = new ArrayList<>();
				// Filters by order_code and shop used_for only.
				whereClause.add("shop_message.order_code = :code");
				whereClause.add("shop.used_for = :used_for");
				
				query += " WHERE " + String.join(" AND ", whereClause);
				query += companyBaseDAO.getQueryOrder(" ORDER BY shop_message.message_date DESC ");
				query += companyBaseDAO.getQueryLimit();

				logger.debug("Orders get Company Order Messages QUERY: {} [{}]", query, args.getValues());
				orders = companyBaseDAO.getQueryItems(query, Shop_message.class, args);
			}
			catch (DataAccessException e)
			{
				orders = null;
				logger.error("Unable to get Company {} Order Messages {}", company.getId(), code, e);
			} catch (BaseException e)
			{
				orders = null;
				logger.error("Unable to get Company {} Order Messages {}", company.getId(), code, e);
			}
		}
		catch (Exception e)
		{
			orders = null;
			logger.error("Unable to get Company Order Messages {}", code, e);
		}
		return orders;
	}

	/**
	 * Adds or removes one tag in the ';'-terminated tag list of the given orders. Removing "a"
	 * from "a;b;" gives "b;"; adding "c" to "a;b;" gives "a;b;c;"; adding an existing "a" first
	 * removes it, so "a;b;" becomes "b;a;" and the tag is never listed twice. Zero updated rows
	 * throw TAG_UPDATE_ERROR.
	 */
	public boolean upsertTag(String tag, List<Long> ids, Boolean remove) throws BaseException
	{
		try
		{
			session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("ids", ids);
			// The trailing ';' is part of the bound tag, so the match ends at the tag's own
			// separator and "ab" is not taken for "a".
			args.addValue("tag", tag + ";");
			String query = "UPDATE order_head";
			// A leading ';' is added before the replace so the first tag also matches ";tag;",
			// then trimmed off again.
			if (remove)
			{
				query += " SET order_head.tags = TRIM(LEADING ';' from REGEXP_REPLACE(CONCAT(';', order_head.tags), CONCAT(';', :tag), ';')), order_head.modified = now(5) ";
			}
			else
			{
				query += " SET order_head.tags = TRIM(LEADING ';' from CONCAT(REGEXP_REPLACE(CONCAT(';', order_head.tags), CONCAT(';', :tag), ';'), :tag)), order_head.modified = now(5) ";
			}
			query += " WHERE order_head.id IN (:ids) ";
			logger.debug("Order update Tags QUERY: {} [{}]", query, args.getValues());
			// A zero update count, for example for ids that do not exist, counts as a failure.
			if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) <= 0)
			{
				throw new BaseException("TAG_UPDATE_ERROR", "sr_company_ws.error.orders");
			}
			return true;
		}
		catch (DataAccessException e)
		{
			logger.warn("Unable to update Order {} Tags {}", ids.toArray(), tag, e);
			throw new BaseException("TAG_UPDATE_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		} catch (BaseException e)
		{
			logger.warn("Unable to update \tOrder {} Tags {}", ids.toArray(), tag, e);
			// A BaseException from the zero-update check is rethrown unchanged.
			throw e;
		} catch (Exception e)
		{
			logger.warn("Unable to update Order {} Tags {}", ids.toArray(), tag, e);
			throw new BaseException("TAG_UPDATE_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns all rows of orders with the given code in post_sales shops, ascending by row id;
	 * fields are checked as Order_row properties, and any error gives null.
	 */
	public List<Order_row> getOrderByCode(String code, List<String> fields)
	{
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("code", code);
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				Pagination pagination = new Pagination();
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);

				String query = "SELECT ";

				// Manage field projections
				if (fields != null && !fields.isEmpty())
				{
					String cs = "";
					for (String c : fields)
					{
						// Only bean properties of Order_row are accepted before the name goes into
						// SQL.
						checkProperty(Order_row.class, c);
						query += cs + "order_row." + c;
						cs = ", ";
					}
				}
				else
				{
					query += " order_row.*";
				}
				query += " FROM order_row";
				query += " INNER JOIN order_head ON order_head.id = order_row.order_head";
				query += " INNER JOIN shop ON shop.id = order_head.shop";
				List<String> whereClause = new ArrayList<>();
				// Hidden orders are not excluded here.
				whereClause.add("order_head.code = :code");
				whereClause.add("shop.used_for = :used_for");

				if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals(""))
				{
					args.addValue("search", "%" + pagination.getQuery() + "%");
				}

				String addWhere = commonUtils.addQueryFilters(pagination, args);
				if (!addWhere.equals(""))
				{
					whereClause.add(addWhere);
				}

				query += " WHERE " + String.join(" AND ", whereClause);
				
				// The default sort is row id ascending; a sort left on companyBaseDAO is replaced
				// by the new Pagination set above.
				query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id ASC ");
				query += companyBaseDAO.getQueryLimit();

				logger.debug("Order get Product List QUERY: {} [{}]", query, args.getValues());
				return companyBaseDAO.getQueryItems(query, Order_row.class, args);
			}
			catch (DataAccessException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return null;
			} catch (BaseException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return null;
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to get Company Order by code {}", code, e);
			return null;
		}
	}

	/**
	 * The answer is true only when the query returns at least one row. Errors report false.
	 */
	public Boolean shopOrderExists(String code, Shop shop)
	{
		// Selects from order_row with inner joins, so an order with this code and shop but no rows
		// reports false.
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("code", code);
				args.addValue("shop", shop.getId());
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				Pagination pagination = new Pagination();
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);

				// Returns one id per row; only whether the list is empty matters.
				String query = "SELECT order_head.ID ";
				query += " FROM order_row";
				query += " INNER JOIN order_head ON order_head.id = order_row.order_head";
				query += " INNER JOIN shop ON shop.id = order_head.shop";
				List<String> whereClause = new ArrayList<>();
				whereClause.add("order_head.code = :code");
				whereClause.add("order_head.shop = :shop");
				whereClause.add("shop.used_for = :used_for");

				if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals(""))
				{
					args.addValue("search", "%" + pagination.getQuery() + "%");
				}

				String addWhere = commonUtils.addQueryFilters(pagination, args);
				if (!addWhere.equals(""))
				{
					whereClause.add(addWhere);
				}

				query += " WHERE " + String.join(" AND ", whereClause);

				query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id ASC ");
				query += companyBaseDAO.getQueryLimit();

				logger.debug("Order get Product List QUERY: {} [{}]", query, args.getValues());
				List<Order_row> channels = companyBaseDAO.getQueryItems(query, Order_row.class, args);
				return channels != null && !channels.isEmpty();
			}
			catch (DataAccessException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return false;
			} catch (BaseException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return false;
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to get Company Order by code {}", code, e);
			return false;
		}
	}

	/**
	 * Updates only the listed properties of an existing order, reading their values through bean
	 * getters; an order with null id is returned without any database write. Unknown property
	 * names throw FIELD_NOT_RECOGNIZED, and zero updated rows throw ORDER_NOT_UPDATED.
	 */
	public Order_head upsertOrder(Order_head order, List<String> p) throws BaseException
	{
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				if (order.getId() != null)
				{
					args.addValue("id", order.getId());

					List<String> fields = new ArrayList<>();
					// Use introspection to manage update on bean
					BeanInfo info;
					// Introspection lists the bean properties for looking up names and getters.
					info = Introspector.getBeanInfo(order.getClass());

					// Runs before the values are read, so the update writes whatever the bean
					// holds after this call.
					companyBaseDAO.needPrePersistElaboration(order);
					List<PropertyDescriptor> fieldDescriptors = Arrays.asList(info.getPropertyDescriptors());
					// Each name in p must be a bean property; its getter value is bound under the
					// same name, and the name goes into the SET list.
					for (String fieldName : p)
					{
						PropertyDescriptor field = fieldDescriptors.stream().filter(f -> f.getName().equals(fieldName)).findFirst().orElse(null);
						if (field != null)
						{
							Object value = field.getReadMethod().invoke(order);
							// JSON values are bound as their text.
							if (value instanceof JsonNode || value instanceof ObjectNode || value instanceof ArrayNode)
							{
								value = ((JsonNode)value).toString();
							}
							args.addValue(fieldName, value);
							fields.add(fieldName + " = :" + fieldName);
						}
						else
						{
							HashMap<String, Object> map = new HashMap<>();
							map.put("field", fieldName);
							throw new BaseException("FIELD_NOT_RECOGNIZED {field}",
									"sr_company_ws.error.generic", null, map);
						}
					}

					String query = " UPDATE order_head ";

					query += " SET " + String.join(",", fields);
					query += "  WHERE order_head.id = :id";

					logger.debug("Update Order QUERY: {} [{}]", query, args.getValues());
					// Zero rows updated, for example a missing id, throws ORDER_NOT_UPDATED.
					if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) <= 0)
					{
						throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders");
					}
				}
				// Returns the same object passed in, not a fresh read.
				return order;
			}
			catch (DataAccessException e)
			{
				logger.warn("Unable to update Company " + company.getId() + " Order " + order.getId(), e);
				throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
			}
		} catch (BaseException e)
		{
			logger.warn("Unable to update Company Order " + order.getId(), e);
			throw e;
		} catch (Exception e)
		{
			logger.warn("Unable to update Company Order " + order.getId(), e);
			throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Runs in the company transaction and rolls back on any exception; an order row without id
	 * throws IllegalArgumentException, wrapped as ORDER_ROW_UPDATE_ERROR, and otherwise the listed
	 * fields, nulls included, are written.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Order_row upsertOrderRow(Order_row orderRow, List<String> p) throws BaseException
	{
		try
		{
			if (orderRow.getId() == null)
			{
				throw new IllegalArgumentException();
			}
			else
			{
				// updateItemWithNulls writes the fields in p even when they are null.
				companyBaseDAO.updateItemWithNulls(orderRow, p);
				return orderRow;
			}
		}
		catch (BaseException e)
		{
			logger.warn("Unable to update Company Order Row " + orderRow.getId(), e);
			throw new BaseException("ORDER_ROW_UPDATE_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e);
		} catch (Exception e)
		{
			logger.warn("Unable to update Company Order Row " + orderRow.getId(), e);
			throw new BaseException("ORDER_ROW_UPDATE_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Sums weight × quantity over the order's rows, for example 0.5 × 2 + 1.2 × 1 = 2.2; returns
	 * defaultValue when the order is missing, the sum is not positive, or anything fails.
	 */
	public Double getOrderWeight(Long orderId, Double defaultValue)
	{
		Double ret = 0.0;
		try
		{
			OrderView order = getOrder(orderId);
			if (order != null)
			{
				Pagination pagination = new Pagination();
				pagination.setLimit(-1);
				pagination.setStart(-1L);
				List<String> projections = new ArrayList<>();
				projections.add("quantity");
				projections.add("weight");
				// Only quantity and weight are selected for the sum.
				List<Order_row> rows = getOrderRows(orderId, pagination, projections);
				// getOrderRows returns null on failure; the loop then throws, the catch logs it,
				// and the default is returned.
				for (Order_row row: rows)
				{
					ret += (row.getWeight() * row.getQuantity()); 
				}
			}
			else
			{
				logger.warn("Order {} not found", orderId);
			}
		} catch (Exception e)
		{
			logger.error("Unable to update Order Weight for id " + orderId, e);
		}
		// A zero or negative total, for rows without weight or quantity, also gives the default.
		if (ret > 0)
		{
			return ret;
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Applies the same column values to several post_sales orders; each key is checked as an
	 * Order_head property and bound under its own name. An empty id list returns true without a
	 * query, and zero updated rows throw ORDERS_NOT_UPDATED.
	 */
	public boolean upsertOrders(List<Long> ids, HashMap<String, Object> updates) throws BaseException
	{
		boolean ret = true;
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				if (ids.size() > 0)
				{
					args.addValue("ids", ids);
					args.addValue("company", company.getId());
					args.addValue("used_for", "post_sales");
					
					String query = "UPDATE order_head";
					query += " INNER JOIN shop ON shop.id = order_head.shop";
					List<String> upds = new ArrayList<>();
					for (String key : updates.keySet())
					{
						// Checking the key before it goes into the SET text allows only bean
						// property names there.
						checkProperty(Order_head.class, key);
						args.addValue(key, updates.get(key));
						upds.add("order_head." + key + " = :" + key);
					}

					query += " SET " + String.join(",", upds);

					List<String> whereClause = new ArrayList<>();
					whereClause.add("order_head.id IN (:ids)");
					whereClause.add("shop.used_for = :used_for");
					
					query += " WHERE " + String.join(" AND ", whereClause);

					logger.debug("Update Order QUERY: {} [{}]", query, args.getValues());
					// Zero rows updated counts as failure and is rethrown unchanged by the
					// BaseException catch.
					if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) <= 0)
					{
						throw new BaseException("ORDERS_NOT_UPDATED", "sr_company_ws.error.orders");
					}
				}
			}
			catch (DataAccessException e)
			{
				ret = false;
				logger.warn("Unable to update Company " + company.getId() + " Orders ", e);
				throw new BaseException("ORDERS_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
			}
		} catch (BaseException e)
		{
			ret = false;
			throw e;
		} catch (Exception e)
		{
			ret = false;
			throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage());
		}

		return ret;
	}

	/**
	 * Inserts the head through companyBaseDAO and returns what insertItem returns.
	 */
	public Order_head insert(Order_head order)
	{
		return companyBaseDAO.insertItem(order, Order_head.class);
	}

	public Order_row insert(Order_row orderRow) throws BaseException
	{
		try
		{
			return companyBaseDAO.insertItem(orderRow, Order_row.class);
		} catch (BaseException e)
		{
			throw new BaseException("ORDER_ROW_INSERT_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e.getException());
		} catch (Exception e)
		{
			throw new BaseException("ORDER_ROW_INSERT_ERROR", "sr_company_ws.error.orders",e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Deletes one order by id, restricted to its marketplace_code when the params give a non-blank
	 * marketplace; true when a row was deleted.
	 */
	public boolean deleteByParams(QueryParams params)
	{
		boolean res = false;
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = "DELETE FROM order_head";
		args.addValue("id", params.getId());
		query += " WHERE id = :id";
		
		// A blank marketplace leaves only the id condition.
		if(!StringUtils.isBlank(params.getMarketplace()))
		{
			args.addValue("marketplace", params.getMarketplace());
			query += " AND marketplace_code = :marketplace";
		}
		
		if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) > 0)
		{
			res = true;
		}
		return res;
	}
	

	/**
	 * Deletes an order only if its marketplace_code is "Custom", so orders from other marketplaces
	 * are not affected; true when a row was deleted.
	 */
	public boolean delete(Long id)
	{
		boolean res = false;

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", id);
		args.addValue("marketplace", "Custom");
		String query = "DELETE FROM order_head";
		query += " WHERE id = :id";
		query += " AND marketplace_code = :marketplace";
		if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) > 0)
		{
			res = true;
		}
		return res;
	}

	/**
	 * Deletes the row by its own id and returns true; errors are wrapped as
	 * ORDER_ROW_DELETE_ERROR.
	 */
	public boolean deleteRow(Long orderId, Order_row orderRow) throws BaseException
	{
		try
		{
			companyBaseDAO.deleteItem(orderRow.getId(), Order_row.class);
			return true;
		}
		catch (BaseException e)
		{
			throw new BaseException("ORDER_ROW_DELETE_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e.getException());
		}  catch (Exception e)
		{
			throw new BaseException("ORDER_ROW_DELETE_ERROR", "sr_company_ws.error.orders",e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Deletes all orders of the given shops and returns the number of deleted heads.
	 */
	public int deleteByShops(List<Long> shopIds) throws BaseException {
		
		try {
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("ids", shopIds);
			
			String query = "DELETE FROM order_head";
			query += " WHERE shop IN (:ids)";
			
			logger.debug("Delete orders By Shop ids QUERY: {} [{}]", query, args.getValues());
			
			return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
			
		} catch (Exception e) {
			
			throw new BaseException("DELETE_ORDERS_BY_SHOP_IDS_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
			
		}
		
	}

	/**
	 * Deletes visible orders that have no SRO rows, within the optional date range, and returns
	 * the count; it shares the query with the count and list methods.
	 */
	public int deleteNonSROrders(Date from, Date to) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = getNonSROrdersQuery("delete h ", null, from, to, args);
		return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
	}

	/**
	 * Counts the same orders the delete would remove.
	 */
	public int getNonSROrdersCount(Date from, Date to) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = getNonSROrdersQuery("select count(1) ", null, from, to, args);
		return companyBaseDAO.getNamedJdbcTemplate().queryForInteger(query, args);
	}

	/**
	 * Lists those orders with their shop name joined.
	 */
	public List<Map<String, Object>> getNonSROrders(Date from, Date to) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = getNonSROrdersQuery("select h.id, h.code, h.code_number, s.name as shop_name,\n\th.marketplace_code, h.channel_code, h.date_order, h.status,\n\th.price, h.currency\n",
				"left join shop s on s.id = h.shop", from, to, args);
		return companyBaseDAO.getNamedJdbcTemplate().query(query, args, new ColumnMapRowMapper());
	}

	// Builds the query over visible orders with no SRO rows, optionally bounded by order date
	private static String getNonSROrdersQuery(String query, String joins, Date from, Date to, MapSqlParameterSource args) {
		
		// With both dates given, from must be strictly before to, otherwise Assert throws
		// IllegalArgumentException before any SQL runs.
		if (from != null && to != null) {
			Assert.isTrue(from.before(to), "Start date must precede end date");
		}
		
		// An order qualifies when no row has product_info.is_sro set to anything other than
		// 'false', and its hidden flag is not 1; %s takes the optional joins or an empty string.
		String baseQuery = query
				+ "from order_head h %s where not exists (\n\tselect 1 from order_row where order_head = h.id and\n\t\tjson_value(product_info, '$.is_sro') is not null and json_value(product_info, '$.is_sro') != 'false'\n) and h.hidden != 1\n"
				.formatted(StringUtils.defaultIfBlank(joins, ""));
		
		// Each bound is inclusive and optional, so a single date gives an open-ended range.
		if (from != null) {
			baseQuery += " and h.date_order >= :start_date ";
			args.addValue("start_date", from);
		}
		
		if (to != null) {
			baseQuery += " and h.date_order <= :end_date ";
			args.addValue("end_date", to);
		}
		
		return baseQuery;
		
	}

	/**
	 * Ungrouped export under en_US date names, inside a company transaction.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public MetaDataBundle getExportOrders(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
		// The locale string is used only as text for the session's lc_time_names.
		final Locale locale = new Locale("en_US"); 
		return this.getExportOrdersWithLocale(profile, pagination, projections, locale, false);
	}

	/**
	 * Runs an export query whose select list is the raw projections (or order_head.*) and returns
	 * the rows with column metadata. Projections that mention certain master tables or functions
	 * get session temporary copies of those tables first. The finally block drops all four
	 * possible copies.
	 */
	private MetaDataBundle getExportOrdersWithLocale(ExportProfile profile, Pagination pagination, List<String> projections, Locale locale, boolean grouped) throws BaseException {
		
		MetaDataBundle res = new MetaDataBundle();
		List<Map<String,Object>> orders = null;
		
		final Company company = session.getCompany();
		
		try {
			
			// MySQL lc_time_names sets the language of month and day names in the session; it is
			// reset to en_US after a successful run.
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = '" + locale.toString() + "'", new MapSqlParameterSource());
					
			// Multiple orders query
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);	
			args.addValue("channel_payment", "channel_payment");
			
			// The session timezone is mapped and bound as :tz for projections that convert dates.
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			
			companyBaseDAO.setPagination(pagination);
			
			// With grouped set, DISTINCT is added here and GROUP BY order_head.id further down.
			String query = "SELECT " + (grouped ? " distinct " : "");
			if (projections != null && !projections.isEmpty()) {
				
				// Projections are joined as raw SQL text, since export profiles supply whole
				// expressions.
				query += String.join(",", projections);
		        
			} else {
				
				query += " order_head.*";
				
			}
			
			// Init loc_country copy
			if (query.contains("loc_country") ) {

				// The master countries are copied into a session temporary table so projections
				// can use them from the company schema; CREATE OR REPLACE empties any copy left
				// earlier in the same session.
				List<Loc_country> countryList = masterBaseDao_ro.getItems(Loc_country.class);
				
				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE loc_country  (" +
				"    iso_alpha_2\tvarchar(2)," +
				"    iso_alpha_3\tvarchar(3)," +
				"    name\tvarchar(255)," +
				"    INDEX iso_alpha_2 (iso_alpha_2)," +
				"    INDEX iso_alpha_3 (iso_alpha_3)," +
				"    INDEX name (name)" +
				")" +
				" ", args);
				
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("iso_alpha_2", c.getIso_alpha_2());
					_args.addValue("iso_alpha_3", c.getIso_alpha_3());
					_args.addValue("name", c.getName());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into loc_country (iso_alpha_2, iso_alpha_3, name) values (" +
					"   :iso_alpha_2, :iso_alpha_3, :name" +
					"  )" +
					" ", _args);
				});
				
			}
			
			// Init Courier copy
			if (query.contains("getCourierSettingValue2") ||
					query.contains("getCourierWeightClass2")) {

				// A courier copy is created only when the projection text names one of these two
				// functions.
				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE courier  (" +
				"    id bigint(20) unsigned," +
				"    code\tvarchar(50)," +
				"    INDEX id (id)," +
				"    INDEX code (code)" +
				" )" +
				" ", args);
				
				List<Courier> countryList = masterBaseDao_ro.getItems(Courier.class);
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("id", c.getId());
					_args.addValue("code", c.getCode());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into courier (id, code) values (" +
					"   :id, :code" +
					"  )" +
					" ", _args);
				});
				
			}			

			// Init Billing copy
			if (query.contains("getBillingSettingValue2")) {

				// Billing copy, made only when that function name appears.
				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE billing  (" +
				"    id bigint(20) unsigned," +
				"    code\tvarchar(50)," +
				"    INDEX id (id)," +
				"    INDEX code (code)" +
				" )" +
				" ", args);
				
				List<Billing> countryList = masterBaseDao_ro.getItems(Billing.class);
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("id", c.getId());
					_args.addValue("code", c.getCode());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into billing (id, code) values (" +
					"   :id, :code" +
					"  )" +
					" ", _args);
				});
				
			}

			// Init loc_rate copy
			if (query.contains("currencyConversion2") ) {

				// Rate copy, made only when the conversion function name appears.
				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE loc_rate  (" +
				"    rate decimal(13,6)," +
				"    currency_in\tvarchar(10)," +
				"    currency_out\tvarchar(10)," +
				"    INDEX currency_in (currency_in)," +
				"    INDEX currency_out (currency_out)" +
				" )" +
				" ", args);
				
				List<Loc_rate> countryList = masterBaseDao_ro.getItems(Loc_rate.class);
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("rate", c.getRate());
					_args.addValue("currency_in", c.getCurrency_in());
					_args.addValue("currency_out", c.getCurrency_out());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into loc_rate (rate, currency_in, currency_out) values (" +
					"   :rate, :currency_in, :currency_out" +
					"  )" +
					" ", _args);
				});
				
			}

			final SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
			final SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			final SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			
			// With no credentials the export is an empty data and meta pair rather than an error.
			if (credentialJoin.getIds().isEmpty()) {
				
				res.setData(Collections.emptyList());
				res.setMeta(Collections.emptyList());
				
				return res; 
				
			}
			
			
			query += " FROM order_head";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += "    INNER JOIN ( " + credentialJoin.unionBuilder()
			  .with("id", EntityBase::getId)
			  .with("merchant_id", Credential::getMerchant_id)
			  .with("email", Credential::getEmail)
			  .generate() + " ) as credential ON credential.id = shop.credential ";
			query += "    INNER JOIN ( " + channelJoin.unionBuilder()
			  .with("id", Channel::getId)
			  .with("country", Channel::getCountry)
			  .with("name", Channel::getName)
			  .generate() + " ) as channel ON channel.id = shop.channel";

			query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
			query += " LEFT JOIN company_courier ON company_courier.id = order_head.courier";

			query += " LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier";

			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			
			if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
				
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
				search += ") LIKE :search";
				
				conditions.add(search);
				
			}
			
			// Normalizing with args binds account filter parameters for this query.
			this.normalizeFilters(pagination.getFilter(), args);
			
			// An empty exclusion list means every filter, on_demand ones included, goes into
			// WHERE.
			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "order_head");
			logger.trace("composed: {}", composed);
			
			if (!composed.equals("")) {
				
				conditions.add(composed);
				
			}
			
			query += " WHERE " + String.join(" AND ", conditions);

			// Grouping by id turns the row-level joins back into one row per order.
			if (grouped) {
				
				query += " GROUP BY order_head.id";
				
			}	
			
			// Sort entries whose property is not an order_head column are removed from the
			// caller's sort list before ORDER BY is built; both branches apply the same test.
			List<String> fields = commonUtils.getColumnsName("order_head");
			if (pagination.getSort() != null && pagination.getSort().size() > 0) {
				
				List<Order> _toRemove = new ArrayList<Order>();
				if (projections != null && !projections.isEmpty()) {
					
					for (Order o : pagination.getSort()) {
						if (!fields.contains(o.getProperty())) _toRemove.add(o);
					}
					
				} else {
					
					for (Order o : pagination.getSort()) {
						if (!fields.contains(o.getProperty())) _toRemove.add(o);
					}
					
				}
				if (_toRemove.size() > 0) { pagination.getSort().removeAll(_toRemove); }
				
			}
			
			// The extra argument is the table name used when getQueryOrder builds ORDER BY.
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ", "order_head");
			query += companyBaseDAO.getQueryLimit();
			
			// Every "sr_master." prefix is removed from the final text, so such references resolve
			// to same-named tables in the current schema, such as the temporary copies above.
			query = query.replace("sr_master.", "");
			
			logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());
			
			final List<SQLColumn> columns = new ArrayList<>();
			// Rows are mapped one by one so each value can go through the profile's field
			// transforms.
			orders = companyBaseDAO.getNamedJdbcTemplate().query(query, args,
				new RowMapper<Map<String,Object>>() {
					
					// Makes sure at most one admin notification is sent per export, however many
					// rows fail.
					private boolean notificaitonSent = false;
					
					@Override
					public Map<String,Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
						
						Map<String,Object> order = null;
						try {
						
							// The map exists before the loop, so a row that fails part way is
							// returned with the columns read so far.
							order = new HashMap<>();
							
							ResultSetMetaData rsmd = rs.getMetaData();
				            int columnCount = rsmd.getColumnCount();
				            
				            for (int i = 1; i <= columnCount; i++ ) {
				            	
				            	ExportProfileField field = null;
				            	// Profile fields match result columns by position; columns beyond
				            	// the profile's field count are not transformed.
				            	if (profile != null && profile.getFields() != null && i-1 < profile.getFields().size()) field = profile.getFields().get(i-1);
				            	
				            	// Column metadata is collected from the first row only.
				            	if (rowNum == 0) {

									SQLColumn column = new SQLColumn();
									column.setName(rsmd.getColumnLabel(i));
									column.setAutoIncrement(rsmd.isAutoIncrement(i));
									
									// A non-date column with a positive length and a padding
									// character is reported as VARCHAR, since padding turns its
									// value into text.
									if (field != null && 
										field.getLength() != null && field.getLength() > 0 && 
										!StringUtils.isBlank(field.getPaddingChar()) &&
										!rsmd.getColumnTypeName(i).equals("DATE") &&
										!rsmd.getColumnTypeName(i).equals("DATETIME")
									) {
										
										column.setType("VARCHAR");
										
									} else {
										
										column.setType(rsmd.getColumnTypeName(i));
										
									}
									
									column.setTypeCode(rsmd.getColumnType(i));
									columns.add(column);
								}
				            	
				            	// Non-date values are read as strings; numeric strings get '.'
				            	// replaced by the profile's decimal separator, for example "12.50"
				            	// becomes "12,50", and then the field transform applies.
				            	if (!rsmd.getColumnTypeName(i).equals("DATE") && !rsmd.getColumnTypeName(i).equals("DATETIME")) {
				            		
									String value = rs.getString(i);
									
									if (field != null) {
										
										if (NumberUtils.isNumber(value) && profile.getDecimalSeparator() != null) value = value.replaceAll("\\.", profile.getDecimalSeparator());
										value = commonUtils.exportFieldTransform(field, value);
										
									}
									order.put(rsmd.getColumnLabel(i), value);
				            		
				            	} else {
				            		
				            		// DATE and DATETIME values keep their JDBC objects so the
				            		// export can format them.
				            		order.put(rsmd.getColumnLabel(i), rs.getObject(i));
				            		
				            	}
				            	
				            }
			            
						} catch (Exception e) {
							
							// The first mapping error sends an admin notification and is logged;
							// later errors are silent.
							if (!this.notificaitonSent) {
								
								this.notificaitonSent = true;
								
								String message = "Unable to get Map Row for Profile " + profile.getKey() + " for Order Export: " + e.getLocalizedMessage();
								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
								
								logger.error("getExportOrdersWithLocale: error mapping order", e);
								
							}
							
						}
						
						
			            return order;						
					}
			    	
			    });
			
			
			// Meta is filled only if at least one row was mapped.
			res.setMeta(columns);
			res.setData(orders);

			// Restore default Locale
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());
			
		} catch (Exception dae) {
			
			logger.warn("Error during getExportOrdersWithLocale", dae); 
			
			throw new BaseException("ORDER_EXPORT_ERROR", "sr_company_ws.error.orders", dae.getLocalizedMessage(), dae);
			
		} finally {
			
			// Each drop has its own try so one failure does not stop the others; IF EXISTS covers
			// copies never created, and names are qualified with the company database.
			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".loc_country " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".loc_country", re);
				
			}

			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".courier " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".courier", re);
				
			}
			
			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".billing " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".billing", re);
				
			}

			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".loc_rate " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".loc_rate", re);
				
			}
			
		}
	
		return res;
	
	}

	/**
	 * Grouped export: same as getExportOrders but with DISTINCT and GROUP BY order_head.id.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public MetaDataBundle getExportOrdersGrouped(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
		final Locale locale = new Locale("en_US"); 
		return this.getExportOrdersWithLocale(profile, pagination, projections, locale, true);
	}

	/**
	 * Returns the first visible order of a post_sales shop by the current sort on companyBaseDAO,
	 * defaulting to highest id; null when none or on error.
	 */
	public Order_head getLastDownloadedShopOrder(Long shopId) {
		
		Order_head order = null;
		
		try { 
			
			Company company = session.getCompany();

			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("company", company.getId());
				args.addValue("shop", shopId);
				args.addValue("used_for", "post_sales");
				args.addValue("hidden", 0); 
				
				String query = "SELECT ";

			    query += " order_head.*";
			    
				query += " FROM order_head";
				query += " INNER JOIN shop ON shop.id = order_head.shop";
	
				List<String> conditions = new ArrayList<>();
				conditions.add("shop.id = :shop");
				conditions.add("shop.used_for = :used_for");
				conditions.add("order_head.hidden = :hidden");
				
				query += " WHERE " + String.join(" AND ", conditions);

				query += " GROUP BY order_head.id";

				// Pagination is not reset here, so a sort left by an earlier call on
				// companyBaseDAO applies.
				query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
				// A fixed LIMIT 1 replaces getQueryLimit, so only the first order is fetched.
				query += " LIMIT 1";
				
				logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());
				
				List<Order_head> orders = companyBaseDAO.getQueryItems(query, Order_head.class, args);
				if (orders != null && orders.size() > 0) order = orders.get(0); else order = null;
				
			} catch (DataAccessException dae) {
				
				order = null;
				logger.error("Unable to get Company " + company.getId() + " Last Order", dae);
				
			} catch (BaseException e) {
				
				order = null;
				logger.error("Unable to get Company " + company.getId() + " Last Order", e);
				
			}
			
		} catch (Exception e) {
			
			order = null;
			logger.error("Unable to get Company Last Order", e);
			
		}
		
		return order;
		
	}

	/**
	 * Return the order row matching the parameter id
	 * @param id
	 * @param projections
	 * @return the order row, or null if it can't be read
	 */
	public Order_row getOrderRow(Long id, List<String> projections) {
		
		// Returns one order row by id, optionally with only validated columns; no shop or hidden
		// check applies, and any failure gives null.
		Order_row row = null;
		
		try {

			final Company company = session.getCompany();
			
			try {
				
				// Calculate item query
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("id", id);
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				args.addValue("hidden", 0); 
				
				String query = "SELECT ";
		        
				if (projections != null && !projections.isEmpty()) {
					
					String separator = "";
					for (String projection : projections) {
						
						// Each projection is validated by requireColumnName before it goes after
						// "order_row.".
						query += separator + "order_row." + requireColumnName(projection);
						separator = ", "; 
						
					}
					
				} else {
					
					query += " order_row.*";
					
				}
				
				query += " FROM order_row ";
				
				List<String> conditions = new ArrayList<>();
				conditions.add("order_row.id = :id");
				
				query += " WHERE " + String.join(" AND ", conditions);
		
				query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id DESC ");
				query += companyBaseDAO.getQueryLimit();
				
				logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());
				
				// LIMIT comes from whatever pagination companyBaseDAO holds, since none is set
				// here.
				row = companyBaseDAO.getQueryItem(query, Order_row.class, args);

			} catch (DataAccessException dae) {
				
				row = null;
				logger.error("Unable to get Company " + company.getId() + " Order " + id, dae);
				
			}
			
		} catch (Exception e) {
			
			row = null;
			logger.error("Unable to get Company Order " + id, e);
			
		}
		
		return row;
	
	}

	/**
	 * Returns one order_row_supplier record as a list of {name, value} entries in column order,
	 * for example status "sent" and quantity 2 give [{name: status, value: sent}, {name: quantity,
	 * value: 2}]; null on error or when the id does not match exactly one row.
	 */
	public List<Map<String, Object>> getRowOrderSupplierDetail(Long id, Pagination pagination, List<String> projections){
		List<Map<String, Object>> details = new ArrayList<>();
		try {
			try {
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("id", id);
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);
				String query = "SELECT ";
				if (projections != null && !projections.isEmpty()) {
					String separator = "";
					for (String projection : projections) {
						// projections are placed in the SQL text, so only plain identifiers are accepted
						if (projection == null || !projection.matches("\\w+")) {
							throw new IllegalArgumentException("Invalid projection " + projection);
						}
						query += separator + "order_row_supplier." + projection;
						separator = ", ";
					}
				} else {
					// The default columns come from the supplier and supplier row tables reached
					// through the supplier head.
					query += " company_supplier.code, company_supplier.name, company_supplier.email, company_supplier.phone, company_supplier.country, order_row_supplier.transmission_date, order_row_supplier.status, order_row_supplier.status_date, order_row_supplier.quantity, order_row_supplier.note";
				}
				query += " FROM order_row_supplier";
				query += " INNER JOIN order_head_supplier ON order_head_supplier.id = order_row_supplier.order_head_supplier";
				query += " INNER JOIN company_supplier ON company_supplier.id = order_head_supplier.supplier";
				List<String> conditions = new ArrayList<>();
				conditions.add("order_row_supplier.id = :id");
				if (pagination.getQuery() != null && !pagination.getQuery().equals("")) {
					args.addValue("search", "%" + pagination.getQuery() + "%");
				}
				this.normalizeFilters(pagination.getFilter());
				String composed = commonUtils.addQueryFilters(pagination, args);
				if (!composed.equals("")) {
					conditions.add(composed);
				}
				query += " WHERE " + String.join(" AND ", conditions);
				query += companyBaseDAO.getQueryLimit();
				logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());
				// queryForMap needs exactly one row; zero or several rows throw a
				// DataAccessException, which gives null.
				Map<String, Object> data = companyBaseDAO.getNamedJdbcTemplate().queryForMap(query, args);
				Map<String, Object> entry;
				for (String key : data.keySet()) {
					entry = new HashMap<>();
					entry.put("name", key);
					entry.put("value", data.get(key));
					details.add(entry);
				}
			} catch (DataAccessException e) {
				details = null;
				logger.error("Unable to get Order {}", id, e);
			}
		} catch (Exception e) {
			details = null;
			logger.error("Unable to get Company Row Order Supplier Detail " + id, e);
		}
		return details;
	}
	/**
	 * Takes an order row id: reads the row to find its supplier row, clears the link on the order
	 * row, then deletes the supplier row. Non-empty projections must include order_row_supplier,
	 * or the id read is null.
	 */
	public Boolean deleteRowOrderSupplierDetail(Long id, List<String> projections){
		// WARNING - remove Row Order Supplier Detail - need to unset order_row_supplier in order_row
		Boolean res = false;
		try {
			// The link must be read before it is cleared below.
			Order_row row = this.getOrderRow(id, projections);
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("id", id);
			// The reference is cleared first so no order row still points at the supplier row when
			// it is deleted.
			companyBaseDAO.getNamedJdbcTemplate().update("update order_row set order_row_supplier = null where id = :id", args);
			companyBaseDAO.deleteItem(row.getOrder_row_supplier(), Order_row_supplier.class);
			res = true;
		} catch (RuntimeException e) {
			logger.warn("Unable to delete Row Order Supplier Detail (order_row_supplier) " + id, e);
			throw e;
		}
		return res;
	}

	/**
	 * Daily totals export under en_US date names.
	 */
	public MetaDataBundle getFeesPerDayData(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
		Locale locale = new Locale("en_US");
		return this.getFeesPerDayData(profile, pagination, projections, locale);
	}
	/**
	 * Sums the price of paid, not-billed orders with status accepted or sent per local date; the
	 * first two profile fields name the date and price columns. Amounts in different currencies on
	 * the same date are added together without conversion.
	 */
	private MetaDataBundle getFeesPerDayData(ExportProfile profile, Pagination pagination, List<String> projections, Locale locale) throws BaseException {
		MetaDataBundle res = new MetaDataBundle();
		List<Map<String, Object>> orders = null;
		try {
			List<SQLColumn> columns = new ArrayList<>();
			SQLColumn date_column = new SQLColumn();
			// The profile must have at least two fields, or get(0) or get(1) throws and the error
			// is wrapped.
			String date_header = profile.getFields().get(0).getHeader();
			date_column.setName(date_header);
			date_column.setAutoIncrement(false);
			date_column.setType("DATE");
			columns.add(date_column);
			SQLColumn price_column = new SQLColumn();
			String price_header = profile.getFields().get(1).getHeader();
			price_column.setName(price_header);
			price_column.setAutoIncrement(false);
			price_column.setType("DECIMAL");
			columns.add(price_column);

			Company company = session.getCompany();
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = '"+ locale.toString() +"'", new MapSqlParameterSource());
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			args.addValue("billed", 1);
			List<String> status = new ArrayList<String>();
			status.add("accepted");
			status.add("sent");
			args.addValue("status", status);
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			companyBaseDAO.setPagination(pagination);
			// Dates are converted from UTC to the session timezone before grouping, so a
			// late-evening UTC order can fall on the next local day.
			String query = "SELECT order_head.currency, DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS date, SUM(order_head.price) AS price";
			query += " FROM order_head";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			// billed <> 1 keeps orders not yet billed.
			conditions.add("order_head.billed <> :billed");
			conditions.add("order_head.date_payment IS NOT NULL");
			conditions.add("order_head.status IN (:status)");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			query += " WHERE " + String.join(" AND ", conditions);
			// Grouping by currency and local date gives one row per pair; the loop below merges
			// the currencies of a date.
			query += " GROUP BY order_head.currency, DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz))";
			query += " ORDER BY order_head.date_order";
			logger.debug("Order get Fees per Day QUERY: {} [{}]", query, args.getValues());
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			orders = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			HashMap<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
			// Rows without a date are skipped.
			for (Map<String, Object> order : orders) {
				if (order.get("date") != null) {
					Map<String, Object> line = map.get(order.get("date").toString());
					if (line != null) {
						Float prev_price = Float.parseFloat(line.get(price_header).toString());
						Float price = Float.parseFloat(order.get("price").toString());
						logger.trace("{} PRICE: {} + {} = {}", order.get("date"), prev_price, price, Math.round((prev_price + price) * 100.0) / 100.0);
						// Adds to the existing total for that date and rounds to 2 decimals, for
						// example 10.5 + 4.25 = 14.75.
						line.put(price_header, Math.round((prev_price + price) * 100.0) / 100.0);
					} else {
						line = new HashMap<String, Object>();
						line.put(date_header, order.get("date"));
						Float price = Float.parseFloat(order.get("price").toString());
						logger.trace("{} PRICE: {}", order.get("date"), price);
						// The first row for a date creates the output line, so lines follow the
						// query's date order.
						line.put(price_header, price);
						map.put(order.get("date").toString(), line);
						data.add(line);
					}
				}
			}

			res.setMeta(columns);
			res.setData(data);
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());
		} catch (Exception e) {
			throw new BaseException("FEED_PER_DAY_GET_DATA_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return res;
	}
	/**
	 * Counts orders and rows per groupby value (marketplace, country or catalog), adds profit
	 * figures through getOrderCounters, and folds entries past maxItem into "other"; groupby is
	 * validated because it is placed in SQL text.
	 */
	public List<Map<String, Object>> getDashboardCounter(Pagination pagination, String groupby, int maxItem) throws BaseException {
		List<Map<String, Object>> count = null;
		try {
			// groupby is placed in the SQL text, so only plain identifiers are accepted
			if (groupby == null || !groupby.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid groupby " + groupby);
			}
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			List<String> conditions = new ArrayList<>();
			conditions.add("(order_head.status <> 'cancelled' or order_head.force_profit_loss_calculation = 1)");
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			conditions.add("order_head.date_order IS NOT NULL");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			// The outer query counts distinct orders and rows per group and builds "ids" as
			// "|12|13|", which addStatsToDataFromOrders splits to attribute each row's figures to
			// its group.
			String query = "SELECT temp.*, COUNT(DISTINCT id) AS `count`, COUNT(DISTINCT `row`) AS `rows`, CONCAT('|', GROUP_CONCAT(`row` SEPARATOR '|'), '|') AS `ids`";
			query += "FROM (  SELECT order_head.id, ";
			query += "    order_row.id AS `row`, ";
			// Only these three groupby values add a matching column to the inner select.
			if (groupby.equalsIgnoreCase("marketplace")) {
				query += "    marketplace.name AS marketplace, ";
				query += "    marketplace.code AS marketplace_code, ";
			}
			if (groupby.equalsIgnoreCase("country")) {
				query += "    marketplace_country AS country, ";
			}
			if (groupby.equalsIgnoreCase("catalog")) {
				query += "\t  CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE '' END  AS catalog, ";
				query += "   CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_id')) ELSE '' END  AS catalog_id,";
			}
			// The marketplace join uses all master marketplaces and is matched by code.
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoin();
			query += "    0 AS x ";
			query += " FROM order_head ";
			query += "    LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id ";
			query += "    INNER JOIN shop ON shop.id = order_head.shop ";
			query += "    INNER JOIN ( " + marketplaceJoin.unionBuilder().with("code", Marketplace::getCode).with("name", Marketplace::getName).generate() + " ) as marketplace ON marketplace.code = order_head.marketplace_code ";
			query += "  WHERE " + String.join(" AND ", conditions);
			query += ") AS temp";
			// GROUP BY over the inner result uses the validated groupby name.
			query += " GROUP BY " + groupby;
			// Groups with a non-empty value come first, then by order count descending, so
			// normalizeData folds the smallest and the empty groups into "other".
			query += " ORDER BY " + groupby + " IS NOT NULL AND " + groupby + " <> '' DESC, `count` DESC";
			logger.debug("Post Sales dashboard Counter QUERY: {} [{}]", query, args.getValues());
			count = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			try {
				// A failure only leaves the groups without revenue and profit keys.
				getOrderCounters(pagination, count);
			} catch (Exception e) {
				logger.error("Unable to get Company {} Order Counters", e);
			}
			// Folds the tail into one "other" entry and strips ids, id and row.
			count = this.normalizeData(count, groupby, maxItem);
		} catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}

	/**
	 * Counts orders per year and per a date function named by groupby, for example MONTH, applied
	 * to the local order date, with profit figures added; rows are ordered by order date.
	 */
	public List<Map<String, Object>> getDashboardTiming(Pagination pagination, String groupby, int maxItem) throws BaseException {
		List<Map<String, Object>> count = null;
		try {
			// groupby is placed in the SQL text, so only plain identifiers are accepted
			if (groupby == null || !groupby.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid groupby " + groupby);
			}
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoin();
			String query = "SELECT temp.*";
			query += ", COUNT(DISTINCT id) AS `count`";
			query += ", COUNT(DISTINCT `row`) AS `rows`";
			query += ", CONCAT('|', GROUP_CONCAT(`row` SEPARATOR '|'), '|') AS `ids`";
			// The inner query gives one row per order line with local date, month and year,
			// marketplace, country and catalog.
			query += " FROM (SELECT order_head.id, order_head.date_order, DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `date`, MONTH(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `month`, YEAR(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `year`, order_row.id AS `row`, marketplace.name AS marketplace, marketplace.code AS marketplace_code";
			query += ", marketplace_country AS country";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_name') AS catalog";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_id') AS catalog_id";
			query += " FROM order_head";
			query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += " INNER JOIN ( " + marketplaceJoin.unionBuilder().with("code", Marketplace::getCode).with("name", Marketplace::getName).generate() + " ) as marketplace ON marketplace.code = order_head.marketplace_code ";
			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			conditions.add("order_head.date_order IS NOT NULL");
			conditions.add("(order_head.status <> 'cancelled' or order_head.force_profit_loss_calculation = 1)");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			query += " WHERE " + String.join(" AND ", conditions);
			query += " ) AS temp";
			// groupby is used as a SQL function name here, so it must be one MySQL accepts on a
			// datetime, such as DAY, MONTH or WEEK.
			query += " GROUP BY `year`, " + groupby + "(CONVERT_TZ(date_order, 'UTC', :tz))";
			query += " ORDER BY date_order ASC";
			logger.debug("Post Sales dashboard Timing QUERY: {} [{}]", query, args.getValues());
			count = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			try {
				// A failure only leaves rows without profit figures.
				getOrderCounters(pagination, count);
			} catch (Exception e) {
				logger.error("Unable to get Company {} Order Counters", e);
			}
		} catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}
	/**
	 * Counts orders per marketplace, year and groupby date function, then merges marketplaces into
	 * one record per period with per-marketplace columns.
	 */
	public List<Map<String, Object>> getDashboardMarketplace(Pagination pagination, String groupby, int maxItem) throws BaseException {
		List<Map<String, Object>> count = null;
		try {
			// groupby is placed in the SQL text, so only plain identifiers are accepted
			if (groupby == null || !groupby.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid groupby " + groupby);
			}
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoin();
			String query = "SELECT temp.*";
			query += ", COUNT(DISTINCT id) AS `count`";
			query += ", COUNT(DISTINCT `row`) AS `rows`";
			query += ", CONCAT('|', GROUP_CONCAT(`row` SEPARATOR '|'), '|') AS `ids`";
			query += " FROM (SELECT order_head.id, order_head.date_order";
			query += ", DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `date`";
			// The groupby function value is selected under its own name so normalizeMarkeplaceData
			// can build keys from it.
			query += ", " + groupby + "(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `" + groupby + "`";
			query += ", YEAR(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `groupyear`";
			query += ", order_row.id AS `row`, marketplace.name AS marketplace, marketplace.code AS marketplace_code";
			query += ", marketplace_country AS country";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_name') AS catalog";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_id') AS catalog_id";
			query += " FROM order_head";
			query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += " INNER JOIN ( " + marketplaceJoin.unionBuilder().with("code", Marketplace::getCode).with("name", Marketplace::getName).generate() + " ) as marketplace ON marketplace.code = order_head.marketplace_code ";
			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			conditions.add("order_head.date_order IS NOT NULL");
			conditions.add("(order_head.status <> 'cancelled' or order_head.force_profit_loss_calculation = 1)");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			query += " WHERE " + String.join(" AND ", conditions);
			query += " ) AS temp";
			// Grouping by marketplace as well gives one row per marketplace per period.
			query += " GROUP BY marketplace, `groupyear`, " + groupby + "(CONVERT_TZ(date_order, 'UTC', :tz))";
			query += " ORDER BY date_order ASC";
			logger.debug("Post Sales dashboard Marketplace QUERY: {} [{}]", query, args.getValues());
			count = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			try {
				getOrderCounters(pagination, count);
			} catch (Exception e) {
				logger.error("Unable to get Company {} Order Counters", e);
			}
			// Merges the rows into one record per period.
			count = this.normalizeMarkeplaceData(count, groupby, maxItem);
		} catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}

	/**
	 * Folds entries into one "other" entry: an entry past maxItem when the list is longer than
	 * maxItem + 1, or one whose field value is empty. The "other" entry sums counts, revenue, cost
	 * and shipping, averages the percentage, and keeps the folded entries as detail.
	 */
	private List<Map<String, Object>> normalizeData(List<Map<String, Object>> data, String field, int maxItem) {
		long count = 0, rows = 0;
		double revenue = 0, profitLoss = 0, profitLossPrec = 0, cost = 0, shipping_price = 0;
		List<Map<String, Object>> removed = new ArrayList<>();
		Map<String, Object> rec;
		int length = data.size(), otherCounter = 0;
		// Iterates backwards so removing by index does not shift the entries still to visit.
		for (int i = data.size() - 1; i >= 0; i--) {
			rec = data.get(i);
			rec.remove("ids");
			rec.remove("id");
			rec.remove("row");
			// For example 7 entries with maxItem 5 fold entries 5 and 6, keeping 5 plus "other";
			// with 6 entries nothing is folded by position, since one "other" line would not save
			// space.
			if ((length > maxItem + 1 && i >= maxItem) || (rec.get(field) == null || rec.get(field).toString().equals(""))) {
				count += Long.parseLong(rec.get("count").toString());
				rows += Long.parseLong(rec.get("rows").toString());
				revenue +=  (double) rec.getOrDefault("revenue", 0.0);
				profitLoss +=  (double) rec.getOrDefault("profit_loss", 0.0);
				profitLossPrec +=  (double) rec.getOrDefault("profit_loss_perc", 0.0);
				otherCounter++;
				cost +=  (double) rec.getOrDefault("cost", 0.0);
				shipping_price +=  (double) rec.getOrDefault("shipping_price", 0.0);
				removed.add(rec);
				data.remove(i);
			}
		}
		// The summed percentages of the folded entries become an average over their number.
		if (data.size() > 0) {
			profitLossPrec = profitLossPrec / otherCounter;
		}

		// "other" is added only when the folded entries had a positive count; it sets marketplace,
		// catalog and country labels so it shows under any of the three groupings.
		if (count > 0) {
			Map<String, Object> other = new HashMap<>();
			other.put("marketplace", "other");
			other.put("catalog", "other");
			other.put("country", "other");
			other.put("count", count);
			other.put("rows", rows);
			other.put("revenue", revenue);
			other.put("cost", cost);
			other.put("shipping_price", shipping_price);
			other.put("profit_loss", profitLoss);
			other.put("profit_loss_perc", profitLossPrec);
			// The folded entries are kept in reverse order, as they were removed.
			other.put("detail", removed);
			data.add(other);
		}
		return data;
	}
	
	// Merges records sharing the same field value and year, adding per-marketplace columns
	private List<Map<String,Object>> normalizeMarkeplaceData(List<Map<String,Object>> data, String field, int maxItem) {
		Map<String,Integer> map = new HashMap<String,Integer>();
		List<Map<String,Object>> out = new ArrayList<Map<String,Object>>();
		List<String> ms = new ArrayList<String>();
		for(int i=0; i<data.size(); i++) {
			Map<String,Object> rec = data.get(i);
			// Key such as "3|<year>", so the same month in different years stays separate.
			String id = rec.get(field)+"|"+rec.get("groupyear"); 
			Integer index = map.get(id);
			Map<String,Object> orec = null;
			// Later records add to the first record of their key; count and rows must be Long,
			// revenue and cost Double.
			if(index!=null) {//update
				orec = out.get(index);
				orec.put("count", (Long)orec.get("count")+(Long)rec.get("count"));
				orec.put("rows", (Long)orec.get("rows")+(Long)rec.get("rows"));
				orec.put("revenue", (Double)orec.getOrDefault("revenue", (double)0)+(Double)rec.getOrDefault("revenue", (double)0));
				orec.put("cost", (Double)orec.getOrDefault("cost", (double)0)+(Double)rec.getOrDefault("cost", (double)0));
				orec.put("profit_loss", (Double)orec.getOrDefault("profit_loss", (double)0)+(Double)rec.getOrDefault("profit_loss", (double)0));
			} else {
				// The first record of a key becomes the output record after its row-level keys are
				// removed.
				rec.remove("ids");
				rec.remove("id");
				rec.remove("catalog");
				rec.remove("catalog_id");
				rec.remove("id");
				orec = rec;
				map.put(id, out.size());
				out.add(orec);
			}
			// The list of marketplaces seen in this period is kept on the record.
			List<String> marketplaces = null;
			if(orec.get("marketplaces")!=null) {
				marketplaces = (List<String>)orec.get("marketplaces");
			} else {
				marketplaces = new ArrayList<String>();
				orec.put("marketplaces", marketplaces);
			}
			if(!marketplaces.contains(rec.get("marketplace").toString())) {
				marketplaces.add(rec.get("marketplace").toString());				
			}
			// ms collects every marketplace across all periods for the zero-fill below.
			if(!ms.contains(rec.get("marketplace").toString())) {
				ms.add(rec.get("marketplace").toString());				
			}
			// Per-marketplace values are set, not added, since the query groups by marketplace,
			// year and period, so each marketplace occurs once per key.
			orec.put(rec.get("marketplace")+"_count", rec.get("count"));
			orec.put(rec.get("marketplace")+"_rows", rec.get("rows"));
			orec.put(rec.get("marketplace")+"_revenue", rec.getOrDefault("revenue", (double)0));
			orec.put(rec.get("marketplace")+"_profit_loss", rec.getOrDefault("profit_loss", (double)0));

		}
		// Periods without a marketplace get zeros in all four of its columns, so every record has
		// the same column set.
		for(Map<String,Object> element : out) {
			for(String marketplace : ms) {
				if(element.get(marketplace+"_count")==null) {
					element.put(marketplace+"_count", 0);
					element.put(marketplace+"_rows", 0);
					element.put(marketplace+"_revenue", 0);
					element.put(marketplace+"_profit_loss", 0);
				}
			}
		}
		return out;
	}

	/**
	 * Loads heads by id with optional projections; projections without a dot get the order_head
	 * prefix, and dotted ones are used as given.
	 */
	public List<Order_head> getOrders (List<String> projections, List<Long> ids, Boolean excludeBilled) throws BaseException {
		List<Order_head> orders = null;
		try {
			List<String> conditions = new ArrayList<String>();
			MapSqlParameterSource args = new MapSqlParameterSource();
			conditions.add("order_head.id IN (:ids)");
			args.addValue("ids", ids);
			// The billed flag is bound as 0 or 1; hidden and shop are not checked here.
			if(excludeBilled!=null) {
				conditions.add("order_head.billed = (:billed)");
				// When excludeBilled is TRUE, only billed = 0 rows are kept. When it is FALSE,
				// only billed = 1 rows are kept. When it is null, there is no billed filter at
				// all.
				args.addValue("billed", Boolean.TRUE.compareTo(excludeBilled)==0 ? 0 : 1);
			}
			companyBaseDAO.setPagination(new Pagination());
			String query = "SELECT ";
			if(CollectionUtils.isEmpty(projections)) {
				query += " order_head.*";
			} else {
				String separator = "";
				for(String projection :projections) {
					if(projection.indexOf(".")==-1) {
						query += separator + "order_head." + projection;
					} else {
						query += separator + projection;
					}
					separator = ", ";
				}
			}
			query += " FROM order_head";
			query += " WHERE " + String.join(" AND ", conditions);
			logger.debug("getOrders QUERY: {} [{}]", query, args.getValues());
			orders = companyBaseDAO.getQueryItems(query, Order_head.class, args);
		} catch (BaseException e) {
			throw new BaseException("GETORDERS_ERROR", "sr_company_ws.error.orders"
					, e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("GETORDERS_ERROR", "sr_company_ws.error.orders"
					, e.getLocalizedMessage(), e);
		} 
		return orders;		
	}

	/**
	 * Updates each head through companyBaseDAO's retrying update, limited to the named fields, and
	 * returns the count it reports.
	 */
	public long update(List<Order_head> ohs, List<String> filters) throws Exception  {
		return companyBaseDAO.retryUpdateItems(ohs, Order_head.class, filters);
	}

	/**
	 * EXISTS returns 1 when any order refers to the courier, otherwise 0.
	 */
	public boolean existOrderLinkedToCourier(Company_courier courier) {
		Integer res = companyBaseDAO.getQueryIntegerItem(
				String.join(" ", "select exists (select 1 from order_head where courier = :courier)")
				,new MapSqlParameterSource("courier", courier.getId())
		);
		return res.intValue() > 0;
	}
	
	/**
	 * Sets the given columns on all rows of the given orders, plus modified = now(), through the
	 * retrying update; the transaction must not be read-only. The value keys become column names
	 * in the SET text and the ids are written inline as text.
	 */
	@Transactional(readOnly=false, transactionManager = "sr_master_txManager", propagation=Propagation.REQUIRED)
	public Integer updateRowFields(List<Long> orderHeadIds, MapSqlParameterSource values, Pagination pagination) throws BaseException {
		// Fails fast with IllegalStateException when called inside a read-only transaction.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<String> fields = new ArrayList<String>();
			String update = "UPDATE order_row ";
			
			// modified is always updated, even when values is empty.
			fields.add("modified=now()");
			values.getValues().keySet().forEach(key->{
				fields.add(key+"=:"+key);
				args.addValue(key, values.getValue(key));
			});
			update += " SET "+String.join(", ", fields);
			// The ids are joined into the SQL text by their toString values, for example [5, 9]
			// gives "in (5,9)".
			update += " WHERE order_head in ("+ orderHeadIds.stream().map(Object::toString).collect(Collectors.joining(","))+ ")";
			return companyBaseDAO.retryUpdateQuery(update, args);
		} catch( Exception e) {
			throw new BaseException("ORDER_ROWS_UPDATE_FIELDS_ERROR", "sr_company_ws.error.orders",
					e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Same as updateRowFields but for order_head by id: given columns plus modified = now(),
	 * applied through the retrying update.
	 */
	@Transactional(readOnly=false, transactionManager = "sr_master_txManager", propagation=Propagation.REQUIRED)
	public Integer updateHeadFields(List<Long> orderHeadIds, MapSqlParameterSource values, Pagination pagination) throws BaseException {
		// Same read-only check as updateRowFields.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<String> fields = new ArrayList<String>();
			String update = "UPDATE order_head ";
			
			fields.add("modified=now()");
			values.getValues().keySet().forEach(key->{
				fields.add(key+"=:"+key);
				args.addValue(key, values.getValue(key));
			});
			update += " SET "+String.join(", ", fields);
			// An empty id list gives "in ()", which the database rejects; the error is wrapped as
			// ORDER_HEAD_UPDATE_FIELDS_ERROR.
			update += " WHERE id in ("+ orderHeadIds.stream().map(Object::toString).collect(Collectors.joining(","))+ ")";
			return companyBaseDAO.retryUpdateQuery(update, args);
		} catch( Exception e) {
			throw new BaseException("ORDER_HEAD_UPDATE_FIELDS_ERROR", "sr_company_ws.error.orders",
					e.getLocalizedMessage(), e);
		}
	}

	//----- Order Methods Block: End------//

}
