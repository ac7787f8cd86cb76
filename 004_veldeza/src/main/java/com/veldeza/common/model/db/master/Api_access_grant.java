/*
 * Holds one grant row whose extra_info JSON can be handled in two ways. One is as an ObjectNode,
 * through the lazily filled getter and the text setter. The other is as an
 * ApiAccessGrantExtraInfo, through the two _extraInfoAsPOJO methods, which convert via the shared
 * JsonColumns.MAPPER. Lombok supplies the other accessors, and because setExtra_info(String)
 * exists, no setter taking an ObjectNode is generated.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.ApiAccessGrantExtraInfo;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Grant issued to an account, company or api credential (sr_master.api_access_grant); scopes live in extra_info.
 */
@Getter
@Setter
public class Api_access_grant implements MasterTable, WithIdAndModified {

	private Long id = 0L;
	private Long account;
	private Long company;
	private Long api_credential;
	private SroApiGrantTypeEnum type;
	private SroApiCredentialStatusEnum status;
	private String authorization_code;
	private String refresh_jti;
	private String last_access_jti;
	private Date issued_at;
	private Date expire_at;
	private ObjectNode extra_info;
	private Date created;
	private Date modified;

	public ObjectNode getExtra_info() {
		// An empty object is stored on first read, so _extraInfoAsPOJO always converts a non-null
		// node.
		if (extra_info == null) {
			extra_info = JsonNodeFactory.instance.objectNode();
		}
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = JsonColumns.parseObject(extra_info, "api_access_grant.extra_info", id);
	}

	public ApiAccessGrantExtraInfo _extraInfoAsPOJO() {
		// convertValue builds a new POJO from the tree, so changes to it do not reach extra_info
		// until the POJO is passed back to _extraInfoAsPOJO(extraInfo).
		return JsonColumns.MAPPER.convertValue(getExtra_info(), ApiAccessGrantExtraInfo.class);
	}

	public void _extraInfoAsPOJO(ApiAccessGrantExtraInfo extraInfo) {
		// Replaces extra_info with a new tree converted from the POJO, so keys held only in the
		// old node are lost unless the POJO carries them.
		this.extra_info = JsonColumns.MAPPER.convertValue(extraInfo, ObjectNode.class);
	}
}
