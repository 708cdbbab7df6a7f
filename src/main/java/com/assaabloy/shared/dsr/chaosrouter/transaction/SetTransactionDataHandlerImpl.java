/*
 * Implements the write-side handler by passing key rolling to KeyRoller, log storage and battery
 * or email queries to LogEntryHandler, and command dispatch to QueueClient. Its only logic of its
 * own is in the single-argument sendMessage, which picks the phase: PULSE_OPEN commands go out as
 * EMERGENCY and all others as PROVISIONING. Both paths end in the two-argument sendMessage. Most
 * methods carry @Transactional, but the three battery methods have none of their own, so they run
 * in the caller's transaction if one exists.
 */
package com.assaabloy.shared.dsr.chaosrouter.transaction;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.chaosrouter.scheduler.KeyRoller;
import com.assaabloy.shared.dsr.log.LogEntryHandler;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.modules.DoorAgent;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public class SetTransactionDataHandlerImpl implements SetTransactionDataHandler {

    private static final Logger LOGGER = LogManager.getLogger(SetTransactionDataHandlerImpl.class);

    private KeyRoller keyRoller;
    private LogEntryHandler logEntryHandler;
    private QueueClient<AccessPointCommand> queueClient;

    public SetTransactionDataHandlerImpl(KeyRoller keyRoller, LogEntryHandler logEntryHandler, QueueClient<AccessPointCommand> queueClient) {
        this.keyRoller = keyRoller;
        this.logEntryHandler = logEntryHandler;
        this.queueClient = queueClient;
    }

    @Override
    @Transactional
    public void rollKeyForAccessPoint(DoorAgent doorAgent, String accessPointId) {
        keyRoller.rollKeyForAccessPoint(doorAgent, accessPointId);
    }

    @Override
    @Transactional
    public void saveLogs(List<LogEntry> interactiveLogs) {
        logEntryHandler.saveLogs(interactiveLogs);
    }

    @Override
    @Transactional
    public void sendMessage(AccessPointCommand accessPointCommand) {
        // For example, a PULSE_OPEN command becomes sendMessage(command, EMERGENCY), while any
        // other type becomes sendMessage(command, PROVISIONING). A null command skips the type
        // test and takes the PROVISIONING branch.
        if (accessPointCommand != null && accessPointCommand.getCommandType().equals(CommandType.PULSE_OPEN)) {
            /** For Pulse Open phase as Emergency  */
            sendMessage(accessPointCommand, Phase.EMERGENCY);
        } else {
            // This is a self-call, so it does not pass through the Spring proxy; it runs inside
            // the transaction already opened for the one-argument method.
            sendMessage(accessPointCommand, Phase.PROVISIONING);
        }
    }

    @Override
    @Transactional
    public Date getLastSavedDate(String accessPointid) {
        LOGGER.debug("Fetching Last Saved Date for accessPointid {} ",accessPointid);
        return logEntryHandler.getLastSavedDate(accessPointid);
    }

    @Override
    @Transactional
    public void sendMessage(AccessPointCommand accessPointCommand, Phase phase) {
        // The phase is passed to QueueClient unchanged; this class does no checking or mapping of
        // its own.
        queueClient.sendMessage(accessPointCommand, phase);
    }

    @Override
    @Transactional
    public List<Object[]> getEmailConfiguration() {
        return logEntryHandler.getEmailConfiguration();
    }
    
    @Override
    public List<BatteryDto> getBatteryLogs(String accessPointid,int max,String dateOrder,GregorianCalendar batteryReplacedTime){
		return logEntryHandler.getBatteryLogs(accessPointid,max,dateOrder,batteryReplacedTime);
    	
    }
    	
	@Override
    public GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(String accessPointid){
		return logEntryHandler.getLatestBatteryTimestampForBatteryReplaced(accessPointid);
    	
    }
    
	@Override
	public List<Object[]> getBatteryParameter(List<String> parameterList)
  	{
  		return logEntryHandler.getBatteryParameter(parameterList);
  	}
}
