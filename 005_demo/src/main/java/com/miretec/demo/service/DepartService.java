/*
 * Service bean for Depart; all of its behavior comes from ServiceSupportImpl typed to Depart.
 */
package com.miretec.demo.service;

import com.miretec.demo.entity.Depart;
import com.miretec.framework.core.service.ServiceSupportImpl;

import org.springframework.stereotype.Service;

@Service
public class DepartService extends ServiceSupportImpl<Depart> {
}
