/*
 * Holds a Session and a Server, both fixed at construction and never null, and renders them
 * together as one string for logging.
 */
package com.veldeza.master.ws.account;

import com.google.common.base.Preconditions;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Session;

public class SessionDto {
	private final Session session;
	private final Server server;
	
	public SessionDto(final Session session, final Server server) {
		super();
		// checkNotNull throws NullPointerException on a null argument, so neither getter can
		// return null.
		this.session = Preconditions.checkNotNull(session);
		this.server = Preconditions.checkNotNull(server);
	}

	public Server getServer() {
		return server;
	}

	public Session getSession() {
		return session;
	}
	
	@Override
	public String toString() {
		// The output has the form "server:[id,hostname,ip],session[id,session_id,account]", with
		// no colon after session.
		return new StringBuilder().append("server:[")
				.append(this.server.getId()).append(",")
				.append(this.server.getHostname()).append(",")
				.append(this.server.getIp()).append("],")
				.append("session[").append(this.session.getId()).append(",")
				.append(this.session.getSession_id()).append(",")
				.append(this.session.getAccount()).append("]").toString();
	}
}
