/*
 * Service bean for User; all of its behavior comes from ServiceSupportImpl typed to User.
 */
package com.miretec.demo.service;

import com.miretec.demo.entity.User;
import com.miretec.framework.core.service.ServiceSupportImpl;

import org.springframework.stereotype.Service;

@Service
public class UserService extends ServiceSupportImpl<User> {
}
