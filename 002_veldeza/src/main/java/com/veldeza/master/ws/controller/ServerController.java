/*
 * Serves admin REST endpoints under /server for the master database: listing, inserting, updating
 * and deleting Server rows, reading and saving each server's JSON setting, listing the companies
 * on a server, querying and downloading logs, and reading installed package versions from a host
 * over ssh. Each handler checks SessionManager for a logged-in account before it checks
 * WebCommonUtils.isAdmin(true), and several wrap DAO failures in a WebBaseException that carries
 * an error code and a message key. The insert, update, delete and setting writes run in the
 * sr_master_txManager transaction. The setting is stored as {"server": [...]}: saveSetting writes
 * that shape, and getServerSetting reads the "server" array back to fill the meta_template.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.company.ws.exceptions.OperationNotPermittedException;
import com.veldeza.company.ws.exceptions.UserNotAllowedException;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.ServerDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.model.JsonSettingInstance;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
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
@RequestMapping (
	value = "/server"
)
public class ServerController {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerController.class.getName());

	// Gives the logged-in account and its company, and holds the session attribute store that
	// upsertServer keeps in step with server hostnames.
	@Autowired
	private SessionManager session;

	@Autowired
	private ServerDAO serverDAO;

	@Autowired
	private SettingDAO settingDAO;

	@Autowired
	private CompanyDAO companyDAO;

	@Autowired
	private WebCommonUtils commonUtils;

	// Lists servers with no filter, paged by the bound Pagination and narrowed to the requested
	// projections. Besides admin rights it needs the servers-companies permission, which no other
	// handler here checks.
	@GetMapping
	public Object getServers(Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections
			) throws WebBaseException {

		Response res = new Response();

		if (!session.isLogged()) throw new UserNotLoggedException();
		if (!commonUtils.isAdmin(true)) throw new UserNotAllowedException();
		if (!commonUtils.checkPermission("servers-companies")) throw new OperationNotPermittedException();

		try {
			res.setRoot(serverDAO.getServers(new MapSqlParameterSource(), pagination, projections));
			// The same Pagination object goes back to the client, so any value the DAO sets on it
			// is returned with the rows.
			res.setPagination(pagination);
			res.setSuccess(true);
		} catch(BaseException e) {
			// DAO errors keep their original message and cause; any other exception falls to the
			// next branch and uses its localized message.
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_SERVERS", "sr_company_ws.error.admin", e.getOriginalMessage(), e.getException());
		} catch(Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_SERVERS", "sr_company_ws.error.admin", e.getLocalizedMessage(), e);
		}

		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}
	
	// An id of 0 means insert and any other id means an update of that row. Both branches return
	// the stored server as root, or throw when the DAO returns null.
	@PostMapping
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object upsertServer(@RequestBody Server server,
		@RequestParam(value = "projections", required = false) List<String> projections
		) throws WebBaseException {

		Response response = new Response();

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		// Read before the branches: me is used only for the audit log line, and company decides
		// whether this session points at the edited server.
		IAccount me = session.getAccount();
		Company company = session.getCompany();

		if (!commonUtils.isAdmin(true)) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		if (server.getId() != 0) {
			// A missing projection list becomes an empty one so the removals below work; the same
			// list is then passed to update.
			if (projections == null) projections = new ArrayList<String>();
			
			// created and setting are taken out of the projections handed to update; the setting
			// JSON is written through saveSetting instead.
			projections.remove("created");
			projections.remove("setting");
			
			// A blank password, either null or "", drops db_password from the projections, so a
			// form that leaves the field empty does not send it to update.
			if (server.getDb_password() == null || server.getDb_password().equals("")) {
				projections.remove("db_password");
			}
			
			server.setModified(new Date());
			
			server = serverDAO.update(server.getId(), server, projections);
			
			if (server == null) throw new WebBaseException(HttpStatus.OK, "SERVER_NOT_UPDATED", "sr_company_ws.error.account");
			
			// When the edited server is the one the session's company is assigned to, meaning its
			// id equals getServer_sr_company, the session's server attribute is set to the new
			// hostname. If a concurrent session write raises OptimisticLockingException, the
			// session is invalidated and a RuntimeException is thrown, which makes Spring roll
			// back the transaction.
			if (company != null && server.getId().equals(company.getServer_sr_company())) {
				try {
					session.updateSession("server", server.getHostname());
				} catch (OptimisticLockingException e) {
					logger.warn("Invalidate session cause unable to update session {} attribute {} to {} caused by OptimisticLockingException: ", session.getSession().get().getSession().getId(), "server", server.getHostname(), e.getMessage());
					session.invalidate();
					throw new RuntimeException(e);
				}
			}
			
			// Any status other than the exact string active ends every session tied to this
			// server.
			if (!server.getStatus().equals("active")) {
				logger.debug("Invalidate all server sessions");
				session.invalidateAllServerSessions(server);
			}
			
			logger.info("Server "+server.getId()+" updated by User "+me.getId());
			response.setSuccess(true);
			response.setRoot(server);

		} else {
			
			// new servers start with an empty setting object
			ObjectMapper mapper = new ObjectMapper();
			// The stored text is {}; with no server key in it, getServerSetting later returns the
			// template with no saved values.
			JsonNode jsetting = mapper.createObjectNode();
			server.setSetting(jsetting.toString());
			
			server = serverDAO.insert(server);
			
			if (server == null) throw new WebBaseException(HttpStatus.OK, "SERVER_NOT_INSERTED", "sr_company_ws.error.account");
			
			
			// The same session sync as in the update branch. It only applies if the company
			// already references the newly generated id.
			if (company != null && server.getId().equals(company.getServer_sr_company())) {
				try {
					session.updateSession("server", server.getHostname());
				} catch (OptimisticLockingException e) {
					logger.warn("Invalidate session cause unable to update session {} attribute {} to {} caused by OptimisticLockingException: ", session.getSession().get().getSession().getId(), "server", server.getHostname(), e.getMessage());
					session.invalidate();
					throw new RuntimeException(e);
				}
			}
			
			logger.info("Server "+server.getId()+" inserted by User "+me.getId());
			response.setSuccess(true);
			response.setRoot(server);
			
		}

		return new ResponseEntity<Response>(response, HttpStatus.OK);
	}

	// Deletes by the id in the request body. A non-admin gets back an empty Response, with success
	// never set, and HTTP 200 instead of an exception.
	@DeleteMapping
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object deleteServer(@RequestBody Server server) throws WebBaseException {

		Response res = new Response();

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		
		IAccount me = session.getAccount();
		
		if (!commonUtils.isAdmin(true)) return new ResponseEntity<Response>(res, HttpStatus.OK);
		
		// A false result from delete is reported as UNABLE_TO_DELETE_SERVER.
		if (!serverDAO.delete(server.getId(), server))
				throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_SERVER", "sr_company_ws.error.generic");
		
		logger.info("Server "+server.getId()+" deleted by User "+me.getId());
		res.setSuccess(true);

		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}
	
	// Builds the editable setting tree for one server: the shared server meta_template supplies
	// the fields, and the server's saved values fill them in.
	@GetMapping (
		value = "/setting/{id}"
	)
	public Object getServerSetting(@PathVariable Long id) throws WebBaseException {
		
		Response res = new Response();
		
		ObjectMapper mapper = new ObjectMapper();
		
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
			
		res.setSuccess(true);
		
		if (!commonUtils.isAdmin(true)) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		
		try {
			
			List<String> labels = new ArrayList<String>();
			labels.add("server");
			
			// labels holds one entry, server. It is used both as the label of the template to look
			// up and as the label path passed to findSettingNodes.
			Setting setting = settingDAO.getSetting(labels.get(0), "meta_template");
			
			ArrayNode settingList = JsonNodeFactory.instance.arrayNode(); 
			
			if (setting != null) {
				logger.debug ("Setting template: " + setting.getSetting());
				// Without a template the list stays empty, so the selector below has nothing to
				// pick from.
				settingList.add(setting.getSetting());
			} else {
				logger.warn ("Unable to get base setting for server");
			}
			
			// An unknown id gives null, and the template nodes are then returned without saved
			// values.
			Server server = serverDAO.getServer(id);
			
			JsonNode precSetting = null;
			if (server != null) precSetting = server.getSetting();
			
			
			// Selects from settingList the nodes matching the labels, starting at index 0 of
			// labels.
			ArrayNode children = CommonUtils.findSettingNodes(labels, 0, settingList);
			
			logger.debug ("Setting template selector: " + children);
			
			String label = "server";
			// Saved values live under the server key, the shape saveSetting writes, and
			// fillSettingNodes merges that array into the template nodes.
			if (precSetting != null && precSetting.get(label) != null) {
				ArrayNode vchildren = mapper.convertValue(precSetting.get(label),ArrayNode.class);

				logger.trace ("VChildren: " + vchildren);

				children = CommonUtils.fillSettingNodes(children, vchildren);
			}
			
			logger.trace ("Children: " + children);
			
			res.setRoot(children);
		} catch(Exception e) {
			// Any failure in this block, including JSON conversion, is reported as
			// WRONG_JSON_FORMAT.
			throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting", e.getLocalizedMessage(), e);
		}
		
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}
	
	// Replaces a server's setting with the request body. The list of JsonSettingInstance becomes a
	// JSON array stored as {"server": [...]}, after which its keys are registered under the server
	// label.
	@PostMapping (
		value = "/setting/{id}",
		headers = "Accept=application/json"
	)
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object saveSetting(@PathVariable Long id, @RequestBody List<JsonSettingInstance> setting) throws WebBaseException, JsonProcessingException {
	
		Response res = new Response();

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		
		IAccount me = session.getAccount();
		
		if (!commonUtils.isAdmin(true)) {
			logger.warn("User "+me.getId()+" try to access method not allowed: saveSettingById");
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
		}
		
		ObjectMapper mapper = new ObjectMapper();
		
		// build the new setting from the request body
		ObjectNode current = JsonNodeFactory.instance.objectNode();
		JsonNode jcurrent = mapper.convertValue(setting, JsonNode.class);
		
		// The row is loaded only to carry the new setting into the two-argument update, not the
		// projection form that upsertServer uses.
		Server server = serverDAO.getServer(id);
		
		logger.debug ("Setting: " +  jcurrent.toString());
		
		current.set("server", jcurrent);
		
		// The whole previous setting is overwritten; nothing from it is merged.
		server.setSetting(current.toString());
		
		serverDAO.update(id, server);
		
		// register the setting keys
		
		commonUtils.insertAllKeysFromSetting(jcurrent, "server");

		// The root is the request list itself, not the stored JSON text.
		res.setRoot(setting);
		
		res.setSuccess(true);
		
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}
	
	// Lists companies whose server_sr_company value equals the path id, which means the companies
	// assigned to that server, with paging and projections.
	@GetMapping("/companies/{id}")
	public Object getServersCompanies(@PathVariable Long id,
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections
			) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		if (!commonUtils.isAdmin(true)) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("server_sr_company", id);
			res.setRoot(companyDAO.getCompanies(args, pagination, projections));
			res.setPagination(pagination);
			res.setSuccess(true);
		} catch(BaseException e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_COMPANIES", "sr_company_ws.error.admin", e.getOriginalMessage(), e.getException());
		} catch(Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_COMPANIES", "sr_company_ws.error.admin", e.getLocalizedMessage(), e);
		}

		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}
	
	@GetMapping("/intallkeys/{host1}/{host2}")
	public Object installKeys(@PathVariable("host1") String shost, @PathVariable("host2") String dhost, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections)throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		
		res.setSuccess(true);
		
		if (!commonUtils.isAdmin(true)) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}
	
	// Delegates the search to serverDAO.logs, which returns an object with a root node of entries
	// and a totalCount. The count is copied into the pagination so the client can page through the
	// results.
	@GetMapping("/logs") 
	public Object logs(Pagination pagination , @RequestParam(value = "projections", required = false) List<String> projections
			, @RequestParam(value = "log", required = true) String log 
			, @RequestParam(value = "type", required = false) String type
			, @RequestParam(value = "uuid", required = false) String uuid
			, @RequestParam(value = "serverId", required = false) String serverId
			, @RequestParam(value = "companyId", required = false) String companyId
			) throws Exception{
		Response res = new Response();
		res.setSuccess(false);

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		
		res.setSuccess(true);
		
		if (!commonUtils.isAdmin(true)) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		
		ObjectNode logs = serverDAO.logs(log, type, uuid, serverId, companyId, pagination);
		
		res.setRoot(logs.get("root"));
		pagination.setTotal(logs.get("totalCount").asLong());
		res.setPagination(pagination);
		
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}
	
	// Takes the same filters as logs, but the DAO returns plain text. That text is sent as an
	// attachment named logs- followed by the current time in milliseconds and .txt.
	@GetMapping("/logs/download")
	public Object downloadLogs(Pagination pagination , @RequestParam(value = "projections", required = false) List<String> projections
			, @RequestParam(value = "log", required = true) String log 
			, @RequestParam(value = "type", required = false) String type
			, @RequestParam(value = "uuid", required = false) String uuid
			, @RequestParam(value = "serverId", required = false) String serverId
			, @RequestParam(value = "companyId", required = false) String companyId
			) throws Exception {
		
		String res = "";
		
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		
		if (!commonUtils.isAdmin(true)) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		
		res = serverDAO.downloadLogs(log, type, uuid, serverId, companyId, pagination);
		
		HttpHeaders responseHeaders = new HttpHeaders();
		
		responseHeaders.set("Content-Type", "application/txt; charset=utf-8");
		
		String fileName = "logs-"+(new Date().getTime())+".txt";
		
		responseHeaders.set("Content-Disposition", "attachment; filename=" + fileName);
		
		return new ResponseEntity<>(res, responseHeaders, HttpStatus.OK);
	}

	// Asks the server's host, over ssh as user veldeza, which veldeza packages apt finds. Each
	// package name is mapped to its installed version, or to - when it is not installed. A missing
	// login returns a bare Response with success false instead of throwing, and the result is
	// returned without a ResponseEntity.
	@GetMapping("/{id}/software")
	public Object getSoftwareVersion(@PathVariable Long id) throws Exception {
		
		Response res = new Response();
		res.setSuccess(false);

		if (!session.isLogged()) return res;
		
		res.setSuccess(true);
		
		if (!commonUtils.isAdmin(true)) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		
		Server server = serverDAO.getServer(id);
		
		// ssh is run directly so the stored address is never parsed by a local shell
		String[] commands = {"ssh", "-o", "StrictHostKeyChecking=no", "veldeza@"+server.getIp(), "sudo /usr/bin/apt search veldeza-*|grep '^veldeza'"};
		logger.debug("aptCommand: "+String.join(" ", commands));
        try {
            // The last array element reaches ssh as the remote command, so the pipe to grep runs
            // on the remote host.
            Process runtimeProcess = Runtime.getRuntime().exec(commands);
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream())); 

            String s = null;
            Map<String, String> softwareMap = new HashMap<String, String>();
            // Each stdout line is split on whitespace. For a line such as veldeza-core/stable
            // 1.2.0 all [installed], raw[0] with everything from the slash removed gives
            // veldeza-core, and because raw[3] is [installed], raw[1] 1.2.0 becomes its version. A
            // line with fewer than four fields, or without that marker, maps to -.
            while ((s = stdInput.readLine()) != null) {
            	logger.debug("stdOut: "+s);
                String[] raw = s.split("\\s+");
                String version = (raw.length > 3 && raw[3].equals("[installed]"))?raw[1]:"-";
                // A repeated package name overwrites the earlier entry.
                softwareMap.put(raw[0].replaceAll("\\/.*", ""), version);
            }
            
            String errorTxt = "";
            // stderr is read only after stdout reaches end of stream. Blank lines and lines
            // containing WARNING are ignored; any other line makes the call fail with the
            // collected text.
            while ((s = stdError.readLine()) != null){
            	logger.debug("stdErr: "+s);
            	if (!s.equals("") && !s.contains("WARNING"))
					errorTxt += s+"\n";
            }
            
            if (!errorTxt.equals("")) {
            	throw new Exception(errorTxt);
            }
            
            // waitFor runs after both streams have reached their end.
            runtimeProcess.waitFor();

            res.setRoot(softwareMap);
        } catch (IOException | InterruptedException e) {
			// IO and interrupt failures are rethrown as a plain Exception with the original as
			// cause. The errorTxt Exception above is not caught here and propagates unchanged.
			throw new Exception(e);
        }

		return res;
	}

}
