/*
 * Outcome of checking a token; empty gives an inactive result because active defaults to false.
 */
package com.miretec.oauth.entry.scribe;

import lombok.Getter;
import lombok.Setter;

/**
 * 令牌校验结果
 */
@Getter
@Setter
public class CheckTokenResult {

    private boolean active;

    public static CheckTokenResult empty() {
        return new CheckTokenResult();
    }
}
