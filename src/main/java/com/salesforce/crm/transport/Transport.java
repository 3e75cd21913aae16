package com.salesforce.crm.transport;

import com.salesforce.crm.util.AXMLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Transport implements the client side of the TPDU based transport
 * protocol.</p>
 *
 */
public abstract class Transport
{
    protected static final Logger logger = AXMLog.getLogger(Transport.class);


    /**
     * This is the receive credit offered and the maximum number of received but undelivered TPDUs.
     */
    private static final int WINDOW_SIZE = 4;

    /**
     * This is the default RETRANSMIT_TIMER setting.
     */
    private static final int DEFAULT_RETRANSMIT_TIMER_SETTING = (300+300);

    private static final int DEFAULT_WINDOW_TIMER_SETTING = (300+300);

    private static final int DEFAULT_ACK_DELAY_TIMER_SETTING = 120;

    /**
     * The current state of this transport.
     */
    private TransportState state = TransportState.UNINITIALIZED;

    /**
     * The local reference for this connection.
     */
    private int loc_ref;

    /**
     * The counter for transmission attempts. Reset to zero when a TPDU is
     * acknowledged.
     */
    private int count;

    /**
     * The remote reference for this connection.
     */
    private int rem_ref;

    /**
     * Set to true when server compression is enabled.
     */
    private boolean server_compression;

    /**
     * Set to true when client compression is enabled.
     */
    private boolean client_compression;

    /**
     * Set to true when ssl encryption is enabled.
     */
    private boolean ssl_encryption;

    /**
     * The session key.
     */
    private byte[] key;

    /**
     * Pending TSDU.
     */
    private TSDU txbuf;

    /**
     * The maximum size of a TPDU for this connection.
     */
    private int maxtpdu_size;
    // Queues
    private TPDU rbuf;
    private TPDU tbuf;

    /**
     * Receive lower-window-edge.
     */
    private int rcv_lwe;

    /**
     * Receive next expected.
     */
    private int rcv_nxt;

    /**
     * Receive upper-window-edge.
     */
    private int rcv_uwe;

    /**
     * Send next to transmit.
     */
    private int snd_nxt;

    /**
     * Send upper-window-edge.
     */
    private int snd_uwe;

    /**
     * Send next unacknowledged.
     */
    private int snd_una;

    /**
     * Send high water mark (highest snd_nxt seen so far).
     */
    private int snd_hiw;

    /**
     * The next sequence number to use.
     */
    private int snd_seq;

    /**
     * Deliver next from rbuf.
     */
    private int dlv_nxt;

    /**
     * True when an ack tpdu is pending during a data transmission.
     */
    private boolean send_ack;

    private final Random rng = new Random();


    /**
     * The Session associated with this transport.
     */
    private final Session session;

    private final ByteBuffer receiveBuffer = ByteBuffer.allocate(196608);


    /**
     * Temporary buffer for Connection Request TPDU.
     */
    private byte[] tpdu = new byte[128];
    private int tpdulen;


    /**
     * Timer values are in the ticks passed to net_idle, after scaling by netTimerValue.
     */
    protected final ProtocolTimer retransmitTimer = new ProtocolTimer(DEFAULT_RETRANSMIT_TIMER_SETTING, 0);
    protected final ProtocolTimer windowTimer = new ProtocolTimer(DEFAULT_WINDOW_TIMER_SETTING, 0);
    protected final ProtocolTimer ackDelayTimer = new ProtocolTimer(DEFAULT_ACK_DELAY_TIMER_SETTING, 0);

   /**
     * The config.
     */
    protected final TransportConfig config;

    /**
     * The string representation.
     */
    private final String toString;


    /**
     * <p>Construct the transport.</p>
     *
     * @param config the config.
     */
    public Transport(TransportConfig config)
    {
        this.config = config;
        // The name is built once. Log lines append their text directly after the colon.
        this.toString = this.getClass().getSimpleName() + ":";
        session = new Session(this, config.getQueueDirectory());
    }

    /**
     * <p>Start the transport.</p>
     *
     * <p>No queues will be processed until this method is called.</p>
     *
     * @param app the app
     *
     * @return true if the transport was successfully started
     */
    public boolean start(Application app)
    {
       return session.start(app);
    }

    /**
     * <p>Stop the transport.</p>
     */
    public void stop()
    {
        // The session stops first. No DR is sent, unlike disconnect().
        session.stop();

        setState(TransportState.CLOSING);

        // Clear transport state.
        key = null;
        rbuf = null;
        tbuf = null;
        txbuf = null;

        windowTimer.resetToZero();
        ackDelayTimer.resetToZero();
        retransmitTimer.resetToZero();


        tpdu = null;
    }

    /**
     * Clear the queue.
     * Throws an exception if the transport is open or connecting.
     */
    public void clearQueue()
    {
        // Clearing is allowed in the UNINITIALIZED, CLOSING and CLOSED states.
        if (getState() == TransportState.OPEN || getState() == TransportState.WAIT_FOR_CONNECT_CONFIRM)
        {
            throw new IllegalStateException("can not clear queue while transport is active");
        }

        session.clearQueue();
    }

    /**
     * Append an outbound message onto the end of the queue.
     *
     * @param ident the unique identifier for the object.
     * @param msg the message to queue
     * @param operation the message type to log
     */
    public void sendMessage(String ident, String msg,
                            String operation)
    {
        session.sendMessage(ident, msg, operation);
    }


    public void sendReset(String resetType)
    {
       session.sendReset(resetType);
    }

    /**
     * Get the timestamp of the last session activity.
     *
     * @return the last session activity.
     */
    public long getLastSessionActivity()
    {
        return session.getLastSessionActivity();
    }

    /**
     * The state accessors.
     */
    public boolean getServerCompression()
    {
        return server_compression;
    }

    public boolean getClientCompression()
    {
        return client_compression;
    }

    public byte[] getSessionKey()
    {
        return key;
    }


    /**
     * Get the location associated with this transport.
     *
     * @return the location.
     */
    public String getLocation()
    {
        return config.getLocation();
    }

    /**
     * Get the device address associated with this transport.
     *
     * @return the device address.
     */
    public String getDeviceAddress()
    {
        return config.getDeviceAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return toString;
    }

