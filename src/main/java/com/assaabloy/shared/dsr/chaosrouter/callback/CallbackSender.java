package com.assaabloy.shared.dsr.chaosrouter.callback;

import com.assaabloy.shared.dsr.chaosrouter.AccessPointExternalizer;
import com.assaabloy.shared.dsr.chaosrouter.CallbackEndpointService;
import com.assaabloy.shared.dsr.log.LogEntryExternalizer;
import com.assaabloy.shared.dsr.log.LogEntryHandler;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.messaging.DsrEventMessageType;
import com.assaabloy.shared.dsr.model.callback.CallbackInterface;
import com.assaabloy.shared.dsr.model.external.AccessPoint;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.log.AlarmToLogEntryTransformer;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.model.util.EventQueue;
import com.assaabloy.shared.dsr.translator.Externalizer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A CallbackSender sends activities for one endpoint. Each registered callback endpoint has an instance of this class.
 * This includes events, alarms and updated access point status. Messages are queued and sent by a background thread.
 *
 * If a message cannot be delivered to an endpoint it will be retried up
 * to MAX_RETRIES times.  If delivery fails after that number of retries the queue is cleared and DSR will stop
 * sending transaction data to the endpoint until the endpoint has been
 * reached once again.
 *
 * Stopping the processing stops the background thread and the unsent messages will be lost.
 */
public class CallbackSender {

  private static final Logger LOGGER = LogManager.getLogger(CallbackSender.class);
  /**
   * Fed by sendEvent and drained only by the background task; sendMessage clears it when the
   * sender becomes BLOCKED.
   */
  private EventQueue<DsrEventMessage> eventQueue;
  private CallbackSender.InternalState internalState;
  private CallbackEndpointService callbackEndpointService;
  private Externalizer<Door, AccessPoint> accessPointExternalizer;
  private LogEntryExternalizer logEntryExternalizer;
  private CallbackInterface callbackInterface;
  private String url;
  private LogEntryHandler logEntryHandler;

  public void setLogEntryHandler(LogEntryHandler logEntryHandler) {
    this.logEntryHandler = logEntryHandler;
  }

  protected static final int MAX_RETRIES = 3;

  // TODO ideally make an executor that can be shared by all
  // senders...
  private Thread senderThread;
  private CallbackSenderTask callbackSenderTask;
  /**
   * Order in which testCallbackServer tries request methods; it is swapped when GET succeeds after
   * HEAD failed, so later tests on this sender start with GET.
   */
  private String testCallbackRequestMethods[] = {"HEAD", "GET"};

  public CallbackSender(
      String url,
      CallbackEndpointService callbackEndpointService,
      LogEntryExternalizer logEntryExternalizer,
      CallbackInterface callbackInterface) {
    super();
    this.url = url;
    this.callbackEndpointService = callbackEndpointService;
    this.accessPointExternalizer = new AccessPointExternalizer();
    this.logEntryExternalizer = logEntryExternalizer;
    this.callbackInterface = callbackInterface;
    eventQueue = new EventQueue<>();
    internalState = InternalState.NORMAL;
    // The thread starts before the caller can call setLogEntryHandler; the handler is needed once
    // a send fails or the sender is BLOCKED.
    startProcessing();
  }

  protected void startProcessing() {
    this.callbackSenderTask = new CallbackSenderTask();
    senderThread = new Thread(callbackSenderTask);
    senderThread.start();
  }


  /**
   * Clears the flag, then interrupts in case the thread is waiting, and waits at most 5 seconds
   * for it to end; queued messages are dropped.
   */
  protected void stopProcessing() throws InterruptedException {
    if (senderThread != null) {
      callbackSenderTask.setRunning(false);
      senderThread.interrupt();
      senderThread.join(5000L);
    }
  }

  public boolean isCallbackSenderTaskRunning() {
    return (callbackSenderTask != null && callbackSenderTask.isRunning());
  }

