/*
 * Holds the parameters of one call as mutable fields, with Lombok generating getters and setters
 * for all of them and the with-methods returning this so values can be set in a chain. context has
 * no with-method and is set through its setter.
 */
package com.veldeza.webcommon;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.master.ws.account.SessionManager;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.function.FailableFunction;

@Getter
@Setter
public class RunOnApiParams<T> {

  private String uuid;
  private Object body;
  private SessionManager session;
  /**
   * Receives an SrApi and produces a T, or fails with WebBaseException.
   */
  private FailableFunction<SrApi, T, WebBaseException> function;
  private String context;
  private Class<?> callingClass;
  private String callingMethodName;

  public RunOnApiParams<T> withUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public RunOnApiParams<T> withBody(Object body) {
    this.body = body;
    return this;
  }

  public RunOnApiParams<T> withSession(SessionManager session) {
    this.session = session;
    return this;
  }

  public RunOnApiParams<T> withFunction(FailableFunction<SrApi, T, WebBaseException> function) {
    this.function = function;
    return this;
  }

  /**
   * Sets the caller's class and method name together in one step.
   */
  public RunOnApiParams<T> withCallingClassAndMethod(Class<?> clazz, String methodName) {
    this.callingClass = clazz;
    this.callingMethodName = methodName;
    return this;
  }

}