    public abstract int getOptionsStartIndex();

     /**
     * Establish a transport connection by sending a connection request.
     */
    boolean initializeConnection()
    {
        // The state is set before the CR goes out. loc_ref, assigned below, is odd and lies in
        // 1..65535, so it is never 0 and fits the 2-byte reference fields.
        setState(TransportState.WAIT_FOR_CONNECT_CONFIRM);

        // Refs
        loc_ref = (rng.nextInt() & 0xFFFE) + 1; // Not 0.
        count = 0;
        rem_ref = 0;
        txbuf = null;
        tbuf = null;
        rbuf = null;
        // 16384 * 12 = 196608, which is the capacity of receiveBuffer. The CR proposes this size,
        // and a CC that asks for more is rejected.
        maxtpdu_size = 16384*12;

         // Timers
        retransmitTimer.setResetSetting(DEFAULT_RETRANSMIT_TIMER_SETTING);
        windowTimer.setResetSetting(DEFAULT_WINDOW_TIMER_SETTING);
        ackDelayTimer.setResetSetting(DEFAULT_ACK_DELAY_TIMER_SETTING);

        // Sequence numbers
        snd_nxt = 0;
        snd_uwe = 0;
        snd_seq = 0;
        snd_hiw = 0;
        snd_una = 0;
        rcv_lwe = 0;
        rcv_nxt = 0;
        dlv_nxt = 0;
        // rcv_uwe must be recomputed after rcv_nxt and dlv_nxt are zeroed. It then equals
        // WINDOW_SIZE, and build_cr_tpdu needs it to place the credit of 4 in the CR.
        rcv_uwe = tp4_rcv_uwe();


        // With the 2-byte size option, the CR is 29 bytes plus the UTF-8 length of the version.
        // The version must therefore stay within 99 bytes to fit the 128-byte tpdu array.
        tpdulen = build_cr_tpdu(tpdu);
        transmit_copy_of_tpdu();
        return true;
    }

    /**
     * Transfer of TSDUs.
     *
     * @param tsdu The encoded TSDU.
     * @param length The TSDU length in bytes.
     */
    public boolean datreq(byte[] tsdu, int length)
    {
        if (state != TransportState.OPEN)
        {
            logger.warning(this + "transport is not open for sending data");
            return false;
        }

        // Only one TSDU can be in flight. txbuf is cleared when its EOT TPDU is acked or on
        // disconnect.
        if (txbuf != null)
        {
            logger.warning(this + "pending transmission still");
            return false;
        }

        txbuf = new TSDU(tsdu, length);
        resume_data_flow();
        return true;
    }

    /**
     * Accessor for the associated session.
     *
     * @return the session
     */
    protected Session getSession()
    {
        return session;
    }

    /**
     * Set the transport state.
     *
     * @param s the new state
     */
    protected void setState(TransportState s)
    {
        logger.log(Level.INFO, this + " transportState now " + s);
        this.state = s;
    }

    /**
     * Accessor for the current transport state.
     *
     * @return the transport state
     */
    public TransportState getState()
    {
        return state;
    }

    /**
     * Build and append the connection request options to the prefix.
     *
     * @return the index after the last option
     */
    protected int addConnectionRequestOptions(byte[] buffer, int start) {

        int currentIndex = start;

        // Options
        buffer[currentIndex++] = (byte) TPDU.Option.MAX_TPDU_SIZE;    // TPDU Size
        // The size is sent in units of 128 bytes. It takes one byte up to 255 units and two bytes
        // big-endian above that. For example, 196608 / 128 = 1536 is sent as 0x06 0x00.
        if (maxtpdu_size / 128 > 255)
        {
            int size = (maxtpdu_size / 128);
            buffer[currentIndex++] = 2;
            buffer[currentIndex++] = (byte)((size >> 8) & 0x00ff);
            buffer[currentIndex++] = (byte)(size & 0x00ff);
        }
        else
        {
            buffer[currentIndex++] = 1;
            buffer[currentIndex++] = (byte)(maxtpdu_size / 128);
        }
        buffer[currentIndex++] = (byte) TPDU.Option.SSLENCRYPTION;    // SSL Encryption Enabled
        buffer[currentIndex++] = 1;
        buffer[currentIndex++] = 1;
        buffer[currentIndex++] = (byte) TPDU.Option.SERVER_COMPRESSION;    // Server Compression Enabled
        buffer[currentIndex++] = 1;
        buffer[currentIndex++] = 1;
        buffer[currentIndex++] = (byte) TPDU.Option.CLIENT_COMPRESSION;    // Client Compression Enabled
        buffer[currentIndex++] = 1;
        buffer[currentIndex++] = 1;
        // An absent or empty version, or a failed UTF-8 encoding, leaves out the 0xf7 option
        // entirely. The other options are still sent.
        String version = config.getVersion();
        if (version != null && version.length() > 0)
        {
            try
            {
                byte[] versionBytes = version.getBytes("UTF-8");
                int versionBytesLen = versionBytes.length;
                buffer[currentIndex++] = (byte) TPDU.Option.CLIENT_VER;
                buffer[currentIndex++] = (byte)versionBytesLen;
                System.arraycopy(versionBytes, 0, buffer, currentIndex, versionBytesLen);
                currentIndex += versionBytesLen;
            }
            catch (UnsupportedEncodingException e)
            {
                logger.log(Level.INFO, "UTF-8 not supported!", e);
            }
        }
        buffer[currentIndex++] = (byte) TPDU.Option.CLIENT_MODE;
        buffer[currentIndex++] = 2; // length
        buffer[currentIndex++] = 0;
        buffer[currentIndex++] = 0;
        return currentIndex;
    }

    /**
     * Advance the protocol timers and handle any that expired.
     */
    protected void net_idle(int ticks)
    {
        // Both an expired delay timer and an expired window timer send a stand-alone ack.
        if (retransmitTimer.elapsed(ticks))      retransmit_timer_expired();
        if (ackDelayTimer.elapsed(ticks))
        {
            send_ack_tpdu();
        }
        if (windowTimer.elapsed(ticks))
        {
            send_ack_tpdu();
        }
    }

