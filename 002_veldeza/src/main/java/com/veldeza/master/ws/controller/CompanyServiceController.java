/*
 * Serves REST endpoints under /company/service for listing a company's services and their
 * payments, building installment plans, and creating, updating or deleting services and payments.
 * Every handler first checks the session's login state, and every write handler also checks admin
 * rights. Reads, installment plans and upserts go to ServicePaymentViewDL or
 * CompanyServiceService, while payment deletion works directly on the payment DAOs. Service-layer
 * BaseExceptions are rewrapped as WebBaseException with HTTP 200, so clients read the outcome from
 * the error code and the Response success flag rather than from the status.
 */
package com.veldeza.master.ws.controller;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.company.ws.service.CompanyServiceService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.PaymentDAO;
import com.veldeza.master.ws.dao.Payment_transactionDAO;
import com.veldeza.master.ws.dto.mapper.Payment_transactionMapper;
import com.veldeza.master.ws.view.Company_sr_serviceView;
import com.veldeza.master.ws.view.PaymentView;
import com.veldeza.master.ws.view.dl.ServicePaymentViewDL;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/company/service")
public class CompanyServiceController {

	/**
	 * Used only by deleteServicePayment, to record which account removed a payment or a payment
	 * transaction.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CompanyServiceController.class.getName());

	/**
	 * Source of the login state, the current account and the current company for every handler.
	 */
	@Autowired
	private SessionManager session;

	/**
	 * Answers the admin and permission checks; isAdmin(false) and checkPermission are used only by
	 * upsertService, the other write handlers call isAdmin().
	 */
	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private PaymentDAO paymentDAO;

	@Autowired
	private Payment_transactionDAO paymentTransactionDAO;

	@Autowired
	private CompanyServiceService companyServiceService;

	@Autowired
	private WebCommonCore webCommonCore;

	@Autowired
	private ServicePaymentViewDL servicePaymentViewDL;

	/**
	 * Lists the payments of service id for the caller's company, which comes from the session
	 * account and not from the request. No admin check is made. An empty or null result yields an
	 * empty list root with no pagination attached; otherwise the pagination object is returned
	 * alongside the list.
	 */
	@GetMapping(path = "/{id}/payment")
	public Object getServicePayment(@PathVariable Long id,
			@RequestParam(value = "history", required = false, defaultValue = "false") Boolean history,
			Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections)
			throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (!session.isLogged()) {
			throw new UserNotLoggedException();
		}