  public void sendEvent(DsrEventMessage dsrEventMessage) {
    if (!internalState.equals(InternalState.BLOCKED)) {
      // The second argument tells the queue whether this is a remote authorization request alarm.
      eventQueue.offer(dsrEventMessage, dsrEventMessage.isRemoteAuthorizationRequestAlarm());
    } else {
      // While BLOCKED, nothing is queued; events and alarms already marked read are set back to
      // unread so they are not treated as delivered. Access point updates are simply dropped.
      if (dsrEventMessage.getEventMessageType() == DsrEventMessageType.EVENT) {
        LogEntry failedLog = (LogEntry) dsrEventMessage.getObject();
        if (failedLog.isRead()) {
          logEntryHandler.markLogAsUnRead(failedLog);
        }
      } else if (dsrEventMessage.getEventMessageType() == DsrEventMessageType.ALARM) {
        AlarmLogEntry alarmEvent = (AlarmLogEntry) dsrEventMessage.getObject();
        AlarmToLogEntryTransformer transformer = new AlarmToLogEntryTransformer();
        LogEntry failedLog = transformer.transform(alarmEvent);
        if (failedLog.isRead()) {
          logEntryHandler.markLogAsUnRead(failedLog);
        }
      }
    }
  }

  EventQueue getEventQueue() {
    return eventQueue;
  }

  void setInternalState(InternalState internalState) {
    this.internalState = internalState;
  }

  InternalState getInternalState() {
    return internalState;
  }

  enum InternalState {
    /**
     * BLOCKED Occurs after failing to deliver a message MAX_RETRIES times in a row.
     * While in BLOCKED state, no transaction data are queued for the endpoint. While the queue is
     * empty the sender repeatedly attempts to send a MISSED_CALLBACKS_FROM_DSR event to the endpoint.
     * If this event was successfully delivered, the internal state of the endpoint will be set back
     * to NORMAL and sending of transaction data resumes.
     */
    BLOCKED,

    /**
     * NORMAL state of an endpoint, from the callback sender's point of view
     *
     * <p>Transaction data are being sent to the endpoint as they appear
     */
    NORMAL
  }

  /** Sends one queued message to the endpoint, retrying on failure * */
  void sendMessage(DsrEventMessage dsrEventMessage) {
    boolean sendResult = false;
    int numberOfResends = 0;

    // At most MAX_RETRIES attempts, 3, back to back with no delay; each failure is also reported
    // to the endpoint service.
    while (!sendResult && numberOfResends < MAX_RETRIES) {
      switch (dsrEventMessage.getEventMessageType()) {
        case EVENT:
          LogEntry event = (LogEntry) dsrEventMessage.getObject();
          sendResult = sendLogEntry(event);
          // The read flag is reset after every failed attempt, not only after the last one.
          if (!sendResult && event.isRead()) {
            logEntryHandler.markLogAsUnRead(event);
          }
          break;
        case ALARM:
          AlarmLogEntry alarmEvent = (AlarmLogEntry) dsrEventMessage.getObject();
          AlarmToLogEntryTransformer transformer = new AlarmToLogEntryTransformer();
          // Alarms reach the endpoint as log entries, so they are converted before sending.
          event = transformer.transform(alarmEvent);
          sendResult = sendLogEntry(event);
          if (!sendResult && event.isRead()) {
            logEntryHandler.markLogAsUnRead(event);
          }
          break;
        case ACCESSPOINT:
          Door door = (Door) dsrEventMessage.getObject();
          sendResult = notifyCallbacksWithDoorStatus(door);
          break;
        default:
          LOGGER.warn(
              "Event of wrong type sent to callback sender: "
                  + dsrEventMessage.getEventMessageType());
          // An unknown type is dropped without retry and without counting as a failure.
          return;
      }
      if (sendResult) {
        registerSuccess();
      } else {
        registerFailure();
        numberOfResends++;
      }
    }

    // All retries failed: switch to BLOCKED and discard everything still queued (events and alarms
    // set back to unread), so no further sends are tried until tryToConnectToClientIfNeeded succeeds.
    if (!sendResult) {
      // set blocked status and empty the eventQueue through the BLOCKED path of sendEvent
      this.internalState = InternalState.BLOCKED;
      DsrEventMessage queued;
      while ((queued = eventQueue.poll()) != null) {
        sendEvent(queued);
      }
    }
  }

