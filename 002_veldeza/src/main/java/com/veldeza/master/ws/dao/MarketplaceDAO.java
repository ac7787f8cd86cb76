/*
 * Reads marketplace rows from the master database and builds marketplace drivers from a channel,
 * its marketplace and a credential. The list query joins marketplaces to active channels, adds
 * caller filters from the shared utilities, hides names containing 'Test ' from non-admin users,
 * and ends with the base DAO's order and limit clauses. The driver methods get the channel through
 * channelDAO, its marketplace through getMarketplace and a credential through credentialDAO, pack
 * all three into a CredentialBundle, and ask MarketplaceDriver for an instance keyed by the
 * marketplace code.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.master.ws.view.MarketplaceView;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class MarketplaceDAO {
	private static final Logger logger = LoggerFactory.getLogger(MarketplaceDAO.class.getName());

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;
	@Autowired
	private CredentialDAO credentialDAO;
	@Autowired
	private ChannelDAO channelDAO;
	@Autowired 
	private WebCommonUtils commonUtils;

	public Marketplace getMarketplace(Long id) {
		Marketplace marketplace = null;
		try {
			marketplace = masterBaseDAO.getItem(id, Marketplace.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return marketplace;
	}

	/**
	 * Nothing is caught here, so query errors reach the caller. The projection 'status' maps to
	 * channel.status; any other must be a column or * with an optional table prefix, and
	 * unqualified names get marketplace. added, so ['id', 'status', 'channel.code'] gives SELECT
	 * DISTINCT marketplace.id, channel.status, channel.code.
	 */
	public List<MarketplaceView> getMarketplaces(Pagination pagination, List<String> projections) throws Exception {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("status", "active");
		
		// Set before the query is built so the getQueryOrder and getQueryLimit calls at the end
		// run against this pagination.
		masterBaseDAO.setPagination(pagination);
		
		String query = "SELECT DISTINCT ";
		if(projections == null || projections.isEmpty() ){
			query += " marketplace.*";
			query += ", channel.status";
		}else{
			String separator = "";
			for(String projection: projections){
				switch (projection) {
				case "status":
					query+= separator + "channel.status"; break;
				default:	
					if(projection == null || !projection.matches("([A-Za-z_][A-Za-z0-9_]*\\.)?([A-Za-z_][A-Za-z0-9_]*|\\*)")){
						throw new IllegalArgumentException("Invalid projection: " + projection);
					}
					if(projection.indexOf(".") == -1){
						query+= separator + "marketplace."+projection; 
					}else{
						query+= separator + projection;
					}
					break;
				}				
				separator = ", ";
			}
		}
		query += " FROM sr_master.marketplace";
		// The join yields one row per active channel, so without DISTINCT a marketplace with
		// several active channels would show up more than once.
		query += " INNER JOIN sr_master.channel ON channel.marketplace = marketplace.id and channel.status = 'active' ";

		// collect filters
		List<String> conditions = new ArrayList<String>();
		// Filters are built from the pagination and args by the shared utilities, using
		// marketplace as the table; an empty string means there is no filter, and only then is
		// WHERE left out.
		String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<String>(), "marketplace");
		if(!composed.equals("")){
			conditions.add(composed);
		}
		// compose query
		if(conditions.size() > 0){
			query += " WHERE " + String.join(" AND ", conditions);
		}
		
		// if not admin filter the Test marketplace
		if(!commonUtils.isAdmin()){
			// The keyword depends on whether a WHERE was already written, so the name exclusion
			// becomes either the only WHERE condition or one more AND condition.
			query += (conditions.size() > 0 ? " AND " : " WHERE ") + " NOT marketplace.name like '%Test %'";
		}
		
		// The default order by name is handed to getQueryOrder, and the limit clause is added
		// last.
		query += masterBaseDAO.getQueryOrder(" ORDER BY marketplace.name ASC ");
		query += masterBaseDAO.getQueryLimit();
		return masterBaseDAO.getQueryItems(query, MarketplaceView.class, args);
	}

	/**
	 * Counts credential rows for one company and marketplace pair. A null count becomes 0, and a
	 * caught data access failure also returns 0, so 0 does not prove that none exist. A count of 3
	 * comes back as the map value, turns into the string "3" and is parsed to 3.
	 */
	public Integer getCountCredentialForMarketplaces(Long companyId, Long marketplaceId) {

		Integer c = 0;
		try {

			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", companyId);
			args.addValue("marketplace", marketplaceId);

			Map<String, Object> cmap = masterBaseDAO.getNamedJdbcTemplate()
					.queryForMap("select count(*) as credentials from sr_master.credential where company = :company and marketplace = :marketplace", args);

			String cs = cmap.get("credentials") != null ? cmap.get("credentials").toString() : "0";
			c = Integer.parseInt(cs);
			logger.trace("getCountCredentialForMarketplaces: " + c);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return c;
	}

	public Marketplace getMarketplaceByCode(String code) {
		Marketplace marketplace = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("code", code);
			
			marketplace = masterBaseDAO.getQueryItem("select * from sr_master.marketplace where code = :code", Marketplace.class, args);
		} catch (DataAccessException e) {
			marketplace = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			marketplace = null;
			logger.debug(e.getLocalizedMessage());
		}
		return marketplace;
	}

	/**
	 * Looks up the shop's channel, then that channel's marketplace, then the shop's credential;
	 * the marketplace id comes from the channel, so the channel must be read first. Failures from
	 * these lookups or from the driver factory reach the caller.
	 */
	public MarketplaceDriver getDriverInstanceForShop( Shop shop) throws Exception {
		// get marketplace data
		Channel channel = channelDAO.getChannel(shop.getChannel());
		Marketplace marketplace = this.getMarketplace(channel.getMarketplace());
		Credential credential = credentialDAO.getCredential(shop.getCredential(), null);
		// set bundle
		CredentialBundle credentialBundle = new CredentialBundle();
		credentialBundle.setChannel(channel);
		credentialBundle.setCredential(credential);
		credentialBundle.setMarketplace(marketplace);
		// get driver
		MarketplaceDriver driver =  MarketplaceDriver.getInstance(marketplace.getCode(), credentialBundle);
		return driver;
	}

	public MarketplaceDriver getDriverInstanceForChannel(Long chId) throws Exception {
		try{
			// get marketplace data
			Channel channel = channelDAO.getChannel(chId);
			Marketplace marketplace = this.getMarketplace(channel.getMarketplace());
			// Only credentials for the channel with the values "valid" and "production" are
			// requested, and the first one in the list goes into the bundle.
			List<Credential> credential = credentialDAO.findByParams(chId, "valid", "production"	);
			if (CollectionUtils.isNotEmpty(credential)) {				
				CredentialBundle credentialBundle = new CredentialBundle();
				credentialBundle.setChannel(channel);
				credentialBundle.setCredential(credential.get(0));
				credentialBundle.setMarketplace(marketplace);
				// get driver
				MarketplaceDriver driver =  MarketplaceDriver.getInstance(marketplace.getCode(), credentialBundle);
				return driver;
			}
		}catch (Exception e1){
			throw new BaseException("CREATE_DRIVER_FOR_CHANNEL_ERROR", "sr_company_ws.error.marketplace", e1.getLocalizedMessage(),	e1);
		}		
		// Reached only when the credential list is empty; this throw is outside the try, so it is
		// not wrapped again as a driver creation error.
		throw new BaseException("NO_CREDENTIAL_FOUND_FOR_CHANNEL_ERROR", "sr_company_ws.error.marketplace", "Credential not found for channel id: "+chId);					
	}

}
