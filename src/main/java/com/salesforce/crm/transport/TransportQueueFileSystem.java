/*
 * Keeps a priority queue of messages on disk, one AES-encrypted file per message in a single
 * directory, with an in-memory PriorityQueue of Message handles whose bodies are read only when
 * needed. The constructor calls load, which restores each readable file and moves the sequence
 * counter past the highest file number found. add writes the encrypted file first and only then
 * enqueues its handle. peek decrypts the head's body, and remove drops the head and deletes its
 * file. Each cipher is built fresh from a key and IV derived from fixed preambles plus the device
 * id, so files written under one device id need that same id to be read back.
 */
package com.salesforce.crm.transport;

import android.util.Pair;

import com.google.common.collect.Lists;
import com.salesforce.crm.util.AXMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/***
 * Base implementation of a transport queue.  It stores the pending messages as
 * encrypted files on the filesystem.  File names are in the format:
 * [sequence_id].msg
 */
public class TransportQueueFileSystem implements TransportQueue {

    private static final Logger logger = AXMLog.getLogger(TransportQueueFileSystem.class);

    private final PriorityQueue<Message> queue;
    /**
     * Supplies the number used in each new file name. It starts at 1, load raises it past every
     * existing file, and remove resets it once the queue drains.
     */
    private final AtomicInteger nextSeqNum;
    private final File queueDirectory;
    /**
     * Mixed into both the key and the IV derivation.
     */
    private final String deviceId;

    TransportQueueFileSystem(File queueDirectory, String deviceId) {
        this.queue = new PriorityQueue<Message>();
        this.queueDirectory = queueDirectory;
        this.nextSeqNum = new AtomicInteger(1);
        this.deviceId = deviceId;

        // Loading in the constructor enqueues existing files before any add, so their sequence
        // numbers are not handed out again.
        load();
    }

    private byte[] getKey(String appSpecificKey) {

        // SHA-1 gives 20 bytes, and only the first 16 are kept. That is a 128-bit AES key, and
        // also the 16-byte IV that AES/CBC requires.
        final byte[] shaBytes = DigestUtils.sha(appSpecificKey + deviceId);

        // use first 16 Bytes of sha as the 128 bit key
        final byte[] key = new byte[16];
        System.arraycopy(shaBytes, 0, key, 0, key.length);

        return key;
    }

