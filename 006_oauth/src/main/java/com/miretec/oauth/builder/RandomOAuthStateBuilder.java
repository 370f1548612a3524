/*
 * Builds each state from 130 bits of a SecureRandom written in base 32, so a value has at most 26
 * characters.
 */
package com.miretec.oauth.builder;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 随机state生成器
 */
public class RandomOAuthStateBuilder implements OAuthStateBuilder {

    private final SecureRandom random = new SecureRandom();

    @Override
    public String build() {
        return new BigInteger(130, random).toString(32);
    }
}
