/*
 * Keeps one CallbackSender per callback URL in a concurrent map and routes DSR event messages to
 * every sender. Registration looks up the endpoint, builds its CallbackInterface through the
 * CallbackImplementer and creates a sender, whose constructor starts its own background thread.
 * Unregistration removes the sender and stops that thread. setLogEntryHandler should be called
 * before any registration or sendEvent call, because each new sender is given the handler held at
 * that moment, and sendEvent uses the handler itself when no endpoint is registered.
 */
package com.assaabloy.shared.dsr.chaosrouter.callback;

import com.assaabloy.shared.dsr.chaosrouter.CallbackEndpointService;
import com.assaabloy.shared.dsr.log.LogEntryExternalizer;
import com.assaabloy.shared.dsr.log.LogEntryHandler;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.messaging.DsrEventMessageType;
import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;
import com.assaabloy.shared.dsr.model.callback.CallbackInterface;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.log.AlarmToLogEntryTransformer;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.support.model.parameter.GetDsrStatusResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallbackSenderHandlerImpl implements CallbackSenderHandler {

  private static final Logger LOGGER = LogManager.getLogger(CallbackSenderHandler.class);
  /**
   * Keyed by callback URL; ConcurrentHashMap lets registration and event sending run on different
   * threads, and its iteration does not fail when entries change meanwhile.
   */
  private Map<String, CallbackSender> senderMap;
  private CallbackEndpointService callbackEndpointService;
  private LogEntryExternalizer logEntryExternalizer;
  private CallbackImplementer callbackImplementer;
  private LogEntryHandler logEntryHandler;

  public void setLogEntryHandler(LogEntryHandler logEntryHandler) {
    this.logEntryHandler = logEntryHandler;
  }

  public CallbackSenderHandlerImpl(
      CallbackEndpointService callbackEndpointService,
      LogEntryExternalizer logEntryExternalizer,
      CallbackImplementer callbackImplementer) {
    this.callbackEndpointService = callbackEndpointService;
    this.logEntryExternalizer = logEntryExternalizer;
    this.callbackImplementer = callbackImplementer;
    this.senderMap = new ConcurrentHashMap<>();
  }

  @Override
  public void registerCallbackUrl(String url) {
    // A URL that is already registered keeps its existing sender, and nothing new is created or
    // started.
    if (senderMap.get(url) == null) {
      CallbackEndpoint callbackEndpoint = callbackEndpointService.getEndpointFromURL(url);
      CallbackInterface callbackInterface = callbackImplementer.createCallbackInterfaceForEndpoint(callbackEndpoint);
      // Constructing the sender immediately starts its background thread, which polls that
      // sender's queue.
      CallbackSender callbackSender = new CallbackSender(url, callbackEndpointService, logEntryExternalizer, callbackInterface);
      // The handler is copied into the sender now, so a later setLogEntryHandler call on this
      // object does not reach senders that are already registered.
      callbackSender.setLogEntryHandler(logEntryHandler);
      senderMap.put(url, callbackSender);
      LOGGER.info("Callback registered for URL :" + url);
    }
  }

    /**
     * Returns the live map itself rather than a copy, so changes made through it affect event
     * routing.
     */
    Map<String, CallbackSender> getSenderMap() {
    return senderMap;
  }

  @Override
  public void unRegisterCallbackUrl(String url) {
    // An unknown URL is ignored; remove hands back the sender so that its thread can be stopped.
    if (senderMap.containsKey(url)) {
      CallbackSender sender = senderMap.remove(url);
      LOGGER.info("Callback unregistered for URL :" + url);
      try {
        // Clears the task's running flag, interrupts the thread and waits up to 5 seconds for it
        // to end; messages still queued in that sender are lost.
        sender.stopProcessing();
      } catch (InterruptedException e) {
        LOGGER.warn("Timed out while stopping the background callback retry task. This is normally not "
            + " serious, it should stop after at most 60 seconds.", e);
        // The interruption is rethrown wrapped as unchecked, so a caller of unregister sees it as
        // a RuntimeException.
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public void sendEvent(DsrEventMessage dsrEventMessage) {
    // Every registered sender gets the same message object; a sender in BLOCKED state does not
    // queue it and instead marks a read event or alarm as unread.
    for (Map.Entry<String, CallbackSender> entry : senderMap.entrySet()) {
      // The map is read again here, so a sender unregistered after the loop began is skipped at
      // this point.
      if (senderMap.containsKey(entry.getKey())) {
        senderMap.get(entry.getKey()).sendEvent(dsrEventMessage);
      }
    }
    // With no endpoint registered the message reaches nobody, so read EVENT and ALARM entries are
    // set back to unread, while ACCESSPOINT messages are simply dropped.
    if (senderMap.isEmpty()) {
      if (dsrEventMessage.getEventMessageType() == DsrEventMessageType.EVENT) {
        LogEntry failedLog = (LogEntry) dsrEventMessage.getObject();
        if (failedLog.isRead()) {
          logEntryHandler.markLogAsUnRead(failedLog);
        }
      } else if (dsrEventMessage.getEventMessageType() == DsrEventMessageType.ALARM) {
        // The alarm is first transformed into a LogEntry, because markLogAsUnRead is called with a
        // LogEntry.
        AlarmLogEntry alarmEvent = (AlarmLogEntry) dsrEventMessage.getObject();
        AlarmToLogEntryTransformer transformer = new AlarmToLogEntryTransformer();
        LogEntry failedLog = transformer.transform(alarmEvent);
        if (failedLog.isRead()) {
          logEntryHandler.markLogAsUnRead(failedLog);
        }
      }
    }
  }

  @Override
  public void createCallbackSendersAtStartup() {
    // Each stored URL goes through registerCallbackUrl, so a URL that appears twice creates only
    // one sender, though the startup log line is written for each occurrence.
    final List<String> endpointUrls = callbackEndpointService.getAllEndpointUrls();
    for (final String url : endpointUrls){
      registerCallbackUrl(url);
      LOGGER.info("On Startup callback registered for URL :" + url);
    }
  }

  @Override
  public GetDsrStatusResponse testCallbackServerConnection() {
    GetDsrStatusResponse returnRes = new GetDsrStatusResponse();
    boolean isCallbackRegistered = false;
    boolean isCallbackUp = false;
    // test the first registered callback server connection
    for (Map.Entry<String, CallbackSender> entry : senderMap.entrySet()) {
      // Set as soon as the loop is entered, so any entry in the map counts as registered.
      isCallbackRegistered = true;
      if (senderMap.containsKey(entry.getKey())) {
        // Only this one sender's testCallbackServer result is reported, and which sender comes
        // first depends on the map's iteration order.
        isCallbackUp = senderMap.get(entry.getKey()).testCallbackServer();

        /*
         * Checking only first callback. If multiple callbacks are registered then assumption is that
         * all would be either down or up.
         */
        break;
      }
    }
    returnRes.setCallbackRegistered(isCallbackRegistered);
    returnRes.setCallbackServerRunning(isCallbackUp);

    // A registered but unreachable server, or no registration at all, logs a warning; a reachable
    // server logs nothing.
    if (isCallbackRegistered && !isCallbackUp) {
      LOGGER.warn("Callback server is registered but not active.");
    } else if (!isCallbackRegistered && !isCallbackUp) {
      LOGGER.warn("Callback server is not registered.");
    }

    return returnRes;
  }

}
