package com.veldeza.company.ws.dao;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.enums.BillingDocumentTypeEnum;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.webcommon.WebCommonUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class OrderDAO {

	private static final Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;

	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	public List<OrderView> getOrders(Pagination pagination, List<String> projections, List<Long> ids) throws BaseException {
		List<OrderView> orders = null;

		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			args.addValue("channel_payment", "channel_payment");

			// When explicit ids are requested, every one of them must fit on one page, so the page
			// is forced to 1 and the limit to the number of ids.
			if (ids != null && ids.size() > 0) {
				pagination.setPage(1);
				pagination.setLimit(ids.size());
			}

			this.companyBaseDAO.setPagination(pagination);

			// channel.id is always selected first, so the first projection below starts with an
			// empty separator and still follows a comma.
			String query = "SELECT channel.id AS channel_id, ";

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
						case "masterPaymentCod":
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
						case "courierCodeName":
							break;
						default:
							// A dotted projection is taken as table.column and quoted part by
							// part. A bare name is treated as an order_head column.
							if (projection.indexOf(".") != -1) {
								// quoteIdentifier wraps each part in backticks, so a projection
								// can only name a column and cannot add SQL.
								query += separator + quoteIdentifier(projection);
							} else {
								query += separator + "order_head." + quoteIdentifier(projection);
							}
							break;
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
				query += ", channel.id AS channel_id ";
				query += ", (SELECT tracking FROM order_row WHERE order_row.order_head = order_head.id AND (tracking <> '' OR tracking IS NOT NULL) ORDER BY id ASC LIMIT 1) AS rowTracking";
				query += ", CASE WHEN JSON_VALID(order_head.courier_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_head.courier_info, '$.tracking_url')) ELSE '' END  AS trackingLink ";
				query += ", GROUP_CONCAT(CONCAT_WS('#|#', order_row.id) SEPARATOR '|') AS `orderRowIds`";
				query += ", JSON_VALUE(order_head.driver_info, '$.on_demand') AS `on_demand`";
				query += ", (SELECT MAX(order_row.on_demand_date) FROM order_row WHERE order_row.order_head=order_head.id) AS `on_demand_date`";
			}

			// Channels, credentials and marketplaces are read from the master database. They are
			// inlined below as UNION subqueries, because they cannot be joined directly from the
			// company database.
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);

			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper
					.getCredentialJoinByShop(companyBaseDAO, "post_sales");

			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper
					.getChannelJoinByShop(companyBaseDAO, "post_sales");

			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = srMasterJoinDaoHelper
					.getMarketplaceJoinByChannels(channelJoin.getIds());

			// If any master lookup yields no ids, the inner joins below could match nothing. The
			// method returns early with an empty list, and the pagination total is left untouched.
			if(credentialJoin.getIds().isEmpty()) {
				return new ArrayList<>();
			}

			if(channelJoin.getIds().isEmpty()) {
				return new ArrayList<>();
			}

			if(marketplaceJoin.getIds().isEmpty()) {
				return new ArrayList<>();
			}


			String from = "";
			from += " FROM order_head";
			from += " INNER JOIN shop ON shop.id = order_head.shop";

			// Only the listed columns exist on the derived channel table. A projection or
			// condition on any other channel column has nothing to resolve against.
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

			// order_row is LEFT joined, so orders with no rows still appear. Their GROUP_CONCAT
			// and SUM columns come back NULL.
			from += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";

			from += " LEFT OUTER JOIN ( " + marketplaceJoin.unionBuilder()
					.with("id", Marketplace::getId)
					.with("name", Marketplace::getName)
					.generate() + " ) as marketplace ON marketplace.id = channel.marketplace";

			from += " LEFT OUTER JOIN company_courier ON company_courier.id = order_head.courier";
			from += " LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier";
			from += " LEFT OUTER JOIN run_request ON run_request.id = order_head.run_request";

			query += from;

			// The row joins repeat each order_head once per row. The count therefore uses DISTINCT
			// order_head.id so it matches the GROUP BY order_head.id of the main query.
			String queryCount = "select count(distinct order_head.id) " + from;

			// The same conditions and the same args feed both the count and the list, so the total
			// always describes the filtered set.
			List<String> conditions = this.buildOrderConditionList(pagination, ids, args);

			queryCount += " WHERE " + String.join(" AND ", conditions);

			query += " WHERE " + String.join(" AND ", conditions);

			query += " GROUP BY order_head.id";
			// filters on the aggregated on_demand columns go into HAVING, all others are excluded there
			List<String> exclusions = new ArrayList<String>();
			Boolean haveHaving = false;
			// Filters on the on_demand columns match SELECT aliases of aggregated values, so they
			// can only be applied in HAVING. Every other filter goes on the exclusion list because
			// it is already in WHERE.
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

			// Sort properties from the client are rewritten in place on the pagination's Order
			// objects to real SQL expressions. This must happen before getQueryOrder reads them.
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

			// Orders are listed newest first when the client gives no sort.
			query += this.companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
			query += this.companyBaseDAO.getQueryLimit();

			logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());

			orders = this.companyBaseDAO.getQueryItems(query, OrderView.class, args);

			// Lookups from the master database run only for the full projection or when a caller
			// asks for them by name. Their switch cases above add no SQL column.
			if((projections == null || projections.isEmpty()) || projections.contains("masterPaymentCod")) {
				addMasterPaymentCodForOrderView(orders);
			}

			if((projections == null || projections.isEmpty()) || projections.contains("courierCodeName")) {
				addCourierCodeNameForOrderView(orders);
			}

			// The count runs after the list query, with the same args.
			Integer orderCount = this.companyBaseDAO.getQueryIntegerItem(queryCount, args);

			if(orders.size() > 0) {
				MapSqlParameterSource params = new MapSqlParameterSource();
				List<Long> ohIds = new ArrayList<>();
				for(OrderView ov : orders) {
					// ohIds holds each order id once. It feeds the "oh_ids" list for the order_row
					// lookup below.
					if(!ohIds.contains(ov.getId())) {
						ohIds.add(ov.getId());
					}
				}
				params.addValue("oh_ids", ohIds);

				supplierIssuesElaboration(orders);

				courierIssuesElaboration(orders);

				billingIssuesElaboration(orders);

				List<String> allowedStatus = Arrays.asList(new String[]{"pending","working","fetching"});
				params.addValue("allowed_status", allowedStatus);

				// Only pending, working or fetching order_upload requests can mark an order as
				// "[working]".
				List<Run_request> rqs = this.companyBaseDAO.getQueryItems("select id, object_ids, arguments from run_request where operation='order_upload' and status in(:allowed_status)", Run_request.class, params);
				List<Order_row> rows = this.companyBaseDAO.getQueryItems("select id, order_head from order_row where order_head in(:oh_ids)", Order_row.class, params);
				
				if(rqs != null && rows != null) {
					// This maps each order_head to its order_row ids, so supplier requests, which
					// list row ids, can be matched back to orders.
					Map<Long,List<Long>> headToRows = new HashMap<>();
					for(Order_row r : rows) {
						if(!headToRows.containsKey(r.getOrder_head())) {
							headToRows.put(r.getOrder_head(), new ArrayList<>());
						}
						headToRows.get(r.getOrder_head()).add(r.getId());
					}
					for(Run_request rq : rqs) {
						// For a supplier action, object_ids is a comma-separated list of order_row
						// ids. An order is marked if any of its rows appears in it.
						if(!rq.getObject_ids().equals("") && rq.getArguments() != null && rq.getArguments().has("action") && rq.getArguments().get("action").asText().equals("supplier")) {
							List<String> _ids = Arrays.asList(rq.getObject_ids().split(","));
							if(_ids.size() > 0) {
								for(OrderView ov : orders) {
									// Orders already marked are skipped, so several matching
									// requests add "[working]" only once.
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
						// For actions starting with "shipment", object_ids lists order_head ids
						// directly.
						if(!rq.getObject_ids().equals("") && rq.getArguments() != null && rq.getArguments().has("action") && rq.getArguments().get("action").asText().startsWith("shipment")) {
							List<String> _ids = Arrays.asList(rq.getObject_ids().split(","));
							if(_ids.size() > 0) {
								for(OrderView ov : orders) {
									if((_ids.contains(ov.getId().toString()))) {
										// A null status is still concatenated, so the result reads
										// "null<br>[working]".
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
				// forProfitLossCalcOrders is built in the same order as orders. The results are
				// copied back by index, so the two lists must stay aligned.
				Long[] orderHeadIds = new Long[orders.size()];
				int cntr = 0;
				for (OrderView order : orders) {
					Map<String, Object> forProfitLossCalcOrder = new HashMap<>();
					forProfitLossCalcOrder.put("ids", order.getOrderRowIds());
					forProfitLossCalcOrder.put("profit_loss", 0.00);
					forProfitLossCalcOrder.put("revenue", 0.00);
					forProfitLossCalcOrders.add(forProfitLossCalcOrder);
					orderHeadIds[cntr++] = order.getId();
				}

				if (!forProfitLossCalcOrders.isEmpty()) {
					Pagination rePagination = new Pagination();
					// The re-query is unpaged and filtered only by "order_head.id in" the listed
					// ids.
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
					// A failure in the counters is logged and does not fail the listing. Every
					// order then keeps revenue and profit/loss at the 0.0 defaults.
					try {
						getOrderCounters(rePagination, forProfitLossCalcOrders);
					} catch (Exception e) {
						logger.error("Unable to get Company Order Counters", e);
					}
					for (int i=0; i<forProfitLossCalcOrders.size(); i++) {
						orders.get(i).setRevenue((Double) forProfitLossCalcOrders.get(i).getOrDefault("revenue", 0d));
						orders.get(i).setProfit_loss((Double) forProfitLossCalcOrders.get(i).getOrDefault("profit_loss", 0d));
						orders.get(i).setProfit_loss_perc((Double) forProfitLossCalcOrders.get(i).getOrDefault("profit_loss_perc", 0d));
					}
				}
			}

			// This is reached only on the full path. The early empty returns above leave the total
			// unchanged.
			pagination.setTotal(orderCount.intValue());
		} catch (BaseException e) {
			// Every failure is rethrown as ORDER_GET_LIST_ERROR. A BaseException keeps its
			// original message and cause.
			throw new BaseException("ORDER_GET_LIST_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("ORDER_GET_LIST_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}

		return orders;
	}

	/**
	 * Quotes each dot-separated part in backticks and doubles any backtick inside it, while "*"
	 * stays bare. For example, "order_head.price" becomes `order_head`.`price`, and "t.*" becomes
	 * `t`.*.
	 */
	private static String quoteIdentifier(String identifier) {
		// The -1 limit keeps trailing empty parts, so "a." becomes `a`.`` rather than `a`.
		String[] parts = identifier.split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			if ("*".equals(parts[i])) {
				sb.append('*');
			} else {
				sb.append('`').append(parts[i].replace("`", "``")).append('`');
			}
		}
		return sb.toString();
	}

	/**
	 * Attaches each order's billing_info records as "billings" issues. The records come from the
	 * newest id first, and groupingBy keeps that order within each order's list.
	 */
	private void billingIssuesElaboration(List<OrderView> orders) {
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("oh_ids", orders.stream().map(Order_head::getId).distinct().collect(Collectors.toSet()));
			List<Billing_info> billings = this.companyBaseDAO.getQueryItems("select * from billing_info where order_head in(:oh_ids) order by id desc", Billing_info.class, params);
			if(CollectionUtils.isEmpty(billings)) {
				return;
			}
			Map<Long,List<Billing_info>> mapBillings = billings.stream().collect(Collectors.groupingBy(Billing_info::getOrder_head));

			params.addValue("cb_ids", billings.stream().map(Billing_info::getBilling).distinct().collect(Collectors.toSet()));
			List<Company_billing> cbs = this.companyBaseDAO.getQueryItems("select id, code from company_billing where id in(:cb_ids) order by id desc", Company_billing.class, params);
			Map<Long,Company_billing> mapCompanyBillings = cbs.stream().collect(Collectors.toMap(Company_billing::getId, Function.identity()));

			for(OrderView ov : orders) {
				if(mapBillings.containsKey(ov.getId())) {
					List<Billing_info> lst = mapBillings.get(ov.getId());
					List<OrderView.OrderIssue> _issues = new ArrayList<>();
					lst.forEach(bi -> {
						OrderView.OrderIssue oe = ov.buildOrderElaboration();
						// Status codes 1 to 4 get a label. Any other value leaves the issue status
						// unset.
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
						// Each billing_info row is expected to point to a company_billing row
						// found above. The driver code from that row decides which option messages
						// apply.
						List<BillingOptionFieldEnum> availableOptions = BillingDriver.getAvailableOptions(mapCompanyBillings.get(bi.getBilling()).getCode());
						BillingInfoDriverInfo driver_info = new BillingInfoDriverInfo(bi);
						String message = "";
						// With no message content, or a "none" class, the message is built from
						// the email and e-invoice results. Otherwise the stored code and content
						// are shown.
						if(bi.getMessage_content().equals("") || bi.getMessage_class().equals("none")) {
							if(availableOptions.contains(BillingOptionFieldEnum.sendEmail)) {
								Boolean b = (Boolean) driver_info.getProperty(BillingInfoDriverInfo.Property.SEND_EMAIL_RES, Boolean.FALSE);
								message = (Boolean.TRUE.compareTo(b) == 0 ? this.commonUtils.translate("BILLING_EMAIL_SENT") : this.commonUtils.translate("BILLING_EMAIL_NOT_YET_SENT"));
							}
							// The e-invoice line is added only for invoice documents. When no
							// email option applies, the message starts with "<br>".
							if(availableOptions.contains(BillingOptionFieldEnum.sendEInvoice) && BillingDocumentTypeEnum.invoice.toString().compareTo(bi.getDocument_type()) == 0) {
								Boolean b = (Boolean) driver_info.getProperty(BillingInfoDriverInfo.Property.SEND_EINVOICE_RES, Boolean.FALSE);
								message += "<br>" + (Boolean.FALSE.compareTo(b) == 0 ? this.commonUtils.translate("BILLING_EINVOICE_NOT_SENT") : this.commonUtils.translate("BILLING_EINVOICE_SENT"));
							}
						} else {
							message = bi.getMessage_code() + "<br>" + bi.getMessage_content();
						}
						oe.setMessage(message);
						oe.setDriver((String) driver_info.getProperty(BillingInfoDriverInfo.Property.DRIVER_NAME, ""));
						_issues.add(oe);
					});
					ov.getIssues().put(OrderView.OrderIssueTypeEnum.billings.toString(), _issues);
				}
			}
		} catch (Exception ex) {
			orders.forEach(ov -> {
				OrderView.OrderIssue oe = ov.buildOrderElaboration();
				oe.setMessage("Error retrieving billing info");
				ov.getIssues().put(OrderView.OrderIssueTypeEnum.billings.toString(), Arrays.asList(oe));
			});
		}
	}

}
