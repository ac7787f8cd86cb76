/*
 * Lists the service records of the logged-in account's company under /service, paged and
 * optionally narrowed to projections. The company filter is taken from the session account, not
 * from the request.
 */
package com.veldeza.master.ws.controller;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Sr_serviceDAO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/service")
public class ServiceController {

	@Autowired
	private SessionManager session;

	@Autowired
	private Sr_serviceDAO serviceDAO;

	/**
	 * The company of the session account is the only filter passed to getSr_services. A
	 * BaseException from the DAO is rethrown wrapped in a WebBaseException, and a missing login
	 * throws USER_NOT_LOGGED.
	 */
	@GetMapping
	public Object getPayment(Pagination pagination
			, @RequestParam(value = "projections", required = false) List<String> projections
			) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {

			try {
		
				IAccount me = session.getAccount();
			
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("company", me.getCompany());
				
				res.setRoot(serviceDAO.getSr_services(args, pagination, projections));
				res.setPagination(pagination);	
				res.setSuccess(true);
				
			} catch (BaseException e) {
				
				throw new WebBaseException(HttpStatus.OK, e );
				
			}
			
		} else {

			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		} 

		return new ResponseEntity<Response>(res, HttpStatus.OK);

	}

}
