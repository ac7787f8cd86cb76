/*
 * Holds a feed file to upload and the decimal delimiter text for its numbers; the File is a path
 * reference, not the file's content.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeedUploadRequest {

       private File file;
       private String decimalDelimiter;

}
