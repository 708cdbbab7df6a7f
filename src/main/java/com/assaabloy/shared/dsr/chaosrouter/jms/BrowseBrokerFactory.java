/*
 * Single-method supplier of an ActiveMQ BrokerService, so a lambda can implement it.
 */
package com.assaabloy.shared.dsr.chaosrouter.jms;

import org.apache.activemq.broker.BrokerService;

@FunctionalInterface
public interface BrowseBrokerFactory {

    BrokerService createBroker();

}
