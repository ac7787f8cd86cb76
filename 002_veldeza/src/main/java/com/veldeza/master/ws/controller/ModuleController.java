/*
 * Serves POST and DELETE on /module, which create, update or delete a module record through the
 * module DAO. Each request first checks the session for a logged-in user and then runs the admin
 * check. A failed check throws WebBaseException with an error code instead of returning a body. On
 * success the outcome is wrapped in a Response whose success flag is returned with HTTP 200.
 */
package com.veldeza.master.ws.controller;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Sr_module;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Sr_moduleDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModuleController
{

	private static final Logger logger = LoggerFactory.getLogger(ModuleController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private Sr_moduleDAO srModuleDao;

	@Autowired
	private WebCommonUtils commonUtils;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@PostMapping(path = "/module")
	public Object saveModule(@RequestBody Sr_module module) throws WebBaseException
	{

		Response res = new Response();
		// The login check runs before getAccount, so the account is only read for a logged-in
		// session.
		if (session.isLogged())
		{
			IAccount me = session.getAccount();
			if (commonUtils.isAdmin(true))
			{
				// An id above zero selects an update, and a null, zero or negative id falls to
				// insert; for example id 7 updates record 7, while id 0 creates a new record.
				if (module.getId() != null && module.getId() > 0)
				{
					// Only these fields are written by the update, so other stored columns keep
					// their current values even if the request body carries them.
					List<String> projection = new ArrayList<String>();
					projection.add("name");
					projection.add("code");
					projection.add("description");
					projection.add("actions");
					projection.add("modified");
					// The server sets the timestamp here, and "modified" is in the projection, so
					// the update stores it.
					module.setModified(new Date());
					module = srModuleDao.update(module.getId(), module, projection);
				}
				else
				{
					module = srModuleDao.insert(module);
				}
				// Success means the DAO returned a non-null module, and the module the DAO
				// returned, not the request body, becomes the root.
				res.setSuccess(module != null);
				res.setRoot(module);
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			else
			{
				logger.warn("User " + me.getId() + " try to access method not allowed: saveModule");
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
			}
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@DeleteMapping(path = "/module")
	public Object deleteModule(@RequestBody Sr_module module) throws WebBaseException
	{
		Response res = new Response();
		if (session.isLogged())
		{
			IAccount me = session.getAccount();
			if (commonUtils.isAdmin(true))
			{
				// Delete needs a positive id; a missing or non-positive id throws MODULE_NOT_FOUND
				// without calling the DAO.
				if (module.getId() != null && module.getId() > 0)
				{
					// The DAO's result becomes the success flag directly, and no root is set on
					// the response.
					res.setSuccess(srModuleDao.delete(module.getId(), module));
					return new ResponseEntity<Response>(res, HttpStatus.OK);
				}
				else
				{
					throw new WebBaseException(HttpStatus.OK, "MODULE_NOT_FOUND", "sr_company_ws.error.generic");
				}
			}
			else
			{
				logger.warn("User " + me.getId() + " try to access method not allowed: saveModule");
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
			}
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
}
