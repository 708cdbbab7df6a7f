package com.assaabloy.shared.dsr.log;

import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes entries to "<prefix>_<first>To<last>.log" in savePath, with dates formatted by the
 * configured pattern. It zips older files named this way into "<prefix>_<first>To<last>.zip"
 * ("<prefix>_<first>To<last>_<n>.zip" if that name exists) and deletes them. With prefix "dsr"
 * and pattern "yyyyMMdd", each log name has 8 digits on both sides of "To".
 */
public class LogEntryArchiverImpl implements LogEntryArchiver {
  private String fileNamePrefix;
  private String savePath;

  private static final String PREFIX_SUFFIX = "_";

  private static final String DEFAULT_ARCHIVE_LOG_EXT = ".log";
  private static final String DEFAULT_ARCHIVE_LOG_ZIP_EXT = ".zip";
  private static final Logger LOGGER = LogManager.getLogger(LogEntryArchiverImpl.class);
  /**
   * SimpleDateFormat is not thread-safe; archive and every LogFileFilter share this one instance.
   */
  private SimpleDateFormat simpleDateFormat;
  private static final String TO = "To";
  public static final int K_BYTE = 1024;

  /**
   * Constructor with all required arguments
   *
   * @param fileNamePrefix
   * @param dateFormat
   * @param savePath
   */
  public LogEntryArchiverImpl(String fileNamePrefix, String dateFormat, String savePath) {
    this.fileNamePrefix = fileNamePrefix;
    // The pattern must not produce "To" or ".log", because names are split at the first occurrence
    // of each.
    this.simpleDateFormat = new SimpleDateFormat(dateFormat);
    this.savePath = savePath;

    // assign current dir if not specified
    if ("".equals(savePath)) {
      this.savePath = ".";
    }
  }

  @Override
  public File archive(List<LogEntry> entries) {

    File logFile = null;
    // Capture the time when method started
    long before = System.currentTimeMillis();

    // Empty input, or a null first element, returns null and creates no file. The first and last
    // elements give the date range, so the entries are expected in time order.
    if (!entries.isEmpty() && entries.get(0) != null) {
      StringBuilder datePeriod = new StringBuilder();

      LogEntry firstLogEntry = entries.get(0);
      datePeriod.append(simpleDateFormat.format(firstLogEntry.getTimeStamp().getTime()));
      LogEntry lastLogEntry = entries.get(entries.size() - 1);
      datePeriod.append(TO);
      datePeriod.append(simpleDateFormat.format(lastLogEntry.getTimeStamp().getTime()));

      String dateString = datePeriod.toString();
      String logFileName = fileNamePrefix + PREFIX_SUFFIX + dateString + DEFAULT_ARCHIVE_LOG_EXT;
      // An existing file with the same name is reused and the entries are appended to it.
      logFile = createOrOpenFileInSavePath(logFileName);
      // Write in log
      writeLogToLog(logFile, entries);

      LOGGER.debug("Read logs written to " + logFile.getAbsolutePath() + " took "
          + (System.currentTimeMillis() - before) + "ms");
    }
    return logFile;
  }

