package com.miretec.demo.endpoint;

import com.miretec.framework.annotation.Mapping;
import com.miretec.framework.annotation.WebEndpoint;

/**
 * <p>
 *  平台接口v2
 * </p>
 */
@WebEndpoint
@Mapping("platforms/v2")
public class PlatformV2Endpoint {
}
