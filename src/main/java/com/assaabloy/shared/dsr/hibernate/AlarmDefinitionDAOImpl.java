/*
 * Read-only lookups of alarm definitions through the current session: one by equality on a single
 * property, one of the whole table, and one by alarm code within a door type.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.AlarmDefinitionDAO;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * The alarm definitions. Their doorTypeId holds the id (DoorType.getId()) of the door type.
 */
@Transactional(readOnly = true)
public class AlarmDefinitionDAOImpl implements AlarmDefinitionDAO {

    private final SessionFactory sessionFactory;

    public AlarmDefinitionDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AlarmDefinition> getByEqRestriction(String propertyName, Object value) {
        // propertyName must name a mapped property of AlarmDefinition, not a column, and the value
        // must match that property's type.
        return sessionFactory.getCurrentSession().createCriteria(AlarmDefinition.class)
                .add(Restrictions.eq(propertyName, value)).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AlarmDefinition> getAllAsList() {
        return sessionFactory.getCurrentSession().createCriteria(AlarmDefinition.class).list();
    }

    @Override
    public AlarmDefinition getAlarmDefinitionByCode(int alarmCode, String doorTypeId) {
        // Only the first match is taken: setMaxResults(1) keeps a repeated code from failing the
        // call, and with no match the result is null rather than an exception.
        List<?> definitions = sessionFactory.getCurrentSession()
                .createQuery("from AlarmDefinition a where a.alarmCode = :alarmCode and a.doorTypeId = :doorTypeId")
                .setParameter("alarmCode", alarmCode).setParameter("doorTypeId", doorTypeId).setMaxResults(1).list();
        return definitions.isEmpty() ? null : (AlarmDefinition) definitions.get(0);
    }
}
