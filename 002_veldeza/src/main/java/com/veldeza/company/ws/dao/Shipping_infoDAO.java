/*
 * Reads shipping_info rows from the current company's database, setting the session company's
 * database name on the shared companyBaseDAO before each query.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class Shipping_infoDAO {

	private static final Logger logger = LoggerFactory.getLogger(Shipping_infoDAO.class.getName());

	@Autowired private SessionManager session;
	
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	public Shipping_info getShipping(Long id) {
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();
		companyBaseDAO.setDbName(dbName);

		return companyBaseDAO.getItem(id, Shipping_info.class);
	}
	
	public Shipping_info getShippingByOrderHead(Long orderId) {
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();
		companyBaseDAO.setDbName(dbName);

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("order_heads", orderId);
		
		// Returns the most recently created shipping_info of the order. The IN list holds a single
		// id, so it acts as an equality test, and limit 1 drops the older rows.
		String query = "select * from "+dbName+".shipping_info WHERE order_head in (:order_heads) order by created desc limit 1";

		return companyBaseDAO.getQueryItem(query, Shipping_info.class, args);
	}
}
