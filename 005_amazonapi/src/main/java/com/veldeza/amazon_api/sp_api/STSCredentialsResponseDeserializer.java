/*
 * Builds an STSCredentialsResponse from a nested AssumeRole JSON reply. It reads the whole tree
 * first, then walks AssumeRoleResponse to AssumeRoleResult. From there it copies the role user id
 * and ARN, the key id, secret, session token and expiry, and the request id. Any failure along the
 * way becomes one IOException.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

public class STSCredentialsResponseDeserializer extends JsonDeserializer<STSCredentialsResponse> {

    @Override
    public STSCredentialsResponse deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

        // Reads the full object into a tree at once, so the fields can be looked up by path in any
        // order.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        STSCredentialsResponse res = new STSCredentialsResponse();
        // Any missing node causes a NullPointerException that the catch below reports to the
        // caller as an IOException.
        try{
            JsonNode parent = node.get("AssumeRoleResponse");
            // AssumedRoleUser, Credentials and ResponseMetadata are all looked up inside
            // AssumeRoleResult, not at the top level.
            JsonNode result = parent.get("AssumeRoleResult");
            JsonNode child = result.get("AssumedRoleUser");
            res.setAssumedRoleId(child.get("AssumedRoleId").asText());
            res.setArn(child.get("Arn").asText());

            child = result.get("Credentials");
            res.setAccessKeyId(child.get("AccessKeyId").asText());
            res.setSecretAccessKey(child.get("SecretAccessKey").asText());
            res.setSessionToken(child.get("SessionToken").asText());

            // Expiration is read as whole seconds since the epoch; for example, 3600 becomes
            // 1970-01-01T01:00:00Z.
            Instant instant = Instant.ofEpochSecond(child.get("Expiration").asLong());
            res.setExpiration(Date.from(instant));

            child = result.get("ResponseMetadata");
            res.setRequestId(child.get("RequestId").asText());
        }catch (Exception e){
            // Keeps the original exception as the cause, so the failing step can still be traced.
            throw new IOException("Malformed AssumeRole response", e);
        }

        // Never null.
        return res;
    }

}
