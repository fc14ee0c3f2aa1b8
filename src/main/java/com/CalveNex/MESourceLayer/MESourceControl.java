/*
 * Runs one DVR channel session over TCP. run connects to StreamData's address and port; Session
 * then sends the version and login requests and checks the version, login and device-info
 * responses in that order. It next requests the channel's stream and reads messages until a
 * suspend response arrives. send writes every outgoing message on a single-thread executor, so
 * writes keep their order and never block the reading thread. Video frames go into the static
 * mPacket queue, and mState reports progress through GetState until Stop clears mRunning, which
 * freezes it.
 */
package com.CalveNex.MESourceLayer;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The DVR client for one channel. Each message is a tag (2 bytes), a length (4 bytes) and the
 * value: the fields of a TLV_V_* class in declared order, little-endian. The connection runs in
 * its own thread and queues the received frames in mPacket; every request goes out through one
 * sending thread, in order.
 */
public class MESourceControl implements Runnable {
	private static final String LOG_TAG = "MESourceControl";

	public static final short TLV_T_VERSION_INFO_REQUEST = 1;
	public static final short TLV_T_VERSION_INFO_RESPONSE = 2;
	public static final short TLV_T_LOGIN_REQUEST = 3;
	public static final short TLV_T_LOGIN_RESPONSE = 4;
	public static final short TLV_T_DVS_INFO_RESPONSE = 5;
	public static final short TLV_T_SEND_DATA_REQUEST = 6;
	public static final short TLV_T_SEND_DATA_RESPONSE = 7;
	public static final short TLV_T_STREAM_FORMAT_INFO = 8;
	public static final short TLV_T_VIDEO_FRAME_INFO = 9;
	public static final short TLV_T_VIDEO_FRAME_INFO_EX = 10;
	public static final short TLV_T_PTZ_CONTROL = 11;
	public static final short TLV_T_SUSPEND_SEND_DATA_REQUEST = 12;
	public static final short TLV_T_SUSPEND_SEND_DATA_RESPONSE = 13;

	/** The results of a login response other than 0, success. */
	public static final short LOGIN_WRONG_USER = 1;
	public static final short LOGIN_WRONG_PASSWORD = 2;
	public static final short LOGIN_LOCKED_USER = 3;

	public static final short VERSION_MAJOR = 1;
	public static final short VERSION_MINOR = 0;

	static final int CONNECT_TIMEOUT = 5000;
	static final int READ_TIMEOUT = 5000;

	/**
	 * Static, so every instance shares one queue; Stop clears it.
	 */
	public static final FrameQueue mPacket = new FrameQueue();

	private final int mChannel;
	/**
	 * Cleared only by Stop. Once it is false, setState no longer changes mState and received
	 * frames are dropped.
	 */
	private volatile boolean mRunning = true;
	private volatile int mState = 4;
	/**
	 * Set by the connection thread once connected and read by the sending thread. Messages sent
	 * while it is still null are discarded.
	 */
	private volatile OutputStream mOut = null;
	/**
	 * The single thread keeps messages in the order send was called. Shutting it down still lets
	 * writes that are already queued run.
	 */
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();

	public MESourceControl(int channel) {
		mChannel = channel;
	}

	public void Start() {
		new Thread(this, LOG_TAG).start();
	}

	/** The player state, in the codes that MEPlayerCore.GetPlayerState gives. */
	public int GetState() {
		return mState;
	}

	public void SendPtz(int command) {
		TLV_V_PtzControl ptz = new TLV_V_PtzControl();
		ptz.channel = (byte) mChannel;
		ptz.ptzcmd = (byte) command;
		// 8 is the value length: a 4-byte device id, two single bytes and a 2-byte size. With the
		// 6-byte header the buffer is 14 bytes.
		ptz.size = 8;
		send(message(TLV_T_PTZ_CONTROL, ptz.size).putInt(ptz.deviceId).put(ptz.channel)
				.put(ptz.ptzcmd).putShort(ptz.size));
	}

