/*
 * Each data TPDU is taken only when its number equals the next expected one. Any other is dropped
 * and answered with an AK for the expected number, so the client has to send it again. ISO 8073
 * class 4 instead resequences data TPDUs that arrive out of order. A TPDU type that receive does
 * not handle is not answered either: it ends the reading of the rest of that frame.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Part of the stand-in sync server (localhost only, for tests): the transport state of one device
 * (TPDU references, sequence numbers, unacknowledged and waiting TSDUs), kept across its TCP
 * connections. The server sends one DT with EOT per TSDU, at most
 * WINDOW outstanding, and acknowledges every DT of the client at once.
 */
class Device {
    static final int WINDOW = 4;
    private static final int MASK = 0x7FFFFFFF;
    private static final long RETRANSMIT_MS = 20000;

    final String id;
    private OutputStream out;
    private boolean open;
    private int clientRef;
    private int ref;
    private int maxUnits;
    private boolean serverGzip;
    private boolean clientGzip;
    private int rcvNext;
    private int sndUna;
    private int sndEdge;
    private long sentAt;
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> waiting = new ArrayDeque<>();
    private final ArrayList<byte[]> unacked = new ArrayList<>();
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();
    private final Random random = new Random();

    /** Set by the server: the clock value of the store at the device's last sync. */
    long syncMark;

    Device(String id) {
        this.id = id;
    }

    /** A new TCP connection of this device: send what the device has not acknowledged yet. */
    synchronized void attach(OutputStream o) {
        out = o;
        if (open) {
            resend();
            pump();
        }
    }

    synchronized void detach(OutputStream o) {
        if (out == o) {
            out = null;
        }
    }

    synchronized int pending() {
        return waiting.size() + unacked.size();
    }

    /** Queues a server SDATA TSDU carrying the message. */
    synchronized void queue(String ident, String message) {
        byte[] id = ident.getBytes(StandardCharsets.US_ASCII);
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        byte[] t = new byte[2 + id.length + msg.length];
        t[0] = 1;
        t[1] = (byte) id.length;
        System.arraycopy(id, 0, t, 2, id.length);
        System.arraycopy(msg, 0, t, 2 + id.length, msg.length);
        waiting.add(t);
        pump();
    }

    /** True the first time an SDATA ident of the client is seen. */
    synchronized boolean firstSeen(String ident) {
        if (!seen.add(ident)) {
            return false;
        }
        if (seen.size() > 200) {
            Iterator<String> it = seen.iterator();
            it.next();
            it.remove();
        }
        return true;
    }

    /** Retransmits the unacknowledged DTs when they are overdue (go-back-N). */
    synchronized void tick() {
        if (open && !unacked.isEmpty() && System.currentTimeMillis() - sentAt > RETRANSMIT_MS) {
            resend();
        }
    }

    /**
     * Handles the TPDUs of one NDATA frame payload (type byte excluded) and returns the client
     * TSDUs it completed, decompressed.
     */
    synchronized List<byte[]> receive(byte[] p, int off) throws IOException {
        List<byte[]> done = new ArrayList<>();
        while (p.length - off > 6) {
            int hl = (p[off] & 0xFF) + 1;
            int type = p[off + 1] & 0xF0;
            if (hl > p.length - off) {
                break;
            }
            if (type == 0xE0) {
                if (checksumOk(p, off, 7, hl, hl)) {
                    connectRequest(p, off, hl);
                }
                break;
            } else if (type == 0xF0) {
                if (checksumOk(p, off, 8, hl, p.length - off)) {
                    data(p, off, hl, done);
                }
                break;
            } else if (type == 0x60) {
                if (checksumOk(p, off, 10, hl, hl)) {
                    ack(p, off);
                }
            } else if (type == 0x80) {
                if (checksumOk(p, off, 7, hl, hl)) {
                    disconnectRequest(p, off);
                }
                break;
            } else if (type != 0xC0) {
                break;
            }
            off += hl;
        }
        return done;
    }

    private void connectRequest(byte[] p, int off, int hl) {
        int src = u16(p, off + 4);
        if (open && src == clientRef) {
            send(connectConfirm());
            return;
        }
        int credit = p[off + 1] & 0x0F;
        serverGzip = false;
        clientGzip = false;
        maxUnits = 1;
        for (int i = off + 7; i + 1 < off + hl; i += 2 + (p[i + 1] & 0xFF)) {
            int code = p[i] & 0xFF;
            int len = p[i + 1] & 0xFF;
            if (code == 0xF6) {
                serverGzip = p[i + 2] != 0;
            } else if (code == 0xF3) {
                clientGzip = p[i + 2] != 0;
            } else if (code == 0xF0) {
                maxUnits = len == 2 ? u16(p, i + 2) : p[i + 2] & 0xFF;
            }
        }
        open = true;
        clientRef = src;
        ref = 1 + random.nextInt(0xFFFE);
        rcvNext = 0;
        partial.reset();
        for (int i = unacked.size() - 1; i >= 0; i--) {
            waiting.addFirst(unacked.get(i));
        }
        unacked.clear();
        sndUna = 0;
        sndEdge = credit;
        send(connectConfirm());
        pump();
    }

