/*
 * Gathers the master-database DAOs into one Spring component so that callers reach each of them
 * through a getter instead of injecting them one by one. Every field is set by @Inject field
 * injection, so an instance created with new, outside the container, returns null from the
 * getters. The two company methods at the end delegate to CompanyDao.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Company;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class MasterDao {

    @Inject
    private CompanyDao companyDao;
    @Inject
    private AccountDao accountDao;
    @Inject
    private SettingDao settingDao;
    @Inject
    private ChannelDao channelDao;
    @Inject
    private MarketplaceDao marketplaceDao;
    @Inject
    private CredentialDao credentialDao;
    @Inject
    private ServerDao serverDao;
    @Inject
    private CatalogTemplateDao catalogtemplateDao;
    @Inject
    private ChannelCategoryDao channelCategoryDao;
    @Inject
    private LocCountryDao locCountryDao;
    @Inject
    private SupplierDao supplierDao;
    @Inject
    private LocPlaceDao locPlaceDao;
    @Inject
    private CompanySrServiceDao companySrServiceDao;
    @Inject
    private ChannelValueMapDao channelValueMapDao;

    public CompanyDao getCompanyDao() {
        return companyDao;
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public SettingDao getSettingDao() {
        return settingDao;
    }

    public ChannelDao getChannelDao() {
        return channelDao;
    }

    public MarketplaceDao getMarketplaceDao() {
        return marketplaceDao;
    }

    public CredentialDao getCredentialDao() {
        return credentialDao;
    }

    public ServerDao getServerDao() {
        return serverDao;
    }

    public CatalogTemplateDao getCatalogTemplateDao() {
        return catalogtemplateDao;
    }

    public ChannelCategoryDao getChannelCategoryDao() {
        return channelCategoryDao;
    }

    public LocCountryDao getLocCountryDao() {
        return locCountryDao;
    }

    public SupplierDao getSupplierDao() {
        return supplierDao;
    }

    public LocPlaceDao getLocPlaceDao() {
        return locPlaceDao;
    }

    public CompanySrServiceDao getCompanySrServiceDao() {
        return companySrServiceDao;
    }

    public ChannelValueMapDao getChannelValueMapDao() {
        return channelValueMapDao;
    }

    public Company findCompanyById(Long companyId) {
        return getCompanyDao().getCompanyById(companyId);
    }

    public List<Company> findCompaniesByIds(Set<Long> listIds)
    {
        // Builds a query that sets only the ids filter. Status and exclusions stay empty lists and
        // serverId stays null. withIds copies the set into a list in the set's iteration order.
        return getCompanyDao().findBy(CompanyDao.buildQuery().withIds(listIds));
    }


}
