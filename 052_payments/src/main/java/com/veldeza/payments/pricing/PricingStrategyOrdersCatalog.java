/*
 * Bills only orders that contain rows from the catalogs listed in the company service setting.
 * getOrdersToBill reads the catalog_id array into catalogIds and checks that at least one listed
 * catalog exists. It then finds the non-cancelled orders in the period that have a row whose
 * product_info.catalog_id is among those ids, and reloads their headers.
 * computeVariablePart_ToExclude reuses catalogIds to total the rows of those orders that fall
 * outside the catalogs, summing EUR rows in SQL and converting other currencies row by row, so
 * getOrdersToBill must run first on the same instance.
 */
package com.veldeza.payments.pricing;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Sr_service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.CollectionUtils;

public class PricingStrategyOrdersCatalog extends PricingStrategyOrders {

	/**
	 * Filled by getOrdersToBill and read by computeVariablePart_ToExclude. Each call to
	 * getOrdersToBill appends again, and repeated ids do not change the IN filters that use the
	 * list.
	 */
	private List<Long> catalogIds = new ArrayList<>();

	public PricingStrategyOrdersCatalog(Company company, BaseDAO dbDao,	MasterBaseDao masterBaseDao,	PricingContext pricingContext) {
		super(company, dbDao, masterBaseDao, pricingContext);
	}

