/*
 * Serves the export endpoints for products and orders, marked deprecated, with each caller
 * addressed by a UUID in the path. Each handler runs a callback through SrApiService.runOnApi with
 * the UUID and the session. That callback checks module permissions, parses the body query
 * parameter as JSON with a fresh Jackson ObjectMapper, and hands the tree and the SrApi to
 * ExportApiService. A failed permission check is answered through buildStringResponse, and
 * processing errors become 500 responses whose text passes through WebCommonUtils.translate.
 */
package com.veldeza.company.ws.api.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.company.ws.api.service.ExportApiService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiException;
import com.veldeza.webcommon.SrApiService;
import com.veldeza.webcommon.WebCommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@RestController
@RequestMapping("/api/export")
public class ExportApiController {
	private static final Logger logger = LoggerFactory.getLogger(ExportApiController.class.getName());

	@Autowired
	private SrApiService srApiService;

	@Autowired
	private SessionManager session;

	/**
	 * Used here only to translate the error text before it is returned.
	 */
	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private ExportApiService exportApiService;
	
	@GetMapping(value = "/product/{uuid}",
			produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	public Object apiExportProduct(
			@PathVariable String uuid,
			@RequestParam(value = "body", required = true) String body
			) throws WebBaseException {
		return srApiService.runOnApi(uuid, null, session, (srApi) -> {
			// Product export needs both pre_sales and export_products, and either missing
			// permission gives the same message.
			if (!srApi.checkPermission(ModuleEnum.pre_sales)) {
				return SroApiUtils.buildStringResponse("operation not permitted");
			}
			if (!srApi.checkPermission(ModuleEnum.export_products)) {
				return SroApiUtils.buildStringResponse("operation not permitted");
			}
			
			// A malformed body makes readTree throw; the generic catch below turns that into a
			// 500.
			ObjectMapper mapper = new ObjectMapper();

			try {

				return exportApiService.exportProducts(mapper.readTree(body), srApi);
			}catch(SrApiException sae) {
				logger.error("error for apiExportProduct: {}", sae.getMessage(), sae);
				return SroApiUtils.buildResponse(sae);
			} catch (Exception e) {
				// The whole composed string, including the exception message, is passed to
				// translate, not only the fixed prefix.
				String ret = commonUtils.translate("error processing request: " + e.getLocalizedMessage());
				return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, ret);
			}

			
		});
	}
	
	@GetMapping(value = "/order/{uuid}", 
			produces = {
					MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8"
					,MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8"
					})
	public Object apiGetOrders(
			@PathVariable String uuid,
			@RequestParam(value = "body", required = true) String body
	) {
		// This outer try also catches failures raised by runOnApi itself, outside the callback.
		try {
			return srApiService.runOnApi(uuid, null, session, (srApi) -> {
				// Order export checks post_sales only, unlike product export.
				if (!srApi.checkPermission(ModuleEnum.post_sales)) {
					return SroApiUtils.buildStringResponse("operation not permitted");
				}

				ObjectMapper mapper = new ObjectMapper();
				try {

					// Any error here, including malformed JSON, is caught just below and not
					// logged, unlike the outer catch.
					return exportApiService.exportOrders(mapper.readTree(body), srApi);

				} catch (Exception e) {
					String ret = commonUtils.translate("error processing request: " + e.getLocalizedMessage());
					return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, ret);
				}
			});
		}catch(Exception ex) {
			// Only this outer path logs before returning the translated 500.
			logger.error("error processing request: {}", ex.getLocalizedMessage(), ex);
			String ret = commonUtils.translate("error processing request: " + ex.getLocalizedMessage());
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, ret);
		}
	}

	

	
}
