/*
 * Handles company suppliers in cases that involve more than one of them: export options, SKU
 * prefix uniqueness and copying billing settings. Supplier definitions are arrays of setting nodes
 * with key, value and nested children. Keys are built from the supplier's setting code, so each
 * supplier's keys carry their own prefix. Values are matched across suppliers on the key part
 * after that prefix. settingCode reads the master supplier to find the code its keys use.
 * collectValues and copyValues walk the node tree recursively, and copyValues changes the nodes in
 * place before the caller saves.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.enums.SettingSupplierEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.master.Supplier;
import com.veldeza.common.model.json.CompanySupplierExtraInfo;
import com.veldeza.company.ws.dao.Company_supplierDAO;
import com.veldeza.master.ws.dao.SupplierDAO;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SystemBundleSupplier;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;

/**
 * Rules on the company's suppliers that span more than one of them, and what a supplier offers
 * for an order export.
 */
@Service
public class SupplierService {

	private static final Logger logger = LoggerFactory.getLogger(SupplierService.class.getName());

	@Autowired
	private Company_supplierDAO companySupplierDAO;
	@Autowired
	private SupplierDAO supplierDAO;

	/**
	 * Export options of a company supplier: its shippers and shipper choices. With reload the
	 * shippers are read again from the supplier (settings, when given, replace the stored
	 * definition for that call) and saved.
	 */
	public Map<String, Object> getSupplierExportOptions(Long id, String supplierCode, String settings, Boolean reload) throws Exception {
		Company_supplier companySupplier = companySupplierDAO.getSupplier(id);
		if (companySupplier == null) {
			throw new BaseException("COMPANY_SUPPLIER_NOT_FOUND", "sr_company_ws.error.supplier", "Company supplier " + id + " not found");
		}
		// Without reload, the stored extra info is returned as it is and the supplier driver is
		// never called.
		if (Boolean.TRUE.equals(reload)) {
			if (StringUtils.isNotBlank(settings)) {
				// Only the in-memory copy gets the settings, and only for the driver call below.
				companySupplier.setDefinition(settings);
			}
			Supplier supplier = supplierDAO.getSupplier(companySupplier.getSupplier());
			// A non-blank supplierCode picks the driver; otherwise the master supplier's code
			// does.
			String code = StringUtils.defaultIfBlank(supplierCode, supplier.getCode());
			SystemBundleSupplier bundle = new SystemBundleSupplier(companySupplier, supplier);
			SupplierDriver.getInstance(code, bundle).retrieveShippers();
			// Saves only when the driver flagged the extra info as changed.
			if (Boolean.TRUE.equals(bundle.getCompanySupplierExtraInfoModified())) {
				// Reads the row again so that only the new extra info is saved, not the definition
				// replaced for this call.
				Company_supplier stored = companySupplierDAO.getSupplier(id);
				stored.extraInfoAsPOJO(bundle.getCompanySupplier().extraInfoAsPOJO());
				stored.setModified(new Date());
				companySupplierDAO.update(id, stored);
				companySupplier = stored;
			}
		}
		CompanySupplierExtraInfo extraInfo = companySupplier.extraInfoAsPOJO();
		Map<String, Object> ret = new HashMap<>();
		ret.put("shippers", extraInfo.getShippers());
		ret.put("supplier_options", extraInfo.getSupplierOptions());
		return ret;
	}

	/**
	 * Refuses SKU prefixes (comma separated) already used by another of the company's suppliers.
	 */
	public void checkSkuPrefixesDuplication(String code, Long id, JsonNode setting) throws WebBaseException {
		Set<String> prefixes = skuPrefixes(code, setting);
		if (prefixes.isEmpty()) {
			return;
		}
		// Checks every company supplier, with no pagination.
		for (Company_supplier other : companySupplierDAO.getSuppliers(new MapSqlParameterSource(), Pagination.buildWithPaginationNotEnabled())) {
			// Skips the supplier being saved; a null id matches no other supplier, so a new one is
			// checked against all of them.
			if (other.getId().equals(id)) {
				continue;
			}
			// Each other supplier's prefixes come from its own keys, built from its own setting
			// code.
			for (String prefix : skuPrefixes(settingCode(other), other.getDefinition())) {
				if (prefixes.contains(prefix)) {
					// Reported as an error while the HTTP status stays OK, with the prefix and
					// supplier name as message arguments.
					throw new WebBaseException(HttpStatus.OK, "COMPANY_SUPPLIER_DUPLICATED_SKU_PREFIX", "sr_company_ws.error.supplier",
							"SKU prefix " + prefix + " already used by supplier " + other.getName(), null, new Object[] { prefix, other.getName() });
				}
			}
		}
	}

