/*
 * Implements OpeningRepository by delegating each call to an OpeningDAO inside a Spring
 * transaction, read-only for the two queries. Status strings mark pending work on a record; the
 * reader and serial lookup skips records marked TO_BE_DELETED.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.dao.OpeningDAO;
import com.assaabloy.shared.dsr.model.internal.Opening;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public class OpeningRepositoryImpl implements OpeningRepository {

    private static final Logger LOGGER = LogManager.getLogger(OpeningRepositoryImpl.class);

    public static final String TO_BE_CREATED = "TO_BE_CREATED";
    public static final String TO_BE_ASSIGN = "TO_BE_ASSIGN";
    public static final String TO_BE_UPDATED = "TO_BE_UPDATED";
    public static final String TO_BE_DELETED = "TO_BE_DELETED";

    private OpeningDAO openingDAO;

    public OpeningRepositoryImpl(final OpeningDAO openingDAO) {
        this.openingDAO = openingDAO;
    }

    @Override
    @Transactional
    public void saveOpeningInfo(final Opening opening) {
        this.openingDAO.saveOrUpdate(opening);
    }

    @Override
    @Transactional
    public void updateOpeningInfo(final Opening opening) {
        this.openingDAO.update(opening);
    }

    @Override
    @Transactional
    public Opening getOpeningById(final String id) {
        Opening result = null;
        try {
            result = (Opening) this.openingDAO.getById(id);
        } catch (DAOException dao) {
            LOGGER.info("Opening Record not found");
            LOGGER.error("Opening Record not found :{}", dao);
        }
        return result;
    }

    @Override
    @Transactional
    public void deleteOpening(final Opening internalOpening) {

        this.openingDAO.delete(internalOpening);

    }

    @Override
    @Transactional(readOnly = true)
    public Opening getOpeningByReaderNameAndSerialNumber(final String readerName, final String serialNumber) {

        Map<Object, Object> params = new HashMap<>();
        params.put("readerName", readerName);
        params.put("cylinderSerialNumber", serialNumber);
        Opening result = null;

        List<Opening> openings = this.openingDAO.getByParams(params);

        for (Opening opening : openings) {
            // StringUtils.equals is null-safe, so an opening with a null status is kept.
            if (StringUtils.equals(opening.getStatus(), TO_BE_DELETED)) {
                continue;
            }
            result = opening;
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Opening> getAllOutOfSynchOpenings() {
        return this.openingDAO.getAllOutOfSynchOpenings();
    }

}
