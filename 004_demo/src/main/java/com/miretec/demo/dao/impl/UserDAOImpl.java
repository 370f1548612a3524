/*
 * Like the depart DAO, but implements UserDAO for User entities through DaoSupportImpl.
 */
package com.miretec.demo.dao.impl;

import com.miretec.demo.dao.UserDAO;
import com.miretec.demo.entity.User;
import com.miretec.framework.annotation.DAO;
import com.miretec.framework.core.dao.DaoSupportImpl;

@DAO
public class UserDAOImpl extends DaoSupportImpl<User> implements UserDAO {
}
