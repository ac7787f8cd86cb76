/*
 * Converts account rows to and from the auth DTO and reads the registration block by walking the
 * JSON in the setting column under the sr_company_ws key. toEntity copies the plain columns and
 * the whole setting as text. It then passes the entity to updateFromAccountAuthDto, which writes
 * settingAuth and gaToken over that setting. INSTANCE is a ready-made instance; the mapper holds
 * no fields beyond constants.
 */
package com.veldeza.master.ws.dto.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dto.AccountRegistrationDto;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.company.ws.dto.AccountAuthDto;

/**
 * Mapper between ENTITY <-> DTO for table 'account'. The auth DTO carries the typed
 * setting.sr_company_ws.auth (settingAuth), the Google Authenticator token
 * (setting.sr_company_ws.ga_token) and the timezone name (setting.sr_company_ws.timezone.name).
 */
public class AccountMapper {

    public static final AccountMapper INSTANCE = new AccountMapper();

    private static final String WS = "sr_company_ws";

    public AccountAuthDto toAccountAuthDto(Account entity) {
        if (entity == null) return null;

        AccountAuthDto dto = new AccountAuthDto();
        dto.setId( entity.getId() );
        dto.setEmail( entity.getEmail() );
        dto.setPassword( entity.getPassword() );
        dto.setLast_access( entity.getLast_access() );
        dto.setCreated( entity.getCreated() );
        dto.setModified( entity.getModified() );
        dto.setLang( entity.getLang() );
        dto.setSetting( entity.getSetting() );
        dto.setSettingAuth( CommonUtils.getSettingAuth(entity) );
        // A missing node stands in for an absent setting, so the hasNonNull checks below return
        // false instead of throwing.
        JsonNode ws = entity.getSetting() != null ? entity.getSetting().path(WS) : JsonNodeFactory.instance.missingNode();
        if (ws.hasNonNull("ga_token")) {
            dto.setGaToken( ws.get("ga_token").asText() );
        }
        // path keeps the lookup from failing when timezone is absent; the zone name is the value
        // that goes into timeZoneOffset.
        if (ws.path("timezone").hasNonNull("name")) {
            dto.setTimeZoneOffset( ws.path("timezone").get("name").asText() );
        }
        return dto;
    }

    /**
     * An entity holding the DTO's columns, with settingAuth and gaToken written into its setting.
     */
    public Account toEntity(AccountAuthDto dto) {
        if (dto == null) return null;

        Account entity = new Account();
        entity.setId( dto.getId() );
        entity.setEmail( dto.getEmail() );
        entity.setPassword( dto.getPassword() );
        entity.setLast_access( dto.getLast_access() );
        entity.setCreated( dto.getCreated() );
        entity.setModified( dto.getModified() );
        entity.setLang( dto.getLang() );
        // Account takes the setting as JSON text and returns it as an object tree, which the
        // update step then edits.
        entity.setSetting( dto.getSetting() != null ? dto.getSetting().toString() : null );
        return updateFromAccountAuthDto( dto, entity );
    }

    /**
     * Writes the DTO's settingAuth and gaToken into the account setting; the other columns stay as
     * they are.
     */
    public Account updateFromAccountAuthDto(AccountAuthDto dto, Account entity) {
        if (dto == null || entity == null) return entity;

        if (dto.getSettingAuth() != null) {
            CommonUtils.setSettingAuth( entity, dto.getSettingAuth() );
        }
        if (dto.getGaToken() != null) {
            // With no setting, an empty object is started. with(WS) creates sr_company_ws when it
            // is absent, and the edited tree is written back as text, e.g. {} becomes
            // {"sr_company_ws":{"ga_token":"abc"}}.
            ObjectNode setting = entity.getSetting() != null ? entity.getSetting() : JsonNodeFactory.instance.objectNode();
            setting.with(WS).put("ga_token", dto.getGaToken());
            entity.setSetting( setting.toString() );
        }
        return entity;
    }

    /**
     * The registration stored in setting.sr_company_ws.registration, with the account id; null for
     * a null account.
     */
    public AccountRegistrationDto toAccountRegistrationDto(Account entity) {
        if (entity == null) return null;

        // get, unlike path, returns null when registration is absent. A JSON null is handled the
        // same way on the next line, and both give an empty DTO.
        JsonNode registration = entity.getSetting() != null ? entity.getSetting().path(WS).get("registration") : null;
        AccountRegistrationDto dto = registration == null || registration.isNull()
                ? new AccountRegistrationDto()
                : new ObjectMapper().convertValue( registration, AccountRegistrationDto.class );
        dto.setId( entity.getId() );
        // An email inside the registration block wins; the account's email is used only when the
        // block has none.
        if (dto.getEmail() == null) {
            dto.setEmail( entity.getEmail() );
        }
        return dto;
    }
}
