package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.enums.PartnerTargetEnum;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Setting of a partner: the kinds of entity (PartnerTargetEnum) it is a partner for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class PartnerSetting {

	/**
	 * A set, so a target repeated in the JSON is kept once; null, and not written, when the key is
	 * absent.
	 */
	private Set<PartnerTargetEnum> target;
}
