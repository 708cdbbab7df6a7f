/*
 * Carries one log event or alarm for callback endpoints: its code, family, origin, time, the
 * request it belongs to and a list of named data items. The fields are set one by one through
 * setters. The data list is fixed when the object is built and is filled through its getter.
 * toString joins all of it into one readable line.
 */
package com.assaabloy.shared.dsr.model.external.log;

import com.assaabloy.shared.dsr.model.external.DsrUUID;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A log event or alarm as sent to callback endpoints.
 */
public class LogEntry {

    private LogCode code;
    private LogFamily family;
    private LogOrigin origin;
    private XMLGregorianCalendar timeStamp;
    private DsrUUID requestId;
    /**
     * Final and never replaced, and it has no setter, so a caller holding the list from getLogData
     * keeps seeing later additions.
     */
    private final List<LogData> logData = new ArrayList<>();

    public LogCode getCode() {
        return code;
    }

    public void setCode(LogCode code) {
        this.code = code;
    }

    public LogFamily getFamily() {
        return family;
    }

    public void setFamily(LogFamily family) {
        this.family = family;
    }

    public LogOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(LogOrigin origin) {
        this.origin = origin;
    }

    public XMLGregorianCalendar getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(XMLGregorianCalendar timeStamp) {
        this.timeStamp = timeStamp;
    }

    public DsrUUID getRequestId() {
        return requestId;
    }

    public void setRequestId(DsrUUID requestId) {
        this.requestId = requestId;
    }

    /**
     * The data items of the entry. The list is live: items are added to it directly.
     */
    public List<LogData> getLogData() {
        return logData;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // A null family or code is printed as "null" instead of failing, because
        // StringBuilder.append writes null references that way.
        text.append(family).append('/').append(code);
        // The origin is optional; without it the "from" part is left out, e.g.
        // "ALARM/FIRMWARE_TAMPERED at ...".
        if (origin != null) {
            text.append(" from ").append(origin.getLogOriginType()).append(' ').append(origin.getOriginId());
        }
        text.append(" at ").append(timeStamp);
        // Each item is appended as name=value, with the value printed through
        // LogDataType.toString, so a numeric item reads "count=3"; an item with no value prints
        // "null".
        for (LogData data : logData) {
            text.append(", ").append(data.getName()).append('=').append(data.getValue());
        }
        return text.toString();
    }

    /**
     * One named data item of a log entry.
     */
    public static class LogData {

        private String name;
        private LogDataType value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public LogDataType getValue() {
            return value;
        }

        public void setValue(LogDataType value) {
            this.value = value;
        }
    }
}
