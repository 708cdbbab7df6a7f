/*
 * Keeps one reader prox descriptor per access point, which can be read by access point id, saved
 * or replaced, deleted one at a time, or deleted all at once.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;

/**
 * The prox descriptor table last read from the reader of each access point.
 */
public interface ReaderProxDescriptorDAO {

    /**
     * The descriptor of the access point, or null.
     */
    ReaderProxDescriptor getReaderProxDescriptor(String accessPointId);

    /**
     * Takes no access point id, so the descriptor itself must carry the access point it belongs
     * to.
     */
    void saveUpdateReaderDescriptorToRepository(ReaderProxDescriptor readerProxDescriptor);

    void deleteReaderProxDescriptor(String accessPointId);

    void deleteAllReaderProxDescriptor();
}
