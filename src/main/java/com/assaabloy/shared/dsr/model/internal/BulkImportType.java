/*
 * Maps each bulk import kind to its file name and to the number of semaphore permits it takes;
 * getSemaphoreTokensRequired turns the dependency flag into that count.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * The kinds of bulk import file, each with the name it is stored under in the bulk import folder
 * and the number of BulkImportSemaphore permits its import takes. Imports that only add entities
 * nothing else imported refers to take one permit and may run side by side; imports that refer to
 * what other imports bring in take every permit, so they run alone, after the imports already
 * started have finished.
 */
public enum BulkImportType {
    ACCESS_POINTS("AccessPoints.csv", false),
    USERS("Users.csv", false),
    DAY_PERIODS("DayPeriods.csv", false),
    DAY_EXCEPTIONS("DayExceptions.csv", false),
    DAY_EXCEPTION_GROUPS("DayExceptionGroups.csv", true),
    SCHEDULES("Schedules.csv", true),
    AUTHORIZATIONS("Authorizations.csv", true);

    /** The number of permits of BulkImportSemaphore. */
    private static final int ALL_PERMITS = 11;

    private final String fileName;
    /**
     * True for the kinds whose rows refer to entities that other imports bring in.
     */
    private final boolean dependsOnOtherImports;

    BulkImportType(String fileName, boolean dependsOnOtherImports) {
        this.fileName = fileName;
        this.dependsOnOtherImports = dependsOnOtherImports;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSemaphoreTokensRequired() {
        // E.g. AUTHORIZATIONS needs 11 permits and USERS needs 1. ALL_PERMITS must equal the
        // semaphore's own permit count, or a dependent import would not run alone.
        return dependsOnOtherImports ? ALL_PERMITS : 1;
    }
}