    /**
     * <p>Send a disconnect request.</p>
     *
     * @param reason The reason for the disconnection.
     */
    void disconnect(int reason)
    {
        tbuf = null;
        rbuf = null;
        txbuf = null;

        windowTimer.resetToZero();
        ackDelayTimer.resetToZero();
        retransmitTimer.resetToZero();

        // A DR is sent only if a connection existed or was being requested. Send errors are
        // ignored so that session.disconnected() always runs.
        if (state == TransportState.OPEN || state == TransportState.WAIT_FOR_CONNECT_CONFIRM)
        {
            setState(TransportState.CLOSING);
            try {
                send_dr_tpdu(rem_ref, loc_ref, reason);
            } catch (Exception ex) {}
            session.disconnected();
        }
        else
        {
            setState(TransportState.CLOSING);
        }
    }

    /**
     * Try to send any waiting data over the open connection.
     */
    void resume_data_flow()
    {
        // Turn buffered TSDU data into DT TPDUs, no more than maxtpdu_size bytes at a time.
        while (Sequence.LT(snd_seq, snd_uwe) && txbuf != null && txbuf.length != 0)
        {
            // Each DT header is 12 bytes (length indicator, type, 2 reference bytes, 4 sequence
            // bytes, and the checksum option with its 2 bytes), so a segment carries at most
            // maxtpdu_size - 12 data bytes. With a maxtpdu of 1024, a 3000-byte TSDU goes out as
            // 1012 + 1012 + 976 bytes, and only the last one is marked EOT.
            int n = Math.min(maxtpdu_size - 12, txbuf.length);
            try
            {
                int seq = snd_seq;
                boolean eot = (n == txbuf.length);
                byte[] data = new byte[n + 12];// + header bytes
                TPDU out = new TPDU(seq, eot, data);
                snd_seq = Sequence.PLUS(snd_seq, 1);
                // The TPDU object already holds the plain seq. Only the wire copy gets the EOT
                // flag in the top bit of byte 4, which is where rcv_DT_TPDU looks for it.
                if (eot) seq |= 0x80000000;
                data[0] = 11; // Length indicator.
                data[1] = (byte)TPDU.Type.DT.value;
                data[2] = (byte)(rem_ref >> 8);
                data[3] = (byte)(rem_ref);
                data[4] = (byte)(seq >> 24); // EOT bit and seq #.
                data[5] = (byte)(seq >> 16);
                data[6] = (byte)(seq >> 8);
                data[7] = (byte)(seq);
                data[8] = (byte) TPDU.Option.CHECKSUM; // Checksum option.
                data[9] = 2;
                System.arraycopy(txbuf.buffer, txbuf.offset, data, 12, n);
                // The checksum is computed last, after the references, sequence and payload are
                // all in place. Any byte written after this call would invalidate it.
                fletcher(data, n + 12, null, 10);
                txbuf.offset += n; // Sequence buffered data.
                txbuf.length -= n;

                // Append this DT TPDU to the transmission queue.
                TPDU walk = tbuf;
                while (walk != null && walk.next != null) walk = walk.next;
                // New TPDUs are appended at the tail so tbuf stays in ascending seq order.
                // rcv_AK_TPDU frees from the head on that basis.
                if (walk == null)
                    tbuf = out;
                else
                    walk.next = out;
            }
            catch(Exception ex)
            {
                // A failure while segmenting drops the connection with reason code 3 and stops
                // segmenting, so the rest of the TSDU is never queued.
                disconnect(3);
                return;
            }
        }

        sender();
    }

    /**
     * Sender process for queued data TPDUs and pending acks.
     */
    private void sender()
    {
        // Send unsent data TPDUs, bounded by snd_uwe.
        while (Sequence.LT(snd_nxt, snd_seq) && Sequence.LT(snd_nxt, snd_uwe))
        {
            // The scan starts from the head of tbuf each time. A TPDU is sent only while snd_nxt
            // is below both the built sequence snd_seq and the credit edge snd_uwe.
            TPDU out = tbuf;
            while (out != null)
            {
                if (snd_nxt == out.seq)
                {
                    transmit_data_tpdu(out);
                    snd_nxt = Sequence.PLUS(snd_nxt, 1);
                    break;
                    // Must break to start over from beginning -- window state may have changed while blocked in sending before checking for ack's.
                }
                else
                {
                    out = out.next;
                }
            }
        }

        // Check and fix the highest send seq number.
        if (Sequence.GT(snd_nxt, snd_hiw))
        {
            // snd_hiw keeps the highest value snd_nxt has reached. rcv_AK_TPDU rejects acks beyond
            // it, including after a retransmit rewinds snd_nxt.
            snd_hiw = snd_nxt;
        }

        // Send a pending ack tpdu to finish up.
        if (send_ack)
        {
            try
            {
                actually_send_ack_tpdu();
                send_ack = false;
                // send_ack stays true on IOException, so the next call to sender() retries the
                // ack.
                windowTimer.resetTo(netTimerValue(windowTimer.getResetSetting()));
            }
            catch (IOException ex)
            {
                return; // Try again later.
            }
        }
    }

    /**
     * Transmit a data TPDU, also sending an ack if needed.
     *
     */
    void transmit_data_tpdu(TPDU t)
    {

        // A 14-byte AK fits in this buffer. It is built only when an ack is pending or new data
        // has arrived since the last one.
        byte[] ack = new byte[32];
        int acklen = 0;

        // Inline a pending ack with the data.
        if (send_ack || Sequence.GT(rcv_nxt, rcv_lwe))
        {
            logger.fine("Inlining ack tpdu with data");
            acklen = build_ak_tpdu(ack);
        }

        try
        {
            // send_ack is cleared only when the network layer reports a full send that included
            // the ack. Otherwise the ack stays pending for sender().
            if (net_datreq(ack, acklen, t.buffer) && acklen > 0)
            {
                send_ack = false;
            }
        }
        catch (IOException ex)
        { }

        if (acklen > 0)
        {
            windowTimer.resetTo(netTimerValue(windowTimer.getResetSetting()));
        }
        // The retransmit timer is armed even if the send threw. Expiry then rewinds snd_nxt to
        // snd_una and resends.
        retransmitTimer.resetTo(netTimerValue(retransmitTimer.getResetSetting()));
    }

