/*
 * Manages callback endpoints keyed by URL by registering and unregistering them, sending events to
 * all of them, creating them at startup and reporting whether the callback server can be reached.
 */
package com.assaabloy.shared.dsr.chaosrouter.callback;

import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.support.model.parameter.GetDsrStatusResponse;

public interface CallbackSenderHandler {
  void registerCallbackUrl(String endpointAddress);

  void unRegisterCallbackUrl(String endpointAddress);

  void sendEvent(DsrEventMessage dsrEventMessage);

  void createCallbackSendersAtStartup();

  GetDsrStatusResponse testCallbackServerConnection();
}
