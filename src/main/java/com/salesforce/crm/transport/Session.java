package com.salesforce.crm.transport;

import static java.util.logging.Level.SEVERE;

import com.salesforce.crm.util.AXMLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.NoSuchPaddingException;

/**
 * Session abstracts the message exchange used by application.
 * 
 * Session is structured to be usable by other classes without explicit locking. 
 */
class Session {
    /**
     * The lock guards the queue, txbuf and sending; the volatile flags are also read by the timer
     * thread.
     */
    private static final Logger logger = AXMLog.getLogger(Session.class);
    
    private final Transport transport;

    private Transport.Application application;

    private final Object lock = new Object();
    private volatile boolean sending = false;
    private volatile boolean connecting = false;
    private volatile boolean established = false;
    private volatile boolean runflag = false;
    private final AtomicLong lastActivity = new AtomicLong();

    private byte[] txbuf;
    private TransportQueue transportQueue;
    private ReadWriteTimerThread readWriteTimer;
        
    public Session(Transport transport, File queueContainer) {
        this.transport = transport;
        transportQueue = new TransportQueueFileSystem(queueContainer, transport.getDeviceAddress());
    }

    public boolean start(Transport.Application application) {
        boolean ok = true;
        this.application = application;
        try {
            // Stops and joins any earlier timer thread first, so that only one timer drives the
            // queue.
            stop();
            // Must be set before the thread starts, or its loop would exit on the first check.
            runflag = true;
            setLastSessionActivity();
            readWriteTimer = new ReadWriteTimerThread();
            readWriteTimer.start();
        } catch (Exception e) {
            runflag = false;
            logger.log(SEVERE,transport+"error starting session", e);
            ok = false;
        }
        return ok;
    }

