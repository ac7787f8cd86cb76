/*
 * Lists the states a credential can have: active, expired, revoked or pending.
 */
package com.veldeza.common.sro_api.enums;

public enum SroApiCredentialStatusEnum {
  active,
  expired,
  revoked,
  pending
}
