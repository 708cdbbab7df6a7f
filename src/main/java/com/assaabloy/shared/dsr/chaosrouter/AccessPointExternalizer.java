/*
 * Converts a Door into the smaller AccessPoint model. The result is created from the door's id,
 * and externalize then copies the online, confirmed, serial number, last-seen and
 * communication-error fields. It adds the door type, sync status, filtered attribute list and last
 * alarm through private helpers, with no display strings or defaults. The last alarm passes
 * through an AlarmToLogEntryTransformer and then the held LogEntryExternalizer.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.log.LogEntryExternalizer;
import com.assaabloy.shared.dsr.model.external.AccessPoint;
import com.assaabloy.shared.dsr.model.external.AccessPointAttributeValue;
import com.assaabloy.shared.dsr.model.external.AccessPointAttributes;
import com.assaabloy.shared.dsr.model.external.AccessPointType;
import com.assaabloy.shared.dsr.model.external.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.external.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.log.AlarmToLogEntryTransformer;
import com.assaabloy.shared.dsr.translator.Externalizer;

import java.util.List;
import java.util.Map;

public class AccessPointExternalizer implements Externalizer<Door, AccessPoint> {
  /**
   * Created once per externalizer and reused for every last alarm it converts.
   */
  private LogEntryExternalizer logEntryExternalizer = new LogEntryExternalizer();

  public final AccessPoint externalize(Door internal) {
    AccessPoint external = createExternalCopy(internal);
    AccessPointType externalizedType = externalizeType(internal);
    external.setAccessPointType(externalizedType);
    external.setOnline(internal.isOnline());
    external.setConfirmed(internal.isConfirmed());
    external.setSerialNumber(internal.getSerialNumber());
    external.setSyncStatus(externalizeStatus(internal));
    external.setLastSeen(internal.wasLastSeen());
    external.setTimeOfLastCommunicationError(internal.timeOfLastCommunicationError());
    external.setAccessPointAttributes(externalizeAttributes(internal));
    AlarmToLogEntryTransformer transformer = new AlarmToLogEntryTransformer();
    // The transformer is called even when the door has no last alarm; externalizeLogEntry turns a
    // null transformed entry into a null last alarm, so the field is always set, possibly to null.
    external.setLastAlarm(externalizeLogEntry(transformer.transform(internal.getLastAlarm())));
    return external;
  }

  /**
   * Copies the door's attribute entries, in map iteration order, into the list held by the new
   * AccessPointAttributes. It skips keys whose string form contains READER or CC, plus expected
   * online time, scheduler type, internal serial number and radio firmware version. The radio
   * firmware skip matters because externalizeAttribute here has no case for that key and would
   * throw IllegalArgumentException; any new internal attribute likewise needs a case there or a
   * skip here.
   */
  private AccessPointAttributes externalizeAttributes(Door internal) {
    AccessPointAttributes accessPointAttributes = new AccessPointAttributes();
    List<AccessPointAttributeValue> accessPointAttributeList = accessPointAttributes.getAttributes();
    for (Map.Entry<AccessPointAttribute, String> entry : internal.attributes().entrySet()) {
      String accessPointAttribute = entry.getKey().toString();
      if (((accessPointAttribute != null) && accessPointAttribute.contains("READER")) || accessPointAttribute.contains("CC") || 
          ((AccessPointAttribute.EXPECTED_ONLINE_TIME.equals(entry.getKey())) || (AccessPointAttribute.SCHEDULER_TYPE.equals(entry.getKey())) || (AccessPointAttribute.SERIAL_NUMBER_INTERNAL.equals(entry.getKey())) || (AccessPointAttribute.RADIO_FIRMWARE_VERSION.equals(entry.getKey()))))
        continue;
        accessPointAttributeList.add(new AccessPointAttributeValue(externalizeAttribute(entry.getKey()), entry.getValue())); 
    }
    return accessPointAttributes;
  }

  /**
   * Returns null for a null entry, which covers a door with no last alarm.
   */
  private LogEntry externalizeLogEntry(com.assaabloy.shared.dsr.model.internal.log.LogEntry lastAlarm) {
    if (lastAlarm != null) {
      return logEntryExternalizer.externalize(lastAlarm);
    }
    return null;
  }

  /**
   * Maps each internal attribute to the external constant of the same name. It has no
   * RADIO_FIRMWARE_VERSION case, and any key without a case throws IllegalArgumentException naming
   * it.
   */
  private com.assaabloy.shared.dsr.model.external.AccessPointAttribute externalizeAttribute(AccessPointAttribute entry) {
    switch (entry) {
      case BATTERY_LEVEL:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.BATTERY_LEVEL;
      case BATTERY_STATUS:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.BATTERY_STATUS;
      case FIRMWARE_VERSION:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.FIRMWARE_VERSION;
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
      case TLS_CA_CERTIFICATE_VALID_FROM:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CA_CERTIFICATE_VALID_FROM;
      case TLS_CA_CERTIFICATE_VALID_TILL:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CA_CERTIFICATE_VALID_TILL;
      case TLS_CLIENT_CERTIFICATE_VALID_FROM:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CLIENT_CERTIFICATE_VALID_FROM;
      case TLS_CLIENT_CERTIFICATE_VALID_TILL:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.TLS_CLIENT_CERTIFICATE_VALID_TILL;
      case FIRMWARE_VERSION_INPROGRESS:
        return com.assaabloy.shared.dsr.model.external.AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS;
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
   * UNKNOWN instead of throwing.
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
   * Only the id is copied here; externalize sets every other field afterwards.
   */
  private AccessPoint createExternalCopy(Door internal) {
    return new AccessPoint(internal.getId());
  }
}