  /** autoconnects to client, used for blocked clients * */
  void tryToConnectToClientIfNeeded() {
    // Only acts while BLOCKED; the task calls this whenever the queue is empty, so a blocked
    // endpoint is probed again on every empty poll.
    if (internalState.equals(InternalState.BLOCKED)) {
      try {
        LogEntry event =
            new LogEntryBuilder(LogFamily.GENERAL, LogCode.MISSED_CALLBACKS_FROM_DSR, new LogOrigin())
                .getLogEntry();

        boolean successfullySendLogEntry = sendLogEntry(event);
        if (successfullySendLogEntry) {
          // This will put the endpoint into NORMAL state in the endpoint bookkeeping.
          callbackEndpointService.registerSuccess(url);
          // Set this callback sender's internal state to NORMAL, this is how we manage to stop
          // filtering
          // out incoming transactions to this endpoint
          this.internalState = InternalState.NORMAL;
        } else {
          callbackEndpointService.registerFailure(url);
        }
      } catch (Exception e) {
        LOGGER.error("An error occurred sending callback to URL [" + url + "] ");
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("An error occurred sending callback to URL [" + url + "] ", e);
        }
        callbackEndpointService.registerFailure(url);
      }
    }
  }

  /** Sends a single log entry to the endpoint * */
  private boolean sendLogEntry(LogEntry logEntry) {
    // Any exception counts as a failed delivery and is turned into false, so the retry loop in
    // sendMessage decides what happens next.
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Sending event. Url : " + url + ", Log Entry : " + logEntry);
      }
      long startTime = System.currentTimeMillis();
      callbackInterface.newEvent(logEntryExternalizer.externalize(logEntry));
      if (LOGGER.isDebugEnabled()) {
        long timeTaken = System.currentTimeMillis() - startTime;
        // Integer division: 1999 ms is logged as 1 second.
        LOGGER.debug("Complete sending event. Url : " + url + ", Time Taken : " + timeTaken / 1000 + " seconds, Log Entry : " + logEntry);
      }
      return true;
    } catch (Exception e) {
      LOGGER.error("An error occurred sending callback to URL [" + url + "] ");
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("An error occurred sending callback to URL [" + url + "] ", e);
      }
      return false;
    }
  }

  /*
   * Test the Callback Server. This method won't push the log messages,
   * just checks the connection.
   */
  public boolean testCallbackServer() {
    // Reports only reachability. URLs containing "dsradapter" are tested with an empty event;
    // others get an HTTP request, HEAD first and then GET.
    String protocol = null;
    boolean result = false;
    try {
      // adapter endpoints are tested by sending an empty event
      if (this.url.contains("dsradapter")) {
        callbackInterface.newEvent(null);
        result = true;
      } else {
        try {

          String urlWsdl = this.url;
          // The request goes to the WSDL address, so "?wsdl" is added unless already present.
          if (!this.url.contains("?wsdl")) {
            urlWsdl = this.url + "?wsdl";
          }
          // This setting is static, so it changes redirect handling for every HttpURLConnection in
          // the JVM; a redirect response then counts as a failed test.
          HttpsURLConnection.setFollowRedirects(false);

          URL url = new URL(urlWsdl);
          protocol = url.getProtocol();
          int responseCode = getConnectionResponseCode(protocol, url, testCallbackRequestMethods[0]);
          result = (HttpsURLConnection.HTTP_OK == responseCode);
          if (!result) {

            LOGGER.warn("Callback Test failed with HEAD method. (Response code: " + responseCode + ". Hitting same URL with GET method...");
            responseCode = getConnectionResponseCode(protocol, url, testCallbackRequestMethods[1]);
            if (HttpsURLConnection.HTTP_OK == responseCode) {
              result = true;
              String temp = testCallbackRequestMethods[0];
              testCallbackRequestMethods[0] = testCallbackRequestMethods[1];
              testCallbackRequestMethods[1] = temp;
            } else {
              LOGGER.error("An CallbackError response code " + responseCode + " received on callback URL [" + url + "]");
            }
          }

        } catch (Exception e) {
          // A certificate trust error over https still counts as a reachable server. If the
          // exception has no message this line throws, and the outer catch reports failure.
          if ((e.getLocalizedMessage().contains("java.security.cert.CertificateException")
              || e.getLocalizedMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException")) &&
              (!StringUtils.isEmpty(protocol) && "https".equals(protocol))) {
            LOGGER.warn("Untrusted certification found:" + e.getLocalizedMessage(), e);
            result = true;
          } else {
            LOGGER.error("An CallbackException occurred sending callback to URL [" + this.url + "] ", e);
            result = false;
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("An CallbackException occurred sending callback to URL [" + this.url + "] ", e);
      result = false;
    }
    return result;
  }

  /**
   * Connect and read time out after 1 second each. The casts only work for http and https URLs;
   * any other protocol throws and the caller reports failure.
   */
  private int getConnectionResponseCode(String protocol, URL url, String method) throws IOException {
    int responseCode = 0;
    URLConnection con = url.openConnection();
    con.setConnectTimeout(1000);
    con.setReadTimeout(1000);

    if (protocol.equalsIgnoreCase("https")) {
      ((HttpsURLConnection) con).setRequestMethod(method);
      responseCode = ((HttpsURLConnection) con).getResponseCode();
    } else {
      ((HttpURLConnection) con).setRequestMethod(method);
      responseCode = ((HttpURLConnection) con).getResponseCode();
    }
    return responseCode;
  }

  /** Sends the updated access point status of a door to the endpoint * */
  private boolean notifyCallbacksWithDoorStatus(Door door) {
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Sending notifyUpdated to " + url);
      }
      callbackInterface.notifyUpdated(accessPointExternalizer.externalize(door));
      return true;
    } catch (Exception e) {
      LOGGER.error("An error occurred sending callback to URL [" + url + "] ");
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("An error occurred sending callback to URL [" + url + "] ", e);
      }
      return false;
    }
  }

  private void registerFailure() {
    callbackEndpointService.registerFailure(url);
  }

  private void registerSuccess() {
    callbackEndpointService.registerSuccess(url);
  }

  /**
   * Tells whether the log entry has one of the codes whose events are always sent.
   *
   * @param logEntry - the log entry
   * @return true if it should be sent
   */
  private boolean checkIfThisEventShallBeSent(LogEntry logEntry) {
    switch (logEntry.getCode()) {
      case ACCESS_GRANTED_ONE_TIME_USER:
      case LOG_RETRIEVED:
      case ACCESSPOINT_ENABLE_ENHANCED_MODE:
      case ACCESSPOINT_DISABLE_ENHANCED_MODE:
      case ACCESSPOINT_CHANGE_POWER_TYPE:
      case BULK_IMPORT_STATUS:
        return true;
      default:
        return false;
    }
  }

  /**
   * Background loop for one endpoint: sends the next queued message, or probes a blocked endpoint
   * when the queue is empty.
   */
  class CallbackSenderTask implements Runnable {

    private boolean running = true;

    public CallbackSenderTask() {}

    public boolean isRunning() {
      return running;
    }

    public void setRunning(boolean running) {
      this.running = running;
    }

    @Override
    public void run() {
      // The flag is read only between iterations, so a send in progress, with its retries, runs to
      // the end first unless the interrupt cuts it short.
      while (running) {
        try {
          DsrEventMessage dsrEventMessage = eventQueue.poll();
          if (dsrEventMessage != null) {
            // send it to the callback endpoint
            sendMessage(dsrEventMessage);
          } else {
            // try to reconnect if blocked
            tryToConnectToClientIfNeeded();
          }
        } catch (Exception e) {
          // Exceptions are logged and the loop continues, so one bad message does not stop the
          // sender.
          LOGGER.warn(
              "An Exception occurred while sending callback events: "
                  + e.getMessage()
                  + " Type: "
                  + e.getClass());
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("An error occurred sending callback to URL [" + url + "] ", e);
          }
        }
      }
    }
  }
}
