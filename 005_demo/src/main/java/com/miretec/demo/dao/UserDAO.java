/*
 * Repository bean for User; all of its data access is inherited from DaoSupportImpl.
 */
package com.miretec.demo.dao;

import com.miretec.demo.entity.User;
import com.miretec.framework.core.dao.DaoSupportImpl;

import org.springframework.stereotype.Repository;

@Repository
public class UserDAO extends DaoSupportImpl<User> {
}
