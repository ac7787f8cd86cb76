/*
 * Lists message system attribute names whose spelling and case are used as written, with All as
 * the first constant.
 */
package com.veldeza.amazon_api.enums;

public enum MessageSystemAttributeNamesEnum {All,
    ApproximateFirstReceiveTimestamp,
    ApproximateReceiveCount,
    AWSTraceHeader,
    SenderId,
    SentTimestamp,
    SqsManagedSseEnabled,
    MessageDeduplicationId,
    MessageGroupId,
    SequenceNumber;

}
