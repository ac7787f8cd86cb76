/*
 * Carries per-user authentication state as a Jackson-bound object: OTP settings, password history,
 * a failed-login counter and related flags. Snake-case naming maps each field to a key such as
 * otp_manager or failed_login_counter. Unknown keys are dropped on read, and null fields are left
 * out on write. The counter changes through its setter or through increaseLoginFailure and
 * resetLoginFailure.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SettingAuth {

  private String otpManager;
  private Date lastSetPassword;
  private List<PasswordHistory> lastUsedPasswords;
  private String otpToConfirm;
  private Date otpExpirationDate;
  /**
   * Starts at 0 for new instances, but the setter or an explicit JSON null can still make it null,
   * which increaseLoginFailure handles.
   */
  private Integer failedLoginCounter = 0;
  private String trustingDevice;
  private String lostPasswordKey;
  private Boolean inhibitSessionExpiration;
  
  public String getOtpManager() {
    return otpManager;
  }

  public void setOtpManager(String otp_manager) {
    this.otpManager = otp_manager;
  }

  public Date getLastSetPassword() {
    return lastSetPassword;
  }

  public void setLastSetPassword(Date lastSetPassword) {
    this.lastSetPassword = lastSetPassword;
  }

  public List<PasswordHistory> getLastUsedPasswords() {
    return lastUsedPasswords;
  }

  public void setLastUsedPasswords(List<PasswordHistory> lastUsedPasswords) {
    this.lastUsedPasswords = lastUsedPasswords;
  }

  public String getOtpToConfirm() {
    return otpToConfirm;
  }

  public void setOtpToConfirm(String otpToConfirm) {
    this.otpToConfirm = otpToConfirm;
  }

  public Date getOtpExpirationDate() {
    return otpExpirationDate;
  }

  public void setOtpExpirationDate(Date otpExpirationDate) {
    this.otpExpirationDate = otpExpirationDate;
  }

  public Integer getFailedLoginCounter() {
    return failedLoginCounter;
  }

  public void setFailedLoginCounter(Integer failedLoginCounter) {
    this.failedLoginCounter = failedLoginCounter;
  }
  
  /**
   * Treats a null counter as 0 before adding one, so null becomes 1 and 2 becomes 3; the increment
   * unboxes and reboxes the Integer and wraps at Integer.MAX_VALUE.
   */
  @JsonIgnore
  public void increaseLoginFailure() {
    if (this.failedLoginCounter == null) {
      this.failedLoginCounter = 0;
    }
    this.failedLoginCounter++;
  }
  
  /**
   * Sets the counter to 0 rather than null, so it is still written out under the NON_NULL rule.
   */
  @JsonIgnore
  public void resetLoginFailure() {
    this.failedLoginCounter = 0;
  }

  public String getTrustingDevice() {
    return trustingDevice;
  }

  public void setTrustingDevice(String trustingDevice) {
    this.trustingDevice = trustingDevice;
  }

  public String getLostPasswordKey() {
    return lostPasswordKey;
  }

  public void setLostPasswordKey(String lostPasswordKey) {
    this.lostPasswordKey = lostPasswordKey;
  }

  public Boolean getInhibitSessionExpiration() {
    return inhibitSessionExpiration;
  }

  public void setInhibitSessionExpiration(Boolean inhibitSessionExpiration) {
    this.inhibitSessionExpiration = inhibitSessionExpiration;
  }

  
  
  
}
