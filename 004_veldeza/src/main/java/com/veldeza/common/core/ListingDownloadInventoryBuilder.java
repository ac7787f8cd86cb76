/*
 * Builds a run request for a listing download of the inventory of one marketplace credential. The
 * constructor is private, so createForCredential is the only way to get a builder. It checks its
 * inputs and sets a description. The chained setters then adjust five options. init copies those
 * options into the request arguments and fixes the operation name and priority, so setter calls
 * must come before init runs for their values to appear.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;

import java.util.Arrays;
import java.util.Collection;

public class ListingDownloadInventoryBuilder extends BaseRunRequestBuilder<ListingDownloadInventoryBuilder> {

	// parameters
	private boolean closeOnMarketplace = false;
	private boolean unlinkInVeldeza = false;
	private boolean minimal = false;
	private boolean simulation = false;
	private String emails = "";

	private ListingDownloadInventoryBuilder(Company company, String object_type, Collection<Long> object_ids) {
		super(company, object_type, object_ids);
	}

	public ListingDownloadInventoryBuilder setCloseOnMarketplace(boolean closeOnMarketplace) {
		this.closeOnMarketplace = closeOnMarketplace;
		return this;
	}

	public ListingDownloadInventoryBuilder setUnlinkInVeldeza(boolean unlinkInVeldeza) {
		this.unlinkInVeldeza = unlinkInVeldeza;
		return this;
	}

	public ListingDownloadInventoryBuilder setMinimal(boolean minimalSync) {
		this.minimal = minimalSync;
		return this;
	}

	public ListingDownloadInventoryBuilder setSimulation(boolean simulation) {
		this.simulation = simulation;
		return this;
	}

	public ListingDownloadInventoryBuilder setEmails(String emails) {
		this.emails = emails;
		return this;
	}

	@Override
	protected ListingDownloadInventoryBuilder getThis() {
		return this;
	}

	/**
	 * Fails fast: checkNotNull throws NullPointerException and checkArgument throws
	 * IllegalArgumentException. So a credential id of 0 or below, a missing merchant id or a
	 * missing marketplace name never reaches the builder. The request targets one object id, the
	 * credential's.
	 */
	public static ListingDownloadInventoryBuilder createForCredential(Company company, Credential credential, Marketplace marketplace) {
		Preconditions.checkNotNull(company);
		Preconditions.checkNotNull(credential);
		Preconditions.checkNotNull(credential.getId());
		Preconditions.checkArgument(credential.getId() > 0);
		Preconditions.checkNotNull(credential.getMerchant_id());
		Preconditions.checkNotNull(marketplace);
		Preconditions.checkNotNull(marketplace.getName());

		ListingDownloadInventoryBuilder res = new ListingDownloadInventoryBuilder(company, "credential", Arrays.asList(credential.getId()));
		res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, marketplace.getName() + ": inventory synchronization for merchant_id=" + credential.getMerchant_id()));
		return res;
	}

	@Override
	protected void init(Run_request ret) {
		ObjectNode arguments = ret.getArguments();
		// Every key is always written, with flags as integers, 1 for true and 0 for false. With no
		// setter calls the arguments hold close=0, unlink=0, minimal=0, simulation=0 and an empty
		// emails string. Jackson's put stores a null emails value as a JSON null.
		arguments.put("action", "inventory");
		arguments.put("close", closeOnMarketplace ? 1 : 0);
		arguments.put("unlink", unlinkInVeldeza ? 1 : 0);
		arguments.put("minimal", minimal ? 1 : 0);
		arguments.put("simulation", simulation ? 1 : 0);
		arguments.put("emails", emails);
		ret.setOperation("listing_download");
		ret.setPriority(0);
	}
}
