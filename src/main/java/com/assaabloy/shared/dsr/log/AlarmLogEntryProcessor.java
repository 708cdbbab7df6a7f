/*
 * Receives event messages through transactedOnMessage and, for alarm messages, attaches the
 * carried alarm log entry to the access point named by that entry's origin id, using
 * DoorEventInterface. Messages of other types are acknowledged without any action.
 */
package com.assaabloy.shared.dsr.log;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.TransactedCommandProcessor;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.messaging.DsrEventMessageType;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;

import java.util.UUID;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * This class is responsible to add the alarm log instance to the AccessPoint
 */
public class AlarmLogEntryProcessor extends TransactedCommandProcessor<DsrEventMessage> {

  /**
   * Generated once when the class loads, so every instance in one run reports the same id, and the
   * id differs from one run to the next.
   */
  private static final String ALARMLOGENTRY_QUEUECLIENT_ID = UUID.randomUUID().toString();

  private DoorEventInterface doorEventInterface;

  public AlarmLogEntryProcessor(TransactionTemplate transactionTemplate,
      DoorEventInterface doorEventInterface) {
    super(transactionTemplate);
    this.doorEventInterface = doorEventInterface;
  }

  @Override
  public Boolean transactedOnMessage(DsrEventMessage message) {
    // Non-alarm messages skip this block but still reach the return of true.
    if (message.getEventMessageType() == DsrEventMessageType.ALARM) {
      AlarmLogEntry alarmLogEntry = (AlarmLogEntry) message.getObject();
      String doorId = alarmLogEntry.getOrigin().getOriginId();
      // An entry whose origin has no id is dropped instead of being added to an access point.
      if (doorId != null) {
        doorEventInterface.addAlarmLogEntryToAccessPoint(doorId, alarmLogEntry);
      }
    }
    return true;
  }

  @Override
  public String getUniqueId() {
    return ALARMLOGENTRY_QUEUECLIENT_ID;
  }

  @Override
  public void killSession() {

  }

  @Override
  public void reset() {
  }

}
