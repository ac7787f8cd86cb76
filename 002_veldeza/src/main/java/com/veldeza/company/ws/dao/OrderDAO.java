package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.ws.dto.OrdersStatisticsDto;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class OrderDAO
{
	private static final Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());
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
	 * Maps a requested property name to the SQL expression selected for it; names not listed here
	 * fall back to the order_head column of the same name.
	 */
	private static Map<String, Supplier<String>> mapOrderColumn;
	static {
		Map<String, Supplier<String>> mapColumns = new LinkedHashMap<>();
		mapColumns.put("price"                        , () -> "order_head.price");
		// Each order row becomes fields joined by '#|#' and rows are joined by '$|$', e.g. two
		// rows give "2#|#SKU1#|#Title one$|$1#|#SKU2#|#Title two".
		mapColumns.put("products"                     , () -> "GROUP_CONCAT(CONCAT_WS('#|#', order_row.quantity, order_row.sku, order_row.title) SEPARATOR '$|$')");
		mapColumns.put("catalogs"                     , () -> "GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku, CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE 'N/A' END) SEPARATOR '$|$')");
		mapColumns.put("skus"                         , () -> " GROUP_CONCAT(CONCAT_WS('#|#', order_row.sku) SEPARATOR '$|$') ");
		mapColumns.put("marketplace_name"             , () -> " marketplace.name ");
		mapColumns.put("shop_name"                    , () -> " shop.name ");
		mapColumns.put("courier_name"                 , () -> " company_courier.name ");
		mapColumns.put("account"                      , () -> " IF (credential.email <> '', credential.email, credential.merchant_id) ");
		mapColumns.put("channel"                      , () -> " channel.name ");
		mapColumns.put("channelDescription"           , () -> " channel.description ");
		mapColumns.put("supplier_name"                , () -> " IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) ");
		mapColumns.put("priceCost"                    , () -> " SUM((order_row.price_cost * order_row.quantity) + order_row.shipping_cost) ");
		mapColumns.put("priceRefund"				  , () -> " SUM(order_row.refund_price) ");
		mapColumns.put("rowTracking"           		  , () -> " (SELECT tracking FROM order_row WHERE order_row.order_head = order_head.id AND (tracking <> '' OR tracking IS NOT NULL) ORDER BY id ASC LIMIT 1) ");
		mapColumns.put("buyer"                        , () -> "order_head.buyer_name ");
		mapColumns.put("alternative_destination"      , () -> "concat(order_head.buyer_name_dd,order_head.buyer_address1_dd,order_head.buyer_zip_dd,order_head.buyer_city_dd,order_head.buyer_province_dd,order_head.buyer_country_dd) ");
		mapColumns.put("on_demand_date"       		  , () -> "(SELECT MAX(order_row.on_demand_date) FROM order_row WHERE order_row.order_head=orad.id)");
		mapColumns.put("on_demand"			          , () -> " JSON_VALUE(order_head.driver_info, '$.on_demand') ");
		// Read-only after static init, so it can be shared by all requests without locking.
		mapOrderColumn = Collections.unmodifiableMap(mapColumns);
	}

	//----- Order Methods Block: Start------//

	public OrderView getOrder(Long id) throws BaseException{
		return getOrder(id, null);
	}

	/**
	 * Counts every order_head with hidden = 0; no company or pagination filter is applied here.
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

			count = companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args);
		}
		catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_COUNT_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}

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

			// Resets the pagination held by the shared dao so a page or sort left from an earlier
			// call does not carry into this aggregate.
			companyBaseDAO.setPagination(new Pagination());

			// collect related entity data
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
			
			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			// Without visible credentials the derived credential join would have no rows, so this
			// returns null rather than an empty dto; callers must handle both null and a zeroed
			// dto.
			if(credentialJoin.getIds().isEmpty()) {
				return null;
			}
			
			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			if(channelJoin.getIds().isEmpty()) {
				return null;
			}
			
			conditions = buildOrderConditionList(pagination, null, args);
			// The inner query groups by order so price is summed once per order even though
			// order_row joins multiply rows; the outer sum converts each price with its rate to
			// EUR. Orders whose currency has no loc_rate row are dropped by the inner join.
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
			
			ret = companyBaseDAO.getQueryItem(query, OrdersStatisticsDto.class, args);
		}
		catch (Exception e) {
			// Any failure yields an empty dto instead of an exception, so an error and an empty
			// result look alike to callers.
			ret = new OrdersStatisticsDto();
		}
		return ret;
	}

	public List<OrderView> getOrdersFast(Pagination pagination,List<String> projections) throws BaseException{
		// Only paginated requests of at most 200 rows take the two-step id path; larger or
		// unpaginated ones use the single full query.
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
			// Repeated here because this overload is public and may be called directly.
			return getOrders(pagination, projections);
		}
		try {
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();

			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);

			companyBaseDAO.setPagination(pagination);

			String query = "select order_head.id ";
			// Collects each filtered or sorted property once, so every column needed by WHERE,
			// HAVING and ORDER BY is present in the id query; filters with the custom or
			// customvalue operator add no column.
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

			query += propertyList
				.stream()
				.map(f -> {
					// Properties with these prefixes add only a space to the select list; they are
					// resolved through the joined tables instead of a selected alias.
					if(f.startsWith("sr_company_"))
						return " ";
					if(f.startsWith("master."))
						return  requireColumnName(f.replaceFirst("master\\.", ""));
					if(f.startsWith("order_row."))
						return " ";
					if(f.startsWith("credential."))
						return " ";

					// The property name is concatenated into SQL, so it must pass the name check
					// even when the map holds an expression for it.
					requireColumnName(f);
					// For example "buyer" yields ", order_head.buyer_name  AS buyer" and an
					// unmapped "status" yields ", order_head.status AS status".
					return ", " + mapOrderColumn.getOrDefault(f, () -> "order_head."+f).get() + " AS " + f;
				})
				.collect(Collectors.joining(" "));

			// collect related entity data
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
			
			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			// An empty credential, channel or marketplace set would leave the derived joins with
			// no rows, so an empty list is returned before any SQL runs.
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = srMasterJoinDaoHelper.getMarketplaceJoinByChannels(channelJoin.getIds());
			
			// join loose entities
			if(credentialJoin.getIds().isEmpty()) return new ArrayList<>();
			if(channelJoin.getIds().isEmpty()) return new ArrayList<>();
			if(marketplaceJoin.getIds().isEmpty()) return new ArrayList<>();
			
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


			// Conditions bind into the same args as the select, so they must be built on this args
			// instance.
			List<String> conditions = buildOrderConditionList(pagination, ids, args);

			query += " WHERE " + String.join(" AND ", conditions);

			query += " GROUP BY order_head.id";

			// on_demand filters work on aggregated columns, so they go into HAVING
			List<String> exclusions = new ArrayList<>();
			// Only on_demand filters are applied in HAVING; every other filtered property is
			// excluded there because it is already in WHERE.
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
				// HAVING refers to the select aliases, so the table prefix added by the filter
				// builder is removed.
				havingClause = havingClause.replace("order_head.","");
				query += " HAVING " + havingClause;
			}

			// The id DESC order is passed as the default clause for when the pagination carries no
			// sort.
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Order get List QUERY: {} [{}]",query,args.getValues());

			// Only the ids are kept; the full orders are loaded in the second query.
			List<Long> ordersId =  companyBaseDAO.getQueryItems(query, OrderView.class, args).stream().map(Order_head::getId).collect(Collectors.toList());

			if (ordersId.isEmpty())
				return new ArrayList<>();

			// The ids are already paged by the first query, so the second load uses limit and page
			// of -1, while the sort is copied so the rows keep the requested order.
			Pagination empty_pagination = new Pagination();
			empty_pagination.setLimit(-1);
			empty_pagination.setPage(-1);
			empty_pagination.copySortFrom(pagination);
			List<OrderView> res = getOrders(empty_pagination, projections, ordersId);

			return res;
		}
		catch (Exception e) {
			throw new BaseException("ORDER_GET_LIST_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	public List<OrderView> getOrders(Pagination pagination, List<String> projections) throws BaseException {
		return getOrders(pagination, projections, null);
	}

	private static String requireColumnName(String name) {
		// Allows only letters, digits and underscores; a dotted name such as "order_head.price" is
		// rejected.
		if (name == null || !name.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid property name: " + name);
		}
		return name;
	}

	//----- Order Methods Block: End------//

}
