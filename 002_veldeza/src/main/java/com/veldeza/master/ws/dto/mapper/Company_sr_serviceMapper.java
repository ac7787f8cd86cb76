/*
 * Copies a company service row field by field between its database entity and the view the web
 * service returns, in both directions, through one shared instance. Each conversion builds a new
 * object and returns null for null input. Values pass through unchanged except the setting, which
 * travels as its string form. Nothing is merged with an existing object, so the result holds
 * exactly what the source held.
 */
package com.veldeza.master.ws.dto.mapper;

import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.master.ws.view.Company_sr_serviceView;

/**
 * Mapper between ENTITY <-> VIEW for table 'company_sr_service'; the view-only fields (name,
 * partner and profile labels, payments) are left to the callers.
 */
public class Company_sr_serviceMapper {

    /**
     * The mapper keeps no fields, so this single instance can be shared by every caller.
     */
    public static final Company_sr_serviceMapper INSTANCE = new Company_sr_serviceMapper();

    /**
     * Null maps to null, so callers that map optional rows need no check of their own. Otherwise
     * each persisted column is copied as it is, with no defaults filled in and no validation, so a
     * null column stays null on the view.
     */
    public Company_sr_serviceView toCompany_sr_serviceView(Company_sr_service entity) {
        if (entity == null) return null;

        Company_sr_serviceView view = new Company_sr_serviceView();
        view.setId( entity.getId() );
        view.setCompany( entity.getCompany() );
        view.setSr_service( entity.getSr_service() );
        view.setDiscount( entity.getDiscount() );
        view.setDiscount_price_min( entity.getDiscount_price_min() );
        view.setPrice_overwrite( entity.getPrice_overwrite() );
        view.setActivation_date( entity.getActivation_date() );
        view.setExpiration_date( entity.getExpiration_date() );
        view.setDeactivation_date( entity.getDeactivation_date() );
        view.setBilling_start_date( entity.getBilling_start_date() );
        view.setBilling_end_date( entity.getBilling_end_date() );
        view.setRequest_date( entity.getRequest_date() );
        view.setAutomatic_renew( entity.getAutomatic_renew() );
        // The view carries the setting's string form rather than the entity's object. A null
        // setting stays null instead of becoming the text "null".
        view.setSetting( entity.getSetting() != null ? entity.getSetting().toString() : null );
        view.setRenew_date( entity.getRenew_date() );
        view.setCreated( entity.getCreated() );
        view.setModified( entity.getModified() );
        view.setSkip_payment( entity.getSkip_payment() );
        view.setNotes( entity.getNotes() );
        view.setArchived( entity.getArchived() );
        view.setPartner( entity.getPartner() );
        view.setStart_due_date( entity.getStart_due_date() );
        view.setEnd_due_date( entity.getEnd_due_date() );
        view.setPricing_type( entity.getPricing_type() );
        view.setProfile( entity.getProfile() );
        return view;
    }

    /**
     * Reverse of toCompany_sr_serviceView. A brand-new entity receives every column from the view,
     * so columns the view leaves null are written as null rather than kept from any stored row.
     */
    public Company_sr_service toEntity(Company_sr_serviceView view) {
        if (view == null) return null;

        Company_sr_service entity = new Company_sr_service();
        entity.setId( view.getId() );
        entity.setCompany( view.getCompany() );
        entity.setSr_service( view.getSr_service() );
        entity.setDiscount( view.getDiscount() );
        entity.setDiscount_price_min( view.getDiscount_price_min() );
        entity.setPrice_overwrite( view.getPrice_overwrite() );
        entity.setActivation_date( view.getActivation_date() );
        entity.setExpiration_date( view.getExpiration_date() );
        entity.setDeactivation_date( view.getDeactivation_date() );
        entity.setBilling_start_date( view.getBilling_start_date() );
        entity.setBilling_end_date( view.getBilling_end_date() );
        entity.setRequest_date( view.getRequest_date() );
        entity.setAutomatic_renew( view.getAutomatic_renew() );
        // The setting goes back as text, and null is kept as null.
        entity.setSetting( view.getSetting() != null ? view.getSetting().toString() : null );
        entity.setRenew_date( view.getRenew_date() );
        entity.setCreated( view.getCreated() );
        entity.setModified( view.getModified() );
        entity.setSkip_payment( view.getSkip_payment() );
        entity.setNotes( view.getNotes() );
        entity.setArchived( view.getArchived() );
        entity.setPartner( view.getPartner() );
        entity.setStart_due_date( view.getStart_due_date() );
        entity.setEnd_due_date( view.getEnd_due_date() );
        entity.setPricing_type( view.getPricing_type() );
        entity.setProfile( view.getProfile() );
        return entity;
    }
}
