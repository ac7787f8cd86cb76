/*
 * Handles API requests on products. Reads, whether from a v1 body or from v2 parameters turned
 * into one, are streamed by ExportApiService. Writes go through saveProducts, which runs in a
 * single company transaction. It checks each item's property names, converts the item into a DTO
 * by reflection, validates it and matches it by catalog and sku. Products are saved and their
 * listings updated only when every item passed; otherwise the reply is a 400 that lists every
 * error found.
 */
package com.veldeza.company.ws.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.annotation.DtoValidationContext;
import com.veldeza.common.annotation.DtoValidatorEngine;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.api.dto.SroApiGetProductParams;
import com.veldeza.company.ws.api.dto.SroApiProductDTO;
import com.veldeza.webcommon.SrApi;
import com.veldeza.ws.core.WebCommonCore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Products through the public API: export (read) and creation or update of products identified by
 * catalog and sku. A write body is one product object or an array of them, with the
 * SroApiProductDTO properties; every product is checked before any is saved.
 */
@Service
public class ProductApiService {

	/**
	 * Converts JSON values to the DTO field types and v2 parameters to trees.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private ExportApiService exportApiService;

	@Autowired
	private WebCommonCore webCommonCore;

	/**
	 * The company database DAO used for validation and for sku lookups.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	/**
	 * The export body of v1: streamed into the response, null once written.
	 */
	public Object apiGetProduct(JsonNode jbody, SrApi srApi) throws WebBaseException {
		return exportApiService.exportProducts(jbody, srApi);
	}

	/**
	 * v2 parameters carry the same snake_case keys as the v1 body.
	 */
	public Object apiGetProduct(SroApiGetProductParams params, SrApi srApi) throws WebBaseException {
		// Parameter property names become the snake_case keys the export reads.
		return exportApiService.exportProducts(mapper.valueToTree(params), srApi);
	}

	/**
	 * Rolls back on any exception, so a failure while saving leaves none of the products written.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public SroApiResult apiPostProducts(JsonNode jbody, SrApi srApi) {
		return saveProducts(jbody, srApi, true);
	}

	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public SroApiResult apiPatchProducts(JsonNode jbody, SrApi srApi) {
		return saveProducts(jbody, srApi, false);
	}

	/**
	 * Creation takes the allowed fields and needs a catalog/sku pair not in use; update takes
	 * catalog and sku of an existing product plus updatable fields, and changes only the fields
	 * sent. Any error gives 400 with all messages and saves nothing; otherwise the saved products
	 * (id, catalog, sku) are returned and their listings updated.
	 */
	private SroApiResult saveProducts(JsonNode jbody, SrApi srApi, boolean create) {
		Company company = srApi.getContextData().getCompany();
		// A single object counts as a list of one; a null body yields no items and a 400 response.
		List<JsonNode> items = new ArrayList<>();
		if (jbody != null && jbody.isArray()) {
			jbody.forEach(items::add);
		} else if (jbody != null) {
			items.add(jbody);
		}
		if (items.isEmpty()) {
			return SroApiResult.error(HttpStatus.BAD_REQUEST, "no products in request");
		}
		// The same DTO is checked with creation rules or update rules, depending on the call.
		DtoValidatorEngine validator = new DtoValidatorEngine(companyBaseDAO,
				create ? DtoValidationContext.creation() : DtoValidationContext.update());
		List<String> errors = new ArrayList<>();
		List<Product> products = new ArrayList<>();
		// Each catalog and sku pair is kept as a two-element list, so that equal pairs within one
		// request compare as equal.
		Set<List<Object>> seenKeys = new HashSet<>();
		for (int i = 0; i < items.size(); i++) {
			JsonNode item = items.get(i);
			// Items are numbered from 0 in the order they appear in the body.
			String prefix = "product " + i + ": ";
			if (!item.isObject()) {
				errors.add(prefix + "must be an object");
				continue;
			}
			List<String> itemErrors = new ArrayList<>();
			item.fieldNames().forEachRemaining(name -> {
				if (SroApiProductDTO._isFieldForbidden(name)) {
					itemErrors.add(prefix + "field " + name + " is forbidden");
				} else if (create ? !SroApiProductDTO._isFieldAllowed(name)
						: !(SroApiProductDTO._isFieldUpdatable(name) || "catalog".equals(name) || "sku".equals(name))) {
					itemErrors.add(prefix + "field " + name + " is not allowed");
				}
			});
			// An item with bad property names is not converted or validated, so each item reports
			// only its first kind of error.
			if (!itemErrors.isEmpty()) {
				errors.addAll(itemErrors);
				continue;
			}
			SroApiProductDTO dto;
			try {
				dto = toDto(item);
			} catch (IllegalArgumentException e) {
				errors.add(prefix + e.getMessage());
				continue;
			}
			// Validator messages are prefixed with the item index and the field, e.g. "product 2:
			// price1: ...".
			validator.validate(dto).forEach((field, messages) -> messages.forEach(m -> itemErrors.add(prefix + field + ": " + m)));
			if (!itemErrors.isEmpty()) {
				errors.addAll(itemErrors);
				continue;
			}
			Product product = findProduct(company, dto.getCatalog(), dto.getSku());
			if (create && product != null) {
				errors.add(prefix + "sku " + dto.getSku() + " already exists in catalog " + dto.getCatalog());
			} else if (create && !seenKeys.add(Arrays.asList(dto.getCatalog(), dto.getSku()))) {
				errors.add(prefix + "sku " + dto.getSku() + " is repeated in catalog " + dto.getCatalog());
			} else if (!create && product == null) {
				errors.add(prefix + "sku " + dto.getSku() + " not found in catalog " + dto.getCatalog());
			} else {
				if (create) {
					// Catalog and sku are set here, because applyFields copies only the updatable
					// fields.
					product = new Product();
					product.setCatalog(dto.getCatalog());
					product.setSku(dto.getSku());
				}
				applyFields(dto, product);
				products.add(product);
			}
		}
		// Products are saved only when every item has passed, so one bad item blocks the whole
		// batch.
		if (!errors.isEmpty()) {
			return SroApiResult.error(HttpStatus.BAD_REQUEST, errors);
		}

		List<Map<String, Object>> saved = new ArrayList<>();
		for (Product product : products) {
			webCommonCore.saveProduct(company, product);
			// The reply lists id, catalog and sku for each product, in request order, with the id
			// read after the save.
			Map<String, Object> res = new LinkedHashMap<>();
			res.put("id", product.getId());
			res.put("catalog", product.getCatalog());
			res.put("sku", product.getSku());
			saved.add(res);
		}
		// Listings are updated in one call for all saved products.
		webCommonCore.updateProductListings(company, products);
		return SroApiResult.success(saved);
	}

