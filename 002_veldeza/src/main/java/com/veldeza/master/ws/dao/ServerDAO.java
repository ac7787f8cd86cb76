package com.veldeza.master.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods are read-only by default. Writing methods override this with readOnly = false.
 */
@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class ServerDAO {
	private static final Logger logger = LoggerFactory
			.getLogger(ServerDAO.class.getName());

	@Value("${system.log.ws:/opt/veldeza/log/ws.log}")
	private String systemLogWs;
	@Value("${system.log.core:/opt/veldeza/log/core.log}")
	private String systemLogCore;
	@Value("${system.log.server:203.0.113.10}")
	private String systemLogServer;

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterRWBaseDao dbDao;
	@Autowired
	private AccountDAO accountDAO;
	@Autowired
	private CompanyDAO companyDAO;
	@Autowired
	private WebCommonUtils commonUtils;

	/** 
	a basic update with new values to the server table
	 * @param id the id in the database
	 * @param server the new server object with new values
	 * @return the edited server
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Server update(Long id, Server server) {
		// This fails fast when called inside an outer read-only transaction that REQUIRED would
		// join.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return update(id, server, null);
	}

	/**
	a basic update with new values to the server table with projections 
	 * @param id the id in the database
	 * @param server the new server object with new values
	 * @param projections the list of projections
	 * @return the edited server
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Server update(Long id, Server server, List<String> projections) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			// Checked exceptions are wrapped as unchecked ones, so Spring's default rollback
			// applies.
			return dbDao.updateItem(id, server, Server.class, projections);
		} catch (DataAccessException e) {
			throw new RuntimeException("Unable to update server " + id, e);
		} catch (BaseException e) {
			throw new RuntimeException("Unable to update server " + id, e);
		}
	}

	/**
	 * Delete a server from the database
	 * @param id the id
	 * @param server the server
	 * @return true when the server has been deleted
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public boolean delete(Long id, Server server) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			// The server argument is not used. A failure surfaces as RuntimeException, so the
			// method only ever returns true.
			dbDao.deleteItem(id, Server.class);
			return true;
		} catch (BaseException e) {
			throw new RuntimeException("unable to delete server", e);
		}
	}

	/**
	 * 	Insert a new server in the database
	 * @param server the server to insert
	 * @return inserted server
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Server insert(Server server) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			return dbDao.insertItem(server, Server.class);
		} catch (BaseException e) {
			throw new RuntimeException("unable to insert server", e);
		}
	}

	/**
	 * Get a server
	 * @param id the server id to get
	 * @return get a server
	 */
	public Server getServer(Long id){
		Server server = null;
		try {
			server = this.dbDao.getItem(id, Server.class);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get server " + id, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get server " + id, e);
		}
		return server;
	}

	/**
	 * Get the servers without any projections
	 * @param args Map of string and object
	 * @param pagination information for paging
	 * @return List of server
	 * @throws Exception
	 */
	public List<Server> getServers(MapSqlParameterSource args, Pagination pagination)
			throws Exception {
		return getServers(args, pagination, null);
	}

	/**
	 * Get a resulted list of servers
	 * @param args Map of string and object
	 * @param pagination can be null
	 * @param projections list of projections that are required
	 * @return List of servers
	 * @throws Exception
	 */
	public List<Server> getServers(MapSqlParameterSource args, Pagination pagination, List<String> projections) throws Exception {
		// Pagination is stored on the shared dbDao before getQueryOrder and getQueryLimit read it.
		dbDao.setPagination(pagination);
		
		String query = "SELECT ";
		// The companies and credentials aggregates are always selected because the HAVING search
		// refers to them.
		if(projections != null && !projections.isEmpty()) {
			query += "group_concat(concat(company.name, ' ', company.email)) as companies";
			query += ", group_concat(concat(credential.merchant_id, ' ', credential.email, ' ', credential.url)) as credentials";
			for(String projection : projections) {
				checkProjection(projection);
				switch (projection) {
					default:
						// An unqualified projection such as "hostname" becomes ",
						// server.hostname".
						if(projection.indexOf(".") == -1)
							query += ", server." + projection;
						else
							query += ", " + projection;
						break;
				}
			}
		} else {
			query += " server.*";
			query += ", group_concat(concat(company.name, ' ', company.email)) as companies";
			query += ", group_concat(concat(credential.merchant_id, ' ', credential.email, ' ', credential.url)) as credentials";
		}
		query += " FROM sr_master.server";
		query += " LEFT OUTER JOIN sr_master.company ON server.id = company.server_sr_company";
		query += " LEFT OUTER JOIN sr_master.credential ON company.id = credential.company";

		List<String> params = new ArrayList<>();
		// Keys are concatenated as column names. A null value becomes IS NULL because "= NULL"
		// never matches in SQL.
		for(String key : args.getValues().keySet()){
			if(args.getValues().get(key) == null)
				params.add(key + " IS NULL");
			else
				params.add(key + " = :" + key);
		}
		if(params.size() > 0) query += " WHERE " + String.join(" AND ", params);
		query += " GROUP BY server.id";
		// The search goes in HAVING because companies and credentials exist only after GROUP BY.
		if(pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")){
			args.addValue("search", "%" + pagination.getQuery() + "%");
			query	+= " HAVING CONCAT_WS(' ', hostname, db_url, db_username, companies, credentials) LIKE :search";
		}
		query	+=	dbDao.getQueryOrder(" ORDER BY server.id ASC ");
		query	+=	dbDao.getQueryLimit();
		logger.debug("Server get list QUERY: " + query + " [" + args.getValues() + "]");
		return dbDao.getQueryItems(query, Server.class, args);
	}

	/**
	 * Choose from company servers
	 * @param args Map of string and object
	 * @param pagination information for paging
	 * @param projections list of projection
	 * @return List of matching servers, excluding the one given as "server"
	 */
	public List<Server> chooseCompanyServers(MapSqlParameterSource args, Pagination pagination, List<String> projections) {
		List<Server> servers = null;
		try{
			dbDao.setPagination(pagination);
			String query = "SELECT ";
			if(projections != null && !projections.isEmpty()) {
				projections.forEach(ServerDAO::checkProjection);
				query += String.join(",", projections);
			}
			else
				query += " * ";
			query	+=	" FROM sr_master.server";

			List<String> params = new ArrayList<>();
			for(String key : args.getValues().keySet()){
				// The "server" key excludes that id. Collection values expand into a named IN
				// list.
				if(key.equals("server"))
					params.add("id <> :server");
				else if(args.getValues().get(key) == null)
					params.add(key + " IS NULL");
				else if(args.getValues().get(key) instanceof Collection)
					params.add(key + " in (:" + key + ")");
				else
					params.add(key + " = :" + key);
			}
			query	+=	" WHERE " + String.join(" AND ", params);
			if(pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")){
				args.addValue("search", "%" + pagination.getQuery() + "%");
				// AND is added only when there are conditions before the search.
				if(params.size() > 0) query	+=	" AND ";
				query	+= " CONCAT_WS(' ', hostname, db_url, db_username) LIKE :search";
			}
			query	+=	dbDao.getQueryOrder(" ORDER BY id ASC ");
			query	+=	dbDao.getQueryLimit();

			servers = dbDao.getQueryItems(query, Server.class, args);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get chooseCompanyServers for " + args.getValues() + " pagination:" + pagination + "projectios:" + projections, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get chooseCompanyServers for " + args.getValues() + " pagination:" + pagination + "projectios:" + projections, e);
		}
		return servers;
	}

	/**
	 * returns a list of logs
	 *
	 * @param log        which type of logs should be returned? possible values are :   core and ws
	 * @param type       the logType filter
	 * @param uuid       the uuid of the log entry
	 * @param serverId   show only this server
	 * @param companyId  show only this company
	 * @param pagination start and limit of the result list of logs and filters for search based on a property
	 * @return return a list of logs
	 * @throws Exception something went wrong while reading the logs
	 */
	public ObjectNode logs(String log, String type, String uuid, String serverId, String companyId, Pagination pagination) throws Exception{
		return logs(log, type, uuid, serverId, companyId, pagination, false);
	}

	/**
	 * returns the content of the logs
	 *
	 * @param log        which type of logs should be returned? possible values are :   core and ws
	 * @param type       the logType filter
	 * @param uuid       the uuid of the log entry
	 * @param serverId   show only this server
	 * @param companyId  show only this company
	 * @param pagination start and limit of the result list of logs and filters for search based on a property
	 * @return return a file content
	 * @throws Exception something went wrong while reading the logs
	 */
	public String downloadLogs(String log, String type, String uuid, String serverId, String companyId, Pagination pagination) throws Exception{
		ObjectNode res = logs(log, type, uuid, serverId, companyId, pagination, true);
		// root holds the single download row only when the remote command exited with 0.
		return res.get("root").get(0).get("log").asText();
	}

	/**
	 * returns a list of logs
	 *
	 * @param log        which type of logs should be returned? possible values are :   core and ws
	 * @param type       the logType filter
	 * @param uuid       the uuid of the log entry
	 * @param serverId   show only this server
	 * @param companyId  show only this company
	 * @param pagination start and limit of the result list of logs and filters for search based on a property
	 * @param download   download whole file content or just part
	 * @return return a list or file content
	 * @throws Exception something went wrong while reading the logs
	 */
	public ObjectNode logs(String log, String type, String uuid, String serverId, String companyId, Pagination pagination, boolean download) throws Exception{

		// Null, empty or "ws" selects the ws log. Any other value selects the core log.
		String systemLog = log == null || log.equals("") || log.equals("ws") ? systemLogWs : systemLogCore;
		ObjectNode res = JsonNodeFactory.instance.objectNode();
		ArrayNode logs = JsonNodeFactory.instance.arrayNode();
		// Pages are counted from the end of the file. For example, with start=20 and limit=10,
		// tail -n 30 | head -n 10 yields the 30th to 21st lines from the end.
		Long tailN = pagination.getStart() + pagination.getLimit();
		int headN = pagination.getLimit();
		Long totalCount = 0L;

		String grep = "cat " + systemLog + "|";
		// TRACEINFO lines are dropped unless type is set to something other than "head" and uuid
		// is given. A download with those values lifts both paging limits so the whole match is
		// returned.
		if(type == null || type.equals("") || type.equals("head") || uuid == null){
			grep += "grep -v  \" - TRACEINFO - \" " + systemLog + "|";
		}
		else{
			if(download){
				tailN = 100000000L;
				headN = 100000000;
			}
		}
		if(pagination.getQuery() != null && !pagination.getQuery().equals("")){
			String query = pagination.getQuery();
			// Shell escaping runs before | becomes \|, so the backslash added for the pipe is not
			// doubled.
			query = escapeShellDoubleQuoted(query).replaceAll("\\|", "\\\\|");
			grep += "grep -i \"" + query + "\"|";
		}
		if(serverId != null && !serverId.equals("")){
			serverId = escapeShellDoubleQuoted(serverId).replaceAll("\\|", "\\\\|");
			// The trailing | is the field delimiter in the log line. It keeps S=1 from matching
			// S=12.
			grep += "grep -i \"S=" + serverId + "|\"|";
		}
		if(companyId != null && !companyId.equals("")){
			companyId = escapeShellDoubleQuoted(companyId).replaceAll("\\|", "\\\\|");
			grep += "grep -i \"C=" + companyId + "|\"|";
		}
		// Each filter adds its own grep stage, so all filters must match (AND).
		if(pagination.getFilter().size() > 0){
			for(Filter filter : pagination.getFilter()){
				String value = filter.getValue().toString();
				String ovalue = value;
				value = escapeShellDoubleQuoted(value);
				value = value.replaceAll("\\.", "\\.");

				boolean ignoreCase = true;
				if(filter.getProperty().equals("hostName")){
					value = "\"H=[^|]*" + value + "[^|]*\"";
				}
				else if(filter.getProperty().equals("serverId")){
					value = "\"S=[^|]*" + value + "[^|]*\"";
				}
				else if(filter.getProperty().equals("company")){
					// The SQL literal yields ids joined as C=3\|C=9, which grep treats as
					// alternatives. ovalue is used here because the SQL LIKE needs the unescaped
					// text.
					String query = "select concat('C=',group_concat(id separator '\\\\|C='))  from company where concat_ws(' ', name, email) like :search";
					String regex = dbDao.getNamedJdbcTemplate().queryForString(query, new MapSqlParameterSource("search", "%" + ovalue + "%"));
					value = "\"" + regex + "\"";
				}
				else if(filter.getProperty().equals("account")){
					String query = "select concat('U=',group_concat(id separator '\\\\|U='))  from account where concat_ws(' ', name, email) like :search";
					String regex = dbDao.getNamedJdbcTemplate().queryForString(query, new MapSqlParameterSource("search", "%" + ovalue + "%"));
					value = "\"" + regex + "\"";
				}
				else if(filter.getProperty().equals("sessionId")){
					value = "\"T=[^\\s]*" + value + "[^\\s]*\"";
				}
				else if(filter.getProperty().equals("level")){
					// level and className are matched case-sensitively, unlike the other filters.
					ignoreCase = false;
					value = "\" " + value + "\\s*: \"";
				}
				else if(filter.getProperty().equals("className")){
					ignoreCase = false;
					value = "\"\\[\\s*" + value + "[^]]*\\s*\\]\"";
				}
				else if(filter.getProperty().equals("uuid")){
					ignoreCase = true;
					// A uuid filter selects TRACEINFO lines for type "detail" and ERRORINFO lines
					// otherwise.
					if("detail".equals(type)) value = "\"" + value + " - TRACEINFO - .*\"";
					else value = "\"" + value + " - ERRORINFO - .*\"";
				}
				else if(filter.getProperty().equals("message")){
					ignoreCase = true;
					value = "\" - ERRORINFO-{[^}]\\+} .*" + value + "\"";
				}
				else{
					value = "\"" + value + "\"";
				}
				grep += "grep " + (ignoreCase ? "-i " : "") + value + "|";
			}
		}
		String[] commands = null;
		// The pipeline always ends with tee to a temp file named after the remote shell's PID,
		// then wc -l, then tail and head. This makes the match count the first output line, which
		// the reading loop parses as totalCount. The temp file is removed in the same remote
		// command.
		if(!grep.equals("")){
			// single quotes are closed and reopened so the remote command stays one quoted argument
			commands = new String[]{"sh", "-c", "ssh -o StrictHostKeyChecking=no logreader@" + systemLogServer + " '" + grep.replace("'", "'\\''") + "tee /tmp/$$|wc -l;tail -n " + tailN + " /tmp/$$ |head -n " + headN + "; rm /tmp/$$'"};
		}
		else{
			commands = new String[]{"sh", "-c", "ssh -o StrictHostKeyChecking=no logreader@" + systemLogServer + " 'wc -l " + systemLog + ";tail -n " + tailN + " " + systemLog + "|head -n " + headN +"'"};
		}

		logger.info("logsCommand: " + String.join(" ", commands));

		try {
			java.lang.Process  runtimeProcess = Runtime.getRuntime().exec(commands);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));

			String out = "";
			String s = null;
			int i = 0;
			while ((s = stdInput.readLine()) != null) {
				if(i == 0){
					// the first line is the line count printed by wc
					try{
						totalCount = Long.parseLong(s);
					}
					catch(Exception e){
					}
				}
				else{
					if(!download){
						// The patterns are tried in the order m, m1, m1b, m2. m1's trailing (.*)
						// would also match every line m matches, so m must stay first to capture
						// the XXXINFO tag separately.
						Matcher m = Pattern.compile("(\\w{3}\\s+\\d+ \\d+:\\d+:\\d+) ([^ ]+) (\\d+-\\d+-\\d+ \\d+:\\d+:\\d+,\\d+) (\\w+)\\s*: \\[([^\\]]+)\\] - \\H=([^\\|]+)\\|S=([^\\|]+)\\|C=([^\\|]+)\\|U=([^\\|]+)\\|T=([^\\|]+)\\|R=([^\\|\\s]+) - ([^\\s]+INFO) - (.*)").matcher(s);
						Matcher m1 = Pattern.compile("(\\w{3}\\s+\\d+ \\d+:\\d+:\\d+) ([^ ]+) (\\d+-\\d+-\\d+ \\d+:\\d+:\\d+,\\d+) (\\w+)\\s*: \\[([^\\]]+)\\] - \\H=([^\\|]+)\\|S=([^\\|]+)\\|C=([^\\|]+)\\|U=([^\\|]+)\\|T=([^\\|]+)\\|R=([^\\|\\s]+) - (.*)").matcher(s);
						Matcher m1b = Pattern.compile("(\\w{3}\\s+\\d+ \\d+:\\d+:\\d+) ([^ ]+) (\\d+-\\d+-\\d+ \\d+:\\d+:\\d+,\\d+) (\\w+)\\s*: \\[([^\\]]+)\\] - \\H=([^\\|]+)\\|S=([^\\|]+)\\|C=([^\\|]+)\\|U=([^\\|]+)\\|T=([^\\|\\s]+) - ([^\\s]+INFO) - (.*)").matcher(s);
						Matcher m2 = Pattern.compile("(\\w{3}\\s+\\d+ \\d+:\\d+:\\d+) ([^ ]+)\\s+(.*)").matcher(s);
						ObjectNode row = JsonNodeFactory.instance.objectNode();
						// For example, with totalCount=100 and start=20, the row parsed when logs
						// already holds 2 rows gets 100-2-20+3 = 81.
						row.put("row", totalCount - logs.size() - pagination.getStart() + 3);
						row.put("log", log);
						boolean insert = true;
						if(m.find()){
							row.put("date", m.group(1));
							row.put("logHost", m.group(2));
							row.put("dateHires", m.group(3));
							row.put("level", m.group(4));
							row.put("className", m.group(5).trim());
							row.put("hostName", m.group(6));
							row.put("serverId", m.group(7));
							row.put("companyId", m.group(8));
							row.put("accountId", m.group(9));
							row.put("sessionId", m.group(10));
							row.put("uuid", m.group(11));
							row.put("lineErrorType", m.group(12));
							row.put("message", m.group(13));
						}
						else if(m1.find()){
							row.put("date", m1.group(1));
							row.put("logHost", m1.group(2));
							row.put("dateHires", m1.group(3));
							row.put("level", m1.group(4));
							row.put("className", m1.group(5).trim());
							row.put("hostName", m1.group(6));
							row.put("serverId", m1.group(7));
							row.put("companyId", m1.group(8));
							row.put("accountId", m1.group(9));
							row.put("sessionId", m1.group(10));
							row.put("uuid", m1.group(11));
							row.put("lineErrorType", "LOGINFO");
							row.put("message", m1.group(12));
						}
						else if(m1b.find()){
							row.put("date", m1b.group(1));
							row.put("logHost", m1b.group(2));
							row.put("dateHires", m1b.group(3));
							row.put("level", m1b.group(4));
							row.put("className", m1b.group(5).trim());
							row.put("hostName", m1b.group(6));
							row.put("serverId", m1b.group(7));
							row.put("companyId", m1b.group(8));
							row.put("accountId", m1b.group(9));
							row.put("sessionId", m1b.group(10));
							row.put("uuid", m1b.group(10));
							row.put("lineErrorType", m1b.group(11));
							row.put("message", m1b.group(12));
						}
						else if(m2.find()){
							// Lines starting with "..." take their fields from logs.get(0).
							// Outside detail mode that is the row read just before.
							if(m2.group(3).startsWith("...") && logs != null && logs.size() > 0){
								JsonNode prow = logs.get(0);
								row.put("dateHires", prow.get("dateHires").asText());
								row.put("level", prow.get("level").asText());
								row.put("className", prow.get("className").asText());
								row.put("hostName", prow.get("hostName").asText());
								row.put("serverId", prow.get("serverId").asText());
								row.put("companyId", prow.get("companyId").asText());
								row.put("accountId", prow.get("accountId").asText());
								row.put("uuid", prow.get("uuid").asText());
								row.put("lineErrorType", "LOGINFO");
								row.put("message", m2.group(3));
								row.put("date", m2.group(1));
								row.put("logHost", m2.group(2));
								insert = true;
							}
							else{
								row.put("dateHires", "");
								row.put("level", "");
								row.put("className", "");
								row.put("hostName", "");
								row.put("serverId", "");
								row.put("companyId", "");
								row.put("accountId", "");
								row.put("uuid", "");
								row.put("lineErrorType", "LOGINFO");
								row.put("message", m2.group(3));
								row.put("date", m2.group(1));
								row.put("logHost", m2.group(2));
							}
						}
						else{
							row.put("message", s);
						}
						// Every parsed row triggers one database lookup for each id present.
						// asLong turns a non-numeric id into 0.
						if(row.get("serverId") != null && !row.get("serverId").asText().equals("")){
							Long sid = row.get("serverId").asLong();
							Server server = getServer(sid);
							if(server != null){
								row.put("hostName", server.getHostname());
							}
						}
						if(row.get("companyId") != null && !row.get("companyId").asText().equals("")){
							Company company = companyDAO.getCompany(row.get("companyId").asLong());
							if(company != null){
								row.put("company", company.getName());
								row.put("companyEmail", company.getEmail());
							}
						}
						if(row.get("accountId") != null && !row.get("accountId").asText().equals("")){
							Account account = accountDAO.getAccount(row.get("accountId").asLong());
							if(account != null){
								row.put("account", account.getName() + " " + account.getSurname());
								row.put("accountEmail", account.getEmail());
							}
						}

						// In detail mode rows keep file order. Otherwise each row is put at the
						// front, so the last line read comes first.
						if(insert){
							if(type != null && type.equals("detail")){
								logs.add(row);
							}
							else{
								logs.insert(0, row);
							}
						}
					}
					else{
						out += s + "\n";
					}
				}
				i++;
			}

			String errorTxt = "";
			// stderr is read only after stdout ends. Lines containing "Warning" are ignored. Any
			// other stderr text fails the call with that text as the message.
			while ((s = stdError.readLine()) != null) {
				if(!s.contains("Warning"))
					errorTxt += s + "\n";
			}
			if(!errorTxt.equals("")){
				throw new Exception(errorTxt);
			}
			// The download row is added only when the remote command exits with 0.
			int processComplete = runtimeProcess.waitFor();
			if(processComplete == 0 && download){
				ObjectNode row = JsonNodeFactory.instance.objectNode();
				row.put("log", out);
				logs.add(row);
			}
		} catch (BaseException e) {
		}

		res.set("root", logs);
		res.put("totalCount", totalCount);

		return res;
	}

	/**
	 * Escapes a value for use inside a double-quoted string of the remote shell command
	 * @param value the value to escape
	 * @return the escaped value
	 */
	private static String escapeShellDoubleQuoted(String value) {
		// The backslash must be escaped first. Otherwise the backslashes added for ", $ and `
		// would be doubled again. For example, a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	/**
	 * Checks that a projection is a column name, optionally qualified by its table
	 * @param projection the projection to check
	 */
	private static void checkProjection(String projection) {
		// Projections are concatenated into the SQL text, so only a word, table.word or table.* is
		// accepted. For example, "server.hostname" and "company.*" pass, but "a,b" throws.
		if(projection == null || !projection.matches("\\w+(\\.(\\w+|\\*))?"))
			throw new IllegalArgumentException("Invalid projection: " + projection);
	}

	/**
	 * Picks the demo pool server with the fewest active companies having a valid service,
	 * falling back to the default company server
	 *
	 * @return Id of the chosen server
	 */
	public Long getNextPoolServer() {
		Long serverId = null;
		try{
			String demoServerId = commonUtils.getPropertyValueAsString("global", "veldeza-default-company-server-id");
			// A non-numeric property value throws NumberFormatException, which is not wrapped
			// here.
			serverId = Long.parseLong(demoServerId);

			JsonNode jDemoServerArray = commonUtils.getPropertyValueByKey("global", "veldeza-default-company-server-demo-pool-array");

			if(jDemoServerArray != null){
				// This picks the pool server with the fewest distinct companies that have an
				// active status and a valid service not expired by more than 5 days. The left
				// joins keep servers with no such companies, which count 0 and sort first.
				List<Map<String, Object>> serverData = dbDao.getNamedJdbcTemplate().queryForList(" select server.id as serverId " +
						" from sr_master.server " +
						" left join sr_master.company on company.status = 'active' and company.server_sr_company = server.id " +
						" left join sr_master.company_sr_service on company_sr_service.archived = " + Company_sr_service.ArchivedTypeEnum.valid.getValue() + " and company.id=company_sr_service.company " +
						"   and DATE_ADD(company_sr_service.expiration_date, INTERVAL 5 DAY)>now() " +
						" where server.id in(" + jDemoServerArray.asText("0") + ") "  +
						" group by server.id order by count(distinct company_sr_service.company) limit 1", new MapSqlParameterSource());

				// When the query returns no row, the default server id stays.
				if(serverData.size() > 0 && serverData.get(0).get("serverId") != null){
					serverId = Long.parseLong(serverData.get(0).get("serverId").toString());
				}
			}

		}
		catch(DataAccessException e){
			throw new RuntimeException("Unable to getNextPoolServer", e);
		}
		return  serverId;
	}

	/**
	 * Get a server with an ipAddress which has one of the given roles
	 * @param ip - the ip of the server to get
	 * @param roles the allowed server roles
	 * @return the server from the role with ipAddress
	 */
	public Server getServerByIp(String ip, List<String> roles){
		String query = "SELECT * from sr_master.server where ip = :ip and role in (:roles)";

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("ip", ip);
		// The roles list expands into the IN clause.
		args.addValue("roles", roles);
		logger.trace("Server get list QUERY: {} [{}]", query, args.getValues());

		return dbDao.getQueryItem(query, Server.class, args);
	}
}
