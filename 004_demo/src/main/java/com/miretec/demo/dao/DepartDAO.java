/*
 * Data access contract for Depart records; every operation is inherited from DaoSupport.
 */
package com.miretec.demo.dao;

import com.miretec.demo.entity.Depart;
import com.miretec.framework.core.dao.DaoSupport;

public interface DepartDAO extends DaoSupport<Depart> {
}
