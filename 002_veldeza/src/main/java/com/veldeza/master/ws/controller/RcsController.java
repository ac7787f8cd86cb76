/*
 * Serves GET /rcs/logs/{catalogId}, which loads a catalog's setting, passes it to RcsUtils to
 * resolve the RCS catalog info, and returns the logs for that info's request id. A missing catalog
 * or missing RCS info gives an empty list instead of an error, with a warning logged.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.rcs.RcsUtils;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.view.CatalogView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rcs")
public class RcsController
{
	private static final Logger logger = LoggerFactory.getLogger(RcsController.class);

	@Autowired
	CatalogDAO catalogDAO;

	@GetMapping(path = { "/logs/{catalogId}" })
	public Object getRcsLogsForCatalog(@PathVariable("catalogId") long catalogId)
			throws WebBaseException
	{
		// Only the "setting" field is requested, since the setting is all that getCatalogInfo
		// needs.
		CatalogView catalogSetting = catalogDAO.getCatalog(catalogId, List.of("setting"));
		if (catalogSetting == null)
		{
			logger.warn("Catalog with id {} not found, returning empty results", catalogId);
			// An unknown id gets the same empty response as a catalog with no RCS info; only the
			// warning in the log tells the two apart.
			return List.of();
		}
		ObjectNode setting = catalogSetting.getSetting();
		RcsUtils.CatalogInfo catalogInfo = RcsUtils.getCatalogInfo(catalogId, setting);
		if (catalogInfo == null)
		{
			logger.warn("No catalog info found on RCS system for SR catalog with id {}, returning empty results", catalogId);
			return List.of();
		}
		// The RCS request id, not the catalog id, selects which logs are returned.
		return RcsUtils.getLogs(catalogInfo.rcsRequestId());
	}
}