    public void stop() {
        boolean join = false;
        synchronized (lock) {
            if (runflag) {
                runflag = false;
                established=false;
                connecting=false;
                sending = false;
                txbuf = null;
                join = true;
            }
        }
        // Joins outside the lock, because the timer takes the lock on every pass and would
        // otherwise block until the timeout.
        if (join) {
            try {
                // Waits at most 300000 ms (5 minutes). An interrupt ends the wait early and is
                // ignored.
                readWriteTimer.join(300000);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Time in ms in which the last session data was received or sent.
     * @return the last time of activity in ms.
     */
    long getLastSessionActivity() {
        return lastActivity.get();
    }

    void setLastSessionActivity() {
        logger.info("updating last session activity");
        lastActivity.set(System.currentTimeMillis());
    }

    void clearQueue() {
        synchronized (lock) {
            transportQueue.clear();
        }
    }

    int getQueueSize() {
        return transportQueue.getQueueDepth();
    }

    /**
     * Callback for when the transport layer is connected.
     */
    void connected() {
        synchronized (lock) {
            connecting = false;
            established = true;
            // Clearing txbuf and sending makes the queue head be sent again, because an entry is
            // only removed by sendConfirmed.
            txbuf = null;
            sending = false;
            sendNextTSDU();
        }
    }

    /**
     * Callback for when the transport layer has been
     * disconnected.
     */
    void disconnected() {
        synchronized (lock) {
            // Queued entries are kept, and the unconfirmed head is resent after the next
            // connection.
            established = false;
            connecting = false;
            sending = false;
            txbuf = null;
        }
    }

    
    public void sendReset(String ident) {
        try {
            TSDU tsdu = TSDU.Factory.makeRESET(ident);
            queue(ident, tsdu.buffer, 1);
        } catch (UnsupportedEncodingException ex) {
            logger.log(SEVERE, "String.getBytes() doesn't support UTF-8, WTF", ex);
            throw new RuntimeException(ex);
        }
    }
  
    /**
     * sendMessage queues a message for sending.
     * @param ident this identifies the message type
     * @param msg the message text
     * @param msgTypeToLog the message type for logging
     */
    public void sendMessage(String ident, String msg, String msgTypeToLog) {
        logger.info("sendMsg "+ident+" : "+msgTypeToLog);
        try {
            TSDU buffer = TSDU.Factory.makeSDATA(ident, msg);
            queue(ident, buffer.buffer, 0);
        } catch (UnsupportedEncodingException ex) {
            logger.log(SEVERE, "String.getBytes() doesn't support UTF-8, WTF", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * sendConfirmed is called by the transport layer after it has successfully sent 
     * a transport queue entry.
     */
    void sendConfirmed() {
        // remove the tqe from the queue so we don't send it again
        // and see if there is another to send
        synchronized (lock) {
            // A confirmation that arrives after disconnected() or stop() cleared sending removes
            // nothing.
            if (sending) {
                transportQueue.remove();                  
                sending = false;
            }            
            txbuf = null;
            sendNextTSDU();
        }
    }
    

    private InputStream unpackMessage(InputStream msg) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        if (transport.getServerCompression()) {
            // The GZIPInputStream constructor reads the gzip header, so a bad header fails here
            // and is reported as code 42.
            msg = new GZIPInputStream(msg);
        }
        return msg;
    }

    /**
     * receivedMessage receives a message
     * @param msgStream the message packed in the appropriate way
     * @param originalPacketLength the alleged length of the packet
     * @return 0 means success. Otherwise the session failed.
     */
    int receivedMessage(InputStream msgStream, int originalPacketLength) {
        InputStream stream;
        try {
            stream = unpackMessage(msgStream);
        } catch (IOException e) {
            logger.log(SEVERE, transport+"(42) IOException decompressing data", e);
            return 42;
        } catch (NullPointerException e) {
            logger.log(SEVERE, transport+"(36) NullPointerException decrypting data", e);
            return 36;
        } catch (Exception e) {
            logger.log(SEVERE, transport+"(31) Exception decrypting data", e);
            return 31;
        }
        DataInputStream dis =  new DataInputStream(stream);
        int result;
        try {
            // Type byte 1 is TSDU.Type.SDATA.
            int type = dis.readByte();
            if (type == 1) { // SDATA

                // The mask keeps lengths 128 to 255 from becoming negative.
                int identlen = dis.readByte() & 0x0ff;
                byte [] identbytes = new byte[identlen];
                dis.readFully(identbytes);
                String ident = new String(identbytes, "US-ASCII");

                boolean processResult = false;
                Throwable ex = null;
                try {
                    setLastSessionActivity();
                    processResult = application.processTransportSessionData(ident, dis, originalPacketLength);
                } catch (Exception e) {
                    ex = e;
                } finally {
                    // Closes the stream even when the application throws.
                    dis.close();
                }
                
                synchronized(lock) {

                    TSDU tsdu;
                    if (processResult) {
                        // Send back the success string: empty string diagnostic
                        tsdu = TSDU.Factory.makeSCONF(ident, null);
                    } else {
                        String diag = null;
                        if (ex != null) {
                            diag = "406 exception "+ex.toString();
                        }
                        if (diag == null || diag.length() == 0) {
                            diag = "532 null message";
                        }
                        logger.severe(transport+"error in dbupdate: "+diag);
                        tsdu = TSDU.Factory.makeSCONF(ident, diag);
                    }

                    // Priority 1, the same as RESET. SDATA is queued with priority 0.
                    queue (ident,tsdu.buffer,1);
                    result = 0;
                }
            } else {
                logger.severe(transport+"(33) length less than two or not SDATA message");
                result = 33;
            }
        } catch (NullPointerException e) {
            logger.log(SEVERE, transport+"(39) NullPointerException processing session data", e);
            result = 39;
        } catch (Exception e) {
            logger.log(SEVERE, transport+"(38) Exception processing session data", e);
            result = 38;
        }
        return result;
    }

    private void queue(String ident, byte[] buffer, int priority) {
        logger.fine("queuing message with ident:"+ident+" size:"+buffer.length);
        synchronized (lock) {
            transportQueue.add(ident, buffer, priority);
        }
    }

    /**
     * Applies compression to the message if the transport requests it.
     * @param data is the data to be packed, it shall not be modified.
     * @return a packed version of data, created as a result of this function,
     * if there are no packing operations this may be the same as data.
     * @throws IOException in the event of an IO failure
     * @throws GeneralSecurityException declared for packing failures
     */
    private byte[] packMessage(byte[] data) throws IOException, GeneralSecurityException {
        if (transport.getClientCompression()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(data);
            // Closing writes the gzip trailer, which must happen before toByteArray.
            gos.close();
            data = baos.toByteArray();
        }
        return data;
    }

    /**
     * sendNextTSDU uses the transport to send the next transport queue entry.
     */
    private void sendNextTSDU() {
        // if the device is idle and we have something to send go ahead and send it
        synchronized (lock) {
            // A non-null txbuf means a send is still unconfirmed, so nothing more is sent until it
            // is cleared.
            if (txbuf == null && !transportQueue.isEmpty()) {
                try {
                    setLastSessionActivity();
                    sending = true;
                    // Peek, not remove: the entry stays queued until sendConfirmed, so a failed
                    // send is retried.
                    byte[] data = transportQueue.peek();

                    txbuf = packMessage(data);

                    if (!transport.datreq(txbuf, txbuf.length)) {
                        logger.severe(transport+"failed to send data request");
                        // Clearing txbuf lets the timer retry on its next pass.
                        txbuf = null;
                        sending = false;
                    }
                } catch (Exception e) {
                    txbuf = null;
                    sending = false;
                    logger.log(SEVERE, transport+"error sending message to transport", e);
                }
            }
        }
    }
    
    private class ReadWriteTimerThread extends Thread {

        public @Override
        void run() {

            setName("Session_I/O_Timer");

            long timestamp = System.currentTimeMillis();

            while (runflag) {

                // wait one second
                try {
                    // An interrupt is ignored. The loop ends only when runflag is cleared, so
                    // stop() may wait up to one sleep and one pass.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                try {

                    // synchronize in case the connection gets closed or opened while we're trying
                    // to send.
                    synchronized (lock) {
                        if (established && runflag) {
                            sendNextTSDU();
                        } else // not connected - try to connect
                        if (!connecting) {
                            if (runflag && transport.initializeConnection()) {
                                connecting = true;
                            }
                        }
                    }
                    // get elapsed delta time in seconds
                    long t = System.currentTimeMillis();
                    // Remainders are dropped every pass. For example, 1999 ms counts as 1 second
                    // and the other 999 ms are lost.
                    int elapsed = (int) ((t - timestamp) / 1000);
                    
                    timestamp = t;
                    Thread.yield();
                    // Called outside the lock.
                    transport.net_idle(elapsed);

                } // any exception is logged and the timer keeps running
                catch (Throwable t) {
                    logger.log(SEVERE, transport+"error in session timer", t);
                }
            }
        }
    }
}
