/*
 * Registered as a @DAO bean that supplies DepartDAO through the generic DaoSupportImpl, with no
 * added behaviour.
 */
package com.miretec.demo.dao.impl;

import com.miretec.demo.dao.DepartDAO;
import com.miretec.demo.entity.Depart;
import com.miretec.framework.annotation.DAO;
import com.miretec.framework.core.dao.DaoSupportImpl;

@DAO
public class DepartDAOImpl extends DaoSupportImpl<Depart> implements DepartDAO {
}