    /**
     * Calculate and return the receive upper window edge, shrinking the
     * window by the received but not yet delivered TPDUs.
     *
     * @return the receive upper window edge
     */
    int tp4_rcv_uwe()
    {
        // The credit shrinks by the TPDUs that were received but not yet delivered. With rcv_nxt =
        // 7 and dlv_nxt = 5 the allocation is 2, giving an edge of 9. A negative allocation is
        // clamped to 0, so the edge never drops below rcv_nxt.
        int allocation = WINDOW_SIZE - Sequence.MINUS(rcv_nxt, dlv_nxt);
        if (allocation < 0) allocation = 0;
        return Sequence.PLUS(rcv_nxt, allocation);
    }

    /**
     * Build a connection request tpdu.
     *
     * @param buffer the buffer to append to
     * @return the length of the tpdu
     */
    private int build_cr_tpdu(byte[] buffer)
    {
        int index = addConnectionRequestOptions(buffer, 6);
        // The total length is the options plus 2 bytes for the checksum option code and length
        // plus 2 check bytes. The length indicator written below excludes itself, hence the -1.
        int tpdu_length = index + 2 + 2;

        // The receive credit travels in the low bits of the CR type byte. rcv_CC_TPDU reads the
        // peer's credit back from the low nibble of that byte.
        int sequence = Sequence.MINUS(rcv_uwe, rcv_nxt);

        buffer[0] = (byte)(tpdu_length-1); // Length indicator.
        buffer[1] = (byte)(sequence | TPDU.Type.CR.value);
        buffer[2] = 0; // dst
        buffer[3] = 0;
        buffer[4] = (byte)(loc_ref >> 8); // src
        buffer[5] = (byte)(loc_ref);

        buffer[index++] = (byte) TPDU.Option.CHECKSUM; // Checksum option.
        buffer[index++] = 2;

        fletcher(buffer, tpdu_length, null, index);

        return tpdu_length;
    }


    /**
     * Build an ACK for this connection.
     *
     */
    int build_ak_tpdu(byte[] buffer)
    {
        int uwe = tp4_rcv_uwe();
        int cdt = Sequence.MINUS(uwe, rcv_nxt);

        int len = 14;
        buffer[0] = (byte)(len-1); // Length indicator.
        buffer[1] = (byte)(TPDU.Type.AK.value);
        buffer[2] = (byte)(rem_ref >> 8); // rem_ref.
        buffer[3] = (byte)(rem_ref);
        buffer[4] = (byte)(rcv_nxt >> 24); // rcv_nxt - next expected sequence.
        buffer[5] = (byte)(rcv_nxt >> 16);
        buffer[6] = (byte)(rcv_nxt >> 8);
        buffer[7] = (byte)(rcv_nxt);
        buffer[8] = (byte)(cdt >> 8); // cdt - credit/window state.
        buffer[9] = (byte)(cdt);

        buffer[10] = (byte)(0xc3); // Checksum option.
        buffer[11] = 2;

        fletcher(buffer, len, null, 12);

        // Building an AK records what was advertised, even if the send then fails. After this,
        // rcv_nxt > rcv_lwe means data has arrived since the last ack.
        rcv_uwe = uwe; // Track this we've sent it.
        rcv_lwe = rcv_nxt; // Used to check for a send ack in data rq
        // The delay timer is cleared and the window timer restarted, so every ack, inline or
        // stand-alone, postpones the next periodic one.
        ackDelayTimer.resetToZero();
        windowTimer.reset();

        return len;
    }

    /**
     * Mark an ack as pending and run the sender.
     */
    void send_ack_tpdu()
    {
        send_ack = true;
        sender();
    }

    void actually_send_ack_tpdu() throws IOException
    {
        logger.fine("sending stand-alone transport ack");
        byte[] ackPDU = new byte[32];// oversize the buffer a bit
        int length = build_ak_tpdu(ackPDU);
        net_datreq(ackPDU, length, null);
    }

    /**
     * Build and send a disconnect request tpdu.
     *
     * @param dstref destination TPDU's destination reference
     * @param srcref destination TPDU's source reference
     * @param reason the reason for the DR message
     */
    void send_dr_tpdu(int dstref, int srcref, int reason) throws IOException
    {
        byte data[] = new byte[11];
        data[0] = 10; // Length indicator.
        data[1] = (byte) TPDU.Type.DR.value;
        data[2] = (byte) (dstref >> 8);
        data[3] = (byte) (dstref);
        data[4] = (byte) (srcref >> 8);
        data[5] = (byte) (srcref);
        data[6] = (byte) (reason);
        data[7] = (byte) TPDU.Option.CHECKSUM; // Checksum option.
        data[8] = 2;
        fletcher(data, 11, null, 9);
        net_datreq(data, 11, null);
    }

    /**
     * Build and send a disconnect confirmation tpdu.
     *
     * @param dstref destination TPDU's destination reference
     * @param srcref destination TPDU's source reference (looped around for the sent DC).
     */
    void send_dc_tpdu(int dstref, int srcref) throws IOException
    {
        byte data[] = new byte[10];
        data[0] = 9; // Length indicator.
        data[1] = (byte) TPDU.Type.DC.value;
        data[2] = (byte) (dstref >> 8);
        data[3] = (byte) (dstref);
        data[4] = (byte) (srcref >> 8);
        data[5] = (byte) (srcref);
        data[6] = (byte) TPDU.Option.CHECKSUM; // Checksum option.
        data[7] = 2;
        fletcher(data, 10, null, 8);
        net_datreq(data, 10, null);
    }

    /**
     * Send the stored connection request TPDU.
     */
    void transmit_copy_of_tpdu()
    {
        try
        {
            logger.finest(this + "transmit_copy_of_tpdu");
            net_datreq(tpdu, tpdulen, null);
        }
        catch(IOException ex)
        {
            logger.log(Level.WARNING, this + "error sending connection request" + ex);
            /* The timer will clean up. */
        }

        retransmitTimer.resetTo(netTimerValue(retransmitTimer.getResetSetting()));
    }

