package com.assaabloy.shared.dsr.chaosrouter.jms;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.store.PersistenceAdapter;

public class BrowseBrokerFactoryImpl implements BrowseBrokerFactory {

    private PersistenceAdapter persistenceAdapter;
    /**
     * Static, so one broker is shared by every instance of this factory, and whichever instance
     * builds it first decides its configuration.
     */
    private static BrokerService brokerService = null;

    private BrokerService getInstance(){
        //Make it class wide and singleton
        if (brokerService == null) {
            brokerService = new org.apache.activemq.broker.BrokerService();

            try {
                // The field is already assigned at this point, so this getInstance call returns
                // the new broker instead of recursing. The block only configures a broker that has
                // no connector named "browse" yet.
                if(getInstance().getConnectorByName("browse") == null){
                    // only add if not found
                    PolicyMap policyMap = new PolicyMap();
                    List<PolicyEntry> entries = new ArrayList<>();

                    PolicyEntry policy = new PolicyEntry();
                    // ">" is the ActiveMQ wildcard that matches every queue name, so this single
                    // entry applies to all queues.
                    policy.setQueue(">");
                    policy.setMaxBrowsePageSize(1000000);
                    policy.setMaxPageSize(1000000);
                    entries.add(policy);
                    policyMap.setPolicyEntries(entries);
                    brokerService.setDestinationPolicy(policyMap);

                    brokerService.setBrokerName("browse");
                    brokerService.addConnector(new URI("vm://browse"));
                    brokerService.setUseJmx(false);
                    // Persistence is set only if setPersistenceAdapter ran before the broker was
                    // first built. A later call does not change the shared broker.
                    if(persistenceAdapter != null){
                        brokerService.setPersistent(true);
                        brokerService.setPersistenceAdapter(persistenceAdapter);
                    }
                }
            } catch (JMSException e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
        return brokerService;

    }
    @Override
    public BrokerService createBroker() {
        return getInstance();
    }

    public void setPersistenceAdapter(PersistenceAdapter persistenceAdapter) {
        this.persistenceAdapter = persistenceAdapter;
    }
}
