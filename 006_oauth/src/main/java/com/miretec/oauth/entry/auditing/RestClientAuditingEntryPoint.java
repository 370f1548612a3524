/*
 * Links the auditing flow to remote HTTP services whose addresses come from OAuth2SsoProperties.
 * getStrategies fetches the audit strategies for this client, and apply posts one AuditingRecord.
 * Each call builds a fresh RestClient, so no request state is kept between calls.
 */
package com.miretec.oauth.entry.auditing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.auditing.AuditingRecord;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.entry.AuditingEntryPoint;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.IOException;
import java.util.List;

@Getter
@AllArgsConstructor
public class RestClientAuditingEntryPoint implements AuditingEntryPoint {
    private final OAuth2SsoProperties properties;

    @Override
    public List<AuditingStrategy> getStrategies() {
        // The client id is sent as the "client" query parameter, and the reply is read as a list
        // of AuditingStrategy.
        return RestClient.create()
                .get()
                .url(properties.getAuditingFetchUri())
                .addParam("client", properties.getClientId())
                .withCredentials()
                .build()
                .execute(new TypeReference<List<AuditingStrategy>>() {
                });
    }

    @Override
    public void apply(AuditingRecord record) throws IOException {
        // The record is sent with the audited user's own access token as the bearer token and a
        // Type header of OPERATION. An IOException thrown here is handled by AuditingExecutor.
        RestClient.create()
                .post()
                .url(properties.getAuditingUri())
                .addHeader("Authorization", "Bearer " + record.getAccessToken())
                .addHeader("Type", "OPERATION")
                .body(record)
                .build()
                .execute();
    }
}