	private Product findProduct(Company company, Long catalog, String sku) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("catalog", catalog);
		args.addValue("sku", sku);
		// The schema name comes from the company; catalog and sku are bound as parameters.
		return companyBaseDAO.getQueryItem("select * from " + company.getDb_sr_company() + ".product where catalog = :catalog and sku = :sku",
				Product.class, args);
	}

	/**
	 * Each property sent fills its DTO field (an Optional for all but catalog and sku).
	 */
	private SroApiProductDTO toDto(JsonNode item) {
		SroApiProductDTO dto = new SroApiProductDTO();
		item.fields().forEachRemaining(e -> {
			try {
				// The JSON key is used directly as the DTO field name; an unknown key becomes a
				// "not allowed" error.
				Field field = SroApiProductDTO.class.getDeclaredField(e.getKey());
				field.setAccessible(true);
				if (field.getType() == Optional.class) {
					// Optional fields are converted to their type argument, e.g. Optional<Double>
					// to Double.
					Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
					// An explicit JSON null becomes an empty Optional, which applyFields skips in
					// the same way as a missing key.
					field.set(dto, Optional.ofNullable(e.getValue().isNull() ? null : mapper.convertValue(e.getValue(), type)));
				} else {
					field.set(dto, e.getValue().isNull() ? null : mapper.convertValue(e.getValue(), field.getType()));
				}
			} catch (NoSuchFieldException | IllegalAccessException ex) {
				throw new IllegalArgumentException("field " + e.getKey() + " is not allowed", ex);
			} catch (IllegalArgumentException ex) {
				// convertValue signals type mismatches with IllegalArgumentException, which is
				// reported as a wrong value.
				throw new IllegalArgumentException("wrong value for " + e.getKey() + ": " + ex.getMessage(), ex);
			}
		});
		return dto;
	}

	/**
	 * Copies the updatable fields present in the DTO through the Product setters; JSON values go
	 * to the String setters as JSON text.
	 */
	private void applyFields(SroApiProductDTO dto, Product product) {
		for (String name : SroApiProductDTO._getUpdatablefields()) {
			try {
				Field field = SroApiProductDTO.class.getDeclaredField(name);
				field.setAccessible(true);
				Optional<?> value = (Optional<?>) field.get(dto);
				// A null field means the key was not sent, and an empty one means it was sent as
				// null; in both cases the product keeps its current value.
				if (value == null || value.isEmpty()) {
					continue;
				}
				Object v = value.get();
				Method setter = findSetter(name);
				// JsonNode values are handed to the setter as their JSON text.
				setter.invoke(product, v instanceof JsonNode json ? json.toString() : v);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to set product field " + name, e);
			}
		}
	}

	private static Method findSetter(String name) throws NoSuchMethodException {
		String setterName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
		// getMethods also lists inherited public setters; the first one with that name and one
		// parameter is taken.
		for (Method m : Product.class.getMethods()) {
			if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
				return m;
			}
		}
		throw new NoSuchMethodException(setterName);
	}
}