    /**
     * Handle the retransmit timeout.
     */
    void retransmit_timer_expired()
    {
        if (state == TransportState.WAIT_FOR_CONNECT_CONFIRM)
        {
            // The first CR plus up to 30 retransmissions are sent before giving up with reason
            // code 2. count is reset in initializeConnection.
            if (count >= 30)
            {
                disconnect(2);
            }
            else
            {
                count++;
                transmit_copy_of_tpdu();
            }
        }
        else if (state == TransportState.OPEN)
        {
            if (Sequence.LT(snd_una, snd_seq) && Sequence.LT(snd_una, snd_uwe))
            {
                if (count >= 30)
                {
                    disconnect(2);
                    return;
                }
                count++;
                // This is go-back-N. Every TPDU from the first unacknowledged one onward is sent
                // again.
                snd_nxt = snd_una;  // Resend first unconfirmed xmit TPDU.
                resume_data_flow();
            }
        }
    }

    /**
     * Called to handle any ACK TPDU.
     */
    boolean rcv_AK_TPDU(byte[] buf, int offset, int hdrlen)
    {
        // An ack TPDU without options is 10 bytes.
        if (hdrlen < 10)
            return false;

        // Unpack.
        int dstref = extractInt(buf, offset + 2);
        int seq = ((buf[offset + 4] & 0xFF) << 24) |
                ((buf[offset + 5] & 0xFF) << 16) |
                ((buf[offset + 6] & 0xFF) << 8) |
                ((buf[offset + 7] & 0xFF)) & 0x7FFFFFFF; // Clear eot bit.
        int cdt = extractInt(buf, offset + 8);

	// Iterate through optional 'on' parameters
	int opt_start = 10;

	// Each option is a code byte, a length byte and that many value bytes. An unknown option
	// rejects the whole AK.
	for (int on_index = opt_start; on_index < hdrlen;)
	{
	    // get the next options and values
	    int opt = buf[offset + on_index++] & 0xFF;
	    int val = buf[offset + on_index++] & 0xFF;
	    switch(opt)
	    {
		case TPDU.Option.CHECKSUM:
		    // verify the checksum of the last received TPDU
		    if (!fletcher_valid(buf, offset, hdrlen))
		    {
			return false;
		    }

		    break;

		default:
		    logger.warning("Unexpected TPDU option in AK TPDU, opt=" + opt);
		    // something strange is going on.  Since an AK must
		    // acknowledge the last TPDU received, we don't want
		    // to cause any state changes here.

		    return false;
	    }

	    on_index += val;
	}
	
        // Validate.
        if (dstref != loc_ref)
        {
            logger.warning("dstref from AK TPDU doesn't match loc_ref, dstref=" + dstref + " loc_ref=" + loc_ref);
            return false;
        }
        else if (Sequence.GT(seq, snd_hiw))
        {
            logger.warning("seq from AK TPDU is greater than the snd_hiw, seq=" + seq + " snd_hiw=" + snd_hiw);
            return false;
        }
        else if (state != TransportState.OPEN)
        {
            logger.warning("got AK TPDU but TransportState isn't OPEN, state=" + state);
            return false;
        }
        else if (Sequence.LT(seq, snd_una))
        {
            logger.warning("seq from AK TPDU is less than snd_una, seq=" + seq + " snd_una=" + snd_una);
            return false;
        }


        boolean ok = false;

        // Free up acked transmit TPDUs
        TPDU out = tbuf, tt;
        // The AK seq is the next sequence the peer expects, so every TPDU below it is freed.
        // Freeing the EOT TPDU confirms the TSDU and clears txbuf, which lets datreq accept the
        // next one.
        while (out != null && Sequence.GT(seq, out.seq))
        {
            count = 0; // Confirm!
            tt = out.next;
            tbuf = tt; // Free the data.

            // End of TSDU triggers TSDU-Confirm.
            if (out.eotsdu)
            {
                txbuf = null;
                session.sendConfirmed();
            }

            ok = true;
            out = tt;
        }

        /*
         * snd_una is the lowest unacknowledged DT TPDU.
         * snd_uwe is the highest window edge (seq + number in credit).
         */
        snd_una = seq;
        // The new credit edge is measured from the ack point. For example, seq 5 with cdt 4 allows
        // sequences up to 8.
        snd_uwe = Sequence.PLUS(seq, cdt); // snd_una + cdt
        // snd_nxt is pulled into the range snd_una..snd_uwe. An ack past it moves it forward, and
        // shrinking credit moves it back.
        if (Sequence.GT(snd_una, snd_nxt)) // snd_nxt = snd_nxt lt snd_una ? snd_una : snd_nxt
        {
            snd_nxt = snd_una;
        }
        else if (Sequence.LT(snd_uwe, snd_nxt))
        {
            snd_nxt = snd_uwe;
        }

        /* restart the timer if the window is closed or nothing is outstanding */
        if (snd_uwe == snd_una)
        {
            retransmitTimer.reset();
        }
        else if (Sequence.GE(snd_una, snd_seq))
        {
            retransmitTimer.reset();
        }

        // The send window may have opened, so buffered data and the sender are restarted. The
        // result is still false when nothing was freed.
        resume_data_flow();
        if (!ok)
        {
            logger.warning("got AK TPDU, but nothing to ACK");
        }
        return ok;
    }

