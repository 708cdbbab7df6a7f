/*
 * Lists every default filter in a read-only transaction.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.DefaultFilterDAO;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * The default filters, with their door types loaded (callers read them after the transaction).
 */
@Transactional(readOnly = true)
public class DefaultFilterDAOImpl implements DefaultFilterDAO {

    private final SessionFactory sessionFactory;

    public DefaultFilterDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DefaultFilter> getAllAsList() {
        // join fetch loads each filter's door type in the same query; as an inner join it leaves
        // out any filter that has no door type.
        return sessionFactory.getCurrentSession().createQuery("from DefaultFilter f join fetch f.doorType").list();
    }
}
