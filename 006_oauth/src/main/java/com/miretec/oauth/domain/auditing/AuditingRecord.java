/*
 * Holds the data of one audited operation, namely the caller's IP address, a message, whether the
 * operation succeeded and the access token that was used.
 */
package com.miretec.oauth.domain.auditing;

import com.miretec.oauth.domain.raw.Domain;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @Description 审计操作
 **/
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AuditingRecord extends Domain {

    private String ip;

    private String message;

    private Boolean success;

    /**
     * The token the operation was made with. It is a plain string, so it may be null when the
     * operation carried no token.
     */
    private String accessToken;
}
