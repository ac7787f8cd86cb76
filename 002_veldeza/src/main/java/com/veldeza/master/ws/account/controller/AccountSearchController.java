/*
 * Lists, adds and removes a logged-in account's saved searches, which are stored as a JSON array
 * under "sr_company_ws" / "saved-search" inside the account's setting tree. The list call reads
 * the session's account and filters by context. Add and delete reload the account through
 * AccountDAO, create any missing containers, edit the array in place, and write the whole setting
 * back only when it changed. Anonymous callers get a successful response with an empty list from
 * every endpoint.
 */
package com.veldeza.master.ws.account.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/account/search")
public class AccountSearchController {

	public static final Logger logger = LoggerFactory.getLogger(AccountSearchController.class.getName());


	@Autowired private SessionManager session;
	@Autowired private AccountDAO accountDAO;

	
	//get saved search
	@GetMapping
	public Object getSavedSearch (
			@RequestParam(value="context", required=true) final String context
			) throws WebBaseException {
		Response res = new Response();
		// Not being logged in is not an error: the caller gets success with an empty root.
		if(session.isLogged()) {
            ObjectMapper mapper = new ObjectMapper();

			IAccount me = session.getAccount();

            // The setting comes from the session's account object, while add and delete reload the
            // account from the DAO.
            JsonNode jsetting = me.getSetting();

            JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");
            ArrayNode searchs = mapper.createArrayNode();
            if(jsr_company_ws_setting != null && jsr_company_ws_setting.get("saved-search") != null) {
	            // The cast expects "saved-search" to be a JSON array.
	            searchs = (ArrayNode) jsr_company_ws_setting.get("saved-search");
            }

            List<JsonNode> out = new ArrayList<JsonNode>();
            if(searchs != null) {
	            for (JsonNode search : searchs) {
	            	// The context match ignores case, so "Orders" finds entries stored as
	            	// "orders". Entries with no context are skipped.
	            	if(search.get("context") != null && search.get("context").asText().equalsIgnoreCase(context)) {
	            		out.add(search);
	            	}
				}
            }
			res.setRoot(out);
			res.setSuccess(true);
		} else {
			res.setSuccess(true);
			res.setRoot(new ArrayList<>());
		}

		return new ResponseEntity<Response>(res, HttpStatus.OK);


	}



	@PostMapping
	public Object saveSearch(
			@RequestBody Map<String, Object> search
			) throws WebBaseException {
		Response res = new Response();
		if(session.isLogged()) {
            ObjectMapper mapper = new ObjectMapper();

			// The account is reloaded so the update starts from the stored setting rather than the
			// session's copy.
			Account me = accountDAO.getAccount(session.getAccountId());

            JsonNode jsetting = me.getSetting();

            JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");
            // Missing containers are attached to the same tree, so jsetting.toString() below
            // includes them.
            if(jsr_company_ws_setting == null) {
            	jsr_company_ws_setting = mapper.createObjectNode();
            	((ObjectNode)jsetting).set("sr_company_ws", jsr_company_ws_setting);
            }
            

            ArrayNode searchs = (ArrayNode) jsr_company_ws_setting.get("saved-search");
            if(searchs == null) {
	            searchs = mapper.createArrayNode();
            	((ObjectNode) jsr_company_ws_setting).set("saved-search", searchs);
            }
            
            // This duplicate check is case-sensitive, unlike the context filter in getSavedSearch.
            boolean found = false;
            for (JsonNode jsearch : searchs) {
                // A search is a duplicate when both query and context text match; search.get
                // returns the request object, so equals only holds when it is a String with the
                // same text. A stored entry without query or context compares as empty text.
                if(jsearch.path("query").asText().equals(search.get("query")) && jsearch.path("context").asText().equals(search.get("context"))) {
                	found =  true;
                	break;
                }
			}
            
            if(!found) {
            	// The uuid is put into the request map before conversion, so the stored entry
            	// carries it, serialized by Jackson as a string.
            	search.put("uuid", UUID.randomUUID());
            	JsonNode s = mapper.convertValue(search, JsonNode.class);
            	searchs.add(s);
                logger.debug("New Searchs: " + searchs.toString());
                // Only setting and modified are named as projections for the update, and the
                // setting is written back as serialized JSON text.
                me.setSetting(jsetting.toString());
                me.setModified(new Date());
	        	List<String> projections = new ArrayList<>();
	        	projections.add("setting");
	        	projections.add("modified");
                me = accountDAO.update(me.getId(), me, projections);
            }
            
			// The response holds every saved search for all contexts, not just the one just added.
			res.setRoot(searchs);
			res.setSuccess(true);
		} else {
			res.setSuccess(true);
			res.setRoot(new ArrayList<>());
		}

		return new ResponseEntity<Response>(res, HttpStatus.OK);


	}

		
	//delete saved search
	@DeleteMapping
	public Object deleteSaveSearch(
			@RequestBody Map<String, Object> search
			) throws WebBaseException {
		Response res = new Response();
		if(session.isLogged()) {
            ObjectMapper mapper = new ObjectMapper();

			Account me = accountDAO.getAccount(session.getAccountId());

            JsonNode jsetting = me.getSetting();

            JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");
            if(jsr_company_ws_setting == null) {
            	jsr_company_ws_setting = mapper.createObjectNode();
            	((ObjectNode)jsetting).set("sr_company_ws", jsr_company_ws_setting);
            }
            

            ArrayNode searchs = (ArrayNode) jsr_company_ws_setting.get("saved-search");
            if(searchs == null) {
	            searchs = mapper.createArrayNode();
            	((ObjectNode) jsr_company_ws_setting).set("saved-search", searchs);
            }
            
            boolean found = false;
            // ArrayNode.remove takes a position, so i counts the elements walked so far.
            int i = 0;
            for (JsonNode jsearch : searchs) {
                if(jsearch.path("query").asText().equals(search.get("query")) && jsearch.path("context").asText().equals(search.get("context"))) {
                	found =  true;
                	// Only the first match is removed. The break leaves the loop at once, so
                	// iteration never continues over the array just changed.
                	searchs.remove(i);
                	break;
                }
                i++;
			}
            
            // When nothing matched, nothing is saved, and containers created above exist only in
            // memory.
            if(found) {
                me.setSetting(jsetting.toString());
                me.setModified(new Date());
	        	List<String> projections = new ArrayList<>();
	        	projections.add("setting");
	        	projections.add("modified");
                me = accountDAO.update(me.getId(), me, projections);
            }
            
			// The response holds the remaining searches for all contexts.
			res.setRoot(searchs);
			res.setSuccess(true);
		} else {
			res.setSuccess(true);
			res.setRoot(new ArrayList<>());
		}

		return new ResponseEntity<Response>(res, HttpStatus.OK);


	}
}
