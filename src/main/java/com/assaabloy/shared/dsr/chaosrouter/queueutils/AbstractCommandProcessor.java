/*
 * Base for command processors identified by a string id: it keeps the id given at construction,
 * reports NORMAL priority and always allows sending. Equality and hashing depend on the concrete
 * class plus that id.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;

public abstract class AbstractCommandProcessor<T extends AccessPointCommand> implements CommandProcessor<T> {

    protected String uniqueId;

    protected AbstractCommandProcessor(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOkToSend() {
        return true;
    }

    @Override
    public void setOkToSend(boolean okToSend) {
    }

    @Override
    public WorkerPriority getWorkerPriority() {
        return WorkerPriority.NORMAL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this compares getClass() rather than using instanceof, two different subclasses
        // with the same id are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractCommandProcessor that = (AbstractCommandProcessor) o;

        return uniqueId != null ? uniqueId.equals(that.uniqueId) : that.uniqueId == null;
    }

    @Override
    public int hashCode() {
        return uniqueId != null ? uniqueId.hashCode() : 0;
    }

}
