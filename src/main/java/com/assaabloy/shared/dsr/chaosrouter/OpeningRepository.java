/*
 * Persistence operations for Opening records: save, update, delete, and lookups by id, by reader
 * name with serial number, and for records out of sync.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.model.internal.Opening;

import java.util.List;

public interface OpeningRepository {

    void saveOpeningInfo(Opening opening);

    void updateOpeningInfo(Opening opening);

    Opening getOpeningById(String id);

    void deleteOpening(final Opening opening);

    Opening getOpeningByReaderNameAndSerialNumber(String readerName, String serialNumber);

    List<Opening> getAllOutOfSynchOpenings();
}
