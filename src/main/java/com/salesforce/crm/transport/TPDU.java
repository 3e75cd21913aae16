/*
 * Describes one transport protocol data unit, which points at a slice of a byte array by offset
 * and length, carries a sequence number and an end-of-TSDU flag, and links to another unit through
 * next.
 */
package com.salesforce.crm.transport;

class TPDU {

   interface Option
	{
		// Available options in the options field
		int FLOWCONTROL = 0x8C;
		int SUBSEQUENCE = 0x8A;

		int MAX_TPDU_SIZE = 0xF0;
		int SSLENCRYPTION = 0xF2;
		int CLIENT_MODE = 0xF8;
		int CLIENT_VER = 0xF7;
		int SESSIONKEY = 0xF5;
		int SERVER_COMPRESSION = 0xF6;
		int CLIENT_COMPRESSION = 0xF3;
		int ENCRYPTION = 0xF4;
		int NO_SECRET = 0xFA;
		int INACTIVITY_TIMER = 0xFC;
		int RETRANSMIT_TIMER = 0xFE;

		int WINDOW_TIMER = 0xFD;
		int CHECKSUM = 0xC3;

		int CLD_TSAP_ID = 0xC2;
		int CLG_TSAP_ID = 0xC1;
	}


    enum Type
    {
        // Available transport protocol packet types
        RE(0x00),
        CR(0xE0),
        CC(0xD0),
        DR(0x80),
        DC(0xC0),
        DT(0xF0),
        AK(0x60),
        UD(0x10);

        final int value;
        Type ( int value ) {
            this.value = value;
        }

		/**
		 * Scans every constant in turn and returns null for a value with no match, such as 0x20.
		 */
		static Type fromValue( int value ) {
			for (Type t:Type.values())
			{
				if (t.value==value)
					return t;
			}
			return null;
		}
    }


	static final int MAXSIZE = TSDU.MAXSIZE;

	//
	// this is not copied
	//
	TPDU(int seq, boolean eotsdu, byte[] buf) {
		// The slice covers the whole array, from offset 0 to buf.length.
		this(seq, eotsdu, buf, 0, buf.length);
	}

	TPDU(int seq, boolean eotsdu, byte[] buf, int off, int len)
	{
		buffer = buf;
		length = len;
		offset = off;
		this.eotsdu = eotsdu;
		this.seq = seq;
		next = null;
	}

	byte[] buffer;
	int length;
	int offset;
	boolean eotsdu;
	int seq;
	TPDU next;


}
