/*
 * Reads every OtherConfigDefinition row with an unrestricted Criteria query inside a read-only
 * transaction.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.OtherConfigDefinitionDAO;
import com.assaabloy.shared.dsr.model.internal.config.OtherConfigDefinition;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public class OtherConfigDefinitionDAOImpl implements OtherConfigDefinitionDAO {

    private final SessionFactory sessionFactory;

    public OtherConfigDefinitionDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<OtherConfigDefinition> getAllAsList() {
        // No restriction and no ordering, so rows come back in whatever order the database returns
        // them; an empty table gives an empty list.
        return sessionFactory.getCurrentSession().createCriteria(OtherConfigDefinition.class).list();
    }
}
