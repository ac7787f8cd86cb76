/*
 * Serves the /customer endpoints for listing, inserting or updating, and deleting customers
 * through CustomerDAO. Each handler checks that the session is logged in and has the "post_sales"
 * permission, and throws WebBaseException with HTTP 200 status when either check fails. Results
 * are wrapped in a Response envelope. Listing anonymizes the customers it returns when
 * anonymization is enabled for the session, while upserts are refused outright in that mode.
 */
package com.veldeza.company.ws.controller;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Customer;
import com.veldeza.company.ws.dao.CustomerDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CustomerController {

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private CustomerDAO customerDAO;

	/**
	 * Projections is null when the query parameter is absent and is passed to the DAO unchanged;
	 * the same Pagination object given to the DAO is put back into the response.
	 */
	@GetMapping("/customer")
	public Object getCustomers(Pagination pagination,
			@RequestParam(value="projections", required=false) List<String>projections)
	throws WebBaseException {

		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.checkPermission("post_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}

		Response<List<Customer>> res = new Response<>();
		res.setSuccess(true);

		List<Customer> customers = customerDAO.getCustomers(pagination, projections);

		// Anonymization runs in place on each loaded customer after the DAO call, so the response
		// only ever carries the altered objects.
		if (Anonymizer.isAnonymizationEnabled(session)) {
			customers.forEach(s -> Anonymizer.anonymize(s));
		}

		res.setRoot(customers);
		res.setPagination(pagination);

		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * The anonymization check runs before the login check, so a session in anonymization mode gets
	 * NOT_PERMIT_ON_ANONYMIZATION even when not logged in.
	 */
	@PostMapping("/customer")
	public Object upsertCustomer(@RequestBody Customer customer,
			@RequestParam(value="projections", required=false) List<String>projections) throws WebBaseException {

		if(Anonymizer.isAnonymizationEnabled(session)) {
			throw new WebBaseException(HttpStatus.OK, "NOT_PERMIT_ON_ANONYMIZATION", "sr_company_ws.error.not_permit_on_anonymization");
		}

		Response<Customer> res = new Response<>();
		res.setSuccess(false);

		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.checkPermission("post_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}

		// An id of 0 marks a new record, which is inserted; any other id is updated with a fresh
		// modified timestamp.
		if (customer.getId() == 0l) {
			customer = customerDAO.insert(customer);
		} else {
			// The update writes only the fields named in projections, so "modified" is added here
			// to persist the timestamp set on the next line; without projections every non-null
			// field, "modified" included, is written.
			if (projections != null) projections.add("modified");
			customer.setModified(new Date());
			customer = customerDAO.update(customer, projections);
		}

		// A null result from either DAO call means nothing was persisted, and it is reported as
		// CUSTOMER_NOT_UPSERTED.
		if (customer != null) {
			res.setSuccess(true);
			res.setRoot(customer);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} else {
			throw new WebBaseException(HttpStatus.OK, "CUSTOMER_NOT_UPSERTED", "sr_company_ws.error.customers");
		}
	}

	/**
	 * The customer to delete comes from the request body. The DAO's boolean result decides between
	 * a success envelope with no root and a CUSTOMER_NOT_DELETED error.
	 */
	@DeleteMapping("/customer")
	public Object deleteCustomer(@RequestBody Customer customer) throws WebBaseException {

		Response<Customer> res = new Response<>();
		res.setSuccess(false);

		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.checkPermission("post_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}

		if (customerDAO.delete(customer)) {
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} else {
			throw new WebBaseException(HttpStatus.OK, "CUSTOMER_NOT_DELETED", "sr_company_ws.error.customers");
		}
	}
}
