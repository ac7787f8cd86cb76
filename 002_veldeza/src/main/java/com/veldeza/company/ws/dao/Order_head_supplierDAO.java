/*
 * Reads supplier order heads from the current company's database. Each method takes the company
 * from the session and sets its database name on the shared companyBaseDAO before querying, so the
 * DAO keeps whichever name the latest call set.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class Order_head_supplierDAO {

	private static final Logger logger = LoggerFactory.getLogger(Order_head_supplierDAO.class.getName());

	@Autowired private SessionManager session;
	
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	public Order_head_supplier getOrderHeadSupplier(Long id) {
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();
		companyBaseDAO.setDbName(dbName);

		return companyBaseDAO.getItem(id, Order_head_supplier.class);
	}

	public Order_head_supplier getOrderHeadSupplierByOrderHead(Long orderId) {
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();
		companyBaseDAO.setDbName(dbName);

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("order_head", orderId);
		
		// Finds the supplier heads referenced by the order's rows through their row supplier. Rows
		// with no supplier join to NULL, which the IN list never matches, and the schema name from
		// the session qualifies every table.
		String query = "select hs.*"
				+ " from "+dbName+".order_head_supplier hs "
				+ " WHERE id in (select distinct rs.order_head_supplier from "+dbName+".order_row r "
				+ " inner join "+dbName+".order_head h on r.order_head=h.id "
				+ " left join "+dbName+".order_row_supplier rs on r.order_row_supplier = rs.id "
				+ "where h.id = :order_head)";

		return companyBaseDAO.getQueryItem(query, Order_head_supplier.class, args);
	}

}