	@Override
	protected List<Order_head> getOrdersToBill(){
		Company_sr_service companyService = pricingContext.getCompanyService();
		Sr_service service = pricingContext.getService();
		// The setting must hold a non-empty JSON array under catalog_id. A missing setting, a
		// scalar value or an empty array all stop billing with an exception.
		if (companyService.getSetting() == null 
				|| !companyService.getSetting().has("catalog_id") || !companyService.getSetting().get("catalog_id").isArray() || companyService.getSetting().get("catalog_id").size()==0) {
			throw new RuntimeException("unable to calculate variable amount for company_service.id="+companyService.getId()+" ("+service.getName()+") because this service require at least one associated catalog");
		}
		for (JsonNode n: companyService.getSetting().get("catalog_id")) {
			// Jackson's asLong gives 0 for an element it cannot read as a number, so such an
			// element becomes catalog id 0 rather than an error.
			catalogIds.add(n.asLong());
		}
		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment involved catalog ids: _catalog_",
				new String[] {"_catalog_",companyService.getSetting().get("catalog_id").toString()}));
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("catalog_id", catalogIds);

		// This query only checks that at least one listed id exists and logs the catalog names.
		// Ids that match no catalog are not reported and stay in catalogIds.
		List<Catalog> catalogs = this.dbDao.getQueryItems("select id, name from "+ company.getDb_sr_company() + ".catalog where id in(:catalog_id)", Catalog.class, params);
		
		if(null == catalogs || catalogs.size()<= 0) {
			throw new RuntimeException("found no catalog with id listed in company_sr_service.setting.catalogs for company_sr_service.id=" + companyService.getId());
		}
		for (Catalog c: catalogs) {
			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment involved catalog: _catalog_",
					new String[] {"_catalog_",c.getId()+" - "+c.getName()} ));
		}
						
		// params already carries catalog_id, so the same source serves the order query below.
		params.addValue("start_date", pricingContext.getStartDate());
		params.addValue("end_date", pricingContext.getEndDate());
		params.addValue("status", "cancelled");
		
		// Rows with empty product_info are filtered out alongside the json_value test. DISTINCT
		// keeps one id per order even when several of its rows belong to the catalogs, and BETWEEN
		// includes both period bounds.
		String query = "SELECT distinct r.order_head FROM " + company.getDb_sr_company() + ".order_row r " 
					+ "inner join " + company.getDb_sr_company() + ".order_head h on h.id=r.order_head "
					+ "where h.date_order between :start_date and :end_date "
					+ "and h.status<> :status  and r.product_info is not null and r.product_info<>'' and r.product_info<>'{}' "
					+ "and json_value(r.product_info, '$.catalog_id') in(:catalog_id)";

		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_variable_amount query=_query_",
				new String[] {"_query_",query +" ["+params.getValues()+"]"} ));

		List<Long> orderIds = this.dbDao.getQueryItems(query, Long.class, params);
		// No matching order gives null, not an empty list.
		if(CollectionUtils.isEmpty(orderIds)) {
			return null;
		}					
		// search orders exclusively by their header
		params.addValue("order_id", orderIds);
		// Only id, price and currency are selected, so other Order_head fields are not read from
		// the database.
		query = "SELECT id, price, currency FROM " + company.getDb_sr_company() + ".order_head where id in (:order_id) ";
		return this.dbDao.getQueryItems(query, Order_head.class, params);
	}	
	

	/***
	 * a simplified version to exclude from a full exclude
	 */
	@Override
	protected Double computeVariablePart_ToExclude(List<Order_head> orders, Map<String,Loc_rate> ratesMap){
		// Collects the excluded value from both currency groups. It stays 0 when every row of
		// every order lies in the configured catalogs.
		Double ret = 0D;
		//filter order rows by catalog inclusion
		MapSqlParameterSource params = new MapSqlParameterSource();		
		params.addValue("catalog_id", catalogIds);
		// Both queries below reuse these parameters. order_id holds every order, and each query
		// keeps its own currency group through h.currency.
		params.addValue("order_id", orders.stream().map(Order_head::getId).collect(Collectors.toList()));

		//sum the EUR order rows with no catalog or outside the configured catalogs
		String dbCompanyName = company.getDb_sr_company();		
		// A row is excluded when it has no product_info or its catalog_id is outside catalogIds,
		// and ifnull turns a missing price into 0. Example: with catalogIds [5], an EUR order with
		// a row of 10×2 in catalog 5 and a row of 4×3 in catalog 9 adds 12.
		String query = "SELECT sum(ifnull(r.price,0)*r.quantity) FROM " + dbCompanyName + ".order_head h " 
					+ "inner join " + dbCompanyName + ".order_row r on h.id=r.order_head "
					+ "where h.currency = 'EUR' "
					+ "and h.id in(:order_id) and (r.product_info is null or r.product_info='' or r.product_info='{}' or json_value(r.product_info, '$.catalog_id') not in(:catalog_id))";

		Double _totalOrderValueExcluded = dbDao.getQueryItem(query, Double.class, params);

		// SUM gives null when no row matches, hence the null check before adding.
		if(_totalOrderValueExcluded!=null && _totalOrderValueExcluded>0) {
			ret += _totalOrderValueExcluded;
			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount excluded from orders in EUR=_total_eur_",
					new String[] {"_total_eur_",fixedFormat.format(_totalOrderValueExcluded)} ));
		}
		//step 2
		//select order rows for order in other currencies, for later manual conversion
		List<Order_head> ordersNotEur = orders.stream().filter(oh -> "EUR".compareToIgnoreCase(oh.getCurrency()) !=0).collect(Collectors.toList());
		if(!CollectionUtils.isEmpty(ordersNotEur)) {
			query = "SELECT r.id, r.order_head, (ifnull(r.price,0)*r.quantity) as price FROM " + dbCompanyName + ".order_head h inner join " + dbCompanyName + ".order_row r on h.id=r.order_head "
					+ "where h.currency <> 'EUR' and h.id in(:order_id) and (r.product_info is null or r.product_info='' or r.product_info='{}'"
					+ " or json_value(r.product_info, '$.catalog_id') not in(:catalog_id))";
			// Each row's price already holds price times quantity, that is, the row total in its
			// order's currency.
			List<Order_row> rows = dbDao.getQueryItems(query, Order_row.class, params);
			if(!CollectionUtils.isEmpty(rows)){
				_totalOrderValueExcluded = 0D;
				// Maps each non-EUR order id to its currency so that every row finds the rate for
				// its own order.
				Map<Long, String> mapOrderHeadCurrency = ordersNotEur.stream().collect(Collectors.toMap(Order_head::getId, Order_head::getCurrency));				
				for(Order_row _r:rows) {
					String currency = mapOrderHeadCurrency.get(_r.getOrder_head());
					if(StringUtils.isNotBlank(currency)) {
						String _destRate = currency.toLowerCase();
						// Rates are looked up by lower-case currency code; a row with no rate is
						// logged and left out of the sum, as its order is left out of the total.
						if(ratesMap.containsKey(_destRate)) {
							Double usedRate = ratesMap.get(_destRate).getRate();
							// Example: a row total of 50.0 in a USD order, with a usd rate of 0.9
							// in ratesMap, adds 45.0.
							_totalOrderValueExcluded += _r.getPrice()*usedRate;
						}else {
							addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment found no rate conversion EUR->_out_currency_, order.id=_order_id_",
									new String[] {"_out_currency_", currency, "_order_id_", _r.getOrder_head().toString()}));
						}
					}else {//shouldn't happen at all
						throw new RuntimeException("Order_head.id="+_r.getOrder_head()+" has no currency set");
					}
				}
				// The non-EUR total is added and logged only when positive, so rows that all lack
				// rates leave ret unchanged.
				if(_totalOrderValueExcluded>0D) {
					ret+= _totalOrderValueExcluded;
					addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount excluded from orders not in EUR=_total_eur_",
							new String[] {"_total_eur_",fixedFormat.format(_totalOrderValueExcluded)} ));
				}
			}
		}
		return ret;
	}
	

	
}
