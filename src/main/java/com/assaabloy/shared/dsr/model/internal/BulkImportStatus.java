/*
 * A mutable bean that tracks one bulk import file as it moves through its stages; its fields are
 * set one at a time.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.util.Date;

/**
 * The progress of one bulk import file, from its upload to the end of its import: what it imports,
 * its stage, when it was uploaded and processed, how many entities it brought in, how often it
 * was retried and why it failed.
 */
public class BulkImportStatus {

    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long statusId;
    private BulkImportType importType;
    private String fileName;
    private BulkImportFileStatus status;
    private Date uploadTime;
    /**
     * The start and end times are separate fields, so an import that has started but not ended can
     * have a start time and a null end time.
     */
    private Date processingStartTime;
    private Date processingEndTime;
    /**
     * Boxed, so it can be null, which stays distinct from a count of zero.
     */
    private Long count;
    /**
     * A primitive, so it is 0 on a new object.
     */
    private int retryCount;
    /**
     * Free text; no format is enforced here.
     */
    private String reason;

    public long getStatusId() {
        return statusId;
    }

    public void setStatusId(long statusId) {
        this.statusId = statusId;
    }

    public void setImportType(BulkImportType importType) {
        this.importType = importType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public BulkImportFileStatus getStatus() {
        return status;
    }

    public void setStatus(BulkImportFileStatus status) {
        this.status = status;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Date getProcessingStartTime() {
        return processingStartTime;
    }

    public void setProcessingStartTime(Date processingStartTime) {
        this.processingStartTime = processingStartTime;
    }

    public Date getProcessingEndTime() {
        return processingEndTime;
    }

    public void setProcessingEndTime(Date processingEndTime) {
        this.processingEndTime = processingEndTime;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
