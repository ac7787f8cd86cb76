/*
 * Serves admin-only reading and writing of access-control rules scoped either to the caller's
 * company or to the caller's own account. Both endpoints check the session login first and admin
 * rights second, and report either failure as a WebBaseException carrying an error code. The write
 * path stores one rule through AclDAO. It then recomputes the caller's active modules and pushes
 * them into the session, so later requests in that session see the new permissions.
 */
package com.veldeza.master.ws.controller;

import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Acl;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AclController {

	private static final Logger logger = LoggerFactory.getLogger(AclController.class.getName());

	@Autowired
	private SessionManager session;
	@Autowired
	private AclDAO aclDAO;
	@Autowired
	private WebCommonUtils commonUtils;

	@GetMapping(value = "/acl")
	public Object get() throws WebBaseException {
		Response res = new Response();
		if (session.isLogged()) {
			IAccount me = session.getAccount();
			if (commonUtils.isAdmin()) {
				HashMap<String, Object> data = new HashMap<String, Object>();

				// The same Pagination, with limit and start both set to -1, is reused for both
				// queries, so the two lists are fetched with identical settings.
				Pagination pagination = new Pagination();
				pagination.setLimit(-1);
				pagination.setStart(-1L);

				// The company list binds the caller's company and an explicit null account. The
				// account list below binds only the caller's id and sets no company key. The two
				// parameter sets differ only in these keys.
				MapSqlParameterSource cargs = new MapSqlParameterSource();
				cargs.addValue("company", me.getCompany());
				cargs.addValue("account", null);
				data.put("company",
						aclDAO.getAcls(cargs, pagination));

				MapSqlParameterSource uargs = new MapSqlParameterSource();
				uargs.addValue("account", me.getId());
				data.put("account",
						aclDAO.getAcls(uargs, pagination));

				// The root is a map with two keys, company and account, each holding the list
				// returned by its query.
				res.setSuccess(true);
				res.setRoot(data);
				return new ResponseEntity(res, HttpStatus.OK);
			} else {
				logger.warn("User " + me.getId()
						+ " try to access method not allowed: /account/acl");
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
						"sr_company_ws.error.generic");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED",
					"sr_company_ws.error.generic");
		}
	}

	/**
	 * Runs in one transaction on sr_master_txManager. WebBaseException and the RuntimeException
	 * below are unchecked, so Spring's default rollback undoes the rule write if either is thrown
	 * after it.
	 */
	@PutMapping(value = "/acl/{module}")
	@Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRED)
	public Object saveAcl(
			@PathVariable Long module,
			@RequestParam(value = "id", required = false) Long id,
			@RequestParam(value = "scope", required = true) String scope,
			@RequestParam(value = "permission", required = true) String permission) throws WebBaseException {
		Response res = new Response();
		if (session.isLogged()) {
			IAccount me = session.getAccount();
			if (commonUtils.isAdmin()) {
				HashMap<String, Object> data = new HashMap<>();
				Acl acl = new Acl();
				acl.setId(id);
				acl.setSr_module(module);
				acl.setCompany(me.getCompany());
				// Only the scope value account, in any letter case, ties the rule to the caller.
				// Any other value, for example company or a typo, stores a company-wide rule with
				// a null account.
				if (scope.equalsIgnoreCase("account")) {
					acl.setAccount(me.getId());
				} else {
					acl.setAccount(null);
				}
				acl.setPermission(permission);
				if (id != null) {
					// The row must be the caller company's rule, or the caller's own one for the
					// "account" scope, as the list of get() shows them.
					MapSqlParameterSource oargs = new MapSqlParameterSource("id", id);
					oargs.addValue("company", me.getCompany());
					oargs.addValue("account", acl.getAccount());
					// The account bound here follows the scope sent in this request. Updating an
					// account rule while sending a company scope, or the reverse, therefore finds
					// no row and is refused.
					if (aclDAO.getAcls(oargs, Pagination.buildWithPaginationNotEnabled()).isEmpty()) {
						throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
								"sr_company_ws.error.generic");
					}
					// The projection names only permission as the field to update. Module and
					// account are not named in it.
					List<String> projection = new ArrayList<>();
					projection.add("permission");
					aclDAO.updateTrxRequired(id, acl, projection);
				} else {
					aclDAO.insertTrxRequired(acl);
					// The id is read back from acl after the insert, so the response carries
					// whatever id the DAO leaves on the object. On the update path the root map
					// stays empty.
					data.put("id", acl.getId());
				}

				// Recomputed after the write so the module list can reflect the rule just saved.
				List<String> modules = aclDAO.userActiveModules(me);
				try {
					session.updateSession("modules", modules);
				} catch (OptimisticLockingException e) {
					logger.warn(
							"Invalidate session cause unable to update session {} attribute {} to {} caused by OptimisticLockingException: ",
							session.getSession().get().getSession().getId(), "modules", modules,
							e.getMessage());
					session.invalidate();
					throw new RuntimeException(e);
				}

				res.setSuccess(true);
				res.setRoot(data);
				return new ResponseEntity(res, HttpStatus.OK);
			} else {
				logger.warn("User " + me.getId() + " try to access method not allowed: /acl");
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
						"sr_company_ws.error.generic");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED",
					"sr_company_ws.error.generic");
		}
	}

}
