package com.veldeza.marketplace;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-run data handed to the marketplace drivers: the async session state kept between polls,
 * the exchange file locations and the run options.
 */
public class SystemBundle {

	private static final Logger logger = LoggerFactory.getLogger(SystemBundle.class);

	/**
	 * Exchange file location; strings default to empty and port to 0 (protocol default).
	 */
	public static class URIData {
		private String protocol = "";
		private String username = "";
		private String password = "";
		private String server = "";
		private Integer port = 0;
		private String path = "";
		private String name = "";

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getServer() {
			return server;
		}

		public void setServer(String server) {
			this.server = server;
		}

		public Integer getPort() {
			return port;
		}

		public void setPort(Integer port) {
			this.port = port;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return protocol + "://" + server + (port == 0 ? "" : ":" + port) + path;
		}
	}

	/**
	 * local is where the driver stores the file, remote is the address the marketplace reads it
	 * from.
	 */
	public static class ExchangeFile {
		/**
		 * Both are final and built here, so callers fill them through the getters rather than
		 * replace them.
		 */
		private final URIData local = new URIData();
		private final URIData remote = new URIData();

		public URIData getLocal() {
			return local;
		}

		public URIData getRemote() {
			return remote;
		}
	}

	/**
	 * Empty means no async session is in progress: the launcher keeps polling while it is not.
	 */
	private String asyncSessionData = "";
	/**
	 * The flags start false, not null, unless a setter is passed null; exchangeFile is final like
	 * the URIData inside it.
	 */
	private Boolean supportsPartialResults = false;
	private final ExchangeFile exchangeFile = new ExchangeFile();
	private Boolean orderDownloadByDateCreated = false;
	private Boolean createAttributePlaceholder = false;

	public String getAsyncSessionData() {
		return asyncSessionData;
	}

	public void setAsyncSessionData(String asyncSessionData) {
		this.asyncSessionData = asyncSessionData;
	}

	/**
	 * Never returns null: unparsable data is logged and yields an empty object.
	 */
	public JSONObject getAsyncSessionDataAsJSONObject() {
		// Broken session text is logged before the fallback; the returned object is parsed anew,
		// so changes to it do not reach asyncSessionData.
		try {
			return new JSONObject(getAsyncSessionData());
		} catch (JSONException e) {
			logger.error("error while getting async session data as json: {}", getAsyncSessionData(), e);
			return new JSONObject();
		}
	}

	/**
	 * A new manager over the current session string; write it back with setAsyncSessionData.
	 */
	public AsyncSessionDataManager getAsyncSessionDataManager() {
		// Each call builds a fresh manager from the current string.
		return new AsyncSessionDataManager(asyncSessionData);
	}

	public Boolean getSupportsPartialResults() {
		return supportsPartialResults;
	}

	public void setSupportsPartialResults(Boolean supportsPartialResults) {
		this.supportsPartialResults = supportsPartialResults;
	}

	public ExchangeFile getExchangeFile() {
		return exchangeFile;
	}

	public Boolean getOrderDownloadByDateCreated() {
		return orderDownloadByDateCreated;
	}

	public void setOrderDownloadByDateCreated(Boolean orderDownloadByDateCreated) {
		this.orderDownloadByDateCreated = orderDownloadByDateCreated;
	}

	public Boolean getCreateAttributePlaceholder() {
		return createAttributePlaceholder;
	}

	public void setCreateAttributePlaceholder(Boolean createAttributePlaceholder) {
		this.createAttributePlaceholder = createAttributePlaceholder;
	}

}
