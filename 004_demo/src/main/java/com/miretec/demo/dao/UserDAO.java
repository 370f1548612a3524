/*
 * Data access contract for User records; every operation is inherited from DaoSupport.
 */
package com.miretec.demo.dao;

import com.miretec.demo.entity.User;
import com.miretec.framework.core.dao.DaoSupport;

public interface UserDAO extends DaoSupport<User> {
}
