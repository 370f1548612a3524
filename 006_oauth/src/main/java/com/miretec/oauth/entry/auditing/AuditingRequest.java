/*
 * Decides whether an incoming request should be audited and, when it should, captures what the
 * audit task needs. accept takes the strategies held in the shared AuditingContext and reads the
 * access token through OAuthRequestParser. It then picks the first strategy whose URI, HTTP method
 * and required parameters match, and containsParameters checks the presence of required parameters
 * and their NUMBER or ENUM values. The caller gets a non-null instance whose available flag tells
 * whether a strategy matched.
 */
package com.miretec.oauth.entry.auditing;

import com.miretec.oauth.common.AuditingContext;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.miretec.oauth.wrapper.AuditingResponseWrapper;
import lombok.Getter;
import lombok.Setter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Getter
@Setter
public class AuditingRequest {
    private String accessToken;
    private byte[] content;
    private boolean success;
    private String address;
    private AuditingStrategy strategy;
    /**
     * accept sets this to false first and to true only on a match. When it stays false, the other
     * fields keep their defaults of null or false.
     */
    private Boolean available;

    public static AuditingRequest accept(HttpServletRequest request, AuditingResponseWrapper response) throws IOException {
        AuditingRequest instance = new AuditingRequest();
        instance.setAvailable(false);
        List<AuditingStrategy> strategies = AuditingContext.sharedContext().get();
        String accessToken = OAuthRequestParser.parse(request).getAccessToken();
        // A request without a non-blank access token is never audited, whatever strategies exist.
        if (StringUtils.isNotBlank(accessToken)) {
            for (AuditingStrategy strategy : strategies) {
                // The URI and method are compared to the full request URI without case and without
                // patterns. The break makes the first matching strategy in list order win.
                if (request.getRequestURI().equalsIgnoreCase(strategy.getUri())
                        && request.getMethod().equalsIgnoreCase(strategy.getMethod())
                        && containsParameters(strategy, request)) {
                    instance.setAvailable(true);
                    instance.setStrategy(strategy);
                    // Statuses 200 through 399 count as success, so a 302 redirect succeeds and a
                    // 404 does not.
                    instance.setSuccess(response.getStatus() >= 200 && response.getStatus() < 400);
                    instance.setContent(response.getContent());
                    instance.setAddress(request.getRemoteAddr());
                    instance.setAccessToken(accessToken);
                    break;
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the strategy lists no parameters or marks none as required, and optional
     * parameters are never checked. Otherwise every required name must appear in the request, and
     * each of its values must pass the type check.
     */
    private static boolean containsParameters(AuditingStrategy strategy, HttpServletRequest request) {
        if (CollectionUtils.isEmpty(strategy.getParameters())) {
            return true;
        } else {
            Map<String, AuditingStrategy.InterfaceParameter> parameterMap = new HashMap<>();
            Map<String, String[]> requestParamMap = request.getParameterMap();
            for (AuditingStrategy.InterfaceParameter parameter : strategy.getParameters()) {
                if (BooleanUtils.isTrue(parameter.getRequired())) {
                    // The map is keyed by name, so when a required name appears twice, only its
                    // last definition is kept.
                    parameterMap.put(parameter.getName(), parameter);
                }
            }
            if (MapUtils.isEmpty(parameterMap)) {
                return true;
            } else {
                // The presence check runs first, so the values array read below exists for every
                // required key.
                if (CollectionUtils.containsAll(requestParamMap.keySet(), parameterMap.keySet())) {
                    for (Map.Entry<String, AuditingStrategy.InterfaceParameter> entry : parameterMap.entrySet()) {
                        String key = entry.getKey();
                        AuditingStrategy.InterfaceParameter parameter = entry.getValue();
                        String[] values = requestParamMap.get(key);
                        switch (parameter.getType()) {
                            case NUMBER:
                                for (String value : values) {
                                    // isDigits accepts only unsigned whole numbers: "42" passes,
                                    // while "-1", "1.5" and "" fail.
                                    if (!NumberUtils.isDigits(value)) {
                                        return false;
                                    }
                                }
                                break;
                            case ENUM:
                                // the description holds the comma separated allowed values
                                String[] allowedValues = StringUtils.splitPreserveAllTokens(parameter.getDescription(), ",");
                                // Empty tokens are kept, so a description "a,,b" also allows an
                                // empty value. Matching is case-sensitive.
                                List<String> enums = Arrays.asList(allowedValues);
                                for (String value : values) {
                                    if (!enums.contains(value)) {
                                        return false;
                                    }
                                }
                                break;
                            // Parameters of any other type pass on presence alone.
                            default:
                                break;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
}
