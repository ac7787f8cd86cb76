package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.core.CatalogImportBuilder;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Catalog_category;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.service.CatalogService;
import com.veldeza.company.ws.view.CatalogView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.supplier.b2bhub.B2bhubCatalogStructure;
import com.veldeza.supplier.b2bhub.B2bhubDriver;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/catalog")
public class CatalogController {

	@Autowired			private SessionManager session;
	@Autowired			private WebCommonUtils commonUtils;
	@Autowired			private WebCommonCore webCommonCore;
	@Autowired			private CatalogDAO catalogDAO;
	@Autowired			private ProductDAO productDAO;
	@Autowired			private CatalogService catalogService;
	
	@Deprecated
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;


	/**
	 * <pre>
	 * delete the category linked to the catalog
	 * if the category is linked to some product the category will not be delete
	 * if category with id categoryToDelete not exists a 200 wil be returned
	 * 
	 * DELETE /catalog/{catalogId}/categories/{categoryIdToDelete}</br>
	 * </pre>
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@DeleteMapping(value = { "/{catalogId}/categories/{categoryId}" })
	public Object deleteCategories(@PathVariable("catalogId") Long catalogId, @PathVariable("categoryId") Long categoryIdToDelete) throws WebBaseException {

		// Every endpoint checks login before permissions and reports failures with HTTP 200, with
		// the error code in the body.
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		try {
			Catalog_category catalogCategory = catalogDAO.getCategory(categoryIdToDelete);
			
			// A category that does not exist counts as already deleted and returns success.
			if (catalogCategory == null) {
				Response res = new Response();
				res.setSuccess(true);
				return new ResponseEntity(res, HttpStatus.OK);
			}
			// A category that exists under another catalog is refused, so a caller cannot delete
			// categories outside the catalog in the path.
			if(!catalogCategory.getCatalog().equals(catalogId)) {
				throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", "catalog category with id "+ categoryIdToDelete + " not linked to catalog " + catalogId);
			}

			// Categories still used by at least one product are kept. Products must be relinked
			// first.
			Long productLinkedToCategoryToDelete = productDAO.countProductLinkedToCategory(catalogCategory);

			if (productLinkedToCategoryToDelete > 0l) {
				throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", "catalog category with id " + categoryIdToDelete + " is linked to some product. Unable to delete it");
			}

			boolean success = catalogDAO.deleteCategoryById(categoryIdToDelete);

			if (!success) {
				throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", "Unable to delete catalog category with id " + categoryIdToDelete);
			}

			Response res = new Response();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);

		} catch (BaseException be) {
			// Failures from the DAO calls are rewrapped with the same error code. Inside a
			// transaction that rolls back on any exception, nothing is left half deleted.
			throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", be);
		}
	}

	/**
	 * <pre>
	 * GET /catalog/{id}/brands </br>
	 * 
	 * return a list of brands linked to catalog
	 * </pre>
	 * 
	 * @param id
	 * @param pagination
	 * @param projections
	 * @return
	 * @throws WebBaseException
	 */
	@GetMapping(value = { "/{id}/brands" })
	public Object getBrands(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response res = new Response<>();
		res.setSuccess(false);

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		res.setSuccess(true);
		// Pagination is passed to the DAO and then echoed back, so the response carries the same
		// object the query used.
		res.setRoot(catalogDAO.getBrands(id, pagination, projections));
		res.setPagination(pagination);

		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * PUT /catalog/{id}/disable
	 * 
	 * Disable a catalog.
	 * 
	 * @param id
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping(value = { "/{id}/disable" })
	public Object disable(@PathVariable Long id) throws WebBaseException {
		Response res = null;

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		// Disabling needs pre_sales and also admin rights, while activating needs admin rights
		// only for a disabled catalog.
		if (!commonUtils.isAdmin()) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Catalog catalog = companyBaseDAO.getItem(id, Catalog.class);
		if (catalog == null) throw new BaseException("CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", "Catalog " + id + " not found", id);

		// Disabling an already disabled catalog is a no-op that still reports success, and it is
		// not written again.
		if (catalog.getStatus().equals("disabled")) {
			res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		}

		catalog.setStatus("disabled");
		catalog.setModified(new Date());
		// Only status and modified are written, so other fields of the loaded catalog are left
		// untouched.
		companyBaseDAO.updateItem(catalog, new String[] { "status", "modified" });
		res = new Response<Void>();
		res.setSuccess(true);
		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * PUT /catalog/{id}/activate
	 * 
	 * Activate a catalog.
	 * 
	 * @param id
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping(value = { "/{id}/activate" })
	public Object activate(@PathVariable Long id) throws WebBaseException {
		Response res = null;

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Catalog catalog = companyBaseDAO.getItem(id, Catalog.class);
		if (catalog == null) throw new BaseException("CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", "Catalog " + id + " not found", id);

		// An already active catalog returns early, so no new import run request is queued.
		if (catalog.getStatus().equals("active")) {
			res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		}
		
		// Only admins may reactivate a disabled catalog. Catalogs in any other non-active status
		// can be activated with pre_sales.
		if(catalog.getStatus().equals("disabled")) {
			if(!commonUtils.isAdmin()) {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		}
		
		
		catalogDAO.updateCatalogAsActive(catalog.getId());
		
		Company company = session.getCompany();
		IAccount me = session.getAccount();

		// Activation always queues a full import that bypasses the cache, at priority 1000,
		// attributed to the current account.
		CatalogImportBuilder catalogImportBuilder = CatalogImportBuilder.createForCatalog(company, catalog.getId())
				.withNoCache()
				.withForceFullUpdate()
				.priority(1000)
				.idAccount(me.getId());
		
		// The created run request is not returned here, unlike PUT /catalog, which puts it in the
		// response root.
		webCommonCore.createRunRequest(catalogImportBuilder);
		res = new Response<Void>();
		res.setSuccess(true);
		return new ResponseEntity(res, HttpStatus.OK);
	}
	
	
	
	
	
	
	/**
	 * PUT /catalog/{id}/changeToB2Bhubcustom
	 * 
	 * Migrate a B2B Hub catalog to the B2B Hub custom template
	 * 
	 * @param id
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping(value = { "/{id}/changeToB2Bhubcustom" })
	public Object catalogImport(@PathVariable Long id) throws WebBaseException {
		
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.isAdmin()) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		
		CatalogView catalog = catalogDAO.getCatalog(id, null);
		
		// catalog_template -> B2B Hub catalog code
		Map<Long, String> mapToNewCodice = new HashMap<>();
		mapToNewCodice.put(695L, "B2BHUB_SPECIAL_ITA");
		mapToNewCodice.put(714L, "B2BHUB_TECH_ITA");
		mapToNewCodice.put(733L, "B2BHUB_REVERSE_ITA");
		mapToNewCodice.put(781L, "B2BHUB_FASHION_LISCIO_ITA");
		mapToNewCodice.put(784L, "B2BHUB_FASHION_VARIANTI_ITA");
		mapToNewCodice.put(838L, "B2BHUB_SEXXXY_LISCIO_ITA");
		mapToNewCodice.put(871L, "B2BHUB_ECOMMERCE_ITA");
		
		
		Long catalog_template_to_migrate = null;
		
		// Template 4 only migrates when its catalog-url names the ecommerce archive, and then it
		// is treated as template 871, which maps to B2BHUB_ECOMMERCE_ITA. Other templates must be
		// keys of the map, or the request is refused.
		if (catalog.getCatalog_template().equals(4L)) {
			// only catalogs whose URL points to the B2B Hub ecommerce archive can be migrated
			if (catalog.getSetting().path("catalog-url").asText("").indexOf("_all_b2bhub_per_ecommerce_ita.zip")<0) {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
			catalog_template_to_migrate = 871l;
		}
		else if(mapToNewCodice.keySet().contains(catalog.getCatalog_template())){
			catalog_template_to_migrate = catalog.getCatalog_template();
		}
		else {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		
		ObjectMapper om = new ObjectMapper();
		
		// Defaults used when no structure matches the catalog code: an empty catalog code and an
		// empty prefix list.
		ObjectNode setting = om.createObjectNode();
		
		setting.put("b2bhub_catalog", "");
		setting.putArray("b2bhub_sku_prefix");
		
		if (mapToNewCodice.containsKey(catalog_template_to_migrate)) {
			String codiceCatalog = mapToNewCodice.get(catalog_template_to_migrate);
			// Keeps every B2B Hub structure whose catalog equals the mapped code. Each match adds
			// its SKU prefix, so two matches give two prefixes.
			List<B2bhubCatalogStructure> listCatalogStructure = new B2bhubDriver()
						.getB2bhubCatalogStructure()
						.stream()
						.filter(cs1 -> cs1.getCatalog().equals(codiceCatalog))
						.collect(Collectors.toList());
			if (listCatalogStructure.size()>0) {
				setting.put("b2bhub_catalog", codiceCatalog);
				// Same node created by putArray above, so prefixes are appended into the saved
				// setting.
				ArrayNode arrayNode = (ArrayNode) setting.path("b2bhub_sku_prefix");
				for (B2bhubCatalogStructure cs : listCatalogStructure) {
					arrayNode.add(cs.getSkuPrefix());
				}
			}
		}
		
		try {
			Catalog catalogToUpdate = new Catalog();
			catalogToUpdate.setId(catalog.getId());
			// The definition is reset to "{}" and only the listed columns are written, so other
			// catalog fields keep their stored values.
			catalogToUpdate.setCatalog_template(841L);
			// code custom import
			catalogToUpdate.setCode("B2BHUB_CUSTOM");
			catalogToUpdate.setSetting(om.writeValueAsString(setting));
			catalogToUpdate.setDefinition("{}");
			catalogToUpdate.setModified(new Date());
			catalogDAO.update(catalogToUpdate, Arrays.asList("catalog_template","code","setting", "modified", "definition"));
			
			Response<Catalog> res = new Response<>();
			res.setSuccess(true);
			// Reloaded after the update so the response shows the stored, migrated catalog.
			res.setRoot(catalogDAO.getCatalog(id, null));

			return new ResponseEntity(res, HttpStatus.OK);
			
		}catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "COMPANY_CATALOG_UPDATE_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
	}	
	
	
	

	/**
	 * PUT /catalog
	 * 
	 * Activate a catalog and create the related import request.
	 * 
	 * @param _catalog
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping
	public Object catalogImport(@RequestBody Catalog _catalog) throws WebBaseException {
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		if (_catalog.getId() != null) {
			Catalog existing = companyBaseDAO.getItem(_catalog.getId(), Catalog.class);
			// Same rule as activate: only admins may reactivate a disabled catalog. A catalog with
			// no id or an unknown id skips this check.
			if (existing != null && "disabled".equals(existing.getStatus()) && !commonUtils.isAdmin()) {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		}

		try {
			Company company = session.getCompany();
			IAccount me = session.getAccount();
			
			// The catalog is marked active before the import request is created. If creation then
			// fails, the error is reported but the status is not reverted here.
			catalogDAO.updateCatalogAsActive(_catalog.getId());
			
			CatalogImportBuilder catalogImportBuilder = CatalogImportBuilder.createForCatalog(company, _catalog.getId()).withNoCache().withForceFullUpdate().priority(1000).idAccount(me.getId());
			
			Optional<Run_request> importRequest = webCommonCore.createRunRequest(catalogImportBuilder);
					
			Response<Run_request> res = new Response<Run_request>();
			res.setSuccess(true);
			// An empty Optional is returned as a null root with success true.
			res.setRoot(importRequest.orElse(null));
			return new ResponseEntity(res, HttpStatus.OK);
		}
		catch (Exception e) {
			// the message may carry a serialized error (object_key, object_context, object_data)
			String message = e.getLocalizedMessage();
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				// When the message is not JSON this throws, and the outer catch turns it into a
				// CATALOG_INSERT_IMPORT_REQUEST_ERROR that carries the raw message and the
				// original exception.
				JsonNode exception = mapper.readValue(message, JsonNode.class);

				if (exception != null) {
					HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {
					});

					// Placeholders in the key are rewritten into braces, so "CATALOG_NOT_FOUND"
					// stays as is but a key like "ERR_field_X" becomes "ERR{_field_}X"; context
					// and data come from the parsed message.
					BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);

					throw new WebBaseException(HttpStatus.OK, be);
				} else {
					throw new WebBaseException(HttpStatus.OK, "CATALOG_INSERT_IMPORT_REQUEST_ERROR", "sr_company_ws.error.catalog", message, e);
				}
			}catch (WebBaseException e1) {
				throw e1;
			} 
			catch (Exception e1) {
				throw new WebBaseException(HttpStatus.OK, "CATALOG_INSERT_IMPORT_REQUEST_ERROR", "sr_company_ws.error.catalog", message, e);
			}
		}
	}

	/**
	 * INSERT /update a catalog
	 * 
	 * POST /catalog
	 * 
	 * 
	 * @return
	 * @throws WebBaseException 
	 */
	@PostMapping
	public Object upsertCatalog(@RequestBody Catalog catalog, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		Catalog cat = catalogService.upsertCatalog(catalog,projections);
		// A null result from the service is treated as a failure and surfaces as an unchecked
		// exception, not as a WebBaseException.
		if(cat == null) {
			throw new RuntimeException("Unable to upsert catalog");
		}
		
		Response<Catalog> res = new Response<Catalog>();
		res.setSuccess(true);
		res.setRoot(cat);
		return new ResponseEntity(res, HttpStatus.OK);		
	}

}
