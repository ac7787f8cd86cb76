/*
 * Declares three overloads of createRawRemoteApiServerRequest that differ only in the request body
 * they add: none, an InputStream, or an uploaded MultipartFile. Each one takes the servlet request
 * and response plus an SrApi, and reports failures as BaseException.
 */
package com.veldeza.webcommon;

import com.veldeza.common.exception.BaseException;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface SRClient {

  public void createRawRemoteApiServerRequest(//
      HttpServletRequest request, //
      HttpServletResponse response, //
      SrApi api//
  ) throws BaseException;

  public void createRawRemoteApiServerRequest(//
      HttpServletRequest request, //
      HttpServletResponse response, //
      InputStream is, //
      SrApi api//
  ) throws BaseException;

  void createRawRemoteApiServerRequest(HttpServletRequest request, //
      HttpServletResponse response, //
      MultipartFile file, //
      SrApi api//
  ) throws BaseException;

}
