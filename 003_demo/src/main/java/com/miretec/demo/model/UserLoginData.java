/*
 * Holds login-related string fields; Lombok generates accessors, equals, hashCode and toString.
 */
package com.miretec.demo.model;

import lombok.Data;

@Data
public class UserLoginData {
    private String msg;
    private String codeId;
    private String code;
    private String salt;
    private String pwEncrypt;
    private String userType;
    private String vCode;
}
