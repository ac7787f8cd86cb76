/*
 * Reads and writes partner links in the master schema, and pushes the chosen link into the
 * per-company databases. PartnerTargetEnum supplies the link table, the entity table it joins and
 * the row class, so each method first resolves the target name with valueOf. getReference turns an
 * entity code into its id and throws when the code is unknown. updatePartners reads the company's
 * registration partner, looks up that partner's link to the entity and writes the link id, or
 * null, into the matching company table. updatePartnersAll repeats this for each company whose
 * registration partner is linked to the entity. The pagination state on the shared master DAO is
 * set before each paged query.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.enums.PartnerTargetEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Entity_partner;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.PartnerDAO;
import com.veldeza.master.ws.dto.Entity_partnerDto;
import com.veldeza.master.ws.dto.PartnerDto;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;

/**
 * Partners and their links to entities (PartnerTargetEnum, e.g. suppliers by code). A company
 * registered through a partner refers, in each company entity of that code, to the partner's
 * link (extra_info.supplier_partner_ref).
 */
@Service
public class PartnerService {

	private static final Logger logger = LoggerFactory.getLogger(PartnerService.class.getName());
	/**
	 * Unknown properties are ignored, so row fields that the DTOs lack do not make convertValue
	 * fail.
	 */
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Autowired
	private SessionManager session;
	@Autowired
	private PartnerDAO partnerDAO;
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	public List<PartnerDto> getPartners(Pagination pagination, List<String> projections) throws Exception {
		return partnerDAO.getItems(pagination, projections).stream().map(p -> mapper.convertValue(p, PartnerDto.class)).collect(Collectors.toList());
	}

	/**
	 * The partner links of the entity with the given code.
	 */
	public List<Entity_partnerDto> getEntityPartners(String target, String code, Pagination pagination, List<String> projections) {
		// valueOf throws IllegalArgumentException for a name that is not a constant, so an unknown
		// target fails before any SQL runs.
		PartnerTargetEnum type = PartnerTargetEnum.valueOf(target);
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("code", code);
		// The pagination is set on the shared DAO and applies to the next query it runs.
		masterBaseDAO.setPagination(pagination);
		// Only the table names come from the enum; the code is bound as a named parameter.
		List<? extends Entity_partner> links = masterBaseDAO.getQueryItems("select ep.* from sr_master." + type.getTable() + " ep join sr_master." + type.getJoinTable()
				+ " e on e.id = ep.reference where e.code = :code", type.getClazz(), args);
		return links.stream().map(l -> mapper.convertValue(l, Entity_partnerDto.class)).collect(Collectors.toList());
	}

	/**
	 * Inserts (no id) or updates the link of a partner to the entity with the given code.
	 */
	public void saveEntityPartner(String target, String code, Entity_partnerDto dto) throws Exception {
		PartnerTargetEnum type = PartnerTargetEnum.valueOf(target);
		Long reference = getReference(type, code);
		// Builds the enum's row class by reflection, so that class needs an accessible no-argument
		// constructor.
		Entity_partner link = type.getClazz().getDeclaredConstructor().newInstance();
		link.setPartner(dto.getPartner());
		link.setReference(reference);
		// A missing code is stored as an empty string, not null.
		link.setCode(dto.getCode() != null ? dto.getCode() : "");
		link.setSetting(dto.getSetting() != null ? dto.getSetting().toString() : null);
		link.setModified(new Date());
		// An id that is null, 0 or negative means insert; only a positive id updates the existing
		// row.
		if (dto.getId() != null && dto.getId() > 0) {
			link.setId(dto.getId());
			masterBaseDAO.updateItem(dto.getId(), link);
		} else {
			link.setCreated(new Date());
			masterBaseDAO.insertItem(link);
		}
	}

	public boolean deleteEntityPartner(String target, Long id) {
		// Returns the DAO's result, whether a row was deleted, without checking first that the id
		// exists.
		return masterBaseDAO.deleteItem(id, PartnerTargetEnum.valueOf(target).getClazz());
	}

	/**
	 * Points the session company's entities of this code at the link of the company's partner.
	 */
	public void updatePartners(String target, String code) {
		// Applies only to the company of the current session.
		updatePartners(PartnerTargetEnum.valueOf(target), code, session.getCompany());
	}

	/**
	 * As updatePartners, for every company registered through a partner linked to this code.
	 */
	public void updatePartnersAll(String target, String code) {
		PartnerTargetEnum type = PartnerTargetEnum.valueOf(target);
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("reference", getReference(type, code));
		// Picks each company whose registration partner, read from its setting JSON, is among the
		// partners linked to the entity's id.
		List<Company> companies = masterBaseDAO.getQueryItems("select c.* from sr_master.company c where JSON_VALUE(c.setting, '$.sr_company_ws.registration.partner') in (select ep.partner from sr_master."
				+ type.getTable() + " ep where ep.reference = :reference)", Company.class, args);
		for (Company company : companies) {
			updatePartners(type, code, company);
		}
	}

	private void updatePartners(PartnerTargetEnum type, String code, Company company) {
		// The partner counts only when it is a JSON number: a quoted "12" or a missing path gives
		// null, and then no link is looked up.
		Long partner = company.getSetting().path("sr_company_ws").path("registration").path("partner").isNumber()
				? company.getSetting().path("sr_company_ws").path("registration").path("partner").asLong() : null;
		Long ref = null;
		if (partner != null) {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("reference", getReference(type, code));
			args.addValue("partner", partner);
			// Because of limit 1, when a partner has several links to the same entity only one id
			// is used.
			ref = masterBaseDAO.getQueryLongItem("select id from sr_master." + type.getTable() + " where reference = :reference and partner = :partner limit 1", args);
		}
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("code", code);
		args.addValue("ref", ref);
		// With ref null, JSON_SET writes a JSON null, which clears supplier_partner_ref. Invalid
		// or missing extra_info is replaced by {} so JSON_SET always gets a document. Every row
		// with this code is updated.
		int updated = masterBaseDAO.getNamedJdbcTemplate().update("update " + company.getDb_sr_company() + ".company_" + type.getJoinTable()
				+ " set extra_info = JSON_SET(CASE WHEN JSON_VALID(extra_info) THEN extra_info ELSE '{}' END, '$.supplier_partner_ref', :ref), modified = now() where code = :code", args);
		// Logs the number of rows updated; this is 0 when the company has no row with this code.
		logger.info("Partner link {} set on {} company_{} {} of company {}", ref, updated, type.getJoinTable(), code, company.getId());
	}

	private Long getReference(PartnerTargetEnum type, String code) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("code", code);
		Long reference = masterBaseDAO.getQueryLongItem("select id from sr_master." + type.getJoinTable() + " where code = :code", args);
		// A code with no entity row stops the whole operation, including the loop in
		// updatePartnersAll.
		if (reference == null) {
			throw new BaseException("ENTITY_NOT_FOUND", "sr_company_ws.error.partner", type + " " + code + " not found");
		}
		return reference;
	}
}
