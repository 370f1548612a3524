package com.miretec.demo.endpoint;

import com.miretec.demo.core.annotation.Mapping;
import com.miretec.demo.core.annotation.WebEndpoint;

/**
 * <p>
 *  平台接口v2
 * </p>
 */
@WebEndpoint
@Mapping("platforms/v2")
public class PlatformV2Endpoint {
}
