/*
 * Builds the outward AccessPointDTO for a Door. The DTO is created from the door's id, and
 * externalize then copies the plain fields and fills display strings from the door's attribute
 * map, using "NA" or an empty string when a key is absent. Private helpers translate the door
 * type, the synchronization status, the attribute entries and the last alarm into their external
 * types. The alarm goes first through an AlarmToLogEntryTransformer and then through the held
 * LogEntryExternalizer. Voltage attributes are reformatted through the shared decimalFormat, and
 * firmware upgrade progress is summarised into one status text.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.log.LogEntryExternalizer;
import com.assaabloy.shared.dsr.model.external.AccessPointAttributeValue;
import com.assaabloy.shared.dsr.model.external.AccessPointAttributes;
import com.assaabloy.shared.dsr.model.external.AccessPointDTO;
import com.assaabloy.shared.dsr.model.external.AccessPointType;
import com.assaabloy.shared.dsr.model.external.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.external.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.log.AlarmToLogEntryTransformer;
import com.assaabloy.shared.dsr.translator.Externalizer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Each call reads the given Door and returns a new DTO; the only state kept between calls is the
 * log entry externalizer and the decimal format.
 */
public class AccessPointDTOExternalizer implements Externalizer<Door, AccessPointDTO> {
  private LogEntryExternalizer logEntryExternalizer;
  /**
   * Pattern ##.00 always gives two decimals and drops a zero integer part, so 3.6 becomes "3.60"
   * and 0.5 becomes ".50"; the decimal separator follows the default locale.
   */
  DecimalFormat decimalFormat = new DecimalFormat("##.00");

  public AccessPointDTOExternalizer() {
    logEntryExternalizer = new LogEntryExternalizer();
  }

