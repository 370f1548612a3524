/*
 * Repository bean for Depart; all of its data access is inherited from DaoSupportImpl.
 */
package com.miretec.demo.dao;

import com.miretec.demo.entity.Depart;
import com.miretec.framework.core.dao.DaoSupportImpl;

import org.springframework.stereotype.Repository;

@Repository
public class DepartDAO extends DaoSupportImpl<Depart> {
}
