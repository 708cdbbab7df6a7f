/*
 * Holds the directory path and the file name, kept apart, under which an access point's NVRAM
 * image is saved; both strings are stored as given, without checks.
 */
package com.assaabloy.shared.dsr.model.dto;

/**
 * Where the NVRAM image read from an access point is to be saved.
 */
public class NvramImageBackupDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final String nvramImageFilePath;
    private final String nvramImageFileName;

    public NvramImageBackupDto(String id, String nvramImageFilePath, String nvramImageFileName) {
        super(id);
        this.nvramImageFilePath = nvramImageFilePath;
        this.nvramImageFileName = nvramImageFileName;
    }

    public String getNvramImageFilePath() {
        return nvramImageFilePath;
    }

    public String getNvramImageFileName() {
        return nvramImageFileName;
    }
}
