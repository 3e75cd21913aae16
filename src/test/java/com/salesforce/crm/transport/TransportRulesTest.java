/*
 * Standalone checks of the transport's building blocks, each test using only local objects and a
 * temporary directory, with no server involved.
 */
package com.salesforce.crm.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.salesforce.crm.util.Base64;

import org.junit.Test;

/**
 * Rules the transport and the stored secrets rest on: Base64, password encryption, sequence
 * arithmetic, protocol timers, the send queue order and what a send confirmation removes.
 */
public class TransportRulesTest {

    @Test
    public void base64RoundTripsAndDecodesEmptyLeniently() {
        // Multiplying the index by 37 and truncating to a byte spreads the data over many
        // different byte values.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        // lengths 98, 99, 100 cover both paddings and none; the wrapped form decodes as well
        for (int len = 98; len <= 100; len++) {
            byte[] in = java.util.Arrays.copyOf(data, len);
            assertArrayEquals(in, Base64.decode(Base64.encode(in, false).toCharArray()));
            assertArrayEquals(in, Base64.decode(Base64.encode(in, true).toCharArray()));
        }
        assertEquals("TWFu", Base64.encode("Man".getBytes(), false));
        assertEquals("TWE=", Base64.encode("Ma".getBytes(), false));
        // Empty input decodes to an empty array instead of failing.
        assertEquals(0, Base64.decode(new char[0]).length);
    }

    @Test
    public void encryptionRoundTripsAndPassesPlainTextThrough() {
        // The key is seven bytes long and the secret holds a non-ASCII character, and both must
        // still round-trip.
        byte[] oddKey = {1, 2, 3, 4, 5, 6, 7};
        String enc = Encryption.encryptPassword("s3cr\u00e9t", oddKey, true);
        assertNotEquals("s3cr\u00e9t", enc);
        assertEquals("s3cr\u00e9t", Encryption.decryptPassword(enc, oddKey, true));

        // TransportService takes "result differs from input" as "the input was encrypted"
        assertEquals("plainSecret", Encryption.getDecryptedPassword("plainSecret"));
        // Null passes through getDecryptedPassword as null.
        assertEquals(null, Encryption.getDecryptedPassword(null));
    }

    @Test
    public void sequenceNumbersWrapAt31Bits() {
        int max = 0x7FFFFFFF;
        // Values live in 0 to 2^31-1: max plus one wraps to 0, and 1 minus max is 2 - 2^31, which
        // is 2 modulo 2^31.
        assertEquals(0, Sequence.PLUS(max, 1));
        assertEquals(2, Sequence.MINUS(1, max));
        // Comparisons are circular: max counts as just before 0, and 3 lies a few steps after max
        // - 1, so max - 1 is not at or after 3.
        assertTrue(Sequence.LT(max, 0));
        assertTrue(Sequence.GT(0, max));
        assertTrue(Sequence.GE(5, 5));
        assertFalse(Sequence.LT(5, 5));
        assertFalse(Sequence.GE(max - 1, 3));
    }

    @Test
    public void timerFiresOnceAndStoppedTimerNever() {
        // An unreset timer does not fire however much time passes; after reset, two steps of 6
        // fire it on the second step, so time adds up across calls, and a third step does not fire
        // it again, leaving it at zero.
        ProtocolTimer t = new ProtocolTimer(10, 0);
        assertFalse(t.elapsed(100));
        t.reset();
        assertFalse(t.elapsed(6));
        assertTrue(t.elapsed(6));
        assertFalse(t.elapsed(6));
        assertTrue(t.isZero());
    }

    @Test
    public void queueOrdersByPriorityThenArrivalAndKeepsHead() {
        // Expected order is a, c, d, b: higher priority first, arrival order among equals, and the
        // item already at the head is not displaced.
        PriorityQueue<Item> q = new PriorityQueue<Item>();
        Item head = new Item("a", 1);
        q.add(head);
        q.add(new Item("b", 1));
        q.add(new Item("c", 5));
        q.add(new Item("d", 5));

        assertSame(head, q.remove()); // "c" came later with a higher priority: head stays
        assertEquals("c", q.remove().getId());
        assertEquals("d", q.remove().getId());
        assertEquals("b", q.remove().getId());
        assertTrue(q.isEmpty());
    }

    @Test
    public void aConfirmationWithNoSendInFlightKeepsTheQueuedMessage() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("queue").toFile();
        // The session comes from a TCP transport over a fresh temporary directory and has a queue
        // that can be filled and counted directly.
        Session session = new TcpTransport(new TransportConfig(dir, "localhost", "dev1", "1"), null, null).getSession();
        session.sendMessage("upd", "Name=Acme", "DBUpdate");
        session.sendConfirmed(); // stale: nothing was sent
        // The confirmation finds no send in flight, so the one queued message stays.
        assertEquals(1, session.getQueueSize());
    }

    /**
     * Queue item with only an id and a fixed priority, enough for the ordering checks.
     */
    private static class Item implements PriorityQueue.QueueItem {
        private final String id;
        private final int priority;

        Item(String id, int priority) {
            this.id = id;
            this.priority = priority;
        }

        public String getId() {
            return id;
        }

        public int getPriority() {
            return priority;
        }
    }
}
