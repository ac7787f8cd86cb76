package com.veldeza.company.ws.dao;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.ShippingInfoDriverInfo;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.courier.qapla.enums.QaplaShipmentStatusEnum;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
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
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	// =========================================================================
	// ISSUES
	// =========================================================================

	/**
	 * SUPPLIERS ISSUES
	 * 
	 * @param orders
	 */
	private void supplierIssuesElaboration(List<OrderView> orders) {
		try {

			// prepare input parameters list
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("oh_ids", orders.stream().map(Order_head::getId).distinct().collect(Collectors.toSet()));

			// get DB suppliers status
			Company company = session.getCompany();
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
				if (ov.getSupplierStatus() == null || ov.getSupplierStatus().equals("")) {
					ov.setSupplierStatus("none");
				}
				ov.setPartiallyShipped(0);
			}
			// leave if no suppliers status found
			if (supStatus == null || supStatus.size() <= 0) {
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
					supplierRowCount = ov.getOrderRowIds().split("\\|").length;
				}
				supplierTotCount = 0;
				supplierShippedCount = 0;
				supplierMessage = "";

				OrderView.OrderIssue oe = ov.buildOrderElaboration();
				List<Map<String, Object>> records = supStatus.stream().filter(record -> ov.getId().equals(Long.parseLong(record.get("order_head").toString()))).collect(Collectors.toList());

				for (Map<String, Object> record : records) {
					if (ov.getId().equals(Long.parseLong(record.get("order_head").toString()))) {
						oe.setItemId(Long.parseLong(record.get("order_supplier_id").toString()));
						supplierTotCount++;
						// recovery Supplier Status
						if (statusRanking.containsKey(record.get("status"))) {
							if (statusRanking.get(record.get("status")) > statusRanking.get(ov.getSupplierStatus())) {
								ov.setSupplierStatus(record.get("status").toString());
								oe.setStatus(record.get("status").toString());
							}
							if (record.get("status").equals("shipped")
									|| record.get("status").equals("shipped_partial")) {
								supplierShippedCount++;
							}
						}
						// recovery Supplier Message
						if (record.get("message_content") != null && !record.get("message_content").equals("")) {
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
							ov.setSupplierClass(record.get("message_class").toString());
							oe.setError(record.get("message_class").toString());
						}

						ov.getIssues().put(OrderView.OrderIssueTypeEnum.supplier.toString(), Arrays.asList(oe));
					}
				}
				if (ov.getSupplierStatus().equals("shipped") || ov.getSupplierStatus().equals("shipped_partial")) {
					ov.setSupplierStatus(ov.getSupplierStatus() + "<br>" + supplierShippedCount + " / " + supplierTotCount);
					oe.setStatus(oe.getStatus() + " " + supplierShippedCount + " / " + supplierTotCount);
				}
				if (supplierShippedCount > 0 && supplierShippedCount != supplierRowCount) {
					ov.setPartiallyShipped(1);
				}
			}
		} catch (Exception ex) {
			orders.forEach(order -> order.setSupplierMessage("Error retrieving supplier info"));
		}
	}

	/**
	 * COURIER ISSUES
	 * 
	 * @param orders
	 */
	private void courierIssuesElaboration(List<OrderView> orders) {
		try {

			// prepare input parameters list
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("oh_ids", orders.stream().map(Order_head::getId).distinct().collect(Collectors.toSet()));

			// get DB shipping info
			Company company = session.getCompany();
			List<Shipping_info> _infos = companyBaseDAO.getQueryItems("select * from " + company.getDb_sr_company() + ".shipping_info " +
					"where order_head in(:oh_ids) order by id desc", Shipping_info.class, params);
			Map<Long, Shipping_info> infos = new HashMap<>();
			for (Shipping_info info : _infos) {
				if (!infos.containsKey(info.getOrder_head())) {
					infos.put(info.getOrder_head(), info);
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			for (OrderView ov : orders) {
				String shippingMessage = "";
				// Shipping
				if (infos.containsKey(ov.getId())) {
					OrderView.OrderIssue oe = ov.buildOrderElaboration();

					Shipping_info info = infos.get(ov.getId());
					String value = "";
					if (info.getCode().equals("")) {
						ov.setShippingStatus("");
					} else {
						ov.setShippingStatus(info.getStatus());
						value = info.getStatus();
					}
					oe.setItemId(info.getId());
					oe.setStatus(value);
					oe.setError(info.getMessage_class());

					if (!info.getMessage_content().equals("")) {
						shippingMessage = info.getMessage_class() + " " + info.getMessage_code() + "<br>" + info.getMessage_content();
						if (info.getMessage_content().toLowerCase().startsWith(QaplaShipmentStatusEnum.EXCEPTION.getName().toLowerCase())) {
							shippingMessage = shippingMessage + "<br>" + commonUtils.translate("CONTACT_COURIER");
						}
					}
					if ((info.getStatus().equals("accepted") || info.getStatus().equals("requested")
							|| info.getStatus().equals("none")) && info.getDate_pick() != null) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Pickup date") + ": "
								+ sdf.format(info.getDate_pick());
						if (info.getDriver_info().has("gsped_pickup_num_orm")) {
							shippingMessage = shippingMessage + "<br>" + commonUtils.translate("Pickup code") + ": "
									+ info.getDriver_info().get("gsped_pickup_num_orm").asText();
						}
					} else if (info.getStatus().equals("accepted") && info.getDate_pick() == null) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Pickup pre-agreed");
					}
					if ((info.getStatus().equals("accepted") || info.getStatus().equals("requested"))
							&& !info.getTracking().equals("")) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Tracking") + ": "
								+ info.getTracking();
					}
					if (StringUtils.isNotBlank(info.getLabel1())) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Shipping label ready");
					}
					if (info.getDriver_info().has("gsped_shipmentconfirm_manifest")
							|| info.getDriver_info().has(ShippingInfoDriverInfo.Property.SHIPMENT_CONFIRM_MANIFEST.getKey())) {
						shippingMessage = shippingMessage + (shippingMessage.equals("") ? "" : "<br>") + commonUtils.translate("Shipping manifest ready");
					}

					if (info.getDriver_info().has("driver_name")) {
						if (info.getDriver_info().get("driver_name").asText().equalsIgnoreCase("courier")) {
							ov.setShippingGateway("gsped");
						}
						if (info.getDriver_info().get("driver_name").asText().equalsIgnoreCase("Qapla")) {
							ov.setShippingGateway("qapla");
						}

					}

					oe.setMessage(shippingMessage);
					oe.setDriver(info.extractDriverInfoField(ShippingInfoDriverInfo.Property.DRIVER_NAME));
					ov.getIssues().put(OrderView.OrderIssueTypeEnum.courier.toString(), Arrays.asList(oe));
				}
				ov.setShippingMessage(shippingMessage);
			}
		} catch (Exception ex) {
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
		
		conditions.add("shop.used_for = :used_for");
		conditions.add("order_head.hidden = :hidden");
		
		// Se ci sono ID, aggiungi la condizione per filtrare le query con quegli ID
		if (ids != null && !ids.isEmpty()) {
			args.addValue("ids", ids);
			conditions.add("order_head.id IN (:ids)");
		}
		
		// Processa la query di paginazione
		if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
			// Crea un pattern per controllare la presenza di "id:" o "code:"
			Pattern pattern = Pattern.compile("^(id\\s*:\\s*|code\\s*:\\s*)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(pagination.getQuery());
			
			if (matcher.find()) {
				// Se trova "id:" o "code:", lavora sui filtri specifici
				String found = matcher.group();
				String field = found.replaceAll("\\s*:\\s*", "").toLowerCase();
				String value = pagination.getQuery().replaceAll("^.*:\\s*(.*)", "$1").trim();
				
				// Aggiungi il valore e la condizione per il campo
				args.addValue(field, Arrays.asList(value.split(",")));
				conditions.add("order_head." + field + " in (:" + field + ")");
			} else {
				// Se non trova "id:" o "code:", aggiungi una condizione LIKE
				args.addValue("search", "%" + pagination.getQuery().replace("%", "\\%").replace("_", "\\_") + "%");
				
				// Campi su cui applicare la condizione LIKE
				String search = " CONCAT_WS(' '";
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
			normalizeFilters(pagination.getFilter());
		}
		
		// Aggiungi eventuali filtri aggiuntivi
		String composed = commonUtils.addQueryFilters(pagination, args, List.of("on_demand", "on_demand_date"), "order_head");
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

		OrderView order = null;

		try {
			Company company = session.getCompany();

			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			args.addValue("channel_payment", "channel_payment");

			String query = "SELECT shop.channel as getChannel_id, ";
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
						default -> query += separator + ((projection.indexOf(".") == -1) ? "order_head." + projection : projection);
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
			SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);

			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = srMasterJoinDaoHelper.getMarketplaceJoinByChannels(channelJoin.getIds());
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

			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			args.addValue("id", id);
			conditions.add("order_head.id = :id");

			query += " WHERE " + String.join(" AND ", conditions);

			query += " GROUP BY order_head.id";
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());

			order = companyBaseDAO.getQueryItem(query, OrderView.class, args);
			if (order != null) {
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

}
