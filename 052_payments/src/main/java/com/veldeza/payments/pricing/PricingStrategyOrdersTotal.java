/*
 * Bills every order whose date_order falls between the context's start and end dates, both
 * included, and whose status is not cancelled. The headers are handed to the parent strategy with
 * no catalog filtering and nothing excluded.
 */
package com.veldeza.payments.pricing;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.master.Company;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/***
 * To apply services associated to orders's values
 */

public class PricingStrategyOrdersTotal extends PricingStrategyOrders {
	
	public PricingStrategyOrdersTotal(Company company, BaseDAO dbDao, MasterBaseDao masterBaseDao, PricingContext pricingContext) {
		super(company, dbDao, masterBaseDao,  pricingContext);
	}
	

	@Override
	protected List<Order_head>  getOrdersToBill(){
		String dbCompanyName = company.getDb_sr_company();
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("start_date", pricingContext.getStartDate());
		params.addValue("end_date", pricingContext.getEndDate());
		params.addValue("status", "cancelled");

		// Only id, price and currency are selected, so other Order_head fields are not read from
		// the database.
		String query = "SELECT id, price, currency FROM " + dbCompanyName + ".order_head " 
						+ "where date_order between :start_date and :end_date "
						+ "and status<> :status ";

		// The query text and its bound values are logged as a trace message before the query runs.
		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_variable_amount query=_query_",
								new String[] {"_query_",query +" ["+params.getValues()+"]"} ));
		return this.dbDao.getQueryItems(query, Order_head.class, params);				
	}	
	

	
}
