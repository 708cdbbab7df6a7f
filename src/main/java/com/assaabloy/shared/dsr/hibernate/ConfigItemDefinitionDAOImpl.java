/*
 * Looks up a config item definition by its numeric code in a read-only transaction, through the
 * session bound to that transaction.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.ConfigItemDefinitionDAO;
import com.assaabloy.shared.dsr.model.internal.config.ConfigItemDefinition;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public class ConfigItemDefinitionDAOImpl implements ConfigItemDefinitionDAO {

    private final SessionFactory sessionFactory;

    public ConfigItemDefinitionDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public ConfigItemDefinition getConfigItemDefinitionByCode(Integer code) {
        // Only the first matching row is fetched, and an unknown code gives null rather than an
        // exception.
        List<?> definitions = sessionFactory.getCurrentSession()
                .createQuery("from ConfigItemDefinition c where c.code = :code")
                .setParameter("code", code).setMaxResults(1).list();
        return definitions.isEmpty() ? null : (ConfigItemDefinition) definitions.get(0);
    }
}
