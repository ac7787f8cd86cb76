package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.CommonUtils;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Tracks information about last notification error detected for each error type
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CompanyServiceNotifications {

  /**
   * notifyEveryone : all admin and user with notification enabled <br>
   * notifyAdmin : only admin <br>
   * notifyNone : never send notification
   */
  public enum NotificationType {
    /**
     * Who receives a notification, as described above.
     */
    notifyEveryone, notifyAdmin, notifyNone
  }

  /**
   * The constructor argument is the interval in days; null means a repeat notification is left to
   * the caller, and 0 means it is sent again after more than zero days.
   */
  public enum CODE {
    bundleDurationLessThenExpected(null),
    serviceMustHaveAtLeastOneCatalog(15),
    totalAmountExceedsQuote(15),
    dueDateAfterExpirationDate(0),
    /**
     * These codes have no date field, so needNotification always returns true for them and
     * updateNotifications stores nothing.
     */
    notValidSettings(0),serviceBundleHasNoInstallments(0);

    // Number of days to wait before sending the same kind of notification again
    @Getter
    private Integer interval = null;

    private CODE(Integer interval) {
      this.interval = interval;
    }
  }

  // @formatter:off
  @Getter
  @Setter
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
  private Date lastPeriodMismatch;

  @Getter
  @Setter
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
  private Date serviceMustHaveAtLeastOneCatalog;

  @Getter
  @Setter
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
  private Date totalAmountExceedsQuote;


  /**
   * Tells if a notification for given code must be sent or not basing on <strong>interval</strong>
   * set in related enum
   * 
   * @param error
   * 
   * @return <strong>true</strong> if the notification must be sent<br>
   *         <strong>null</strong> for already notified codes with <strong>null</strong> interval value <br>
   *         <strong>false</strong> if last notification is too recent
   */
  public Boolean needNotification(CODE error) {
    Integer interval = error.getInterval();
    Date now = new Date();
    // Codes without a date field give null here and are treated as never notified.
    Date lastNotification = _getReferredValue(error);

    // was a notification already sent?
    if (lastNotification != null) {
      if (interval == null)
        // no interval: left to the caller
        return null;
      else {
        // else send if interval elapsed
        long days = CommonUtils.dateDiffDays(lastNotification, now);
        // Strictly greater: with interval 15, a notification sent 15 days ago is not repeated, one
        // sent 16 days ago is.
        return days > interval;
      }
    }
    return true;
  }

  private Date _getReferredValue(CODE c) {
    Date lastNotification = null;
    switch (c) {
      case bundleDurationLessThenExpected:
        lastNotification = this.getLastPeriodMismatch();
        break;
      case serviceMustHaveAtLeastOneCatalog:
        lastNotification = this.getServiceMustHaveAtLeastOneCatalog();
        break;
      case totalAmountExceedsQuote:
        lastNotification = this.getTotalAmountExceedsQuote();
        break;
      default:
        break;
    }
    return lastNotification;
  }

  // @formatter:on
  /**
   * Assigns current date to each error present, null otherwise
   * 
   * @param errorsDetected
   */
  public void updateNotifications(List<CODE> errorsDetected) {
    // Loops over every code, not just the detected ones, so codes that are no longer detected get
    // their dates cleared.
    for (CODE c : CODE.values()) {
      if (errorsDetected.contains(c)) {
        // Preserve old value if needNotification returned false
        if (needNotification(c) == Boolean.TRUE) {
          _setReferredValue(c, new Date());
        }
      } else {
        // Clear old value
        _setReferredValue(c, null);
      }
    }
  }

  private void _setReferredValue(CODE c, Date lastNotification) {
    // lastNotification can be new Date()
    switch (c) {
      case bundleDurationLessThenExpected:
        this.setLastPeriodMismatch(lastNotification);
        break;
      case serviceMustHaveAtLeastOneCatalog:
        this.setServiceMustHaveAtLeastOneCatalog(lastNotification);
        break;

      case totalAmountExceedsQuote:
        this.setTotalAmountExceedsQuote(lastNotification);
        break;

      default:
        break;
    }
  }

  /**
   * Returns <strong>true</strong> if at least one error code has been notified
   * 
   * @return
   */
  public boolean hasErrors() {
    // Only the three dated codes count; the other codes never set a field.
    return lastPeriodMismatch != null || serviceMustHaveAtLeastOneCatalog != null
        || totalAmountExceedsQuote != null;
  }
}
