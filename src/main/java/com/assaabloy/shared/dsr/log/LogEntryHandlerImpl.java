/*
 * Stores door log entries and events that arrive as queued messages, and answers log, activity,
 * battery and configuration queries by delegating to LogEntryDAO. process hands LOG and EVENT
 * messages to the inherited transacted processing, and transactedOnMessage saves either a LOG
 * batch's entries or a single EVENT entry. Only after a LOG message is processed successfully does
 * it send one log-retrieved event per distinct known origin id through DoorEventInterface.
 * getActivity picks an access-point or cardholder search by activity type. The access-point search
 * first turns serial numbers into door ids with DoorDAO, which comes from setDoorDAO rather than
 * the constructor.
 */
package com.assaabloy.shared.dsr.log;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.TransactedCommandProcessor;
import com.assaabloy.shared.dsr.dao.DoorDAO;
import com.assaabloy.shared.dsr.dao.LogEntryDAO;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.messaging.DsrEventMessageType;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.log.BatchOfLogs;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Transacted processor of log and event messages and implementation of LogEntryHandler.
 */
public class LogEntryHandlerImpl extends TransactedCommandProcessor<DsrEventMessage> implements LogEntryHandler {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager
			.getLogger(LogEntryHandlerImpl.class);

	/**
	 * Activity type values that getActivity compares case-insensitively against the search bean's
	 * activity type.
	 */
	private static final String ACCESS_POINT_ACTIVITY = "ACCESSPOINT";

	private static final String CARD_HOLDER_ACTIVITY = "CARDHOLDER";
	
	/** The Constant LOGENTRY_QUEUECLIENT_ID. */
	private static final String LOGENTRY_QUEUECLIENT_ID = UUID.randomUUID().toString();
	
	/**
	 * Door property name given to doorDAO.getByInRestriction, so that the access-point search
	 * matches doors by serial number.
	 */
	private static final String SERIAL_NUMBER = "serialNumber";
	/** The log entry dao. */
	private LogEntryDAO logEntryDAO;
	
	/** The door dao. */
	private DoorDAO doorDAO;

	/** The door event interface. */
	private DoorEventInterface doorEventInterface;

	/**
	 * Instantiates a new log entry handler impl.
	 *
	 * @param transactionTemplate the transaction template
	 * @param logEntryDAO the log entry dao
	 * @param doorEventInterface the door event interface
	 */
	public LogEntryHandlerImpl(
			final TransactionTemplate transactionTemplate,
			final LogEntryDAO logEntryDAO,
			final DoorEventInterface doorEventInterface) {
		// doorDAO is not set here. It must be supplied through setDoorDAO before any access-point
		// activity search, which calls doorDAO directly.
		super(transactionTemplate);
		this.logEntryDAO = logEntryDAO;
		this.doorEventInterface = doorEventInterface;
	}

	public DoorDAO getDoorDAO() {
		return doorDAO;
	}

