/*
 * Turns one tokenized CSV record into the model object that its import type stores, with the
 * branch chosen by the type fixed at construction. The reader names the tokens with columns(type),
 * so the names read in mapFieldSet must match that array for the same type. Small helpers
 * normalize the cells: an empty cell becomes null, a missing required cell throws, an absent
 * number becomes 0, and pipe-separated lists are trimmed and stripped of empty entries. Groups and
 * schedules get id-only parts with empty contents, which the writer later resolves.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.bulk;

import com.assaabloy.shared.dsr.model.external.AccessPointImportBean;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.BulkImportType;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.ImportedAuthorization;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.DateTimePeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalDate;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalDateTime;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalTime;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.TimePeriod;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.batch.item.file.mapping.FieldSetMapper;
import org.springframework.batch.item.file.transform.FieldSet;

/**
 * Maps one line of a bulk import file (CSV, header line first, list values joined with '|') to
 * what the import of its type stores. Columns per type are given by {@link #columns}; times are
 * HH:mm[:ss], dates yyyy-MM-dd, date-times yyyy-MM-ddTHH:mm[:ss]; a credential is
 * FORMAT:facilityCode:value (facility code may be empty). Day exception groups and schedules name
 * their parts by id: the parts are placeholders that BulkImportWriter replaces by the stored ones.
 */
public class BulkImportFieldSetMapper implements FieldSetMapper<Object> {

    /** Card formats whose value is a number; the others (PIN, track, raw, PIV) keep their text. */
    private static final Set<CredentialFormat> NUMERIC_FORMATS = EnumSet.of(CredentialFormat.PROX_H_10301,
            CredentialFormat.PROX_H_10302, CredentialFormat.PROX_H_10304, CredentialFormat.HID_33_BIT_PROPRIETARY,
            CredentialFormat.HID_34_BIT_PROPRIETARY, CredentialFormat.CORPORATE_1000, CredentialFormat.CORPORATE_1000_48,
            CredentialFormat.U_1000_56);

    /**
     * Fixed once per mapper, so every record of a file goes through the same branch.
     */
    private final BulkImportType type;

    public BulkImportFieldSetMapper(BulkImportType type) {
        this.type = type;
    }

    /**
     * Column names in file order for each type. The reader's tokenizer names the fields with them,
     * so an entry here must match the name read in mapFieldSet. Any type not listed falls through
     * to the authorization columns.
     */
    public static String[] columns(BulkImportType type) {
        switch (type) {
            case ACCESS_POINTS:
                return new String[] {"accessPointId", "serialNumber", "description", "firmwareVersion", "credVersion", "batteryLevel"};
            case USERS:
                return new String[] {"id", "credentials", "validFrom", "validTo", "timeToLiveInSeconds"};
            case DAY_PERIODS:
                return new String[] {"id", "weekDays", "timePeriods"};
            case DAY_EXCEPTIONS:
                return new String[] {"id", "date", "timePeriods"};
            case DAY_EXCEPTION_GROUPS:
                return new String[] {"id", "dayExceptionIds"};
            case SCHEDULES:
                return new String[] {"id", "dayPeriodIds", "dayExceptionGroupIds"};
            default:
                return new String[] {"id", "scheduleId", "authorizationTypes", "useCount", "userIds", "accessPointIds"};
        }
    }

