/*
 * Issues per-account upload URLs for Danea catalogs and receives files posted to them. getDaneaUrl
 * stores a random UUID as a "danea" token in the account's tokens JSON and returns
 * /catalog/danea/{companyId}/{uuid}. The POST handler runs inside SrApiService.runOnDanea with
 * that uuid and checks the pre_sales permission. It then checks that the path id matches the
 * context company, finds the catalog by uuid and saves the file through DaneaCatalogService; XML
 * uploads also queue a catalog import request. Every outcome of the upload is returned as plain
 * text with status 200, beginning with "OK" on success.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.veldeza.common.core.CatalogImportBuilder;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.ws.api.controller.SroApiUtils;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiService;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/catalog/danea")
public class DaneaCatalogController extends DaneaCatalogService {
	static final Logger logger = LoggerFactory.getLogger(DaneaCatalogController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonCore webCommonCore;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private CatalogDAO catalogDAO;

	@Autowired
	private AccountDAO accountDAO;

	@Autowired
	private SrApiService srApiService;

	@Autowired
	private DaneaCatalogService daneaCatalogService;

	/**
	 * Immutable value key that compares and hashes on both ids together; the constructor throws
	 * NullPointerException if either id is null.
	 */
	public static final class DaneaCatalogCacheKey {
		private final Long companyId;
		private final Long catalogId;

		public DaneaCatalogCacheKey(Long companyId, Long catalogId) {
			this.companyId = Preconditions.checkNotNull(companyId);
			this.catalogId = Preconditions.checkNotNull(catalogId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(companyId, catalogId);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (this == obj)
				return true;
			if (!(obj instanceof DaneaCatalogCacheKey))
				return false;
			final DaneaCatalogCacheKey other = (DaneaCatalogCacheKey) obj;
			return Objects.equals(this.companyId, other.companyId) && Objects.equals(this.catalogId, other.catalogId);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(DaneaCatalogCacheKey.class)
					.add("companyId", this.companyId)
					.add("catalogId", this.catalogId)
					.toString();
		}
	}

	/**
	 * Either a "file" or a "blob" part is accepted, and "file" wins when both are sent. A missing
	 * pre_sales permission yields a plain text reply instead of an exception.
	 */
	@PostMapping("/{id}/{uuid}")
	public Object daneaReceiveFile(@PathVariable Long id,
			@PathVariable String uuid,
			@RequestParam(value = "file", required = false) MultipartFile ifile,
			@RequestParam(value = "blob", required = false) MultipartFile iblob) throws BaseException {
		
		return srApiService.runOnDanea(uuid, ifile != null ? ifile : iblob, session, srApi -> {
			if (!srApi.checkPermission(ModuleEnum.pre_sales)) {
				return SroApiUtils.buildStringResponse("operation not permitted");
			} else {
				return _daneaReceiveFile(id, uuid, ifile, iblob, srApi);
			}
		});
	
	}
	
	/**
	 * Every exception raised while resolving or saving the file is logged and turned into the
	 * translated DANEA_UPLOADFILE_ERROR text carrying the exception's message.
	 */
	private Object _daneaReceiveFile(@PathVariable Long id,
			@PathVariable String uuid,
			@RequestParam(value = "file", required = false) MultipartFile ifile,
			@RequestParam(value = "blob", required = false) MultipartFile iblob,
			SrApi srApi) throws BaseException {
		
		ResponseEntity<String> res = null;
		String out = "";
		try {
			MultipartFile file = null;
			if (ifile != null) {
				file = ifile;
			} else if (iblob != null) {
				file = iblob;
			} else {
				// A missing file becomes the generic Exception handled by the second catch below,
				// so it also reaches the caller as translated text.
				throw new Exception("Missing input file with name 'file' or 'blob'");
			}

			Company company = srApi.getContextData().getCompany();
			out = daneaSaveFile(id, uuid, file, company);

		} catch (BaseException e) {
			Map<String, Object> args = new HashMap<>();
			args.put("message", e.getOriginalMessage());
			out = this.commonUtils.translate("DANEA_UPLOADFILE_ERROR", "sr_company_ws.error.catalog", args);
			logger.error("error daneaReceiveFile for {} {}", new Object[] { id, uuid, e });
		} catch (Exception e) {
			Map<String, Object> args = new HashMap<>();
			args.put("message", e.getLocalizedMessage());
			out = this.commonUtils.translate("DANEA_UPLOADFILE_ERROR", "sr_company_ws.error.catalog", args);
			logger.error("error daneaReceiveFile for {} {}", new Object[] { id, uuid, e });
		}

		// Any output not starting with "OK", including translated refusals returned by
		// daneaSaveFile such as a wrong company id, gets a reference and a timestamp appended.
		if (res == null && !out.startsWith("OK")) {
			logger.warn(out);

			// Keeps the text after the last "R=" up to the first "|" of the logging context
			// identifier, e.g. "x|R=ab12|y" gives "ab12".
			String hash = MDC.get("IDENTIFIER").toString().replaceAll(".*R=", "").replaceAll("\\|.*", "");
			// The date pattern is itself translatable, falling back to "yyyy-MM-dd HH:mm:ss.SSS".
			String dateFormatString = this.commonUtils.translate("DATE_FORMAT_STRING",
					"sr_company_ws.errors", (Map<String, Object>) null, "yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

			out += "\n\n" + this.commonUtils.translate("Error Rif.", "sr_company_client") + ": " + hash;
			out += "\n" + this.commonUtils.translate("Error Date", "sr_company_client") + ": "
					+ dateFormat.format(new Date());
		}
		return res != null ? res : new ResponseEntity<String>(out, HttpStatus.OK);
	}

	/**
	 * Adapts the multipart upload to the DaneaUpload interface by delegation; each
	 * createNewInputStream call asks the multipart file for a new stream.
	 */
	public DaneaUpload build(MultipartFile multiPartFile) {
		return new DaneaUpload() {
			@Override
			public String getOriginalFilename() {
				return multiPartFile.getOriginalFilename();
			}

			@Override
			public InputStream createNewInputStream() throws IOException {
				return multiPartFile.getInputStream();
			}

			@Override
			public void transferTo(File dest) throws IllegalStateException, IOException {
				multiPartFile.transferTo(dest);
			}
		};
	}

	private String daneaSaveFile(Long id, String uuid, MultipartFile file, Company company)
			throws WebBaseException {

		// A mismatch between the path id and the company in the API context is returned as
		// translated text, not thrown.
		if (company.getId().longValue() != id.longValue()) {
			return this.commonUtils.translate("DANEA_CATALOG_WRONG_COMPANY_ID", "sr_company_ws.error.catalog");
		}

		// The uuid from the URL both selects the catalog and, through runOnDanea, the API context;
		// an unknown uuid gives a DANEA_CATALOG_NOT_FOUND message.
		Catalog catalog = this.catalogDAO.getDaneaCatalog(uuid);

		if (catalog == null) {
			return this.commonUtils.translate("DANEA_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
		}

		try {
			// The content type is checked first, so "IMAGE/png" is saved as an image whatever its
			// name. Only otherwise does an "xml" extension in any case, e.g. "cat.XML", select a
			// catalog save; anything else is rejected.
			if (file.getContentType().matches("(?i)^image.*")) {
				this.daneaCatalogService.saveImage(build(file), catalog, company);
				return "OK";
			} else if (FilenameUtils.getExtension(file.getOriginalFilename()).equalsIgnoreCase("xml")) {
				this.daneaCatalogService.saveDaneaCatalog(build(file), company, catalog);

				// A failure to queue the import does not fail the upload: a WARN admin email is
				// sent and the reply still starts with "OK".
				try {
					CatalogImportBuilder catalogImportBuilder = CatalogImportBuilder
							.createForCatalog(company, catalog.getId())
							.withNoCache()
							.priority(1000);
					this.webCommonCore.createRunRequest(catalogImportBuilder);
				} catch (Exception e) {
					String message = "Unable to insert Import Request for Catalog " + catalog.getId() + ": "
							+ e.getLocalizedMessage();
					this.commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}

				// After a line break, the XML reply carries the image send URL that the service
				// builds for this company and catalog.
				return "OK" + "\n" + "ImageSendURL=" + this.daneaCatalogService.getImageSendUrl(company, catalog);
			} else {
				return commonUtils.translate("Unsupported file type: only XML and Images are allowed",
						"sr_company_ws.error.catalog");
			}
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught here; the "first danea import must be with mode
			// Full" case is logged as a warning, and everything else as an error.
			if (e.getMessage() != null && e.getMessage().contains("The first danea import must be with mode Full")) {
				logger.warn("error while receiving danea catalog for id {} an company {}",
						new Object[] { id, company.getId(), e });
			} else {
				logger.error("error while receiving danea catalog for id {} an company {}",
						new Object[] { id, company.getId(), e });
			}
			Map<String, Object> args = new HashMap<>();
			// A NullPointerException gets fixed text. Other exceptions join the messages of their
			// causal chain, so A wrapping B gives "A caused by B".
			if (e instanceof NullPointerException) {
				args.put("message", "null pointer exception");
			} else {
				String message = Throwables.getCausalChain(e).stream()
						.map(Throwable::getLocalizedMessage)
						.collect(Collectors.joining(" caused by "));
				args.put("message", message);
			}
			return this.commonUtils.translate("DANEA_UPLOADFILE_ERROR", "sr_company_ws.error.catalog", args);
		}
	}

	/**
	 * Needs a logged-in session with the pre_sales permission, and reloads the account so the
	 * token list is appended to the stored copy.
	 */
	@GetMapping
	public Object getDaneaUrl() throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}

		UUID uuid = UUID.randomUUID();

		IAccount _me = session.getAccount();
		Account me = accountDAO.getAccount(_me.getId());

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode tokens = (ObjectNode) me.getTokens();
		// Missing tokens or a missing "values" array are created, while existing entries are kept,
		// so each call adds one more token.
		if (tokens == null) {
			tokens = mapper.createObjectNode();
		}
		ArrayNode values = (ArrayNode) tokens.get("values");
		if (values == null) {
			values = mapper.createArrayNode();
			tokens.set("values", values);
		}

		ObjectNode token = mapper.createObjectNode();
		token.set("token", mapper.convertValue(uuid, JsonNode.class));
		token.set("context", mapper.convertValue("danea", JsonNode.class));
		// "expired" starts as JSON null for the new token.
		token.set("expired", token.nullNode());
		values.add(token);

		me.setTokens(tokens.toString());
		me.setModified(new Date());

		// Only the modified and tokens columns are written by the account update.
		List<String> projections = new ArrayList<String>();
		projections.add("modified");
		projections.add("tokens");

		accountDAO.update(me.getId(), me, projections);

		Map<String, Object> data = new HashMap<>();
		Company company = session.getCompany();
		// The URL matches the POST mapping path, using the session's company id and the new uuid,
		// which is also returned separately as "key".
		data.put("catalog-url", "/catalog/danea/" + company.getId() + "/" + uuid);
		data.put("key", uuid);

		Response<Map<String, Object>> res = new Response<Map<String, Object>>();

		res.setRoot(data);
		res.setSuccess(true);

		return new ResponseEntity<>(res, HttpStatus.OK);
	}
}
