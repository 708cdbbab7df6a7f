package com.assaabloy.shared.dsr.log;

import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.io.File;
import java.util.List;

/**
 * Writes log entries to dated files and bundles older files into a zip.
 */
public interface LogEntryArchiver {

  /**
   * Archives a list of entries, writes them to file.
   *
   * @param entries
   * @return created file
   */
  File archive(List<LogEntry> entries);

  /**
   * Search in a specific path for old files by name formatting and zip them.
   *
   * @param ignoreFile
   * @return created zip file, or null if there were no old files
   */
  File zipOldFiles(String ignoreFile);

}
