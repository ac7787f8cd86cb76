/*
 * Maps a JSON response whose single data object is read into FicDocumentData, using snake_case
 * names, skipping unknown keys on read and leaving out a null data field on write.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetIssuedDocumentsResponse {

	private FicDocumentData data;

	public FicDocumentData getData() {
		return data;
	}

	public void setData(FicDocumentData data) {
		this.data = data;
	}

}
