/*
 * Exposes admin-only endpoints for browsing marketplaces, their channels and their category trees.
 * It also reads, edits, backs up, restores and persists the categories under one category root.
 * Every handler first calls checkIsIAdmin, which requires a logged-in session with an admin
 * account, and then delegates the work to Channel_categoryService. Any exception from the service
 * becomes a WebBaseException with an endpoint-specific code and the original as cause. Failures of
 * the admin check propagate unchanged, because that call sits outside each try block.
 */
package com.veldeza.master.ws.controller;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_root.ChannelCategoryBackup;
import com.veldeza.common.model.db.master.Channel_category_root.ChannelCategoryDownloaded;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.ws.service.Channel_categoryService;
import com.veldeza.company.ws.service.Channel_categoryService.ChannelCategoryTree;
import com.veldeza.company.ws.service.Channel_categoryService.ChannelView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Channel_categoryController {

	@Value("${default.start}")
	private Long defaultStart;
	@Value("${default.limit}")
	private Integer defaultLimit;

	@Autowired
	private SessionManager session;
	/**
	 * Passed, together with the session, to the service when a downloaded copy is created; no
	 * other handler here uses it.
	 */
	@Autowired private WebCommonCore webCommonCore;
	@Autowired
	private Channel_categoryService channel_categoryService;

	/**
	 * The Pagination argument is bound from request parameters and echoed back unchanged in the
	 * response. The service call takes no arguments, so the list is not paged here.
	 */
	@GetMapping(value = "/channel_category/available_marketplaces", headers = "Accept=application/json")
	public ResponseEntity<Response<List<Marketplace>>> getAvailableMarketplaces(Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) {

		// Called before the try, so its USER_NOT_LOGGED or OPERATION_NOT_PERMITTED error reaches
		// the client as is, instead of being replaced by UNABLE_TO_GET_AVAILABLECHANNELS.
		checkIsIAdmin();

		try {
			List<Marketplace> marketplaces = channel_categoryService.getAvailableMarketplaces();
			Response<List<Marketplace>> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(marketplaces);
			res.setPagination(pagination);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_AVAILABLECHANNELS",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Lists the channels of one marketplace as ChannelView items. Unlike the marketplace list,
	 * this response sets no pagination.
	 */
	@GetMapping(value = "/channel_category/marketplace/{marketplace_id}/channels", headers = "Accept=application/json")
	public ResponseEntity<Response<List<ChannelView>>> getAvailableChannels(@PathVariable Long marketplace_id) {

		checkIsIAdmin();

		try {
			List<ChannelView> marketplaces = channel_categoryService.getAvailableChannels(marketplace_id);
			Response<List<ChannelView>> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(marketplaces);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_AVAILABLECHANNELS",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Lists the category trees of the channel given in the path, using the same error code as the
	 * two lookups above.
	 */
	@GetMapping(value = "/channel_category/channel/{channel_id}/trees", headers = "Accept=application/json")
	public ResponseEntity<Response<List<ChannelCategoryTree>>> getAvailableTrees(@PathVariable Long channel_id) {

		checkIsIAdmin();

		try {
			List<ChannelCategoryTree> marketplaces = channel_categoryService
					.getAvailableTrees(channel_id);
			Response<List<ChannelCategoryTree>> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(marketplaces);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_AVAILABLECHANNELS",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Returns the current categories under one category root.
	 */
	@GetMapping(value = "/channel_category/categoryRoot/{category_root_id}/categories", headers = "Accept=application/json")
	public ResponseEntity<Response<List<Channel_category>>> getCategoriesByCategoryRootId(@PathVariable Long category_root_id) {

		checkIsIAdmin();

		try {
			List<Channel_category> marketplaces = channel_categoryService
					.getCategoriesByCategoryRootId(category_root_id);
			Response<List<Channel_category>> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(marketplaces);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_AVAILABLECHANNELS",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Hands the whole submitted list to the service for that root and answers with success only.
	 * The stored result is not echoed back, so a client reads it with the GET above.
	 */
	@PostMapping(value = "/channel_category/categoryRoot/{category_root_id}/categories", headers = "Accept=application/json")
	public ResponseEntity<Response<List<Channel_category>>> updateCategoriesByCategoryRootId(@PathVariable Long category_root_id, @RequestBody List<Channel_category> channel_categories) {

		checkIsIAdmin();

		try {
			channel_categoryService.updateCategoriesByCategoryRootId(category_root_id, channel_categories);
			Response<List<Channel_category>> res = new Response<>();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_AVAILABLECHANNELS",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Reads the backup kept for a root. Unlike the lookups, failures here report
	 * UNABLE_TO_GET_CATEGORIES_BACKUP.
	 */
	@GetMapping(value = "/channel_category/categoryRoot/{category_root_id}/categoriesBackup", headers = "Accept=application/json")
	public ResponseEntity<Response<ChannelCategoryBackup>> getCategoriesBackupByCategoryRootId(@PathVariable Long category_root_id) {

		checkIsIAdmin();

		try {
			Response<ChannelCategoryBackup> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(channel_categoryService
					.getCategoriesBackupByCategoryRootId(category_root_id));
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATEGORIES_BACKUP",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Asks the service to take a backup of the root's categories. The response carries only the
	 * success flag and no root.
	 */
	@PostMapping(value = "/channel_category/categoryRoot/{category_root_id}/categoriesBackup/create", headers = "Accept=application/json")
	public ResponseEntity<Response<Void>> createCategoriesBackupByCategoryRootId(@PathVariable Long category_root_id) {

		checkIsIAdmin();

		try {
			Response<Void> res = new Response<>();
			channel_categoryService.createCategoriesBackupByCategoryRootId(category_root_id);
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATEGORIES_BACKUP",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Restores the root's categories from the backup. Whatever the service throws, for example
	 * when no backup exists, reaches the client as UNABLE_TO_GET_CATEGORIES_BACKUP.
	 */
	@PostMapping(value = "/channel_category/categoryRoot/{category_root_id}/categoriesBackup/restore", headers = "Accept=application/json")
	public ResponseEntity<Response<Void>> restoreCategoriesBackupByCategoryRootId(@PathVariable Long category_root_id) {

		checkIsIAdmin();

		try {
			Response<Void> res = new Response<>();
			channel_categoryService.restoreCategoriesBackupByCategoryRootId(category_root_id);
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATEGORIES_BACKUP",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Reads the downloaded copy for a root, with its own error code
	 * UNABLE_TO_GET_CATEGORIES_DOWNLOADED.
	 */
	@GetMapping(value = "/channel_category/categoryRoot/{category_root_id}/categoriesDownloaded", headers = "Accept=application/json")
	public ResponseEntity<Response<ChannelCategoryDownloaded>> getCategoriesDownloadedByCategoryRootId(@PathVariable Long category_root_id) {

		checkIsIAdmin();

		try {
			Response<ChannelCategoryDownloaded> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(channel_categoryService
					.getCategoriesDownloadedByCategoryRootId(category_root_id));
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATEGORIES_DOWNLOADED",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	@PostMapping(value = "/channel_category/categoryRoot/{category_root_id}/categoriesDownloaded/create", headers = "Accept=application/json")
	public ResponseEntity<Response<Void>> createCategoriesDownloadedByCategoryRootId(@PathVariable Long category_root_id) {

		checkIsIAdmin();

		try {
			Response<Void> res = new Response<>();
			// Unlike every other handler, this one passes the session and WebCommonCore to the
			// service along with the root id. Its failures reuse the backup error code.
			channel_categoryService.createCategoriesDownloadedByChannelCategoryRootId(category_root_id,session,webCommonCore);
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATEGORIES_BACKUP",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Applies the submitted list to the downloaded copy, in the same way the live categories are
	 * updated above. The response again carries success only.
	 */
	@PostMapping(value = "/channel_category/categoryRoot/{category_root_id}/categoriesDownloaded", headers = "Accept=application/json")
	public ResponseEntity<Response<List<Channel_category>>> updateCategoriesDownloadedByCategoryRootId(@PathVariable Long category_root_id, @RequestBody List<Channel_category> channel_categories) {

		checkIsIAdmin();

		try {
			channel_categoryService.updateCategoriesDownloadedByCategoryRootId(category_root_id, channel_categories);
			Response<List<Channel_category>> res = new Response<>();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_AVAILABLECHANNELS",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Takes no body, so the data persisted comes from the service side for that root rather than
	 * from this request.
	 */
	@PostMapping(value = "/channel_category/categoryRoot/{category_root_id}/categoriesDownloaded/persist", headers = "Accept=application/json")
	public ResponseEntity<Response<Void>> persistCategoriesDownloadedByCategoryRootId(@PathVariable Long category_root_id) {

		checkIsIAdmin();

		try {
			Response<Void> res = new Response<>();
			channel_categoryService.persistCategoriesDownloadedByCategoryRootId(category_root_id);
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATEGORIES_BACKUP",
					"sr_company_ws.error.category", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Checks login before touching the account, so getAccount is only reached for a logged
	 * session. Admin rights are tested with the static WebCommonUtils.isAdmin on that account. The
	 * two failures use different message keys: error.generic when not logged in, error.account
	 * when not an admin.
	 */
	private void checkIsIAdmin() {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED",
					"sr_company_ws.error.generic");
		}

		if (!WebCommonUtils.isAdmin(session.getAccount())) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
					"sr_company_ws.error.account");
		}
	}

}
