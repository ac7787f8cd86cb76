/*
 * Holds one settings error as a notification code and its message, with Lombok-generated accessors
 * and an all-arguments constructor.
 */
package com.veldeza.payments.exceptions;

import com.veldeza.common.model.json.CompanyServiceNotifications;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class PaymentSettingsErrorDetail {
  private CompanyServiceNotifications.CODE code;
  private String message;
}