    private byte[] connectConfirm() {
        byte[] cc = {0, (byte) (0xD0 | WINDOW), (byte) (clientRef >> 8), (byte) clientRef,
                (byte) (ref >> 8), (byte) ref, 0x42,
                (byte) 0xF0, 2, (byte) (maxUnits >> 8), (byte) maxUnits,
                (byte) 0xF6, 1, (byte) (serverGzip ? 1 : 0),
                (byte) 0xF3, 1, (byte) (clientGzip ? 1 : 0),
                (byte) 0xF2, 1, 1,
                (byte) 0xFE, 2, 0, 30};
        cc[0] = (byte) (cc.length - 1);
        return cc;
    }

    private void data(byte[] p, int off, int hl, List<byte[]> done) throws IOException {
        if (!open || u16(p, off + 2) != ref) {
            return;
        }
        int seq = (int) (u32(p, off + 4) & MASK);
        boolean eot = (p[off + 4] & 0x80) != 0;
        // A duplicate or out-of-order DT falls through to the AK below without touching partial.
        // It is not buffered, so only a DT sent again in sequence moves rcvNext on.
        if (seq == rcvNext) {
            partial.write(p, off + hl, p.length - off - hl);
            rcvNext = (rcvNext + 1) & MASK;
            if (eot) {
                byte[] t = partial.toByteArray();
                partial.reset();
                done.add(clientGzip ? new GZIPInputStream(new ByteArrayInputStream(t)).readAllBytes() : t);
            }
        }
        send(new byte[] {9, 0x60, (byte) (clientRef >> 8), (byte) clientRef,
                (byte) (rcvNext >> 24), (byte) (rcvNext >> 16), (byte) (rcvNext >> 8), (byte) rcvNext,
                0, WINDOW});
    }

    private void ack(byte[] p, int off) {
        if (!open || u16(p, off + 2) != ref) {
            return;
        }
        int seq = (int) (u32(p, off + 4) & MASK);
        int n = (seq - sndUna) & MASK;
        if (n > unacked.size()) {
            return;
        }
        unacked.subList(0, n).clear();
        sndUna = seq;
        sndEdge = (seq + u16(p, off + 8)) & MASK;
        sentAt = System.currentTimeMillis();
        pump();
    }

    private void disconnectRequest(byte[] p, int off) {
        int dst = u16(p, off + 2);
        int src = u16(p, off + 4);
        send(new byte[] {5, (byte) 0xC0, (byte) (src >> 8), (byte) src, (byte) (dst >> 8), (byte) dst});
        open = false;
    }

    /** Sends waiting TSDUs while the window and the client's credit allow. */
    private void pump() {
        while (out != null && open && !waiting.isEmpty() && unacked.size() < WINDOW
                && ((sndEdge - sndUna) & MASK) > unacked.size()) {
            unacked.add(waiting.poll());
            sendData(unacked.size() - 1);
            sentAt = System.currentTimeMillis();
        }
    }

    private void resend() {
        for (int i = 0; i < unacked.size() && out != null; i++) {
            sendData(i);
        }
        sentAt = System.currentTimeMillis();
    }

    private void sendData(int index) {
        byte[] t = unacked.get(index);
        if (serverGzip) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(b)) {
                z.write(t);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            t = b.toByteArray();
        }
        int seq = ((sndUna + index) & MASK) | 0x80000000;
        byte[] dt = new byte[8 + t.length];
        dt[0] = 7;
        dt[1] = (byte) 0xF0;
        dt[2] = (byte) (clientRef >> 8);
        dt[3] = (byte) clientRef;
        dt[4] = (byte) (seq >> 24);
        dt[5] = (byte) (seq >> 16);
        dt[6] = (byte) (seq >> 8);
        dt[7] = (byte) seq;
        System.arraycopy(t, 0, dt, 8, t.length);
        send(dt);
    }

    /** Writes one TPDU in an NDATA frame; the long length form above 0x7FFF. */
    private void send(byte[] tpdu) {
        if (out == null) {
            return;
        }
        int len = 1 + tpdu.length;
        byte[] head = len > 0x7FFF
                ? new byte[] {(byte) 0xFF, (byte) (len >> 16), (byte) (len >> 8), (byte) len, 1}
                : new byte[] {(byte) (len >> 8), (byte) len, 1};
        try {
            out.write(head);
            out.write(tpdu);
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    /** Checks the options from start: a checksum option, if present, must sum to zero over len. */
    private static boolean checksumOk(byte[] p, int off, int start, int hl, int len) {
        for (int i = off + start; i + 1 < off + hl; i += 2 + (p[i + 1] & 0xFF)) {
            if ((p[i] & 0xFF) == 0xC3) {
                int c0 = 0;
                int c1 = 0;
                for (int k = 0; k < len; k++) {
                    c0 = (c0 + (p[off + k] & 0xFF)) % 255;
                    c1 = (c1 + c0) % 255;
                }
                return c0 == 0 && c1 == 0;
            }
        }
        return true;
    }

    private static int u16(byte[] p, int i) {
        return ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
    }

    private static long u32(byte[] p, int i) {
        return ((long) u16(p, i) << 16) | u16(p, i + 2);
    }
}
