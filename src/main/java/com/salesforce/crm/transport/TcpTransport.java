/*
 * Carries transport messages over one TCP connection that is upgraded to TLS, framing each
 * outgoing packet with a length and type byte and reassembling incoming packets from a polled,
 * non-blocking style read loop. The framework calls net_idle repeatedly: it drains the socket
 * through netRead, fires the inactivity and reconnect timers, and netUp reopens the link through
 * connect, which negotiates TLS and then announces the device address. Incoming packets move from
 * netRead to net_datind, which walks the transport units they hold. The socket field, the read
 * state and the current NPDU buffer are shared by these methods, and net_down resets all three
 * together.
 */
package com.salesforce.crm.transport;

import com.google.common.collect.Lists;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.udas.ITransportStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TcpTransport extends Transport {
	/**
	 * Callback fired by connect after TLS and the address announcement have been set up, and by
	 * net_down every time the connection is torn down, even when no socket was open.
	 */
	public interface TcpConnectionEvent {
		void connected(TcpTransport transport);
		void disconnected(TcpTransport transport);
	}

	private static final int DEFAULT_TCP_INACTIVITY_TIMER_SETTING = 0;
	private static final int DEFAULT_TCP_RECONNECT_TIMER_SETTING = 60;

	private final String host;
	private final int port;
	private static final int defaultPort = 4309;
	private ReadState net_read_state;
	private NPDU read_npdu;
	private Socket socket;

	private AtomicLong lastActivity = new AtomicLong();

	private final ProtocolTimer tcpInactivityTimer = new ProtocolTimer(DEFAULT_TCP_INACTIVITY_TIMER_SETTING, 0);
	private final ProtocolTimer tcpReconnectTimer = new ProtocolTimer(DEFAULT_TCP_RECONNECT_TIMER_SETTING);

	/**
	 * Multipliers applied to timer values while disconnected, indexed by consecutive connect
	 * failures and capped at the last entry.
	 */
	private static final int[]	timer_backoff =	{ 1, 1, 2, 2, 3, 3, 6, 12 };
	/**
	 * Incremented by each failed connect and cleared by a successful one; it drives the backoff in
	 * netTimerValue.
	 */
	private int conseqConnectFailCount;

	private final HostNetworkStatusProvider hostStatusProvider;
	private final TcpConnectionEvent eventListener;

	/**
	 * The location is split on ':' so that "host:1234" yields port 1234, while "host" or any
	 * string with more than one colon falls back to the default port; a non-numeric port makes
	 * parseInt throw.
	 */
	public TcpTransport(TransportConfig config, TcpConnectionEvent el,
			HostNetworkStatusProvider hostsp) {
		super(config);
		String address[] = config.getLocation().split(":");
		host = address[0];
		hostStatusProvider = hostsp;
		if (address.length == 2) {
			port = Integer.parseInt(address[1]);
		} else {
			port = defaultPort;
		}
		this.eventListener = el;
		// Forced so that a fresh two-byte header buffer exists before the first read.
		setReadState(ReadState.READ_HEADER, NPDU.HEADER_LENGTH, true);
	}

	@Override
	public synchronized void stop() {
		super.stop();
		net_down();
		// Forced because the state may already be READ_HEADER with a partly filled buffer that
		// must be discarded.
		setReadState(ReadState.READ_HEADER, NPDU.HEADER_LENGTH, true);
	}

	/**
	 * Physical connection means a connected socket, while logical connection means the transport
	 * state is OPEN; the queue size and last activity time come from the session and the activity
	 * tracker.
	 */
	public ITransportStatus getStatus() {
		TransportState state = getState();
		return new TransportStatusImpl(
				(socket != null) && socket.isConnected(),
				state == TransportState.OPEN,
				config.getLocation(),
				getSession().getQueueSize(),
				lastActivity.get(),
				state);
	}

	public long getLastTcpActivity() {
		return lastActivity.get();
	}

	/**
	 * Called for every send and every successful read, so the inactivity timer only expires after
	 * a period with no traffic in either direction.
	 */
	private void setLastTcpActivity() {
		lastActivity.set(System.currentTimeMillis());
		tcpInactivityTimer.reset();
	}

	@Override
	public int getOptionsStartIndex() {
		return 7;
	}

	@Override
	boolean initializeConnection() {
		tcpInactivityTimer.setResetSetting(DEFAULT_TCP_INACTIVITY_TIMER_SETTING);
		tcpReconnectTimer.setResetSetting(DEFAULT_TCP_RECONNECT_TIMER_SETTING);
		return super.initializeConnection();
	}

	@Override
	protected void setNetworkInactivityTimer(int newValue) {
		tcpInactivityTimer.setResetSetting(newValue);
	}

	@Override
	protected int netTimerValue(int base) {
		return (socket == null || !socket.isConnected()) ? base
				* timer_backoff[Math.min(conseqConnectFailCount, timer_backoff.length - 1)]
				: base;
	}

	@Override
	public void sendMessage(String ident, String msg, String msgTypeToLog) {
		super.sendMessage(ident, msg, msgTypeToLog);
		ITransportStatus status = getStatus();
		// An event is recorded only as online when both the logical and the physical link are up,
		// and as offline otherwise.
		boolean isConnected = status.isLogicallyConnected() && status.isPhysicallyConnected();
		if (isConnected)
			CrmMobileApp.getAnalytics().tagEvent("Online Record Access");
		else
			CrmMobileApp.getAnalytics().tagEvent("Offline Record Access");
	}

	@Override
	public void net_idle(int elapsed) {
		/* read any pending data from the network */
		if (socket != null && socket.isConnected()) {
			netRead();
		}

		if (tcpInactivityTimer.elapsed(elapsed)) {
			logger.fine("Tcp Network inactivity timeout, closing connection");
			net_down();
		}
		// The reconnect timer is reset after every attempt, whatever the outcome, so attempts are
		// spaced by its setting.
		if (tcpReconnectTimer.elapsed(elapsed)) {
			netUp();
			tcpReconnectTimer.reset();
		}
		super.net_idle(elapsed);
	}

	@Override
	protected int addConnectionRequestOptions(byte[] buffer, int index) {
		// Writes one transport-specific option byte ahead of the options added by the superclass.
		buffer[index++] = 66;
		return super.addConnectionRequestOptions(buffer, index);
	}

	@Override
	void disconnect(int reason) {
		logger.fine("disconnect "+reason);
		TransportState state = getState();
		// Captured before the superclass call so the check reflects the state at the time
		// disconnect was requested.
		boolean wasActive = (state == TransportState.OPEN || state == TransportState.WAIT_FOR_CONNECT_CONFIRM);
		super.disconnect(reason);
		if (wasActive) {
			net_down();
		}
	}

	@Override
	protected boolean net_datreq(byte[] hdr, int hdrlen, byte[] data) {
		// Connects on demand; if that fails the socket stays unusable and net_send reports false.
		if (socket == null || !socket.isConnected())
			connect();

		/* Create buff to write to the socket with: */
		final int length = 1 + hdrlen + (data == null ? 0 : data.length);
		// Above USE_LONG_LENGTH the length takes four bytes (marker plus 24 bits) instead of two,
		// which moves the payload from offset 3 to offset 5.
		final int lengthBytes = length > NPDU.USE_LONG_LENGTH ? 4 : NPDU.HEADER_LENGTH;
		final int hdr_offset = lengthBytes + 1;
		byte[] buf = new byte[length + lengthBytes];

		initNPDU(buf, length, NPDU.Type.NDATA);
		System.arraycopy(hdr, 0, buf, hdr_offset, hdrlen);
		if (data != null)
			System.arraycopy(data, 0, buf, hdr_offset + hdrlen, data.length);

		return net_send(buf, buf.length);
	}

	/**
	 * Walks the transport units packed into one NDATA payload, where the first byte of each unit
	 * holds its header length minus one and the high nibble of the second byte holds its type.
	 */
	private boolean net_datind(byte[] buffer, int offset, int length)
			throws IOException {
		final int PDUHeadLength = 6;
		boolean rcvd = false;

		// DT, CC, DR and RE end the walk and UD returns at once, while AK, DC and unknown types
		// advance to the next unit; the walk also stops once six or fewer bytes remain.
		while (length > PDUHeadLength) {
			final int hdrlen = (buffer[offset] & 0xFF) + 1;
			final int typeVal = buffer[offset + 1] & 0xF0;
			TPDU.Type type = TPDU.Type.fromValue(typeVal);
			logger.info(String.format("net_datind type is %s hdrlen %d length %d", type, hdrlen, length));
			if (type == TPDU.Type.DT) {
				rcvd = rcv_DT_TPDU(buffer, offset, hdrlen, length);
				break;
			} else if (type == TPDU.Type.AK) {
				rcvd = rcv_AK_TPDU(buffer, offset, hdrlen);
			} else if (type == TPDU.Type.CC) {
				rcvd = rcv_CC_TPDU(buffer, offset, hdrlen);
				break;
			} else if (type == TPDU.Type.DR) {
				rcv_DR_TPDU(buffer, offset, hdrlen, length);
				break;
			} else if (type == TPDU.Type.DC) {
				rcv_DC_TPDU(buffer, offset, hdrlen);
			} else if (type == TPDU.Type.UD) {
				rcv_UD_TPDU(buffer, offset, hdrlen, length);
				return false;
			} else if (type == TPDU.Type.RE) {
				/* disconnect, TCP layer is messed up */
				disconnect(128);
				break;
			}

			length -= hdrlen;
			offset += hdrlen;
		}

		return rcvd;
	}

	@Override
	protected void rcv_UD_TPDU(byte[] buffer, int offset, int hdrlen, int length) {
		logger.warning(String.format("rcv unexpected UD TPDU hdrlen=%d length=%d",
				hdrlen, length));
	}

	private void setSocketProperties(Socket s) throws SocketException {
		// The one-second read timeout keeps each netRead call from blocking net_idle for long,
		// since a timeout is caught and treated as no data.
		s.setSoTimeout(1000);
		s.setTcpNoDelay(true);
		s.setKeepAlive(true);
		s.setSendBufferSize(0x400);
		s.setReceiveBufferSize(0x2000);
		logSocketProperties(s);
	}

	private void logSocketProperties(Socket s) throws SocketException {
		if (!logger.isLoggable(Level.FINEST)) return;
		logger.finest(this + "receive buffer is " + s.getReceiveBufferSize());
		logger.finest(this + "send buffer is " + s.getSendBufferSize());
		logger.finest(this + "TcpNoDelay is " + s.getTcpNoDelay());
		logger.finest(this + "SoTimeout is " + s.getSoTimeout());
		logger.finest(this + "socket Impl is " + s.getClass().getCanonicalName());
	}

	/**
	 * Every failure, including TLS negotiation or hostname verification, is caught here, counted
	 * toward the backoff and leaves the socket closed.
	 */
	private void connect() {
		logger.info(this + "connecting to " + config.getLocation());
		InetSocketAddress dest = new InetSocketAddress(host, port);
		try {
			socket = new Socket();
			// Waits at most five seconds for the TCP connection to be established.
			socket.connect(dest, 5000);
			setSocketProperties(socket);
			switchToTLS();
			conseqConnectFailCount = 0;
			setLastTcpActivity();
			if (eventListener != null) {
				eventListener.connected(this);
			}

			/*
			 * After connecting, the client sends a first message, which must be
			 * a CONNECT-Type message carrying the device address.
			 */
			String myAddress = config.getDeviceAddress();
			// Frame layout is two length bytes, the NCONN type byte, then the address, so the
			// encoded length is the address length plus one.
			byte[] buf = new byte[myAddress.length() + NPDU.HEADER_LENGTH + 1];

			initNPDU(buf, myAddress.length() + 1, NPDU.Type.NCONN);
			System.arraycopy(myAddress.getBytes(), 0, buf, NPDU.HEADER_LENGTH + 1,
					myAddress.length());
			net_send(buf, buf.length);
		} catch (Exception e) {
			conseqConnectFailCount++;
			logger.log(Level.SEVERE, this + "error connecting to " + host + " : "
					+ dest.getAddress(), e);
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * The NTLS request is sent in clear on the plain socket, then the TLS layer is wrapped around
	 * that same socket; the socket field is replaced only after the handshake and hostname check
	 * succeed.
	 */
	private void switchToTLS() throws IOException {
		byte[] reqTls = new byte[NPDU.HEADER_LENGTH + 1];

		initNPDU(reqTls, 1, NPDU.Type.NTLS);
		// Ask the server to switch to TLS.
		net_send(reqTls, reqTls.length);

		// Initialize the SSL socket
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		// Passing true makes closing the TLS socket also close the underlying TCP socket.
		SSLSocket ssl = (SSLSocket)factory.createSocket(socket,host,port,true);

		// Configure socket
		ssl.setUseClientMode(true);
		ssl.setWantClientAuth(false);
		ssl.setEnableSessionCreation(true);
		int soTimeout = ssl.getSoTimeout();
		// The handshake gets six seconds; the one-second polling timeout is restored afterwards.
		ssl.setSoTimeout(6000);
		logSocketProperties(ssl);

		// exclude obsolete versions
		final String[] suportedProtos = ssl.getSupportedProtocols();
		final List<String> protos = Lists.newArrayListWithCapacity(suportedProtos.length);
		for (String p : suportedProtos) {
			// Drops every protocol whose name starts with "ssl" in any case; if nothing is left,
			// the platform defaults stay enabled.
			if (!p.toLowerCase().startsWith("ssl"))
				protos.add(p);
		}
		if (protos.size() > 0)
			ssl.setEnabledProtocols(protos.toArray(new String[protos.size()]));

		// Set up handshake listener
		ssl.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			public void handshakeCompleted(HandshakeCompletedEvent event) {
				logger.info(event.toString());
				logger.info(event.getSession().getProtocol() + " " +
						event.getCipherSuite());
				try {
					logger.info(event.getPeerPrincipal().toString());
					int idx = 0;
					for (javax.security.cert.X509Certificate c :
						event.getPeerCertificateChain()) {
						logger.info("certificate " + idx + " subject: "
								+ c.getSubjectDN().toString());
						logger.info("certificate " + idx + " issuer:  "
								+ c.getIssuerDN().toString());
						idx++;
					}
				} catch (SSLPeerUnverifiedException e) {
					logger.log(Level.WARNING, "unable to obtain TLS configuration", e);
				}
			}
		});

		// Start handshake
		ssl.startHandshake();

		// verify server name
		final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// The handshake alone does not check the host name, so the default HTTPS verifier is
		// applied to the session, and a mismatch aborts the connection through the catch in
		// connect.
		if (!verifier.verify(host, ssl.getSession())) {
			throw new IOException("Certificate is not valid for a host name of '" + host + "'");
		}

		// return to original
		ssl.setSoTimeout(soTimeout);
		logSocketProperties(ssl);

		// start using ssl from now on
		socket = ssl;
	}

	/**
	 * For example, length 10 of type NDATA gives 00 0A 01, and length 0x8000 gives FF 00 80 00
	 * followed by the type byte.
	 */
	private void initNPDU(byte[] buff, int length, int npduType) {
		if (length > NPDU.USE_LONG_LENGTH) {
			buff[0] = NPDU.Marker;
			buff[1] = (byte) ((length >> 16) & 0xFF);
			buff[2] = (byte) ((length >> 8) & 0xFF);
			buff[3] = (byte) (length & 0xFF);
			buff[4] = (byte) npduType;
		} else {
			buff[0] = (byte) ((length >> 8) & 0xFF);
			buff[1] = (byte) (length & 0xFF);
			buff[2] = (byte) npduType;
		}
	}

	/**
	 * Sends data to the network if the socket is connected.
	 *
	 * @param buf
	 * @param len
	 * @return true if send is successful, false otherwise
	 */
	private boolean net_send(byte[] buf, int len) {
		boolean result = false;

		logger.fine("net_send sending " + len + " bytes");

		// Activity is recorded before the connection check, so even an attempt on a closed socket
		// restarts the inactivity timer.
		setLastTcpActivity();

		if (socket != null && socket.isConnected()) {
			try {
				OutputStream os = socket.getOutputStream();
				os.write(buf, 0, len);
				os.flush();
				result = true;
			} catch (IOException e) {
				logger.log(Level.SEVERE, this + "error writing to socket", e);
				// A failed write tears down the whole connection, so later sends must reconnect
				// first.
				net_down();
			}
		} else {
			logger.warning(this + "socket is not connected");
		}

		return result;
	}

	private void setReadState(ReadState newState, int length) {
		setReadState(newState, length, false);
	}

	/**
	 * @param newState
	 * @param length
	 * @param forceStateReset
	 *            is true if you must do a reset
	 */
	private void setReadState(ReadState newState, int length,
			boolean forceStateReset) {
		// Without a forced reset, setting the same state again keeps the current buffer and its
		// progress.
		if (forceStateReset || net_read_state != newState) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("readState now %s length=0x%04X", newState
						.toString(), length));
			}
			net_read_state = newState;
			read_npdu = new NPDU(length);
		}
	}

	/**
	 * Read from the connection with the server. If have read enough for the
	 * first part then read expected amount of data.
	 */
	private void netRead() {

		try {
			/*
			 * First read exactly enough data to find the NPDU header size and
			 * then read one of the available TPDU's.
			 */
			if (net_read_state == ReadState.READ_HEADER) {
				int nbytes = socket.getInputStream().read(
						read_npdu.buf, read_npdu.offset,
						read_npdu.length - read_npdu.offset);

				if (nbytes == -1) {
					/* network closed or there was a network error */
					net_down();
					return;
				} else if (nbytes == 0) {
					/* no new data */
					return;
				}
				setLastTcpActivity();
				read_npdu.offset += nbytes;

				/* Enough data to find the header size */
				if (read_npdu.offset == NPDU.HEADER_LENGTH
						&& read_npdu.length == NPDU.HEADER_LENGTH) {
					// A short length can reach at most 0x7FFF, so a first byte of 0xFF can only be
					// the extended-length marker.
					if (read_npdu.buf[0] == NPDU.Marker) {
						logger.fine("netRead got extended length header");
						NPDU extLenNpdu = new NPDU(NPDU.HEADER_LENGTH + 2);
						System.arraycopy(read_npdu.buf, 0, extLenNpdu.buf, 0,
								read_npdu.length);
						extLenNpdu.offset = read_npdu.length;
						// The two bytes already read are kept and the offset set to 2, so the
						// recursive call reads just the remaining two length bytes; a short read
						// is finished on a later call through the next branch.
						read_npdu = extLenNpdu;
						// now read more
						netRead();
						return;
					}
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest(String.format("npdu header: %02x %02x",
								read_npdu.buf[0], read_npdu.buf[1]));
					}
					int newpdu_length = ((read_npdu.buf[0] & 0xFF) << 8)
							| (read_npdu.buf[1] & 0xFF);

					if (newpdu_length <= 0) {
						logger.warning(this + "invalid network header "
								+ read_npdu.buf[0] + ":" + read_npdu.buf[1] + " indicated length=" + newpdu_length);
						net_down();
						return;
					}

					setReadState(ReadState.READ_DATA, newpdu_length);
				} else if (read_npdu.offset == NPDU.HEADER_LENGTH + 2) {
					/* Enough data to find the header size */
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest(String.format("npdu header: %02x %02x %02x %02x",
								read_npdu.buf[0], read_npdu.buf[1], read_npdu.buf[2],
								read_npdu.buf[3]));
					}
					// The marker byte is skipped and the next three bytes form a 24-bit length,
					// for example FF 01 00 00 gives 65536.
					int newpdu_length = ((read_npdu.buf[1] & 0xFF) << 16) | ((read_npdu.buf[2] & 0xFF) << 8) | (read_npdu.buf[3] & 0xFF);

					if (newpdu_length <= 0) {
						logger.warning(this + "invalid network ext len header "
								+ read_npdu.buf[0] + ":" + read_npdu.buf[1]
								+ ":" + read_npdu.buf[2] + ":" + read_npdu.buf[3] + " indicated length=" + newpdu_length);
						net_down();
						return;
					}

					setReadState(ReadState.READ_DATA, newpdu_length);
				}

			}
			if (net_read_state == ReadState.READ_DATA) {
				int nbytes = socket.getInputStream().read(
						read_npdu.buf, read_npdu.offset,
						read_npdu.length - read_npdu.offset);

				if (nbytes == -1) {
					/* network closed or there was a network error */
					net_down();
				} else if (nbytes == 0) {
					/* no new data */
				} else {
					setLastTcpActivity();
					logger.fine("netRead readData got " + nbytes
							+ " bytes data");
					read_npdu.offset += nbytes;

					if (read_npdu.offset == read_npdu.length) {
						byte type = read_npdu.buf[0];

						if (type == NPDU.Type.NDATA) {
							// Offset 1 and length minus 1 skip the type byte at the start of the
							// buffer.
							if (!net_datind(read_npdu.buf, NPDU.HEADER_LENGTH
									- 1, read_npdu.length - (NPDU.HEADER_LENGTH - 1))) {
								logger.warning("TPDU.NDATA not processed correctly");
							}
						} else if (type == NPDU.Type.NRESET) {
							disconnect(128);
						} else {
							logger.warning(this + "invalid network type " + type);
						}

						/*
						 * Now we need to start reading the next packet
						 */
						setReadState(ReadState.READ_HEADER, NPDU.HEADER_LENGTH);
					}
				}

			}
		} catch (SocketTimeoutException e) {
			/* This is normal, just go ahead */
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, this + "error reading from socket", ioe);
			net_down();
		}
	}

	/**
	 * Closes the socket and resets the read state.
	 */
	private void net_down() {
		logger.info("net_down: tcp connection closing");
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, this + "error closing socket", e);
		} finally {
			socket = null;
			setReadState(ReadState.READ_HEADER, NPDU.HEADER_LENGTH, true);
		}
		if (eventListener != null) {
			eventListener.disconnected(this);
		}
	}

	protected void netUp() {
		// A live socket is dropped when the host reports no network, which then lets the code
		// below try a fresh connection.
		boolean hasHost = hostStatusProvider.hasHostNetwork();
		if (socket != null && socket.isConnected() && !hasHost) {
			net_down();
		}

		if (socket == null || !socket.isConnected()) {
			logger.fine("netUp re-conencting transport");
			if (socket != null) {
				try {
					socket.close();
					socket = null;
				} catch (IOException ex) {
					logger.log(Level.INFO, "error closing old socket", ex);
				}
			}

			connect();

			/*
			 * if the retransmit timer is currently running, restart it with a
			 * fresh value
			 */
			if (retransmitTimer.getValue() > 0) {
				// After reconnecting, a running retransmit timer is restarted at 15 so the pending
				// retransmission uses the new link.
				retransmitTimer.resetTo(15);
			}
		}
	}

	// Network packet buffer class
	private static class NPDU {
		static final byte Marker = (byte) 0xFF;
		/**
		 * Largest length encoded in the two-byte form; longer packets use the marker form.
		 */
		static final int USE_LONG_LENGTH = 0x00007FFF;
		static final int HEADER_LENGTH = 2;

		final byte[] buf;
		private int offset;
		private final int length;

		/**
		 * Constructor which accepts size of buffer
		 *
		 * @param size
		 *            of buffer to be allocated
		 */
		public NPDU(int size) {
			buf = new byte[size];
			offset = 0;
			length = size;
		}

		@Override
		public String toString() {
			return "NPDU length=" + length + " offset=" + offset;
		}

		private static final class Type {
			/*
			 * Types
			 */
			private static final int NDATA = 1;
			private static final int NRESET = 2;
			private static final int NCONN = 3;
			private static final int NTLS = 5;
		}
	}


	private enum ReadState {
		READ_HEADER,
		READ_DATA
	}

	/**
	 * Asked by netUp whether the host has network; a false answer closes a connected socket.
	 */
	public interface HostNetworkStatusProvider {
		boolean hasHostNetwork();
	}
}