    /**
     * Called to handle a connection confirm TPDU.
     *
     * @return if the CC TPDU was successfully received
     */
    boolean rcv_CC_TPDU(byte[] buf, int offset, int hdrlen) throws IOException
    {
        // The credit is the low nibble of byte 1. The references are 2-byte big-endian fields at
        // offsets 2 and 4.
        if (hdrlen < 7) return false;

        // Unpack.
        int cdt = buf[offset + 1] & 0x0F;
        int dstref = extractInt(buf, offset + 2);
        int srcref = extractInt(buf, offset + 4);
        int maxtpdu = 128; // Default.

        // all compression methods are disabled by default
        server_compression = false;
        // The flags are cleared before parsing, so any option absent from the CC leaves its
        // feature off. maxtpdu defaults to 128 in the same way.
        client_compression = false;
        ssl_encryption = false;

        key = null;

        // Iterate through optional 'on' parameters
        int opt_start = offset + getOptionsStartIndex();

        // on_index is absolute here, starting at offset plus the subclass's option start. The
        // bound is therefore offset + hdrlen, unlike the other parsers, which use relative
        // indexes.
        for (int on_index = opt_start; on_index < offset + hdrlen;)
        {
            // get the next options and values
            int opt = buf[on_index++] & 0xFF;
            int val = buf[on_index++] & 0xFF;
            switch(opt)
            {
                case TPDU.Option.MAX_TPDU_SIZE: // on_MRTF
                    maxtpdu = 0;
                    for (int i = 0; i < val; i++)
                    {
                        maxtpdu = (maxtpdu << 8) | (buf[on_index + i] & 0xFF);
                    }
                    // The value is big-endian in 128-byte units, as in the CR. For example, 0x06
                    // 0x00 gives 196608.
                    maxtpdu *= 128;
                    break;
                case TPDU.Option.SERVER_COMPRESSION: // on_MKY1
                    if (buf[on_index] != 0)
                    {
                        server_compression = true;
                    }
                    break;
                case TPDU.Option.CLIENT_COMPRESSION: // on_MKY2
                    if (buf[on_index] != 0)
                    {
                        client_compression = true;
                    }
                    break;
                case TPDU.Option.SSLENCRYPTION: // on_MKY3
                    if (buf[on_index] != 0)
                    {
                        ssl_encryption = true;
                    }
                    break;
                case TPDU.Option.WINDOW_TIMER: // on_CEXPT
                    if (val != 2)
                    {
                        return false;
                    }
                    // Timer settings take effect while parsing. A CC that is rejected after this
                    // point still leaves the new reset settings in place.
                    windowTimer.setResetSetting(extractInt(buf, on_index));
                    logger.fine("WINDOW_TIMER set to " + windowTimer.getResetSetting());
                    break;
                case TPDU.Option.RETRANSMIT_TIMER: // on_RTVOT
                    if (val != 2)
                    {
                        return false;
                    }
                    retransmitTimer.setResetSetting(extractInt(buf, on_index));
                    logger.fine("RETRANSMIT_TIMER set to " + retransmitTimer.getResetSetting());
                    break;
                case TPDU.Option.INACTIVITY_TIMER: // on_INACT
                    if (val != 2)
                    {
                        return false;
                    }
                    int inactivity = extractInt(buf, on_index);
                    setNetworkInactivityTimer(inactivity);
                    logger.fine("INACTIVITY_TIMER set to " + inactivity);
                    break;

                case TPDU.Option.CHECKSUM:
                    // verify the checksum of the last received TPDU
                    if (!fletcher_valid(buf, offset, hdrlen))
                    {
                        return false;
                    }
                    break;

                default:
                    logger.fine(String.format("TPU Option %02x with length %02x not handled", opt, val));
                    break;
            }

            on_index += val;
        }

        // Validate.
        if (loc_ref != dstref)
        {
            // The DR goes back with the references swapped and reason code 132.
            send_dr_tpdu(srcref, dstref, 132);
            return false;
        }
        else if (state == TransportState.OPEN && rem_ref != srcref)
        {
            send_dr_tpdu(srcref, dstref, 132);
            return false;
        }
        else if (state == TransportState.OPEN) // Dups
        {
            // A repeat CC for the open connection is answered with a fresh ack rather than a
            // second open.
            send_ack_tpdu();
            return false;
        }
        else if (state != TransportState.WAIT_FOR_CONNECT_CONFIRM)
        {
            return false;
        }
        else if (maxtpdu == 0 || maxtpdu > maxtpdu_size)
        {
            // The peer may not choose a size of 0 or one larger than was proposed, because
            // receiveBuffer is sized to the proposal.
            return false;
        }

        logger.info("Transport connection, serverCompression=" + server_compression + " clientCompression=" + client_compression + " sslencryption=" + ssl_encryption + " maxtpdu=" + maxtpdu);

        maxtpdu_size = maxtpdu;
        // rem_ref must be set before send_ack_tpdu, because the AK carries it. The send sequence
        // starts at 0, so the credit edge is simply cdt.
        rem_ref = srcref;
        count = 0;
        snd_uwe = Sequence.PLUS(0, cdt);

        setState(TransportState.OPEN);
        // The ack is sent before session.connected(), so the peer sees confirmation before the
        // session starts queueing data.
        send_ack_tpdu();
        session.connected();
        return true;
    }
    
    protected void setNetworkInactivityTimer(int inactivity) {
    }

    /// The handler for UD TPDUs; overridden by subclasses
    protected void rcv_UD_TPDU(byte[] buf, int offset, int hdrlen, int data_length)
    {
    }

    void rcv_DC_TPDU(byte[] buf, int offset, int hdrlen) {
	// A DC with no parameters has a length of 6.
	if (hdrlen < 6)
	{
	    return;
	}

        // Unpack
        int dstref = extractInt(buf, offset + 2);
        int srcref = extractInt(buf, offset + 4);

	// Iterate through optional 'on' parameters
	int opt_start = 6;
	for (int on_index = opt_start; on_index < hdrlen;)
	{
	    // get the next option and value
	    int opt = buf[offset + on_index++] & 0xFF;
	    int val = buf[offset + on_index++] & 0xFF;
	    switch(opt)
	    {
		case TPDU.Option.CHECKSUM:
		    // verify the checksum of the last received TPDU
		    if (!fletcher_valid(buf, offset, hdrlen))
		    {
			return;
		    }

		    break;

		default:
		    break;
	    }

	    on_index += val;
	}
	       
        // Validate
        if (loc_ref == dstref && rem_ref == srcref)
        {
            retransmitTimer.resetToZero();
            // This closes without setState, so no state-change log line is written. Only a DC
            // matching both references closes the connection, and unknown options are skipped.
            state = TransportState.CLOSED;
        }
    }

