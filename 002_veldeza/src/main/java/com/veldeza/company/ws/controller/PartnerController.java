/*
 * Serves REST endpoints under /partner that list partners and entity partners, save an entity
 * partner, merge partners for one target and code, and delete an entity partner. Each handler
 * checks the session login and then delegates to PartnerService. Results are wrapped in a Response
 * and sent with HTTP 200. Errors from the list and save calls are thrown with
 * INTERNAL_SERVER_ERROR, while merge and delete errors use status OK. Only deletion also requires
 * the account to be an admin.
 */
package com.veldeza.company.ws.controller;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.company.ws.service.PartnerService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dto.Entity_partnerDto;
import com.veldeza.master.ws.dto.PartnerDto;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.List;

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
@RequestMapping(value="/partner")
public class PartnerController {
	private static final Logger logger = LoggerFactory.getLogger(PartnerController.class.getName());

	@Autowired
    private SessionManager session;

	@Autowired
	private PartnerService partnerService;
	
	/**
	 * Used only by deleteEntityPartner, for its admin check.
	 */
	@Autowired
	private WebCommonUtils commonUtils;

	/**
	 * Returns the partners the service selects for the given pagination and projections. A
	 * BaseException is passed through whole with status 500; any other exception gets the
	 * UNABLE_TO_RETRIEVE_PARTNERS key and its message.
	 */
	@GetMapping
	public ResponseEntity<Response<List<PartnerDto>>> getPartners(Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<List<PartnerDto>> res = new Response<>();
	    res.setSuccess(false);
	    if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	    }
	    try {
	        res.setRoot(partnerService.getPartners(pagination, projections));
	        res.setSuccess(true);
	    }
	    catch(BaseException be) {
		    throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, be);
		}
	    catch(Exception e) {
		    throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, "UNABLE_TO_RETRIEVE_PARTNERS", "sr_company_ws.error.partner", e.getLocalizedMessage(), e);
		}
	    return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * The target and code path segments are handed to the service unchanged and choose whose
	 * entity partners are listed; pagination and projections work as in getPartners.
	 */
	@GetMapping("/{target}/{code}")
	public ResponseEntity<Response<List<Entity_partnerDto>>> getEntityPartners(@PathVariable String target, @PathVariable String code, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<List<Entity_partnerDto>> res = new Response<>();
	    res.setSuccess(false);
	    if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	    }
	    try {
	        res.setRoot(partnerService.getEntityPartners(target, code, pagination, projections));
	        res.setSuccess(true);
	    }
	    catch(BaseException be) {
		    throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, be);
		}
	    catch(Exception e) {
		    throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, "UNABLE_TO_RETRIEVE_ENTITY_PARTNERS", "sr_company_ws.error.partner", e.getLocalizedMessage(), e);
		}
	    return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Runs in a transaction on sr_master_txManager, joining one already open or starting a new
	 * one. The body is optional, so entityDto can be null and reaches the service as is. A missing
	 * login is reported as OPERATION_NOT_PERMITTED rather than USER_NOT_LOGGED.
	 */
	@PostMapping("/{target}/{code}")
	@Transactional(readOnly=false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public ResponseEntity<Response<Void>> saveEntityPartner(@PathVariable String target, @PathVariable String code, @RequestBody(required=false) Entity_partnerDto entityDto) throws WebBaseException {
		Response<Void> res = new Response<>();
	    res.setSuccess(false);
	    if(!session.isLogged()) {
	        throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	    }
	    try {
	    	partnerService.saveEntityPartner(target, code, entityDto);
	        res.setSuccess(true);
	    }
	    catch(BaseException be) {
		    throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, be);
		}
	    catch(Exception e) {
		    throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, "UNABLE_TO_SAVE_ENTITY_PARTNER", "sr_company_ws.error.partner", e.getLocalizedMessage(), e);
		}
	    return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Calls updatePartners for the target and code. A missing login throws UserNotLoggedException
	 * rather than a WebBaseException. For a BaseException, its original message becomes the error
	 * detail.
	 */
	@PostMapping("/merge/{target}/{code}")
	public Object mergeCompany(@PathVariable String target, @PathVariable String code) throws WebBaseException {
		Response res = new Response<>();
        res.setSuccess(false);
        if(!session.isLogged()) {
            throw new UserNotLoggedException();
        }
        try {
        	partnerService.updatePartners(target, code);
            
            res.setSuccess(true);
        } 
        catch (BaseException e) {
        	throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_PARTNERS", "sr_company_ws.error.partner", e.getOriginalMessage(), e);
        }
        catch (Exception e) {
        	throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_PARTNERS", "sr_company_ws.error.partner", e.getLocalizedMessage(), e);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Needs both a login and an admin account before calling the service.
     */
    @DeleteMapping("/{target}/{id}")
    public Object deleteEntityPartner(@PathVariable String target, @PathVariable Long id) throws WebBaseException {
        Response res = new Response<>();
        if(!session.isLogged()) {
        	throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        if(!commonUtils.isAdmin()) {
        	throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        try {
    		// A false result from the service is turned into the UNABLE_TO_DELETE_ENTITY_PARTNER
    		// error; success is set only when the service returns true.
    		if(!partnerService.deleteEntityPartner(target, id)) {
    			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_ENTITY_PARTNER", "sr_company_ws.error.partner");
    		}
			res.setSuccess(true);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_ENTITY_PARTNER", "sr_company_ws.error.partner", e.getOriginalMessage(), e);
		} catch(Exception e) {
        	throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_ENTITY_PARTNER", "sr_company_ws.error.partner", e.getLocalizedMessage(), e);
		}
        return new ResponseEntity<>(res, HttpStatus.OK);
    }
	
	/**
	 * The login test is written the other way round: the work runs in the if branch and the else
	 * branch throws. There is no try here, so any exception from updatePartnersAll goes up as it
	 * is, without a partner-specific key.
	 */
	@PostMapping("/merge_all/{target}/{code}")
	public Object mergeAll(@PathVariable String target, @PathVariable String code) throws WebBaseException {
		Response res = new Response<>();
        res.setSuccess(false);
        if(session.isLogged()) {
            partnerService.updatePartnersAll(target, code);
            res.setSuccess(true);
        	return new ResponseEntity<>(res, HttpStatus.OK);
        }
        else {
        	throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }
}
