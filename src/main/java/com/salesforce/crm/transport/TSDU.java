/*
 * Builds and reads session data units, each held as a slice of a byte array given by buffer,
 * offset and length. The factory methods size an array for the whole unit and then append the
 * fields from the start. The consume methods read from the front by moving offset forward and
 * shrinking length.
 */
package com.salesforce.crm.transport;

import java.io.UnsupportedEncodingException;

class TSDU {

    interface Type
    {
        // TSDU packet type
        int SDATA   = 1;
        int SCONF   = 2;
        int SRESET  = 3;
    }

	static final int MAXSIZE = 196608;

	TSDU(byte[] buf)
	{
		this(buf, buf.length);
	}

	TSDU(byte[] buf, int len)
	{
		this(buf, len, 0);
	}

	TSDU(byte[] buf, int len, int off)
	{
		buffer = buf;
		length = len;
		offset = off;
	}

	/**
	 * There is no length check, so calling this on an empty slice reads past the slice's end.
	 */
	byte consumeFirst()
	{
		length--;
		return buffer[offset++];
	}

	void markConsumed(int nConsumed)
	{
		assert(nConsumed>=0);
		assert(length>=nConsumed);

		offset += nConsumed;
		length -= nConsumed;
	}

	private void append(byte x)
	{
		// Writes just past the current end of the slice, so the array must already be large
		// enough.
		buffer[offset+length++] = x;
	}

	/**
	 * Writes a one-byte length and then the ASCII bytes, which is why the length must stay below
	 * 256.
	 */
	private void append(String s) throws UnsupportedEncodingException {
		int len = s.length();
		assert(len<256);
		append((byte)len);
		if (len > 0) {
			byte[] bytes = s.getBytes("US-ASCII");
			append( bytes );
		}
	}

	private void append(byte[] arr) {
		if (arr == null || arr.length == 0) {
			return;
		}
		System.arraycopy(arr, 0, buffer, offset+length, arr.length);
		length += arr.length;
		}

	@Override
	public String toString()
	{
		return "TSDU length="+length+" offset="+offset;
	}

	byte[] buffer;
	int length;
	int offset;
	
    static class Factory {
        
        static TSDU makeSDATA( String ident, String msg) throws UnsupportedEncodingException {
                byte[] msgbytes = msg.getBytes("UTF-8");
		// For ident "AB" and a three-byte message, the bytes written are the type 1, then 2, 'A',
		// 'B', then 1, 'W', then the three message bytes.
		byte[] buffer  = new byte[ 2 + ident.length() + 2 + msgbytes.length + 1 ];
        // The unit starts with length 0, so the appends fill the array from index 0.
        TSDU buf = new TSDU(buffer,0);
        buf.append((byte)Type.SDATA);
        buf.append(ident);
        buf.append("W");
        buf.append(msgbytes);
        return buf;
        }
        
        static TSDU makeRESET( String ident) throws UnsupportedEncodingException {
        int identlen = ident.length();
        byte[] buffer = new byte[2 + identlen];
        TSDU buf = new TSDU(buffer,0);
        buf.append((byte)Type.SRESET);
        buf.append(ident);
        return buf;
        }

	static TSDU makeSCONF( String ident, String err) throws UnsupportedEncodingException {
		int identlen = ident.length();
		int errlen = err == null ? 0 : err.length();
		 // The size counts the type byte, then each length byte with its text: the ident, "W" and
		 // the error. A null error gives a zero-length field, which Session sends to signal
		 // success.
		 int bytelen = 1 + 1 + identlen + 1 + 1 + 1 + errlen;
            byte[] buffer = new byte[bytelen];
            TSDU buf = new TSDU(buffer,0);
            buf.append((byte)Type.SCONF);
            buf.append( ident );
            buf.append( "W" );
            buf.append( err == null ? "" : err );
            return buf;
        }
    }
}
