/*
 * Base for server resources, giving each an id and name.
 */
package com.miretec.oauth.domain.raw;

import lombok.Getter;
import lombok.Setter;

/**
 * @Description 基础领域对象
 **/
@Getter
@Setter
public abstract class Domain {

    private String id;

    private String name;
}
