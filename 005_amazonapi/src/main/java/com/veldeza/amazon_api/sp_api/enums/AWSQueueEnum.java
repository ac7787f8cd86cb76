/*
 * Lists SQS queues by name, iam_user value and ARN, and builds each queue's path from the first
 * two; a single queue is defined.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum AWSQueueEnum {

    sr_credential_rotation("sr_credential_rotation_queue"
                         , "123456789012"
                         , "arn:aws:sqs:eu-west-1:123456789012:sr_credential_rotation_queue"
    );

    private final String name;
    private final String iam_user;
    private final String arn;

    AWSQueueEnum(String name, String iamUser, String arn) {
        this.name = name;
        this.iam_user = iamUser;
        this.arn = arn;
    }

    public String getName() {
        return name;
    }
    public String getIam_user() {
        return iam_user;
    }
    public String getArn() {
        return arn;
    }
    /**
     * The path uses only iam_user and name, with a leading slash and none trailing; the arn field
     * plays no part here.
     */
    public String buildEndPoint() {
        return "/" + this.iam_user + "/" + this.name;
    }
}