  @Override
  public File zipOldFiles(String ignoreLatestFileName) {
    long before = System.currentTimeMillis();

    List<File> oldFiles = findAllOldlogFiles(savePath, ignoreLatestFileName);
    File zipFile = null;

    if (!oldFiles.isEmpty()) {

      String firstLogFileName = oldFiles.get(0).getName();
      // With a single old file, both dates come from that one name.
      String lastLogFileName =
          oldFiles.size() > 1 ? oldFiles.get(oldFiles.size() - 1).getName() : firstLogFileName;

      String firstDate = getDateOutOfFileName(firstLogFileName, true);
      String secondDate = getDateOutOfFileName(lastLogFileName, false);

      String zipBaseName = fileNamePrefix + PREFIX_SUFFIX + firstDate + TO + secondDate;
      String zipFileName = zipBaseName + DEFAULT_ARCHIVE_LOG_ZIP_EXT;
      for (int i = 1; new File(savePath, zipFileName).exists(); i++) {
        zipFileName = zipBaseName + PREFIX_SUFFIX + i + DEFAULT_ARCHIVE_LOG_ZIP_EXT;
      }
      zipFile = createOrOpenFileInSavePath(zipFileName);
      writeFilesToZip(oldFiles, zipFile);

      // Runs only after the zip is written; writeFilesToZip throws on I/O errors, so a failed zip
      // leaves the originals in place.
      deleteOldFiles(oldFiles);
    }
    
    if(zipFile!=null){
      LOGGER.debug("Zipped logs "+ zipFile.getAbsolutePath() + " took " +  (System.currentTimeMillis() - before) + "ms");
    }
    return zipFile;
  }

  // Creates the save path if it does not exist, otherwise checks that we can
  // write to it.
  private void createSavePathAndVerifyThatWeCanWriteToIt() {

    // An existing directory is checked by creating and deleting a temp file in it.
    File currentDir = new File(savePath);
    if (currentDir.exists() && currentDir.isDirectory()) {
      try {
        // Lets create a dummy file to check
        File tempFile = File.createTempFile("dsrArchiver", ".tmp", currentDir);
        if (!tempFile.delete()) {
          throw new RuntimeException(
              "Log Archiving folder " + currentDir.getAbsolutePath() + " is not writable");
        }
        // All ok lets go and log to this location
        return;

      } catch (IOException ioe) {
        throw new RuntimeException(
            "Log Archiving folder " + currentDir.getAbsolutePath() + " is not writable", ioe);
      }
    } else {
      // mkdirs also returns false when the path exists as a regular file, which ends in the
      // exception below.
      if (currentDir.mkdirs()) {
        return;
      }
      throw new RuntimeException(
          "Log archiving folder " + currentDir.getAbsolutePath() + " could not be created");
    }
  }

  /**
   * Expects a name of the archive form, e.g. prefix "dsr" and "dsr_xToy.log" give "x" as the first
   * date and "y" as the second. A name without "To" or ".log" throws
   * StringIndexOutOfBoundsException.
   */
  private String getDateOutOfFileName(String fileName, boolean firstDate) {
    // ignore prefix and separator
    String removedPrefix = fileName.substring(fileNamePrefix.length() + 1);
    String date;

    if (firstDate) {
      // First date is before the "To" keyword
      date = removedPrefix.substring(0, removedPrefix.indexOf(TO));
    } else {
      // Second date is after the "To" keyword and before the extension
      date = removedPrefix.substring(removedPrefix.indexOf(TO) + TO.length());
      date = date.substring(0, date.indexOf(DEFAULT_ARCHIVE_LOG_EXT));
    }
    return date;

  }



  /**
   * Delete list of files if exists
   *
   * @param oldFiles files to delete
   * @return number of files was deleted
   */
  private int deleteOldFiles(List<File> oldFiles) {
    int count = 0;
    for (File oldFile : oldFiles) {
      // Files that cannot be deleted are skipped without notice.
      if (oldFile.delete()) {
        count++;
      }
    }

    return count;
  }

  /**
   * Creates the file in the savePath if not exist
   *
   * @param fileName
   * @return the file created or opened
   */
  private File createOrOpenFileInSavePath(String fileName) {
    // Make sure the save path exists and is writable
    createSavePathAndVerifyThatWeCanWriteToIt();
    String fullPath;
    if (savePath.isEmpty()) {
      fullPath = fileName;
    } else {
      fullPath = savePath + File.separator + fileName;
    }
    File file = new File(fullPath);
    // Creation failures are only logged; the File is returned either way and the later write
    // reports any real problem.
    if (!file.exists()) {
      try {
        if (!file.createNewFile()) {
          LOGGER.error("Failed to create new file for writing file: " + file.getAbsolutePath());
        }
      } catch (IOException ioe) {
        LOGGER.error("Failed to create new file for writing file: " + file.getAbsolutePath() + ": {}", ioe);
      }
    }
    return file;
  }

