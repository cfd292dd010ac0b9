/*
 * Exercises a component bus holding three terminals: two plain Answering terminals and a Relay
 * that is also a Gateway. JUnit builds a new test object for each test method, so every test
 * starts with fresh terminals, and register() adds all three before each test. Answering records
 * each payload it is handed and answers a "ping" by sending "pong from <name>" back to the
 * sender's terminal id, which is where the synchronous calls get their answers.
 */
package neo.util.bus;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MessageBusTest {

    /**
     * A terminal that records what it receives and answers "ping" with "pong" to the sender.
     */
    static class Answering extends AbstractTerminal {
        /**
         * Kept in arrival order, so tests can inspect the first or the latest payload.
         */
        final List<Payload> mReceived = new ArrayList<Payload>();
        final Bus mBus;

        Answering(Bus pBus, String pName) {
            super(pName);
            mBus = pBus;
        }

        public void acceptPayload(Payload pPayload) {
            mReceived.add(pPayload);
            if ("ping".equals(pPayload.getType())) {
                // The reply goes through the same bus, with this terminal as its source and the
                // ping's source id as its only destination.
                mBus.sendPayloadTo(this, new Payload("pong from " + getName()), new String[] {pPayload.getSourceTerminal()});
            }
        }
    }

    /**
     * Behaves exactly like Answering under the fixed name "relay"; only its Gateway type differs.
     */
    static class Relay extends Answering implements Gateway {
        Relay(Bus pBus) {
            super(pBus, "relay");
        }
    }

    private final ComponentBus bus = new ComponentBus();
    private final Answering a = new Answering(bus, "a");
    private final Answering b = new Answering(bus, "b");
    private final Relay relay = new Relay(bus);

    @Before
    public void register() {
        bus.registerTerminal(a);
        bus.registerTerminal(b);
        bus.registerTerminal(relay);
    }

    @Test
    public void payloadsReachTheirDestinations() {

        // Distributing from a is expected to skip a itself and to stamp a's id as the source that
        // b sees.
        bus.distributePayload(a, new Payload("news"));
        assertEquals(0, a.mReceived.size());
        assertEquals(1, b.mReceived.size());
        assertEquals(a.getTerminalId(), b.mReceived.get(0).getSourceTerminal());

        bus.sendPayloadTo(new Payload("direct"), new String[] {a.getTerminalId()});
        assertEquals("direct", a.mReceived.get(0).getType());
        assertEquals(1, b.mReceived.size());

        // The target is Relay's class name, so b is not reached even though Relay extends
        // Answering.
        bus.sendPayloadToClass(new Payload("class"), Relay.class.getName());
        assertEquals(1, b.mReceived.size());
        assertEquals("class", relay.mReceived.get(relay.mReceived.size() - 1).getType());

        // Once b is unregistered it gets nothing more, and its count stays at the single payload
        // from the first step.
        bus.unregisterTerminal(b);
        bus.distributePayload(new Payload("after"));
        assertEquals(1, b.mReceived.size());
    }

    @Test
    public void aGatewayRedistributesToLocalTerminalsOnly() {

        // Imitates a payload arriving from elsewhere: its source id and class are set by hand, and
        // it names b as its only destination.
        final Payload remote = new Payload("remote");
        remote.setSourceTerminal("elsewhere");
        remote.setSourceTerminalClass("some.RemoteTerminal");
        remote.setDestinationTerminals(new String[] {b.getTerminalId()});
        bus.redistributePayload(remote);

        // The same payload object is expected at b with its source unchanged, and it must not
        // reach a or the relay.
        assertEquals(Arrays.asList(remote), b.mReceived);
        assertEquals("elsewhere", b.mReceived.get(0).getSourceTerminal());
        assertTrue(a.mReceived.isEmpty());
        assertTrue(relay.mReceived.isEmpty());
    }

    @Test
    public void synchronousCallsReturnTheFirstOrEveryAnswer() throws Exception {
        // Removing the relay leaves only a and b able to answer a ping.
        bus.unregisterTerminal(relay);
        final String[] both = {a.getTerminalId(), b.getTerminalId()};

        // Either a or b may answer first, so only the prefix is checked.
        assertTrue(new SynchronousCall(new Payload("ping"), bus, both).execute(1000).getType().startsWith("pong from "));
        final Payload[] answers = new SynchronousCall(new Payload("ping"), bus, both).broadcast(200);
        assertEquals(2, answers.length);
        // No terminal answers "quiet", so broadcast yields an empty array, while execute throws
        // ServiceUnavailableException.
        assertEquals(0, new SynchronousCall(new Payload("quiet"), bus, both).broadcast(50).length);
        try {
            new SynchronousCall(new Payload("quiet"), bus, a.getTerminalId()).execute(50);
            fail();
        } catch (ServiceUnavailableException expected) {
        }
    }
}
