/*
 * Declares credential access: lookup by id or by company, reading a credential's marketplace,
 * counting valid credentials, and updating the status alone or the status together with the token.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Credential;

import java.util.List;

public interface CredentialDao {
    Credential getById(Long id);

    Long getMarketplaceByCredentialId(Long credentialId);

    void updateStatusById(String status, Long id);

    void updateStatusAndTokenById(String status, String token, Long id);

    List<Credential> findByCompanyId(Long companyId);

    Long countValidByCompanyId(Long companyId);
}