    @Override
    public Object mapFieldSet(FieldSet fields) {
        switch (type) {
            case ACCESS_POINTS:
                return accessPoint(fields);
            case USERS:
                // Credentials, validity and time-to-live are optional. A missing
                // timeToLiveInSeconds becomes 0, and missing validity bounds give a null period.
                return new User(required(fields, "id"), credentials(list(fields, "credentials")),
                        validity(optional(fields, "validFrom"), optional(fields, "validTo")), number(fields, "timeToLiveInSeconds"));
            case DAY_PERIODS:
                // An EnumSet drops repeated days, so MONDAY|MONDAY gives one entry.
                Set<DayOfWeek> weekDays = EnumSet.noneOf(DayOfWeek.class);
                for (String day : list(fields, "weekDays")) {
                    // valueOf needs the exact upper-case constant name, so MONDAY works while Mon
                    // or monday throws IllegalArgumentException.
                    weekDays.add(DayOfWeek.valueOf(day));
                }
                return new DayPeriod(required(fields, "id"), weekDays, timePeriods(list(fields, "timePeriods")));
            case DAY_EXCEPTIONS:
                // The date is parsed in ISO yyyy-MM-dd form by java.time, then copied field by
                // field into the model's own date type.
                java.time.LocalDate date = java.time.LocalDate.parse(required(fields, "date"));
                return new DayException(required(fields, "id"),
                        new LocalDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth()), timePeriods(list(fields, "timePeriods")));
            case DAY_EXCEPTION_GROUPS:
                Set<DayException> dayExceptions = new HashSet<>();
                for (String id : list(fields, "dayExceptionIds")) {
                    // Only the id carries meaning: the date is null and there are no time periods,
                    // until the writer swaps in the stored exception.
                    dayExceptions.add(new DayException(id, null, Collections.<TimePeriod>emptyList()));
                }
                return new DayExceptionGroup(required(fields, "id"), dayExceptions);
            case SCHEDULES:
                Set<DayPeriod> dayPeriods = new HashSet<>();
                for (String id : list(fields, "dayPeriodIds")) {
                    dayPeriods.add(new DayPeriod(id, Collections.<DayOfWeek>emptySet(), Collections.<TimePeriod>emptyList()));
                }
                Set<DayExceptionGroup> groups = new HashSet<>();
                for (String id : list(fields, "dayExceptionGroupIds")) {
                    groups.add(new DayExceptionGroup(id, Collections.<DayException>emptySet()));
                }
                return new Schedule(required(fields, "id"), null, dayPeriods, groups);
            default:
                Set<AuthorizationType> types = EnumSet.noneOf(AuthorizationType.class);
                for (String authorizationType : list(fields, "authorizationTypes")) {
                    // The same exact-constant-name rule as the week days applies; an unknown type
                    // name fails the record.
                    types.add(AuthorizationType.valueOf(authorizationType));
                }
                // A missing useCount gives 0. User and access point ids stay plain strings for the
                // writer to check against what is stored.
                return new ImportedAuthorization(required(fields, "id"), required(fields, "scheduleId"), types,
                        number(fields, "useCount"), list(fields, "userIds"), list(fields, "accessPointIds"));
        }
    }

    private static AccessPointImportBean accessPoint(FieldSet fields) {
        AccessPointImportBean bean = new AccessPointImportBean();
        bean.setAccessPointId(optional(fields, "accessPointId"));
        bean.setSerialNumber(required(fields, "serialNumber"));
        bean.setDescription(optional(fields, "description"));
        bean.setFirmwareVersion(optional(fields, "firmwareVersion"));
        // "NA" is the import's word for a lock without credential controller firmware.
        String credVersion = optional(fields, "credVersion");
        bean.setCredVersion(credVersion == null ? "NA" : credVersion);
        bean.setBatteryLevel(optional(fields, "batteryLevel"));
        return bean;
    }

    private static List<Credential> credentials(List<String> tokens) {
        List<Credential> credentials = new ArrayList<>();
        for (String token : tokens) {
            // The limit of 3 keeps any further colons inside the value, so PIN::12:34 splits into
            // PIN, an empty facility code, and 12:34.
            String[] parts = token.split(":", 3);
            // A token with fewer than two colons yields fewer than three parts and fails the whole
            // record.
            if (parts.length != 3) {
                throw new IllegalArgumentException("Credential is not FORMAT:facilityCode:value: " + token);
            }
            CredentialFormat format = CredentialFormat.valueOf(parts[0].trim());
            // Numeric formats parse the trimmed value as a long, and a non-number throws
            // NumberFormatException. Other formats keep the value text without trimming it.
            CredentialValue value = NUMERIC_FORMATS.contains(format)
                    ? new CredentialValue(Long.valueOf(parts[2].trim()), null) : new CredentialValue(null, parts[2]);
            // An empty or blank facility code gives null, not 0.
            Integer facilityCode = parts[1].trim().isEmpty() ? null : Integer.valueOf(parts[1].trim());
            // Credentials are numbered from 1 in the order they appear, so the second token on a
            // line gets 2.
            credentials.add(new Credential(credentials.size() + 1, format, value, facilityCode));
        }
        return credentials;
    }

    private static DateTimePeriod validity(String from, String to) {
        // With neither bound there is no period at all; with only one bound, the other side of the
        // period is null.
        if (from == null && to == null) {
            return null;
        }
        return new DateTimePeriod(dateTime(from), dateTime(to));
    }

    private static LocalDateTime dateTime(String text) {
        if (text == null) {
            return null;
        }
        // ISO date-time parsing needs the T between date and time; without it,
        // DateTimeParseException fails the record.
        java.time.LocalDateTime dateTime = java.time.LocalDateTime.parse(text);
        return new LocalDateTime(new LocalDate(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth()),
                time(dateTime.toLocalTime()));
    }

    /** Periods written start-end, e.g. 08:00-17:30. */
    private static List<TimePeriod> timePeriods(List<String> tokens) {
        List<TimePeriod> periods = new ArrayList<>();
        for (String token : tokens) {
            // The token is split on every hyphen, so a token with no hyphen or with a second one
            // gives a count other than two and throws.
            String[] bounds = token.split("-");
            if (bounds.length != 2) {
                throw new IllegalArgumentException("Time period is not start-end: " + token);
            }
            // Start and end are not compared, so an end earlier than the start passes through
            // unchanged.
            periods.add(new TimePeriod(time(java.time.LocalTime.parse(bounds[0].trim())),
                    time(java.time.LocalTime.parse(bounds[1].trim()))));
        }
        return periods;
    }

    private static LocalTime time(java.time.LocalTime time) {
        // Nanoseconds are dropped and the last argument is always 0; HH:mm input gives 0 seconds.
        return new LocalTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
    }

    private static String optional(FieldSet fields, String name) {
        // An empty cell counts the same as an absent one, so every helper below treats empty and
        // missing alike.
        String value = fields.readString(name);
        return value == null || value.isEmpty() ? null : value;
    }

    private static String required(FieldSet fields, String name) {
        String value = optional(fields, name);
        // A missing required cell throws IllegalArgumentException naming the column, which fails
        // that record.
        if (value == null) {
            throw new IllegalArgumentException("Column " + name + " is empty");
        }
        return value;
    }

    private static int number(FieldSet fields, String name) {
        String value = optional(fields, name);
        // An absent cell gives 0. Non-numeric text, or a value outside the int range, throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static List<String> list(FieldSet fields, String name) {
        List<String> values = new ArrayList<>();
        String value = optional(fields, name);
        if (value != null) {
            // The pipe is escaped because split takes a regex; for example, a| |b| gives [a, b],
            // since the blank entry is dropped and split drops the trailing empty one.
            for (String part : value.split("\\|")) {
                if (!part.trim().isEmpty()) {
                    values.add(part.trim());
                }
            }
        }
        return values;
    }
}
