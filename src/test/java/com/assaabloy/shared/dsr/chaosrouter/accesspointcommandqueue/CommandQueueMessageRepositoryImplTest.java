/*
 * Saves commands for door d1 in four phases, queued out of phase order, then reads the door's
 * queue back through the repository to check the order messages come out in and what each purge
 * removes. The setup runs before each test inside that test's transaction, which Spring rolls back
 * afterwards, so every test starts from the same five messages.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import static org.junit.Assert.assertEquals;

import com.assaabloy.shared.dsr.chaosrouter.dispatcher.QueueDispatcher;
import com.assaabloy.shared.dsr.chaosrouter.dispatcher.QueueDispatcherTransactionSynchronizationRegister;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * A door's queue is taken in phase order, then in the order queued; purges by phase and by
 * command type take only what they name.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dao-test-context.xml")
@Transactional
public class CommandQueueMessageRepositoryImplTest {

    @Autowired
    private CommandQueueMessageRepository repository;

    /**
     * Turns a list of commands into queue messages that all carry the given phase, so queue saves
     * one phase's commands in a single call.
     */
    private final CommandQueueMessageConverterImpl<AccessPointCommand, CommandQueueMessage> converter =
            new CommandQueueMessageConverterImpl<>();

    @Before
    public void queueCommands() {
        // Gives the register a dispatcher whose notify and dispatch do nothing, so nothing the
        // register hands the dispatcher while messages are saved has any effect.
        new QueueDispatcherTransactionSynchronizationRegister().setDispatcher(new QueueDispatcher() {
            @Override
            public void notifyListeners() {
            }

            @Override
            public void dispatchQueues() {
            }
        });
        // Queued as PROVISIONING, CLEANUP, INIT, EMERGENCY. The expected read order is EMERGENCY,
        // INIT, PROVISIONING, CLEANUP, which shows that the phase decides, not the save order,
        // while ADD_USER stays ahead of ADD_AUTH within PROVISIONING.
        queue(Phase.PROVISIONING, CommandType.ADD_USER, CommandType.ADD_AUTH);
        queue(Phase.CLEANUP, CommandType.DISCONNECT);
        queue(Phase.INIT, CommandType.GET_NEW_LOGS);
        queue(Phase.EMERGENCY, CommandType.PULSE_OPEN);
    }

    @Test
    public void messagesComeInPhaseOrderThenQueueOrder() {
        assertEquals(Arrays.asList(CommandType.PULSE_OPEN, CommandType.GET_NEW_LOGS, CommandType.ADD_USER,
                CommandType.ADD_AUTH, CommandType.DISCONNECT), queuedTypes());
        // The single-message read returns the head of the same order.
        assertEquals(CommandType.PULSE_OPEN, repository.getNextQueueMessage("d1").getCommandType());
    }

    @Test
    public void purgesTakeOnlyThePhaseOrTypesNamed() {
        repository.purgeQueueMessagesWithPhase("d1", Phase.INIT);
        // A null door and the false flag still remove d1's ADD_USER, as the final list shows,
        // while ADD_AUTH in the same phase stays.
        repository.purgeQueueMessagesForSomeCommands(null, Collections.singletonList(CommandType.ADD_USER), false);
        repository.purgeQueueMessages("d1", CommandType.DISCONNECT);

        assertEquals(Arrays.asList(CommandType.PULSE_OPEN, CommandType.ADD_AUTH), queuedTypes());
    }

    private void queue(Phase phase, CommandType... types) {
        List<AccessPointCommand> commands = new ArrayList<>();
        for (CommandType type : types) {
            commands.add(new AccessPointCommand("d1", type, DsrUidGenerator.NO_UUID));
        }
        repository.saveMessages(converter.toMessage(commands, phase));
    }

    private List<CommandType> queuedTypes() {
        List<CommandType> types = new ArrayList<>();
        // Asks for up to 10 messages, more than the five queued, so the whole remaining queue
        // comes back in order.
        for (CommandQueueMessage message : repository.getNextQueueMessage("d1", 10)) {
            types.add(message.getCommandType());
        }
        return types;
    }
}