	/** Asks the DVR to stop sending; the connection closes once it answers. */
	public void Stop() {
		// Cleared before the state is set, so later setState calls from the connection thread
		// cannot overwrite 2.
		mRunning = false;
		mState = 2;
		mPacket.clear();
		TLV_V_SuspendSendDataRequest req = new TLV_V_SuspendSendDataRequest();
		req.videoChannel = (char) mChannel;
		send(message(TLV_T_SUSPEND_SEND_DATA_REQUEST, 10).putInt(req.deviceId)
				.putChar(req.videoChannel).putChar(req.audioChannel).putShort(req.reserve));
		// The suspend request queued just above is still written; any later send is rejected and
		// ignored.
		mSender.shutdown();
	}

	public void run() {
		Socket socket = new Socket();
		try {
			try {
				socket.connect(new InetSocketAddress(StreamData.ADDRESS, StreamData.PORT), CONNECT_TIMEOUT);
			} catch (IOException e) {
				setState(3);
				return;
			}
			// Stop may have been called while connecting. Returning here still closes the socket
			// in finally.
			if (!mRunning)
				return;
			// A read that waits more than 5000 ms throws SocketTimeoutException, which ends the
			// session with -10.
			socket.setSoTimeout(READ_TIMEOUT);
			mOut = socket.getOutputStream();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			setState(5);
			Session(in);
		} catch (SocketTimeoutException e) {
			setState(-10);
		} catch (IOException e) {
			setState(-9);
		} catch (Exception e) {
			Log.e(LOG_TAG, "receive", e);
			setState(-11);
		} finally {
			mSender.shutdown();
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void Session(DataInputStream in) throws IOException {
		TLV_V_VersionInfoRequest version = new TLV_V_VersionInfoRequest();
		version.versionMajor = VERSION_MAJOR;
		version.versionMinor = VERSION_MINOR;
		// Both requests are queued before any response is read. The responses are then expected in
		// the fixed order version, login, device info; any other tag throws and gives -9.
		send(message(TLV_T_VERSION_INFO_REQUEST, 4).putShort(version.versionMajor)
				.putShort(version.versionMinor));

		TLV_V_LoginRequest login = new TLV_V_LoginRequest();
		copyString(StreamData.USERID, login.userName);
		copyString(StreamData.PASSWORD, login.password);
		send(message(TLV_T_LOGIN_REQUEST, 56).putInt(login.deviceId).put(login.userName)
				.put(login.password).put(login.flag).put(login.channel).put(login.reserve));

		TLV_V_VersionInfoResponse versionResponse = new TLV_V_VersionInfoResponse();
		versionResponse.result = response(in, TLV_T_VERSION_INFO_RESPONSE);
		if (versionResponse.result != 0) {
			setState(-12);
			return;
		}
		TLV_V_LoginResponse loginResponse = new TLV_V_LoginResponse();
		loginResponse.result = response(in, TLV_T_LOGIN_RESPONSE);
		if (loginResponse.result != 0) {
			// Maps login results 1, 2 and 3 to -2, -1 and -5; any other nonzero result gives -3.
			setState(loginResponse.result == LOGIN_WRONG_USER ? -2
					: loginResponse.result == LOGIN_WRONG_PASSWORD ? -1
					: loginResponse.result == LOGIN_LOCKED_USER ? -5 : -3);
			return;
		}
		TLV_V_DVSInfoResponse dvsInfo = new TLV_V_DVSInfoResponse();
		dvsInfo.result = response(in, TLV_T_DVS_INFO_RESPONSE);
		if (dvsInfo.result != 0) {
			setState(-12);
			return;
		}

		TLV_V_SendDataRequest request = new TLV_V_SendDataRequest();
		request.videoChannel = (char) mChannel;
		// Value length 10 is a 4-byte int, two 2-byte chars and a 2-byte short.
		send(message(TLV_T_SEND_DATA_REQUEST, 10).putInt(request.deviceId)
				.putChar(request.videoChannel).putChar(request.audioChannel).putShort(request.reserve));
		TLV_V_SendDataResponse sendResponse = new TLV_V_SendDataResponse();
		sendResponse.result = response(in, TLV_T_SEND_DATA_RESPONSE);
		if (sendResponse.result != 0) {
			setState(-13);
			return;
		}

		// Tags other than the three handled below are read and skipped.
		while (true) {
			ByteBuffer m = receive(in);
			short tag = m.getShort();
			if (tag == TLV_T_STREAM_FORMAT_INFO) {
				TLV_V_StreamDataFormat format = new TLV_V_StreamDataFormat();
				format.dataType = m.getChar();
				format.videoChannel = m.getChar();
				format.audioChannel = m.getChar();
				format.reserve = m.getChar();
				format.videoFormat.codecId = m.getInt();
				format.videoFormat.width = m.getShort();
				format.videoFormat.height = m.getShort();
				format.videoFormat.framerate = m.get();
				format.audioFormat.codecId = m.getInt();
				format.audioFormat.samplesPerSecond = m.getInt();
				// The stream format is only logged; none of it is kept.
				Log.i(LOG_TAG, "channel " + (int) format.videoChannel + ": " + format.videoFormat.width
						+ "x" + format.videoFormat.height + " at " + format.videoFormat.framerate + " fps");
			} else if (tag == TLV_T_VIDEO_FRAME_INFO || tag == TLV_T_VIDEO_FRAME_INFO_EX) {
				TLV_V_VideoFrameInfo info = new TLV_V_VideoFrameInfo();
				info.channelId = m.getChar();
				info.reserve = m.getChar();
				info.dataSize = m.getInt();
				info.time = m.getInt();
				info.frameIndex = m.getInt();
				info.checksum = m.getShort();
				TSourceFrame frame = new TSourceFrame();
				frame.iLen = info.dataSize;
				frame.iPTS = info.time;
				frame.iData = new byte[info.dataSize];
				// Copies the dataSize bytes that follow the frame header. The frame is queued only
				// while running, so frames that arrive after Stop are discarded.
				m.get(frame.iData);
				if (mRunning) {
					mPacket.enQueue(frame);
					setState(1);
				}
			} else if (tag == TLV_T_SUSPEND_SEND_DATA_RESPONSE) {
				// Returning lets run shut down the sender and close the socket.
				return;
			}
		}
	}

	/** Sets the state unless Stop has already set it to 2. */
	private void setState(int state) {
		if (mRunning)
			mState = state;
	}

	private static void copyString(String s, byte[] buffer) {
		// getBytes uses the platform default charset. At most buffer.length - 1 bytes are copied,
		// so a 25-byte name in a 20-byte array keeps 19 bytes, and the array's initial zeros fill
		// the rest.
		byte[] b = s.getBytes();
		// The last byte stays 0 to end the string.
		System.arraycopy(b, 0, buffer, 0, Math.min(b.length, buffer.length - 1));
	}

	/** A message of the given tag and value length, to be filled with the value. */
	public static ByteBuffer message(short tag, int length) {
		// The 6 extra bytes hold the 2-byte tag and the 4-byte length. The returned buffer is
		// positioned after them, ready for the value.
		return ByteBuffer.allocate(6 + length).order(ByteOrder.LITTLE_ENDIAN).putShort(tag).putInt(length);
	}

	private void send(final ByteBuffer message) {
		try {
			mSender.execute(new Runnable() {
				public void run() {
					try {
						if (mOut != null)
							mOut.write(message.array());
					} catch (IOException e) {
						Log.w(LOG_TAG, "send", e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// The connection has already ended.
		}
	}

	/** Reads one message; the buffer starts with its tag. */
	public static ByteBuffer receive(DataInputStream in) throws IOException {
		ByteBuffer head = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
		in.readFully(head.array());
		short tag = head.getShort();
		int length = head.getInt();
		// The tag is put back in front so callers such as response and Session can read it first;
		// the value is then read straight in after it.
		ByteBuffer m = ByteBuffer.allocate(2 + length).order(ByteOrder.LITTLE_ENDIAN).putShort(tag);
		// readFully blocks until all length bytes arrive and throws EOFException if the stream
		// ends first.
		in.readFully(m.array(), 2, length);
		m.position(0);
		return m;
	}

	/** Reads a response with the given tag and returns its result. */
	private static short response(DataInputStream in, short tag) throws IOException {
		ByteBuffer m = receive(in);
		if (m.getShort() != tag)
			throw new IOException("expected message " + tag);
		// The result is the first short of the value.
		return m.getShort();
	}
}
