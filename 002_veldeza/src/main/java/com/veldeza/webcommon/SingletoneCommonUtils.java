/*
 * Serves the global JSON setting row and maps or validates timezone names, using expiring caches
 * to limit database reads. init must run after injection, because it builds the memoized setting
 * supplier and the two Guava loading caches that every public getter uses. Timezone mapping looks
 * names up in a form array inside the cached global setting. Timezone validation runs a CONVERT_TZ
 * query on the read-only master DAO. Both caches publish statistics to Prometheus when a registry
 * bean is present.
 */
package com.veldeza.webcommon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.master.ws.dao.SettingDAO;

import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SingletoneCommonUtils {
	private static final Logger logger = LoggerFactory.getLogger(SingletoneCommonUtils.class);



	@Autowired
	private SettingDAO settingDAO;

	@Autowired
	@Qualifier("sr_master_baseDao_ro")

	private MasterBaseDao masterBaseDAO_ro;

	/**
	 * The placeholder and the field initializer both default to 60; zero or a negative value
	 * disables memoization, so every getGlobalConf reads the database.
	 */
	@Value("${global.setting.cache.duration.sec:60}")
	private int globalSettingCacheDurationSeconds = 60;

	private Supplier<JsonNode> globalSettingSupplier;

	@Autowired(required = false)
	private PrometheusMeterRegistry registry;

	/**
	 * No Java initializer, so the value comes only from the placeholder default of 60; Guava
	 * rejects a negative duration when init builds the cache.
	 */
	@Value("${timezone.mapping.cache.duration.sec:60}")
	private int timezoneMappingCacheDurationSeconds;

	private LoadingCache<String, String> cacheTimezoneMapping;

	@Value("${timezone.check.cache.duration.sec:60}")
	private int timezoneCheckCacheDurationSeconds;

	private LoadingCache<String, Boolean> cacheCheckTimezone;


	@PostConstruct
	public void init() {
		if (globalSettingCacheDurationSeconds <= 0) {
			globalSettingSupplier = this::_getGlobalConf;
		} else {
			// The setting is reloaded at most once per window; for 60 seconds, changes made in the
			// database become visible within about a minute.
			globalSettingSupplier = Suppliers.memoizeWithExpiration(this::_getGlobalConf, globalSettingCacheDurationSeconds, TimeUnit.SECONDS);
		}

		// recordStats is required for GuavaCacheMetrics to report hit and miss counts.
		cacheTimezoneMapping = CacheBuilder.newBuilder().expireAfterWrite(timezoneMappingCacheDurationSeconds, TimeUnit.SECONDS).recordStats()
				.build(CacheLoader.from(this::_mapTimezone));

		// The registry is optional (required = false), so metrics are registered only when such a
		// bean exists.
		if (registry != null) {
			GuavaCacheMetrics.monitor(registry, cacheTimezoneMapping, "SingletoneCommonUtils.cacheTimezonMapping");
		}


		cacheCheckTimezone = CacheBuilder.newBuilder().expireAfterWrite(timezoneCheckCacheDurationSeconds, TimeUnit.SECONDS).recordStats()
				.build(CacheLoader.from(this::_checkTimezone));

		if (registry != null) {
			GuavaCacheMetrics.monitor(registry, cacheCheckTimezone, "SingletoneCommonUtils.cacheCheckTimezone");
		}

	}
	
	private JsonNode _getGlobalConf() {
		Setting setting = settingDAO.getSetting("global_setting", "veldeza");
		// A missing row yields an empty object node, so key lookups on it find nothing instead of
		// failing on null.
		if (setting == null) {
			return JsonNodeFactory.instance.objectNode();
		}
		return setting.getSetting();
	}


	public JsonNode getGlobalConf() {
		return globalSettingSupplier.get();
	}

	
	
	/**
	 * Guava caches reject null keys, so the timezone must be non-null; a name with no mapping is
	 * cached unchanged for the whole expiry window.
	 */
	public String mapTimezone(String timezone) {
		try {
			return cacheTimezoneMapping.get(timezone);
		}catch (ExecutionException ee) {
			logger.error("error while mapping timezone {}", timezone, ee);
			return timezone;
		}
	}

	/**
	 * Returns the mapping of the first entry whose label equals the timezone ignoring case,
	 * skipping entries with an empty mapping; for example, label CET with mapping Europe/Rome
	 * turns CET into Europe/Rome.
	 */
	private String _mapTimezone(String timezone) {
		if (timezone == null) {
			return null;
		}
		try {
			JsonNode globalSetting = globalSettingSupplier.get();
			// A missing or non-array key makes the cast or the loop throw, which the catch turns
			// into returning the input unchanged.
			ArrayNode columns = (ArrayNode) CommonUtils.getPropertyValueByKey(globalSetting, "veldeza-defaults-timezone-mapping-form");
			for (JsonNode column : columns) {
				if (column.get("label").asText().equalsIgnoreCase(timezone)) {
					String map = column.get("value").get("veldeza-defaults-timezone-mapping").asText();
					if (Strings.isNullOrEmpty(map)) {
						continue;
					}
					return map;
				}
			}
			logger.warn("Not found mapping timezone for {}", timezone);
			return timezone;
		} catch (Exception e) {
			logger.error("error while mapping timezone {}", timezone, e);
			return timezone;
		}
	}

	/**
	 * False results, including those from query errors, are cached for the expiry window like
	 * valid ones.
	 */
	public boolean checkTimezone(String timezone) {
		try {
			return cacheCheckTimezone.get(timezone);
		}catch (ExecutionException ee) {
			logger.error("error while checkTimezone {}", timezone, ee);
			return false;
		}
	}

	/**
	 * CONVERT_TZ yields NULL for an unrecognized zone name, so a non-null result marks the name
	 * valid; calling this public method directly bypasses the cache.
	 */
	public boolean _checkTimezone(String timezone) {
		if (Strings.isNullOrEmpty(timezone)) {
			return false;
		}
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("tz", timezone);
			if (masterBaseDAO_ro.getNamedJdbcTemplate().queryForString("SELECT CONVERT_TZ('1980-06-18', :tz, 'UTC')", args) == null) {
				return false;
			}
			return true;
		} catch (RuntimeException e) {
			logger.error("error while _checkTimezone {}", timezone, e);
			return false;
		}
	}

	public SmtpConfig getGlobalSmtpConfiguration() {
		JsonNode value = getGlobaldNodeByKey("smtp");
		SmtpConfig smtp = new SmtpConfig();
		smtp.initFromGlobalSetting(value);
		return smtp;
	}

	/**
	 * Reads through the memoized supplier, so the node may be up to one cache window old.
	 */
	public JsonNode getGlobaldNodeByKey(String label) {
		JsonNode node = getGlobalConf();
		return CommonUtils.getNodeByKey(node, label);
	}

}