    /**
     * Called to handle a disconnect request TPDU.
     */
    void rcv_DR_TPDU(byte[] buf, int offset, int hdrlen, int data_length) throws IOException
    {
        // A DR with no parameters has a length of 7.
        if (hdrlen < 7)
        {
            return;
        }

        // Unpack
        int dstref = extractInt(buf, offset + 2);
        int srcref = extractInt(buf, offset + 4);
        int reason = buf[offset + 6];

        // Iterate through optional 'on' parameters
        int opt_start = 7;
        for (int on_index = opt_start; on_index < hdrlen;)
        {
            // get the next option and value
            int opt = buf[offset + on_index++] & 0xFF;
            int val = buf[offset + on_index++] & 0xFF;
            switch(opt)
            {
            case TPDU.Option.CHECKSUM:
                // verify the checksum of the last received TPDU
                if (!fletcher_valid(buf, offset, hdrlen))
                {
                    return;
                }

                break;

            default:
                break;
            }

            on_index += val;
        }

        // make sure there's no user data; drop the DR if there is.
        if (data_length != hdrlen)
        {
            // A DR carrying user data is dropped.
            return;
        }

        logger.info(String.format( "rcv DR TPDU dstref=0x%02X srcref=0x%02X reason=%d", dstref, srcref, reason));

        // Unknown connection gets a DC.
        if (loc_ref != dstref || rem_ref != srcref)
        {
            // A DR for an unknown connection is answered with a DC using reversed references. A
            // srcref of 0 leaves nowhere to reply.
            if (srcref != 0)
            {
                send_dc_tpdu(srcref, dstref); // Note reversed refs
            }
        }
        else if (state == TransportState.CLOSED) // Dups
        {
            if (srcref != 0)
            {
                send_dc_tpdu(srcref, dstref);
            }
        }
        else // Open or closing
        {
            // Drop everything while closing.
            windowTimer.resetToZero();
            ackDelayTimer.resetToZero();
            retransmitTimer.resetToZero();

            // In CLOSING only the timers are stopped. No DC is sent and the session is not told
            // again.
            if (state == TransportState.WAIT_FOR_CONNECT_CONFIRM)
            {
                setState(TransportState.CLOSING);
                if (srcref != 0)
                {
                    send_dc_tpdu(srcref, dstref); // Note reversed refs
                }
                session.disconnected();
            }
            else if (state == TransportState.OPEN)
            {
                txbuf = null;
                setState(TransportState.CLOSING);
                send_dc_tpdu(srcref, dstref);
                session.disconnected();
            }
        }
    }

    boolean rcv_DT_TPDU(byte[] buf, int offset, int hdrlen, int length)
    {
        // Unpack.
        if (hdrlen < 8) return(false);

        // Unpack.
        int dstref = extractInt(buf, offset + 2);
        int seq = ((((int)buf[offset + 4] & 0xFF) << 24) |
                (((int)buf[offset + 5] & 0xFF) << 16) |
                (((int)buf[offset + 6] & 0xFF) << 8) |
                (int)buf[offset + 7] & 0xFF) & 0x7FFFFFFF;
        boolean eotsdu = (buf[offset + 4] & 0x80) != 0;

	// Iterate through optional 'on' parameters
	int opt_start = 8;
	// After the option loop, on_index is the header length relative to offset, so the payload is
	// the length - on_index bytes that follow it.
	int on_index;

	for (on_index = opt_start; on_index < hdrlen;)
	{
	    // get the next options and values
	    int opt = buf[offset + on_index++] & 0xFF;
	    int val = buf[offset + on_index++] & 0xFF;
	    switch(opt)
	    {
		// For DT the checksum is checked over the whole length, data included, because
		// resume_data_flow computes it over the 12 header bytes plus the payload. The other TPDU
		// types are checked over hdrlen only.
		case TPDU.Option.CHECKSUM:
		    // verify the checksum of the last received TPDU
		    if (!fletcher_valid(buf, offset, length))
		    {
			return false;
		    }

		    break;

		default:
		    // this option is unknown. Drop the TPDU
		    return false;
	    }

	    on_index += val;
	}



        // Validate.
        if (dstref != loc_ref)
        {
            return false;
        }
        else if (state != TransportState.OPEN)
        {
            return false;
        }
        else if (Sequence.LT(seq, rcv_nxt) || Sequence.GE(seq, rcv_uwe))
        {
            // Data outside the window is re-acked so the peer learns rcv_nxt and the current
            // credit.
            send_ack_tpdu();
            return false;
        }


        // Insert into rcv_buf in proper place (Insert sorted, by seq number).
        TPDU prev = null, walk = rbuf;
        while (walk != null && Sequence.GT(seq, walk.seq))
        {
            prev = walk;
            walk = walk.next;
        }
        // A duplicate of a buffered TPDU is dropped and re-acked, since the earlier ack may have
        // been lost.
        if (walk != null && seq == walk.seq)
        {
            send_ack_tpdu(); // Re-ack since we may have lost some.
            return false;
        }

        // Form TPDU from the data after the options and insert into rcv buffer
        TPDU out = new TPDU(seq, eotsdu, buf, offset + on_index, length - on_index);
        if (prev == null)
        {
            out.next = rbuf;
            rbuf = out;
        }
        else if (walk == null)
        {
            prev.next = out;
        }
        else
        {
            out.next = walk;
            prev.next = out;
        }

        // Adjust window edge for this newly available TPDU.
        walk = out;
        // rcv_nxt advances over the contiguous run starting at this TPDU. With 6 and 7 buffered
        // and rcv_nxt at 5, the arrival of 5 moves rcv_nxt to 8. A TPDU that arrives out of order
        // leaves rcv_nxt unchanged.
        while (walk != null && walk.seq == rcv_nxt)
        {
            rcv_nxt = Sequence.PLUS(rcv_nxt, 1);
            walk = walk.next;
        }

        // Delay to accumulate more ack data or trigger a send if the window is full.
        boolean send = Sequence.EQ(rcv_nxt, rcv_uwe);

        // Reassembly and delivery.
        if (deliver_data())
        {
            // A complete message was processed.
            send = true;
        }

        // State is checked again because deliver_data may have disconnected.
        if (state == TransportState.OPEN)
        {
            if (send)
            {
                send_ack_tpdu();
            }
            else if (Sequence.GT(rcv_nxt, rcv_lwe))
            {
                // A delay setting of 0 acks at once. Otherwise the timer is started only if idle,
                // so the first unacked DT bounds the delay.
                if (ackDelayTimer.getResetSetting() == 0)
                {
                    send_ack_tpdu();
                }
                else if (ackDelayTimer.isZero())
                {
                    ackDelayTimer.reset();
                }
            }
        }
        return true;
    }

