/*
 * Reads every cardholder in one unfiltered Criteria query on the session bound to the current
 * transaction, which the class-level read-only @Transactional supplies when the caller has none.
 * There is no paging, so the whole table is loaded.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.CardholderDAO;
import com.assaabloy.shared.dsr.model.internal.Cardholder;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public class CardholderDAOImpl implements CardholderDAO {

    private final SessionFactory sessionFactory;

    public CardholderDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Cardholder> getCardholders() {
        return sessionFactory.getCurrentSession().createCriteria(Cardholder.class).list();
    }
}