  /**
   * Every value read from getDoorAttributes is cast to String, so a non-String value stored under
   * one of these keys raises ClassCastException and aborts the whole conversion.
   */
  public final AccessPointDTO externalize(Door internal) {
    AccessPointDTO externalWithIpAddress = createExternalCopy(internal);
    AccessPointType externalizedType = externalizeType(internal);
    externalWithIpAddress.setIpAddress(internal.getIpAddress());
    externalWithIpAddress.setAccessPointType(externalizedType);
    externalWithIpAddress.setOnline(internal.isOnline());
    externalWithIpAddress.setConfirmed(internal.isConfirmed());
    externalWithIpAddress.setSerialNumber(internal.getSerialNumber());
    externalWithIpAddress.setActualSerialNumber(internal.getActualSerialNumber());
    externalWithIpAddress.setSyncStatus(externalizeStatus(internal));
    externalWithIpAddress.setStatusDescription(internal.getStatusDescription());
    externalWithIpAddress.setLastSeen(internal.wasLastSeen());
    externalWithIpAddress.setTimeOfLastCommunicationError(internal.timeOfLastCommunicationError());
    externalWithIpAddress.setAccessPointAttributes(externalizeAttributes(internal));
    // Unlike the attribute values set further down, the radio firmware version gets no default and
    // stays null when the key is missing.
    externalWithIpAddress.setRadioFirmwareVersion((String) internal.getDoorAttributes().get(AccessPointAttribute.RADIO_FIRMWARE_VERSION));
    String description = (String) internal.getDoorAttributes().get(AccessPointAttribute.DESCRIPTION);
    String firmwareVersion = (String) internal.getDoorAttributes().get(AccessPointAttribute.FIRMWARE_VERSION);
    String expectedBatteryDrainDate = (String) internal.getDoorAttributes().get(AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE);

    String firmwareVersionInProgres = (String) internal.getDoorAttributes().get(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS);

    // This is the raw upgrade status text, or empty when there is none; newFirmwareStatus below
    // carries the fuller summary built from the same status.
    externalWithIpAddress.setControllerFirmwareUpdateStatus(null != internal.getFirmwareUpgradeStatus() ? internal.getFirmwareUpgradeStatus().toString() : "");
    externalWithIpAddress.setControllerFirmwareLastUpdateDate(internal.getTimeOfLastFirmwareUpgrade());
    String firmwareUploadPercenatge = (String) internal.getDoorAttributes().get(AccessPointAttribute.FIRMWARE_UPLOAD_PERCENTAGE);
    externalWithIpAddress.setFirmwareUploadPercentage(firmwareUploadPercenatge);

    // An absent firmware version or battery drain date shows as "NA"; the other absent values show
    // as an empty string.
    externalWithIpAddress.setFirmwareVersion(firmwareVersion != null ? firmwareVersion : "NA");
    externalWithIpAddress.setFirmwareVersionInProg(firmwareVersionInProgres != null ? firmwareVersionInProgres : "");
    externalWithIpAddress.setFirmwareUploadPercentage(firmwareUploadPercenatge != null ? firmwareUploadPercenatge : "");
    externalWithIpAddress.setDescription(description != null ? description : "");
    externalWithIpAddress.setExceptedBatteryReplacementDate(expectedBatteryDrainDate != null ? expectedBatteryDrainDate : "NA");

    // A summary is built only when both an in-progress firmware version and an upgrade status
    // exist; otherwise it reads "NA". Most cases give the status text followed by the in-progress
    // version in parentheses, so version 2.1 yields "<status> (2.1) " with a trailing space.
    if (null != firmwareVersionInProgres && null != internal.getFirmwareUpgradeStatus()) {
      Date date = internal.getTimeOfLastFirmwareUpgrade();
      // Dates in the summary use day, short month name, four-digit year and 24-hour time; the
      // month name follows the default locale.
      SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
      switch (internal.getFirmwareUpgradeStatus()) {
        case INITIATED:
        case INTERMED_FW_UPLOAD_SUCCESS:
          externalWithIpAddress.setNewFirmwareStatus(internal.getFirmwareUpgradeStatus() + " (" + firmwareVersionInProgres + ") ");
          break;
        case UPLOAD_SUCCESS:
          externalWithIpAddress.setNewFirmwareStatus(internal.getFirmwareUpgradeStatus() + " (" + firmwareVersionInProgres + ") ");
          break;
        case FAILED:
          // FAILED also appends the time of the last firmware upgrade after the version.
          externalWithIpAddress.setNewFirmwareStatus(internal.getFirmwareUpgradeStatus() + " (" + firmwareVersionInProgres + ") " + format.format(date));
          break;
        case INPROGRESS:
          // With a percentage of 40 and version 2.1 this gives "<status> - 40% (2.1) "; with no
          // percentage it falls back to the plain form.
          externalWithIpAddress.setNewFirmwareStatus(firmwareUploadPercenatge != null ? internal.getFirmwareUpgradeStatus() + " - " + firmwareUploadPercenatge + "% (" + firmwareVersionInProgres + ") " : internal.getFirmwareUpgradeStatus() + " (" + firmwareVersionInProgres + ") ");
          break;
        case UPLOAD_FAILED:
          externalWithIpAddress.setNewFirmwareStatus(internal.getFirmwareUpgradeStatus() + " (" + firmwareVersionInProgres + ") ");
          break;
        case SUCCESS:
          // SUCCESS omits the version and gives the status, two spaces and the upgrade time. A
          // status with no case in this switch leaves newFirmwareStatus unset.
          externalWithIpAddress.setNewFirmwareStatus(internal.getFirmwareUpgradeStatus().toString() + "  " + format.format(date));
          break;
      }
    } else {
      externalWithIpAddress.setNewFirmwareStatus("NA");
    }
    /*
     * Code to convert voltage values into two decimal places
     */    
    String batteryVoltage = "";
    String auxiliaryVoltage = "";
    String coinCellVoltage = "";
    // Each voltage is reformatted only when present and non-empty, so "3.6" becomes "3.60" and a
    // missing value stays an empty string. Double.parseDouble throws NumberFormatException for
    // non-numeric text, which ends the whole externalize call.
    String batteryVol = (String) internal.getDoorAttributes().get(AccessPointAttribute.BATTERY_LEVEL);
    String auxiliaryVol = (String) internal.getDoorAttributes().get(AccessPointAttribute.DC_VOLTAGE);
    String coinCellVol = (String) internal.getDoorAttributes().get(AccessPointAttribute.COIN_CELL_VOLTAGE);
    if (batteryVol != null && !batteryVol.isEmpty()) {
       double voltage = Double.parseDouble(batteryVol);
       batteryVoltage = decimalFormat.format(voltage);
    }
    if (auxiliaryVol != null && !auxiliaryVol.isEmpty()) {
       double voltage = Double.parseDouble(auxiliaryVol);
       auxiliaryVoltage = decimalFormat.format(voltage);
    }
    if (coinCellVol != null && !coinCellVol.isEmpty()) {
       double voltage = Double.parseDouble(coinCellVol);
       coinCellVoltage = decimalFormat.format(voltage);
    }
    externalWithIpAddress.setBatteryVoltage(batteryVoltage != null ? batteryVoltage : "");
    externalWithIpAddress.setAuxiliaryVoltage(auxiliaryVoltage != null ? auxiliaryVoltage : "");
    externalWithIpAddress.setCoinCellVoltage(coinCellVoltage != null ? coinCellVoltage : "");

    // RSSI, SSID and security type are copied as strings, with an empty string for a missing key.
    String rssi = internal.getDoorAttributes().get(AccessPointAttribute.NETWORK_RSSI) != null ? (String) internal.getDoorAttributes().get(AccessPointAttribute.NETWORK_RSSI) : "";
    externalWithIpAddress.setRssi(rssi);
    
    String ssid = internal.getDoorAttributes().get(AccessPointAttribute.NETWORK_SSID) != null ? (String) internal.getDoorAttributes().get(AccessPointAttribute.NETWORK_SSID) : "";
    externalWithIpAddress.setSsid(ssid);

    String securityType = internal.getDoorAttributes().get(AccessPointAttribute.NETWORK_SECURITY_TYPE) != null ? (String) internal.getDoorAttributes().get(AccessPointAttribute.NETWORK_SECURITY_TYPE) : "";
    externalWithIpAddress.setSecurityType(securityType);

    // The transformer runs only when the door has a last alarm, so without one the DTO's last
    // alarm is never set. The alarm becomes an internal log entry first, which externalizeLogEntry
    // then converts.
    AlarmToLogEntryTransformer transformer = new AlarmToLogEntryTransformer();
    if (internal.getLastAlarm() != null) {
      externalWithIpAddress.setLastAlarm(externalizeLogEntry(transformer.transform(internal.getLastAlarm())));
    }
    // The internal serial number is set here even though externalizeAttributes leaves it out of
    // the attribute list; it is null when the key is absent.
    externalWithIpAddress.setLockInternalSerialNumber((String) internal.getDoorAttributes().get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL));
    return externalWithIpAddress;
  }
  /**
   * Copies the door's attribute entries, in the map's iteration order, into the list held by the
   * new AccessPointAttributes. An entry is skipped when its key's string form contains READER or
   * CC, or when it is the expected online time, scheduler type or internal serial number. Every
   * other key needs a case in externalizeAttribute, which throws IllegalArgumentException
   * otherwise, so a new internal attribute needs either a case there or a skip here.
   */
  private AccessPointAttributes externalizeAttributes(Door internal) {
    AccessPointAttributes accessPointAttributes = new AccessPointAttributes();
    List<AccessPointAttributeValue> accessPointAttributeList = accessPointAttributes.getAttributes();
    for (Map.Entry<AccessPointAttribute, String> entry : internal.attributes().entrySet()) {
      String accessPointAttribute = entry.getKey().toString();
      if (((accessPointAttribute != null) && accessPointAttribute.contains("READER")) || accessPointAttribute.contains("CC") || 
          ((AccessPointAttribute.EXPECTED_ONLINE_TIME.equals(entry.getKey())) || (AccessPointAttribute.SCHEDULER_TYPE.equals(entry.getKey())) || (AccessPointAttribute.SERIAL_NUMBER_INTERNAL.equals(entry.getKey()))))
        continue;
        accessPointAttributeList.add(new AccessPointAttributeValue(externalizeAttribute(entry.getKey()), entry.getValue()));
    }
    return accessPointAttributes;
  }

  /**
   * Returns null for a null entry, so callers can pass the result on without their own check.
   */
  private LogEntry externalizeLogEntry(com.assaabloy.shared.dsr.model.internal.log.LogEntry lastAlarm) {
    if (lastAlarm != null) {
      return logEntryExternalizer.externalize(lastAlarm);
    }
    return null;
  }

  /**
   * Maps each internal attribute to the external constant of the same name; any key without a case
   * throws IllegalArgumentException naming that key.
   */
  private com.assaabloy.shared.dsr.model.external.AccessPointAttribute externalizeAttribute(AccessPointAttribute entry) {
    switch (entry) {
      case BATTERY_LEVEL:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.BATTERY_LEVEL;
      case BATTERY_STATUS:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.BATTERY_STATUS;
      case FIRMWARE_VERSION:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.FIRMWARE_VERSION;
      case FIRMWARE_VERSION_INPROGRESS:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS;
      case SERIAL_NUMBER:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.SERIAL_NUMBER;
      case FIRMWARE_TAMPERED:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.FIRMWARE_TAMPERED;
      case TAMPERED:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TAMPERED;
      case DC_VOLTAGE:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.DC_VOLTAGE;
      case COIN_CELL_VOLTAGE:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.COIN_CELL_VOLTAGE;
      case DESCRIPTION:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.DESCRIPTION;
      case LOCK_STATE:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.LOCK_STATE;
      case DOOR_STATE:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.DOOR_STATE;
      case RADIO_FIRMWARE_VERSION:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.RADIO_FIRMWARE_VERSION;
      case TLS_CA_CERTIFICATE_VALID_FROM:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CA_CERTIFICATE_VALID_FROM;
      case TLS_CA_CERTIFICATE_VALID_TILL:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CA_CERTIFICATE_VALID_TILL;
      case TLS_CLIENT_CERTIFICATE_VALID_FROM:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CLIENT_CERTIFICATE_VALID_FROM;
      case TLS_CLIENT_CERTIFICATE_VALID_TILL:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CLIENT_CERTIFICATE_VALID_TILL;
      case FIRMWARE_UPLOAD_PERCENTAGE:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.FIRMWARE_UPLOAD_PERCENTAGE;
      case NETWORK_RSSI:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.NETWORK_RSSI;
      case NETWORK_SSID:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.NETWORK_SSID;
      case NETWORK_SECURITY_TYPE:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.NETWORK_SECURITY_TYPE;
      case EXPECTED_BATTERY_DRAIN_DATE:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE;
      case RELOAD_REASON:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.RELOAD_REASON;
      case RELOAD_TIME:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.RELOAD_TIME;
        default:
          throw new IllegalArgumentException("Could not translate attribute: " + entry);
    }
  }

  /**
   * Each listed sync status maps to the external value of the same name; any other status becomes
   * UNKNOWN, so this never throws for an unlisted status.
   */
  private SynchronizationStatus externalizeStatus(Door internal) {
    switch (internal.synchStatus()) {
      case PENDING: return SynchronizationStatus.PENDING;
      case SYNCHRONIZED: return SynchronizationStatus.SYNCHRONIZED;
      case OUT_OF_SYNC: return SynchronizationStatus.OUT_OF_SYNC;
      case OUT_OF_SYNC_INTERNAL: return SynchronizationStatus.OUT_OF_SYNC_INTERNAL;
      case OUT_OF_SYNC_COMM: return SynchronizationStatus.OUT_OF_SYNC_COMM;
      case ENABLED: return SynchronizationStatus.ENABLED;
      case DISABLED: return SynchronizationStatus.DISABLED;
      case CLEARED: return SynchronizationStatus.CLEARED;

      default: return SynchronizationStatus.UNKNOWN;
    }
  }

  /**
   * The external type carries only the door type's id and display name.
   */
  private AccessPointType externalizeType(Door internal) {
    DoorType type = internal.getDoorType();
    return new AccessPointType(type.getDoorTypeId(), type.getDisplayName());
  }

  /**
   * Only the id is copied here; externalize fills in every other field afterwards.
   */
  private AccessPointDTO createExternalCopy(Door internal) {
    return new AccessPointDTO(internal.getId());
  }

}