		try {
			IAccount me = session.getAccount();

			List<PaymentView> ps = servicePaymentViewDL.buildPaymentView(me.getCompany(), id, pagination, projections);
			if (CollectionUtils.isNotEmpty(ps)) {
				res.setRoot(ps);
				res.setPagination(pagination);
			} else {
				res.setRoot(new ArrayList<>());
			}
			res.setSuccess(true);

		} catch (BaseException e) {
			// HTTP 200 is kept even on failure; the wrapped exception carries the error the client
			// sees.
			throw new WebBaseException(HttpStatus.OK, e);
		}

		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	/**
	 * Admin-only: passes service id and num_installments to
	 * CompanyServiceService.buildInstallmentsPlan and returns its result as the root.
	 */
	@PostMapping(path = "/{id}/build_installments")
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object buildInstallmentsPlan(@PathVariable Long id,
			@RequestParam(value = "num_installments", required = true, defaultValue = "false") Long num_installments)
			throws WebBaseException {

		Response response = new Response();
		// The nested checks end in throws: a logged-in non-admin gets OPERATION_NOT_PERMITTED, an
		// anonymous caller gets USER_NOT_LOGGED.
		if (session.isLogged()) {
			if (commonUtils.isAdmin()) {
				try {					
					response.setRoot(companyServiceService.buildInstallmentsPlan(id, num_installments));
					response.setSuccess(true);
				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);
				}
				return new ResponseEntity<>(response, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}
	
	/**
	 * Creates or updates a payment of the given type on service id; type, body, projections and
	 * history go unchanged to CompanyServiceService.upsertPayment, whose return value becomes the
	 * root.
	 */
	@PostMapping(path = "/{id}/payment/{type}")
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object upsertServicePayment(@PathVariable Long id, @PathVariable String type,
			@RequestBody PaymentView payment, @RequestParam(value = "projections", required = false) List<String> projections,
			@RequestParam(value = "history", required = false, defaultValue = "false") Boolean history) throws WebBaseException {
		// Login is checked before admin rights, so an anonymous caller always gets USER_NOT_LOGGED
		// rather than OPERATION_NOT_PERMITTED.
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.isAdmin()) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}

		try {
			Response response = new Response();
			response.setRoot(companyServiceService.upsertPayment(id, type, payment, projections, history));
			response.setSuccess(true);
					
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	/**
	 * Removes a payment from service id, choosing the path by the body's type: a credit entry is
	 * mapped to a Payment_transaction, unlinked from the company's services and deleted; any other
	 * type is loaded as a Payment by id and deleted along with the transaction it points to.
	 */
	@DeleteMapping(path = "/{id}/payment")
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object deleteServicePayment(@PathVariable Long id, @RequestBody PaymentView payment,
			@RequestParam(value = "history", required = false, defaultValue = "false") Boolean history)
			throws WebBaseException {

		Response response = new Response();
		if (session.isLogged()) {

			IAccount me = session.getAccount();
			if (commonUtils.isAdmin()) {
				// Runs before any deletion and outside both try blocks, so a pending debit on the
				// service stops the request with the existPendingDebit error as built.
				if (webCommonCore.checkCompanyServicesPendingDebit(session.getCompany().getId(), id)) {
					throw WebBaseException.buildOk(WebBaseException.WebBaseExceptionCode.existPendingDebit);
				}
				try {
					// This catch takes every exception, including the WebBaseExceptions thrown
					// inside it, so any failure here reaches the client as
					// UNABLE_TO_DETACH_PAYMENT_FROM_SERVICES with the original as its cause.
					try {
						// The literal is the receiver, so a null type does not throw and falls
						// through to the Payment branch.
						if ("credit".equalsIgnoreCase(payment.getType())) {
							Payment_transaction pt = Payment_transactionMapper.INSTANCE.toEntity(payment);
							// The unlink is issued before the delete, so the transaction is
							// detached from the company's services by the time deleteTrxRequired
							// runs.
							paymentTransactionDAO.unlinkPaymentFromService(me.getCompany(), pt);
							if (!paymentTransactionDAO.deleteTrxRequired(pt))
								throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_PAYMENT_TRANSACTION",
										"sr_company_ws.error.payment");

							logger.info("Company Service Payment Transaction" + payment.getId() + " deleted by User "
									+ me.getId());

							response.setSuccess(true);
						} else {
							// Loaded first so the linked transaction, if any, is known for the
							// follow-up delete below.
							Payment p = paymentDAO.getPaymentById(payment.getId());
							if (!paymentDAO.deleteTrxRequired(p))
								throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_PAYMENT",
										"sr_company_ws.error.payment");

							logger.info("Company Service Payment " + payment.getId() + " deleted by User " + me.getId());

							// CASE the payment is linked with a movement
							if (p.getPayment_transaction() != null) {
								// The payment row is deleted before its transaction; a false
								// result from either delete turns into an error.
								if (!paymentTransactionDAO.delete(Arrays.asList(p.getPayment_transaction())))
									throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_PAYMENT_TRANSACTION",
											"sr_company_ws.error.payment");

								logger.info("Company Service Payment Transaction " + p.getPayment_transaction()
										+ " deleted by User " + me.getId());
							}
							response.setSuccess(true);
						}

					} catch (Exception ex) {
						// catch ex as generic exception
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DETACH_PAYMENT_FROM_SERVICES",
								"sr_company_ws.error.payment", ex);
					}
				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);
				} 
				return new ResponseEntity<>(response, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Lists the company's services through ServicePaymentViewDL using the history and partner
	 * flags; for a caller without admin rights one entry is filtered out before the list is
	 * returned.
	 */
	@GetMapping
	public Object getServices(Pagination pagination,
			@RequestParam(value = "history", required = false, defaultValue = "false") Boolean history,
			@RequestParam(value = "projections", required = false) List<String> projections,
			@RequestParam(value = "partner", required = false, defaultValue = "false") Boolean partner)
			throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {

			try {
				List<Company_sr_serviceView> services = servicePaymentViewDL.getCompany_sr_services(pagination,
						projections, history, partner);

				if (!commonUtils.isAdmin()) {
					// remove Service = 217 from user
					int toRemove = -1;
					// Stops at the first match, so at most one entry is removed from the list.
					for (int i = 0; i < services.size(); i++) {
						if (services.get(i).getSr_service().equals(217L)) {
							toRemove = i;
							break;
						}
					}
					// -1 means no match was found, and the list is left untouched.
					if (toRemove >= 0)
						services.remove(toRemove);

				}
				res.setRoot(services);
				res.setPagination(pagination);
				res.setSuccess(true);
			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}

		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Creates or updates a company service. Three checks run in order, each failing with its own
	 * message: login, then admin rights via isAdmin(false), then the manage_subscription
	 * permission.
	 */
	@PostMapping
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object upsertService(@RequestBody Company_sr_service company_sr_service,
			@RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {

		Response response = new Response();

		if (!session.isLogged()) {
			throw new UserNotLoggedException();
		}
		if (!commonUtils.isAdmin(false)) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account",
					"User is not allowed");
		}

		if (!commonUtils.checkPermission("manage_subscription")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account",
					"User is not authorized");
		}

		// Only an existing service, one with a positive id, is checked for a pending debit. A null
		// or non-positive id counts as new and skips the check; for example, id 0 goes straight to
		// the upsert.
		if (company_sr_service.getId() != null && company_sr_service.getId() > 0) {
			if (webCommonCore.checkCompanyServicesPendingDebit(session.getCompany().getId(),
					company_sr_service.getId())) {
				throw WebBaseException.buildOk(WebBaseException.WebBaseExceptionCode.existPendingDebit);
			}
		}
		try {
			response.setRoot(companyServiceService.upsertService(company_sr_service, projections));
			response.setSuccess(true);

		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
		return new ResponseEntity<Response>(response, HttpStatus.OK);
	}

	/**
	 * Admin-only deletion with no try block, so any exception from deleteService propagates
	 * unwrapped; on success the response carries only the success flag.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	@DeleteMapping
	public Object deleteService(@RequestBody Company_sr_service company_sr_service) throws WebBaseException {

		Response res = new Response();

		if (session.isLogged()) {

			if (commonUtils.isAdmin()) {
				companyServiceService.deleteService(company_sr_service);
				res.setSuccess(true);
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
}