	private static Set<String> skuPrefixes(String code, JsonNode setting) {
		JsonNode entry = CommonUtils.searchSettingForEntity(setting,
				SettingSupplierEnum.buildPropertyKey(code, SettingSectionEnum.GENERAL, SettingPropertyEnum.SKU_PREFIX));
		String value = entry != null ? entry.path("value").asText("") : "";
		// Splits on commas, trims, drops empty items and lower-cases, so " AB, cd ,,ab" gives {ab,
		// cd} and the comparison ignores case.
		return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).map(String::toLowerCase).collect(Collectors.toSet());
	}

	/**
	 * Copies the billing section of the source supplier into the company's other suppliers: mode
	 * "all" overwrites every value, any other mode fills only empty ones.
	 */
	public void copyBillingData(Long source, String mode) {
		Company_supplier sourceSupplier = companySupplierDAO.getSupplier(source);
		if (sourceSupplier == null) {
			throw new BaseException("COMPANY_SUPPLIER_NOT_FOUND", "sr_company_ws.error.supplier", "Company supplier " + source + " not found");
		}
		// The source's values are gathered under its own prefix and then matched against each
		// target's prefix on the same key suffix.
		String sourcePrefix = billingPrefix(settingCode(sourceSupplier));
		Map<String, String> values = new HashMap<>();
		collectValues(sourceSupplier.getDefinition(), sourcePrefix, values);
		// Only "all", in any case, overwrites; any other mode, null included, fills only empty
		// values.
		boolean overwrite = "all".equalsIgnoreCase(mode);
		List<Company_supplier> suppliers = companySupplierDAO.getSuppliers(new MapSqlParameterSource(), Pagination.buildWithPaginationNotEnabled());
		for (Company_supplier target : suppliers) {
			// Skips the source itself and suppliers with no definition.
			if (target.getId().equals(source) || target.getDefinition() == null) {
				continue;
			}
			// copyValues changes the definition tree in place; the supplier is saved only when
			// something changed.
			if (copyValues(target.getDefinition(), billingPrefix(settingCode(target)), values, overwrite)) {
				// Writes the changed tree back as text, since the definition is stored as a
				// string.
				target.setDefinition(target.getDefinition().toString());
				target.setModified(new Date());
				companySupplierDAO.update(target.getId(), target);
				logger.info("Billing data of supplier {} copied to supplier {}", source, target.getId());
			}
		}
	}

	/**
	 * The supplier code that names the keys of a company supplier's settings: a custom supplier's
	 * own code is the one its user gave, its keys carry the code of the supplier (custom).
	 */
	private String settingCode(Company_supplier companySupplier) {
		Supplier supplier = supplierDAO.getSupplier(companySupplier.getSupplier());
		// Falls back to the company supplier's own code when no master supplier is found.
		return supplier != null ? supplier.getCode() : companySupplier.getCode();
	}

	private static String billingPrefix(String code) {
		// Gives "<base prefix>-<code in lower case>-<billing field prefix>-", so key matching
		// depends on the lower-cased code.
		return SettingSupplierEnum.getBaseType().getBasePrefix() + "-" + code.toLowerCase() + "-" + SettingSectionEnum.BILLING.getFieldPrefix() + "-";
	}

	private static void collectValues(JsonNode node, String prefix, Map<String, String> values) {
		if (node == null || !node.isArray()) {
			return;
		}
		for (JsonNode child : node) {
			String key = child.path("key").asText("");
			// Stores the key without the prefix, so "<prefix of A>iban" becomes "iban" and can
			// match "<prefix of B>iban". When the same suffix appears twice, the later node wins.
			if (key.startsWith(prefix) && child.has("value")) {
				values.put(key.substring(prefix.length()), child.get("value").asText());
			}
			// Recurses into children; a missing or non-array children node ends that branch.
			collectValues(child.get("children"), prefix, values);
		}
	}

	private static boolean copyValues(JsonNode node, String prefix, Map<String, String> values, boolean overwrite) {
		boolean changed = false;
		if (node == null || !node.isArray()) {
			return false;
		}
		for (JsonNode child : node) {
			String key = child.path("key").asText("");
			// The isObject check makes the cast to ObjectNode below possible.
			if (key.startsWith(prefix) && child.isObject()) {
				String value = values.get(key.substring(prefix.length()));
				// A suffix the source lacks is left alone; without overwrite, only a missing or
				// empty value is filled.
				if (value != null && (overwrite || child.path("value").asText("").isEmpty())) {
					((ObjectNode) child).put("value", value);
					changed = true;
				}
			}
			// The recursion runs on every child whatever changed so far, and a change found in any
			// nested level makes the result true.
			changed |= copyValues(child.get("children"), prefix, values, overwrite);
		}
		return changed;
	}
}
