/*
 * Converts internal log entries into their external counterparts. The list form sorts the given
 * list in place by the entries' natural order, then maps each entry through the single-entry
 * externalize. Code, family and origin type are mapped by value() through the external type's
 * fromValue. Timestamps become XMLGregorianCalendar, and the request id is wrapped in a DsrUUID.
 * Log data items are copied only when they have a name and a value holding an int or a string.
 */
package com.assaabloy.shared.dsr.log;

import com.assaabloy.shared.dsr.model.external.DsrUUID;
import com.assaabloy.shared.dsr.model.external.log.LogCode;
import com.assaabloy.shared.dsr.model.external.log.LogDataType;
import com.assaabloy.shared.dsr.model.external.log.LogFamily;
import com.assaabloy.shared.dsr.model.external.log.LogOrigin;
import com.assaabloy.shared.dsr.model.external.log.LogOriginType;
import com.assaabloy.shared.dsr.model.internal.log.LogData;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.translator.Externalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * This is a helper class converting internal log entries to external log entries
 */
public class LogEntryExternalizer
    implements Externalizer<List<LogEntry>, List<com.assaabloy.shared.dsr.model.external.log.LogEntry>> {

  /**
   * Internal and external families are matched only by their value(), so both types must share
   * those values; fromValue decides what happens when there is no match.
   */
  private LogFamily convertFamily(com.assaabloy.shared.dsr.model.internal.log.LogFamily family) {
    return LogFamily.fromValue(family.value());
  }

  public LogCode convertCode(com.assaabloy.shared.dsr.model.internal.log.LogCode logCode) {
    return LogCode.fromValue(logCode.value());
  }

  @Override
  public List<com.assaabloy.shared.dsr.model.external.log.LogEntry> externalize(List<LogEntry> internal) {
    // The sort reorders the caller's own list, so the caller sees the new order afterwards; an
    // unmodifiable list would make this throw UnsupportedOperationException.
    Collections.sort(internal);
    List<com.assaabloy.shared.dsr.model.external.log.LogEntry> logEntryArrayList = new ArrayList<>();
    for(LogEntry internalEntry: internal) {
      logEntryArrayList.add(externalize(internalEntry));
    }
    return logEntryArrayList;
  }

  private LogOrigin convertOrigin(com.assaabloy.shared.dsr.model.internal.log.LogOrigin internalOrigin) {
    LogOrigin externalOrigin = new LogOrigin();
    externalOrigin.setOriginId(internalOrigin.getOriginId());
    externalOrigin.setLogOriginType(convertLogOriginType(internalOrigin.getLogOriginType()));
    return externalOrigin;
  }

  private LogOriginType convertLogOriginType(com.assaabloy.shared.dsr.model.internal.log.LogOriginType logOriginType) {
    return LogOriginType.fromValue(logOriginType.value());
  }

  private XMLGregorianCalendar convertTimeStamp(GregorianCalendar gregorianCalendar) {

    XMLGregorianCalendar xCalendar;
    try {
      // A new DatatypeFactory is created on every call, and its checked configuration failure is
      // rethrown unchecked so that externalize need not declare it.
      xCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
    } catch (DatatypeConfigurationException e) {
      throw new IllegalArgumentException("Could not instantiate DataTypeFactory", e);
    }
    return xCalendar;
  }

  public com.assaabloy.shared.dsr.model.external.log.LogEntry externalize(LogEntry internalEntry) {
    com.assaabloy.shared.dsr.model.external.log.LogEntry externalEntry = new com.assaabloy.shared.dsr.model.external.log.LogEntry();
    externalEntry.setCode(convertCode(internalEntry.getCode()));
    externalEntry.setFamily(convertFamily(internalEntry.getFamily()));
    externalEntry.setOrigin(convertOrigin(internalEntry.getOrigin()));

    externalEntry.setTimeStamp(convertTimeStamp(internalEntry.getTimeStamp()));

    externalEntry.setRequestId(new DsrUUID(internalEntry.getRequestId()));

    for (LogData internalLogData : internalEntry.getLogData()) {
      // Items with a null name or a null value are skipped entirely.
      if (internalLogData.getName() != null && internalLogData.getValue() != null) {
        com.assaabloy.shared.dsr.model.external.log.LogEntry.LogData externalLogEntryData = new com.assaabloy.shared.dsr.model.external.log.LogEntry.LogData();

        externalLogEntryData.setName(internalLogData.getName());
        LogDataType externalLogDataType = new LogDataType();
        // An int value takes precedence over a string value when both are set. An item with
        // neither value reaches continue before anything is added, so the external entry never
        // holds a data item without a value.
        if (internalLogData.getValue().getIntValue() != null) {
          externalLogDataType.setIntValue(internalLogData.getValue().getIntValue());
        } else if (internalLogData.getValue().getStringValue() != null) {
          externalLogDataType.setStringValue(internalLogData.getValue().getStringValue());
        } else {
          continue;
        }
        externalLogEntryData.setValue(externalLogDataType);
        externalEntry.getLogData().add(externalLogEntryData);
      }
    }
    return externalEntry;
  }
}
