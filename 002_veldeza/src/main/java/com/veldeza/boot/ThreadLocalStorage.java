package com.veldeza.boot;

import com.veldeza.common.company.datasource.CompanyServer;
import com.veldeza.common.model.db.master.Server;

/**
 * The company server and the session server bound to the current request's thread.
 */
public class ThreadLocalStorage {

	private static final ThreadLocal<CompanyServer> companyServer = new ThreadLocal<>();
	private static final ThreadLocal<Server> sessionServer = new ThreadLocal<>();

	public static CompanyServer getCompanyServer() {
		return companyServer.get();
	}

	/**
	 * Null removes the entry, so a pooled thread does not keep the previous request's server.
	 */
	public static void setCompanyServer(CompanyServer server) {
		if (server == null) {
			companyServer.remove();
		} else {
			companyServer.set(server);
		}
	}

	/**
	 * The id of the session server, or null when none is bound.
	 */
	public static Long getSessionServer() {
		Server server = sessionServer.get();
		return server == null ? null : server.getId();
	}

	/**
	 * Package-private: SessionDatasource needs the whole Server, public callers only get its id.
	 */
	static Server getSessionServerData() {
		return sessionServer.get();
	}

	public static void setSessionServer(Server server) {
		if (server == null) {
			sessionServer.remove();
		} else {
			sessionServer.set(server);
		}
	}
}