    /**
     * Deliver any contiguous TPDUs from rbuf.
     *
     * @return true if a complete TSDU was processed.
     */
    protected boolean deliver_data()
    {
        boolean processedMessage = false;
        try
        {
            while (state == TransportState.OPEN)
            {
                TPDU out = rbuf;
                if (out == null || dlv_nxt != out.seq)
                {
                    break;
                }

                // Segments accumulate until EOT. A TSDU larger than the 196608-byte receiveBuffer
                // makes put throw, and the connection is disconnected below.
                receiveBuffer.put(out.buffer, out.offset, out.length);

                // Delivering a TPDU widens the credit given by tp4_rcv_uwe.
                dlv_nxt = Sequence.PLUS(dlv_nxt, 1);
                rbuf = out.next;

                if (out.eotsdu)
                {
                    // End of TSDU, notify about a full data buffer.
                    int result;
                    try
                    {
                        // The stream covers only the bytes of this TSDU. The buffer is rewound in
                        // finally, so the next TSDU starts at 0 even if receivedMessage throws.
                        ByteArrayInputStream bais = new ByteArrayInputStream(receiveBuffer.array(), receiveBuffer.arrayOffset(), receiveBuffer.position());

                        result = session.receivedMessage(bais, receiveBuffer.position());
                        processedMessage = true;
                    }
                    finally
                    {
                        ((Buffer) receiveBuffer).rewind();
                    }

                    // A non-zero result from the session becomes the disconnect reason. The loop
                    // then stops because the state is no longer OPEN.
                    if (result != 0)
                    {
                        disconnect(result);
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException ex)
        {
            disconnect(7);
        }
        catch (ArrayStoreException ex)
        {
            disconnect(6);
        }
        catch (NullPointerException ex)
        {
            disconnect(5);
        }
        catch (Exception ex)
        {
            disconnect(4);
        }

        return processedMessage;
    }

    private static int extractInt(byte[] data, int offset)
    {
        // This reads a 2-byte big-endian unsigned value in 0..65535.
        return ((((int)data[offset] & 0xFF) << 8) | (int)data[offset + 1] & 0xFF);
    }

    /**
     * Check the TPDU fletcher checksum.
     */
    protected boolean fletcher_valid(byte[] buf, int offset, int length)
    {
        int c0 = 0, c1 = 0;
        for (int i = 0; i < length; i++)
        {
            /* If the running checksum is larger than 0xFF then reduce it
             * modulo 255. */
            c0 += (int)buf[offset + i] & 0xFF;
            // Subtracting 0xFF keeps each running sum within 0..255, where 255 stands for zero mod
            // 255. This is why the test below uses % 255 and not == 0.
            if (c0 > 0xFF) c0 -= 0xFF;
            c1 += c0;
            if (c1 > 0xFF) c1 -= 0xFF;
        }
        // A TPDU passes only when both sums are zero mod 255 over the full length given. The
        // caller decides whether that length includes user data.
        boolean valid = (c0 % 255 == 0 && c1 % 255 == 0);
        if (!valid)
        {
            logger.warning("fletcher checksum not valid for buffer of length:" + length);
        }
        return (valid);
    }

    /**
     * Calculate fletcher checksum and store its two bytes at offset.
     *
     * @param hdr the tpdu buffer
     * @param hdrlen the header length
     * @param data Data associated with the tpdu
     * @param offset where in the hdr buffer starts the checksum
     */
    private static void fletcher(byte[] hdr, int hdrlen, byte[] data, int offset)
    {
        int c0 = 0, c1 = 0;
        // Both check bytes are zeroed before summing, so the bytes left over from the caller's
        // buffer cannot affect c0 and c1.
        hdr[offset] = 0; // c0
        hdr[offset + 1] = 0; // c1.
        for (int i = 0; i < hdrlen; i++)
        {
            c0 += (int)hdr[i] & 0xFF;
            // If the running checksum is larger than 0xFF then reduce it
            // modulo 255.
            if (c0 > 0xFF) c0 -= 0xFF;
            c1 += c0;
            if (c1 > 0xFF) c1 -= 0xFF;
        }
        int n;
        if (data != null)
        {
            for (int i = 0; i < data.length; i++)
            {
                c0 += (int)data[i] & 0xFF;
                if (c0 > 0xFF) c0 -= 0xFF;
                c1 += c0;
                if (c1 > 0xFF) c1 -= 0xFF;
            }
            // The check bytes are placed so that the whole TPDU sums to zero mod 255. n counts the
            // bytes that follow the first check byte. For the 10-byte DC with the checksum at 8, n
            // = 10 - 9 = 1.
            n = hdrlen + data.length - (offset+1);
        }
        else
        {
            n = hdrlen - (offset+1);
        }

        int t;
        // Java's % can return a negative value, so 255 is added to bring each check byte into
        // 0..254.
        t = (c0 * n - c1) % 255;
        if (t < 0) t += 255;
        hdr[offset] = (byte)t;
        t = (c1 - (n + 1) * c0) % 255;
        if (t < 0) t += 255;
        hdr[offset + 1] = (byte)t;
    }

    /**
     * Called to handle the network data request.
     * This must be implemented by the actual network interface that is
     * supposed to be used.
     *
     * @param tpdu tpdu buffer
     * @param tpdu_length how long will be send
     * @param tsdu optional buffer to also send
     * @return true if the full TPDU data was sent
     *
     * @throws IOException if there is an interface problem
     */
    protected abstract boolean net_datreq(byte[] tpdu, int tpdu_length, byte[] tsdu) throws IOException;
    

    /**
     * The network timer value for the given base value.
     *
     * @param base the default value
     *
     * @return time in ticks
     */
    protected int netTimerValue(int base)
    {
        // By default this returns the base value unchanged. Subclasses may scale it.
        return base;
    }


    /**
     * Callback interface to a user of the transport.
     */
    public static interface Application
    {
        /**
         * Process message from the transport.
         *
         * @param operation the system operation
         * @param ois the message input stream
         * @param messageLength the message length in bytes
         *
         * @return true if the stream was consumed
         *
         * @throws Exception for implementation defined errors
         */
        boolean processTransportSessionData(String operation,
                                            DataInputStream ois,
                                            int messageLength)
                throws Exception;
    }

}