  private void writeLogToLog(File logFile, List<LogEntry> entries) {
    // Lets write the log file to disk
    try (FileOutputStream fileOutputStream = new FileOutputStream(logFile, true)) {
      for (LogEntry dsrLogEntry : entries) {
        String temp = LogEntryBuilder.createDsrLogEntryAsString(dsrLogEntry);
        // Write text to file, each entry terminated by \r\n
        fileOutputStream.write(temp.getBytes());
        fileOutputStream.write('\r');
        fileOutputStream.write('\n');
      }
    } catch (IOException ioe) {
      LOGGER.error("An error occurred while writing log entries to" + logFile.getAbsolutePath());
      throw new RuntimeException("Could not write to log file: " + logFile.getAbsolutePath(), ioe);
    }
  }

  protected List<File> findAllOldlogFiles(String savePath, String ignoreFile) {
    File dir = new File(savePath);
    FileFilter fileFilter = new LogFileFilter(ignoreFile);

    // listFiles returns null when savePath is not a readable directory; that becomes an empty
    // list, and zipOldFiles then returns null.
    File[] files = dir.listFiles(fileFilter);
    if (files != null) {
      Arrays.sort(files);
      return Arrays.asList(files);
    } else {
      return Collections.emptyList();
    }
  }

  private void writeFilesToZip(List<File> files, File zipFile) {
    final byte [] buf    = new byte [K_BYTE];
    // Lets write the log file to disk
    try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
      for (File file : files) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
          zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
          int len;
          while ((len = fileInputStream.read(buf)) > 0) {
            zipOutputStream.write(buf, 0, len);
          }
          zipOutputStream.closeEntry();
        }
      }
    } catch (IOException ioe) {
      LOGGER.error("An error occurred while writing log entries to" + zipFile.getAbsolutePath());
      throw new RuntimeException("Could not write to log file: " + zipFile.getAbsolutePath(), ioe);
    }
  }

  public LogFileFilter getLogFileFilter(String ignoreFile) {
    return new LogFileFilter(ignoreFile);
  }

  /**
   * Inner class: it reads the enclosing archiver's prefix and shared date format.
   */
  public class LogFileFilter implements FileFilter {

    private final String ignoreFile;

    public LogFileFilter(String ignoreFile) {
      super();

      this.ignoreFile = ignoreFile;
    }

    @Override
    public boolean accept(File file) {
      try {
        // The name is compared to ignoreFile without regard to case, which keeps the current log
        // out of the zip.
        boolean startEndOk = file.getPath().endsWith(DEFAULT_ARCHIVE_LOG_EXT)
            && !file.getName().equalsIgnoreCase(ignoreFile)
            && file.getName().startsWith(fileNamePrefix);

        if (!startEndOk) {
          return false;
        }
        String removedPrefix = file.getName().substring(fileNamePrefix.length() + 1);
        // Lets verify it's a date
        // First date is before the To
        String date = removedPrefix.substring(0, removedPrefix.indexOf(TO));

        // parse throws ParseException when the text does not match the pattern, which rejects the
        // file. DateFormat.parse may stop before the end of the text, so trailing characters can
        // still pass.
        simpleDateFormat.parse(date);
        // Second date is after the To and before the extension
        date = removedPrefix.substring(removedPrefix.indexOf(TO) + TO.length());
        date = date.substring(0, date.indexOf(DEFAULT_ARCHIVE_LOG_EXT));

        simpleDateFormat.parse(date);
      } catch (Exception e) {
        // Every name that has the right prefix and extension but fails the date check is logged at
        // error level.
        LOGGER.error("Error :{}", e);
        return false;
      }
      return true;
    }

  };
}
