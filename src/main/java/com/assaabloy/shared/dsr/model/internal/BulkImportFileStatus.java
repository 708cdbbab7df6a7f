/*
 * The UPLOAD_ constants cover the file transfer, and the BULK_IMPORT_ ones cover the import job
 * that follows it.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * The stages of a bulk import file, from upload to the end of its import job.
 */
public enum BulkImportFileStatus {
    UPLOAD_IN_PROGRESS,
    UPLOAD_SUCCESS,
    UPLOAD_FAILED,
    BULK_IMPORT_WAIT,
    BULK_IMPORT_STARTED,
    BULK_IMPORT_COMPLETED,
    BULK_IMPORT_FAILED
}
