/*
 * Job listener that acts only when a bulk import job ends. It reads the import type and the status
 * row id from the job parameters, then asks the provisioning service to move the file according to
 * whether the job completed. A failed move is logged as a warning and not thrown, so it does not
 * change the job's outcome.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.bulk;

import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.model.internal.BulkImportType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameters;

/**
 * Ends a bulk import job by moving its file: into Success/ when the job completed, else renamed
 * to Failed_<dbStatusId>_<file name>. The status row and the status log are written by
 * ProvisioningServiceImpl once the launch returns.
 */
public class BulkImportJobListener implements JobExecutionListener {

    private static final Logger LOGGER = LogManager.getLogger("bulkImportUtilityLogger");

    private ProvisioningServiceInterface provisioningService;

    @Override
    public void beforeJob(JobExecution jobExecution) {
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        JobParameters parameters = jobExecution.getJobParameters();
        // The job must be launched with bulkImportType and dbStatusId; valueOf throws if the type
        // parameter names no import type.
        BulkImportType type = BulkImportType.valueOf(parameters.getString("bulkImportType"));
        // Any status other than COMPLETED, such as STOPPED or FAILED, counts as not completed for
        // the move.
        boolean completed = jobExecution.getStatus() == BatchStatus.COMPLETED;
        if (!provisioningService.moveBulkFile(type, completed, false, parameters.getLong("dbStatusId"), false, null)) {
            LOGGER.warn("Could not move the " + type + " import file after the job ended " + jobExecution.getStatus());
        }
    }

    public void setProvisioningService(ProvisioningServiceInterface provisioningService) {
        this.provisioningService = provisioningService;
    }
}
