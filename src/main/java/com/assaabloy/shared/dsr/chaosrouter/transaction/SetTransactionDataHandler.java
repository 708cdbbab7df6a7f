/*
 * Declares the write-side and log operations used around access point transactions. These are
 * rolling an access point's key, saving logs, queuing commands with or without an explicit phase,
 * and reading last-saved dates, email configuration, battery logs and battery parameters.
 */
package com.assaabloy.shared.dsr.chaosrouter.transaction;

import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.modules.DoorAgent;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public interface SetTransactionDataHandler {

    void rollKeyForAccessPoint(DoorAgent doorAgent, String accessPointId);

    void saveLogs(List<LogEntry> interactiveLogs);

    void sendMessage(AccessPointCommand accessPointCommand);

    Date getLastSavedDate(String accessPointid);

    /**
     * This overload lets the caller choose the queue phase, while the single-argument form leaves
     * that choice to the implementation.
     */
    void sendMessage(AccessPointCommand accessPointCommand, Phase phase);

    List<Object[]> getEmailConfiguration();
    
    List<BatteryDto> getBatteryLogs(String accessPointid,int max,String dateOrder,GregorianCalendar batteryReplacedTime);

    GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(String accessPointid);
    
    public List<Object[]> getBatteryParameter(List<String> parameterName);

}