    // creates appropriate Cipher with key
    protected Cipher getCipher(CipherMode mode) {
        // Key and IV come from different preambles, so the two values differ even though both are
        // derived from the same device id.
        final SecretKeySpec skeySpec = new SecretKeySpec(getKey("KEY_PREAMBLE_PLACEHOLDER"), "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(getKey("IV_PREAMBLE_PLACEHOLDER"));
        Cipher enc;
        try {
            try {
                // Prefers the "BC" provider and falls back to the platform default when that
                // provider is not installed.
                enc = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            }
            catch (final NoSuchProviderException e) {
                enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            // All checked crypto exceptions below are rethrown unchecked, so callers of getCipher
            // see a RuntimeException rather than an IOException.
            enc.init(mode.modeVal, skeySpec, ivSpec);
            return enc;
        }
        catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        catch (final NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
        catch (final InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        catch (final InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    // loads messages from disk upon construction
    private synchronized void load() {
        // list all .msg files, extracting sequence IDs
        final String[] filenames = queueDirectory.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Twelve characters is eight hex digits plus ".msg", matching the %08x names.
                // Other files, such as temp files left by a failed write, are ignored.
                return filename.endsWith(".msg") && filename.length() == 12; // [8]+".msg"
            }
        });
        // Zero-padded hex names sort the same way as their numbers. For example, 0000000a.msg
        // sorts before 00000010.msg.
        Arrays.sort(filenames); // ensure lexicographic ordering to recover original insertion order of equal priorities

        for (final String fn : filenames) {
            final Integer seq = Integer.valueOf(fn.substring(0, 8), 16); // parse
            // The counter moves before the file is read, so the number of an unreadable file is
            // still skipped. For example, files 1 and 0x0f leave the counter at 16.
            if (seq >= nextSeqNum.get()) {
                nextSeqNum.set(seq + 1);
            }

            try {
                // Only the header is decrypted here, and the body stays on disk until peek needs
                // it.
                final Message m = Message.messageFromFile(queueDirectory, fn, getCipher(CipherMode.Decrypt));
                queue.add(m);
            }
            catch (final IOException ex) {
                // An unreadable entry is logged and left out of the queue, and its file is left in
                // place.
                logger.log(Level.WARNING, "exception reading persisted queue entry", ex);
            }
        }

        logger.info(queue.size() + " messages loaded into queue");
    }

    @Override
    public synchronized boolean add(final String ident, final byte[] msg, final int priority) {
        boolean added = false;
        // A duplicate ident is refused and add returns false, with nothing written to disk.
        if (queue.exists(ident)) {
            logger.warning("Message with ident:" + ident + " already queued, skipping duplicate");
        }
        else {
            final Message newMsg = newMessage(ident, priority);
            try {
                // The file is written before the handle is enqueued, so a failed write leaves the
                // queue unchanged and add returns false.
                newMsg.writeToDisk(msg, getCipher(CipherMode.Encrypt));
                queue.add(newMsg);
                added = true;
            }
            catch (final IOException e) {
                // no op
            }
        }

        return added;
    }

    protected Message newMessage(String ident, int priority) {
        // Consumes a sequence number even when the later write fails.
        return new Message(queueDirectory, ident, nextSeqNum.getAndIncrement(), priority);
    }

    @Override
    public synchronized byte[] peek() throws IOException {
        final Message m = queue.peek();

        // Returns null on an empty queue. Otherwise the body is decrypted on the first call and
        // cached on the Message.
        return (m == null) ? null : m.getMessageBody(getCipher(CipherMode.Decrypt));
    }

    @Override
    public synchronized void remove() {
        final Message m = queue.remove();
        m.deleteFromDisk();

        if (isEmpty()) {
            // After the reset, the next add writes 00000001.msg again.
            nextSeqNum.set(1); // reset to 1 when the queue has been entirely drained
        }
    }

    @Override
    public synchronized void clear() {
        // Each pass removes one head and deletes its file.
        while (!isEmpty()) {
            remove();
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public synchronized int getQueueDepth() {
        return queue.size();
    }

    /**
     * @return List<String> of all the queued Message idents
     */

    @Override
    public List<String> getQueuedIdents() {
        final List<String> idents = Lists.newArrayListWithCapacity(queue.size());
        for (final Message i : queue) {
            idents.add(i.getId());
        }
        return idents;
    }

    // file format:
    //   version<byte>
    //   priority<int>
    //   ident<utf>
    //   message body length<int>
    //   message body<bytes>
    protected static class Message implements PriorityQueue.QueueItem {
        private final File file;
        private final String ident;
        private final int priority;
        /**
         * Cached decrypted body. It stays null until getMessageBody runs and is set back to null
         * by deleteFromDisk.
         */
        private byte[] msgBody;

        Message(File container, String ident, int sequenceNum, int priority) {
            // Builds the file name from the sequence number. For example, 26 becomes
            // "0000001a.msg".
            this(new File(container, String.format("%08x.msg", sequenceNum)), ident, priority);
        }

        private Message(File file, String ident, int priority) {
            this.file = file;
            this.ident = ident;
            this.priority = priority;
        }

        static Message messageFromFile(File container, String filename, Cipher cipher) throws IOException {
            // Passing false decrypts only version, priority and ident, and returns just the
            // Message half of the pair.
            return readFile(new File(container, filename), cipher, false).first;
        }

        void writeToDisk(final byte[] msg, Cipher cipher) throws IOException {
            writeToDisk(Version.V1, msg, cipher);
        }

        void writeToDisk(final byte version, final byte[] msg, final Cipher cipher) throws IOException {
            // create temp file in same directory (so move is atomic)
            final File tmp = File.createTempFile("temp", null, file.getParentFile());
            final FileOutputStream fos = new FileOutputStream(tmp, false);
            final CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            // The whole record, version byte included, passes through the cipher.
            final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(cos, 128));
            try {
                dos.write(version);
                dos.writeInt(priority);
                // writeUTF stores a two-byte length followed by modified UTF-8, and readUTF reads
                // it back the same way.
                dos.writeUTF(ident);
                dos.writeInt(msg.length);
                dos.write(msg);
                // Closing flushes the buffer and makes the cipher emit its final padded block. It
                // must happen before the rename so the renamed file is complete.
                dos.close();

                // The temp file shares the target's directory, so renaming it swaps in the fully
                // written file under the final name.
                tmp.renameTo(file);
            }
            catch (final IOException ex) {
                logger.log(Level.SEVERE, "Unable to write message to disk", ex);
                try {
                    dos.close();
                }
                finally {
                    // On failure, both the target and the temp file are deleted, then the
                    // exception is rethrown to add.
                    file.delete();
                    tmp.delete();
                }
                throw ex;
            }
        }

        void deleteFromDisk() {
            // A failed delete is only logged. The handle is dropped from the queue regardless.
            if (!file.delete()) {
                logger.log(Level.WARNING, "Unable to delete message from disk");
            }

            // deleting the backing file invalidates the message body
            msgBody = null;
        }

        private static Pair<Message, byte[]> readFile(final File file, final Cipher cipher, final boolean readMsgData) throws IOException {
            DataInputStream dis = null;

            try {
                final FileInputStream fis = new FileInputStream(file);
                // The buffer is sized to the cipher block size, which is 16 for AES.
                final CipherInputStream cip = new CipherInputStream(new BufferedInputStream(fis, cipher.getBlockSize()), cipher);
                dis = new DataInputStream(cip);

                final byte version = dis.readByte();
                // The version is checked after decryption. Anything other than 1 raises
                // UnexpectedVersionException, which is an IOException, so load skips that file.
                if (version != 1) { // V1 is the only version
                    throw new UnexpectedVersionException(version);
                }

                final int priority = dis.readInt();
                final String fileIdent = dis.readUTF();
                byte[] buffer = null;
                if (readMsgData) {
                    // The buffer is sized by the stored length. readFully throws if the file holds
                    // fewer bytes than that length.
                    buffer = new byte[dis.readInt()];
                    dis.readFully(buffer);
                }
                // Rebuilds the handle from the existing file, so no sequence number is needed. The
                // body is null when readMsgData is false.
                return Pair.create(new Message(file, fileIdent, priority), buffer);
            }
            catch (final IOException ex) {
                logger.log(Level.SEVERE, "Unable to read message from disk", ex);
                // The exception is rethrown after logging, and the finally block still closes the
                // stream.
                throw ex;
            }
            finally {
                if (dis != null) {
                    try {
                        dis.close();
                    }
                    catch (final IOException ex) {
                        logger.log(Level.SEVERE, "Failure to close DataInputStream", ex);
                    }
                }
            }
        }

        byte[] getMessageBody(Cipher cipher) throws IOException {
            // check local cache for msg body
            if (msgBody == null) {
                // readFile also builds a fresh Message, which is discarded here; only the body
                // bytes are kept.
                msgBody = readFile(file, cipher, true).second;
            }
            return msgBody;
        }

        @Override
        public String getId() {
            return ident;
        }

        @Override
        public int getPriority() {
            return priority;
        }
    }

    // only have 1 version type for now
    private interface Version {
        /**
         * The value written first in every file and checked by readFile.
         */
        byte V1 = 1;
    }

    protected enum CipherMode {
        /**
         * modeVal is the constant handed to Cipher.init.
         */
        Encrypt(Cipher.ENCRYPT_MODE),
        Decrypt(Cipher.DECRYPT_MODE);

        private final int modeVal;

        private CipherMode(int mode) {
            modeVal = mode;
        }
    }

    public static class UnexpectedVersionException extends IOException {
        UnexpectedVersionException(final byte actualV) {
            // For example, a first byte of 2 produces a message ending in "but got 2".
            super("File of unexpected format, expecting 01, but got " + actualV);
        }
    }
}
