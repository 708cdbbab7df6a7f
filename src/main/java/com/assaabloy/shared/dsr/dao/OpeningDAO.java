/*
 * Persistence contract for openings: save, update and delete, lookup by id or by matching
 * properties, and a list of the openings still waiting to be synchronised.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.Opening;

import java.util.List;
import java.util.Map;

/**
 * Storage of the openings (cylinder doors).
 */
public interface OpeningDAO {

    void saveOrUpdate(Opening opening);

    /**
     * Updates an opening that is already stored, while saveOrUpdate also covers one that is not.
     */
    void update(Opening opening);

    void delete(Opening opening);

    /**
     * Throws DAOException when no opening has the id.
     */
    Opening getById(String id);

    /**
     * The openings whose properties equal all the given (property name, value) entries.
     */
    List<Opening> getByParams(Map<Object, Object> params);

    /**
     * The openings whose status is still one of the pending TO_BE_ values.
     */
    List<Opening> getAllOutOfSynchOpenings();
}