	public void setDoorDAO(DoorDAO doorDAO) {
		this.doorDAO = doorDAO;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Date getLastSavedDate(final String accessPointid) {
		return logEntryDAO.getLastSavedDate(accessPointid);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void saveLogs(final List<LogEntry> logs) {
		// A null list is ignored. An empty list is still passed on to the DAO.
		if (logs != null) {
			logEntryDAO.saveLogs(logs);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<LogEntry> getUnreadLogs(final String accessPointId) {
		return logEntryDAO.getAllUnreadLogsForDoor(accessPointId);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<LogEntry> getUnreadLogs() {
		return logEntryDAO.getAllUnreadLogs();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<LogEntry> getLogsByDate(final Date logEntryStartDate,
			final Date logEntryEndDate) {
		final List<LogEntry> internalEntries = logEntryDAO.getLogsByDate(logEntryStartDate,
				logEntryEndDate);
		// A null DAO result becomes an empty list, so callers can iterate without a null check.
		// The same holds in the per-door overload below.
		if (internalEntries != null) {
			return internalEntries;
		}
		return new LinkedList<LogEntry>();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<LogEntry> getLogsByDate(final String accessPointId,
			final Date logEntryStartDate, final Date logEntryEndDate) {
		final List<LogEntry> internalEntries = logEntryDAO.getLogsByDateForDoor(
				accessPointId, logEntryStartDate, logEntryEndDate);
		if (internalEntries != null) {
			return internalEntries;
		}
		return new LinkedList<LogEntry>();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public int deleteCommunicationLogEntries(final String originId) {
		return logEntryDAO.deleteCommunicationLogEntries(originId);
	}

   /**
    * update markNonCommunicationLogsAsRead
    */
   @Override
   @Transactional
   public void markNonCommunicationLogsAsRead(String originId) {
      logEntryDAO.markNonCommunicationLogsAsRead(originId);

   }

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void saveLogEntry(final LogEntry logEntry) {
		logEntryDAO.saveOrUpdate(logEntry);
	}

	/**
	 * Processes LOG and EVENT messages; after a LOG batch is processed,
	 * notifies that new logs exist.
	 */
	@Override
	public boolean process(final DsrEventMessage message) {
		// Starts as true, so a message of any other type is not processed and is still reported as
		// handled.
		boolean result = true;
		if (message.getEventMessageType() == DsrEventMessageType.LOG) {
			result = super.process(message);
			// The new-logs notification is sent only when processing reported success, so a failed
			// batch produces no event.
			if (result) {
				sendEventThatNewLogsExists(message);
			}
		} else if (message.getEventMessageType() == DsrEventMessageType.EVENT) {
			result = super.process(message);
		}
		return result;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Boolean transactedOnMessage(final DsrEventMessage message) {
		if (message.getEventMessageType() == DsrEventMessageType.LOG) {
			final BatchOfLogs batchOfLogs = (BatchOfLogs) message.getObject();
			// An empty batch saves nothing but still counts as handled.
			if (batchOfLogs.count() > 0) {
				saveLogs(batchOfLogs.entries());
			}
			return true;
		} else if (message.getEventMessageType() == DsrEventMessageType.EVENT) {
			final LogEntry entry = (LogEntry) message.getObject();
			// A single EVENT entry is wrapped in a one-element list so that it goes through the
			// same saveLogs path as a batch.
			saveLogs(Arrays.asList(entry));
			return true;
		}
		// Types other than LOG and EVENT report false from transactedOnMessage.
		return false;
	}

	/**
	 * Send event that new logs exists.
	 *
	 * @param message the message
	 */
	private void sendEventThatNewLogsExists(final DsrEventMessage message) {

		final BatchOfLogs batchOfLogs = (BatchOfLogs) message.getObject();
		// The set removes repeated origins. For example, a batch of five entries from two doors
		// yields two events, one per door, not five.
		final Set<String> accessPointIds = new HashSet<String>();

		// This checks entries() for null or empty directly, which covers a batch that carries no
		// entry list.
		if (batchOfLogs.entries() == null || batchOfLogs.entries().isEmpty()) {
			return;
		}
		for (final LogEntry logEntry : batchOfLogs.entries()) {
			final String originId = logEntry.getOrigin().getOriginId();
			// Entries with a null origin id or the literal "UNKNOWN" do not trigger an event for
			// any door.
			if (originId != null && !"UNKNOWN".equals(originId)) {
				accessPointIds.add(originId);
			}
		}

		if (!accessPointIds.isEmpty()) {
			for (final String accessPointId : accessPointIds) {
				doorEventInterface.sendEvent(
						createNewLogsFetchedEvent(accessPointId), accessPointId);
			}
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String getUniqueId() {
		// The id is generated once when the class loads, so every instance in the same JVM returns
		// the same value, and a new value appears after each restart.
		return LOGENTRY_QUEUECLIENT_ID;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void killSession() {
		// Do nothing
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<LogEntry> fetchArchivingLog(final int maxBatchSize) {
		return logEntryDAO.getLogEntries(maxBatchSize);
	}

   /**
    * Deletes the archived log entries, passing along the battery replacement retention log ids.
    */
   @Override
   public int deleteArchivedLogs(List<LogEntry> logs, List<Long> retentionLogId) {
      return logEntryDAO.deleteLogEntries(logs, retentionLogId);
   }

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void markLogsAsRead(final List<LogEntry> unreadLogs) {
		logEntryDAO.markLogsAsRead(unreadLogs);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public long getNumberOfLogEntriesToBeDeleted(long maxLogRetentionSize) {
		return logEntryDAO.getNumberOfLogEntriesToBeDeleted(maxLogRetentionSize);
	}

	/**
	 * Creates the new logs fetched event.
	 *
	 * @param accessPointId the access point id
	 * @return the dsr event message
	 */
	@SuppressWarnings({ "rawtypes"})
	private DsrEventMessage<LogEntry> createNewLogsFetchedEvent(
			final String accessPointId) {

		// The notification entry is built with a null first argument, the given access point id,
		// family GENERAL and code LOG_RETRIEVED. The raw constructor is the reason for the
		// rawtypes suppression.
		return new DsrEventMessage(LogEntryBuilder.createDsrLogEntry(null, accessPointId,
				LogFamily.GENERAL, LogCode.LOG_RETRIEVED));
	}

   /**
    * getActivity
    * @param search the activity search bean
    * @return InternalSearchBean
    */
   @Override
   @Transactional(readOnly = true)
   public InternalSearchBean getActivity(InternalSearchBean search) {
      // Matching ignores case, so "accessPoint" and "ACCESSPOINT" both select the access-point
      // search. Any unmatched type, including null, returns null instead of the search bean.
      if (ACCESS_POINT_ACTIVITY.equalsIgnoreCase(search.getActivityType())) {
         search = getActivityForAccessPoints(search);
      } else if (CARD_HOLDER_ACTIVITY.equalsIgnoreCase(search.getActivityType())) {

         search = getActivityForCardholder(search);
      } else {
         return null;
      }
      return search;
   }


   /**
    * getActivityForCardholder
    * @param search the activity search bean
    * @return InternalSearchBean
    */
   private InternalSearchBean getActivityForCardholder(InternalSearchBean search) {
      LOGGER.info("LogEntryHandlerImpl-> getActivityForCardholder called with Input searchCriteria");
      search = logEntryDAO.getActivity(search);
      LOGGER.info("LogEntryHandlerImpl-> Cardholder response  called with Input searchCriteria");
      return search;
   }
   
   /**
    * getActivityForAccessPoints
    * @param search the activity search bean
    * @return InternalSearchBean
    */
   private InternalSearchBean getActivityForAccessPoints(InternalSearchBean search) {
      LOGGER.info("LogEntryHandlerImpl-> GetActivity called with Input searchCriteria");
      // On input the search list holds serial numbers. Matching doors are looked up by their
      // serialNumber property.
      List<Door> doorList = doorDAO.getByInRestriction(SERIAL_NUMBER, search.getSearchList());
      LOGGER.info("LogEntryHandlerImpl-> Matching door found and count is = " + doorList.size());
      // If no door matches, the bean is returned unchanged and no activity query runs, so its
      // search list still holds the serial numbers.
      if (!doorList.isEmpty()) {
         // The capacity is taken from the number of input serials, while the list actually holds
         // one id per matched door, which can be fewer.
         List<String> doorIdslist = new ArrayList<String>(search.getSearchList().size());
         for (Door door : doorList) {
            doorIdslist.add(door.getId());
         }
         LOGGER.info("LogEntryHandlerImpl-> Input SearchList List size = " + search.getSearchList().size());
         LOGGER.info("LogEntryHandlerImpl-> Matching serial number List size = " + doorIdslist.size());
         // The serial numbers are replaced by door ids before the DAO query, which is why the
         // activity query receives ids rather than serials.
         search.setSearchList(doorIdslist);
         search = logEntryDAO.getActivity(search);
      }
      LOGGER.info("LogEntryHandlerImpl-> Result return from DB, now close db session");
      return search;
   }
   
	/** 
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void updateLastAuditSynchTime(String key,long timeInMillis) {
	     // The time is stored as a decimal string. For example, 1500 is saved as "1500", which
	     // getLastAuditSynchTime parses back to the long 1500.
	     logEntryDAO.setConfigProperty(key, String.valueOf(timeInMillis));
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void setConfigProperty(String key,String value) {
	     logEntryDAO.setConfigProperty(key, value);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly=true)
	public long getLastAuditSynchTime(String key) {
	     // Long.parseLong throws NumberFormatException if the stored value is null or not a whole
	     // number.
	     return Long.parseLong((String)logEntryDAO.getConfigProperty(key));
	}
	

	/** 
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly=true)
	public String getConfigProperty(String key) {
	     return (String)logEntryDAO.getConfigProperty(key);
	}
	
	/* this method is to validate medeco Cylinder serial number */
	public static boolean isMedecoCylinder(String serialNumberString) {
		// The pattern must match the whole string: three groups of three digits joined by hyphens.
		// "123-456-789" matches, but "123456789" and "12-456-789" do not. A null argument throws a
		// NullPointerException.
		return serialNumberString.matches("[0-9]{3}-[0-9]{3}-[0-9]{3}");
	}



  /**
   * @see com.assaabloy.shared.dsr.log.LogEntryHandler#getBatteryLogs(java.lang.String, int, java.lang.String, java.util.GregorianCalendar)
   */
  @Override
  @Transactional(readOnly=true)
  public List<BatteryDto> getBatteryLogs(String doorId, int nrLogs,
		  String orderBy, GregorianCalendar dateOfLastBatteryReplaced) {
		 // doorId, count, ordering and the last replacement date go straight to the DAO, which
		 // applies them in its query.
		 return logEntryDAO.getBatteryLogs(doorId, nrLogs,orderBy,dateOfLastBatteryReplaced);
  }


  /**
   * @see com.assaabloy.shared.dsr.log.LogEntryHandler#getLatestBatteryTimestampForBatteryReplaced(java.lang.String)
   */
  @Override
  @Transactional(readOnly=true)
  public GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(
      String doorId) {
    return logEntryDAO.getLatestBatteryTimestampForBatteryReplaced( doorId);
  }

   @Override
   @Transactional(readOnly = true)
   public BatteryInternalSearchBean getBatteryBySearchContext(BatteryInternalSearchBean batterySearchContext) {
      return logEntryDAO.getBatteryBySearchContext(batterySearchContext);
   }

   @Override
   public List<Object[]> getEmailConfiguration() {
      return logEntryDAO.getEmailConfiguration();
   }

   @Override
   @Transactional
   public void markLogAsUnRead(LogEntry unreadLog) {
      logEntryDAO.markLogAsUnRead(unreadLog);
   }

	@Override
	@Transactional(readOnly = true)
	public List<Object[]> getBatteryParameter(List<String> parameterList) {
		return logEntryDAO.getBatteryParameter(parameterList);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void reset() {
	}
	
   @Override
   public List<Long> fetchBatteryReplacementRetentionLogId() {
      return logEntryDAO.fetchBatteryReplacementEventRetentionLogId();
   }
}
