// Stand-in for the DVR (a device, not rebuilt here): a TCP server on 127.0.0.1 speaking the
// messages of com.CalveNex.MESourceLayer.MESourceControl, with one user and password and its own
// channel count. It serves H.264 pictures that it encodes itself with JCodec, one colour per camera
// with a bar that moves, and keeps each PTZ command it gets.
// Start: mvn -q compile exec:java -Dexec.args="<port> <user> <password> <channels>"
package dvr;

import static com.CalveNex.MESourceLayer.MESourceControl.*;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrStandIn {
	public static final int WIDTH = 352, HEIGHT = 288, FRAME_RATE = 9;
	/** The views 1-4, 5-8, 9-12, 13-16, 1-8, 9-16 and 1-16 of channels 64 to 70: first camera, count. */
	private static final int[][] VIEWS = { { 0, 4 }, { 4, 4 }, { 8, 4 }, { 12, 4 }, { 0, 8 }, { 8, 8 }, { 0, 16 } };

	public volatile short versionMajor = VERSION_MAJOR;
	public final List<Integer> ptzCommands = Collections.synchronizedList(new ArrayList<Integer>());
	public final List<Integer> servedChannels = Collections.synchronizedList(new ArrayList<Integer>());

	private final ServerSocket server;
	private final String user, password;
	private final int channels;
	private int wrongPasswords = 0;

	public static void main(String[] args) throws Exception {
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		System.out.println("DVR stand-in on 127.0.0.1:" + dvr.getPort() + " with " + args[3] + " channels");
		Thread.currentThread().join();
	}

	/** Port 0 takes a free port. */
	public DvrStandIn(int port, String user, String password, int channels) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.user = user;
		this.password = password;
		this.channels = channels;
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** The colour of a camera's picture, as 0xRRGGBB. */
	public static int cameraColor(int camera) {
		return Color.HSBtoRGB(camera * 0.37f % 1f, 0.7f, 0.8f) & 0xFFFFFF;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "DvrStandIn");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		final Stream stream = new Stream();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			stream.out = socket.getOutputStream();
			ByteBuffer m = expect(in, TLV_T_VERSION_INFO_REQUEST);
			boolean sameMajor = m.getShort() == versionMajor;
			stream.reply(TLV_T_VERSION_INFO_RESPONSE, sameMajor ? 0 : 1);
			if (!sameMajor)
				return;
			m = expect(in, TLV_T_LOGIN_REQUEST);
			m.getInt(); // device id
			short result = login(string(m, 32), string(m, 16));
			stream.reply(TLV_T_LOGIN_RESPONSE, result);
			if (result != 0)
				return;
			stream.reply(TLV_T_DVS_INFO_RESPONSE, 0);
			while (true) {
				m = receive(in);
				short tag = m.getShort();
				m.getInt(); // device id: each request starts with it
				if (tag == TLV_T_SEND_DATA_REQUEST) {
					final int channel = m.getChar();
					final int[] cameras = cameras(channel);
					stream.reply(TLV_T_SEND_DATA_RESPONSE, cameras == null ? 1 : 0);
					if (cameras != null) {
						servedChannels.add(channel);
						stream.send(message(TLV_T_STREAM_FORMAT_INFO, 25).putChar((char) 1).putChar((char) channel)
								.putChar((char) 0).putChar((char) 0).putInt(0x34363248).putShort((short) WIDTH)
								.putShort((short) HEIGHT).put((byte) FRAME_RATE).putInt(0).putInt(0));
						stream.on = true;
						daemon(new Runnable() {
							public void run() {
								stream.frames(channel, cameras);
							}
						});
					}
				} else if (tag == TLV_T_PTZ_CONTROL) {
					int channel = m.get(), command = m.get();
					System.out.println("DVR stand-in: PTZ channel " + channel + " command " + command);
					ptzCommands.add(command);
				} else if (tag == TLV_T_SUSPEND_SEND_DATA_REQUEST) {
					synchronized (stream) {
						stream.on = false;
						stream.reply(TLV_T_SUSPEND_SEND_DATA_RESPONSE, 0);
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			stream.on = false;
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Locks the user after three wrong passwords in a row. */
	private synchronized short login(String name, String pass) {
		if (!name.equals(user))
			return LOGIN_WRONG_USER;
		if (wrongPasswords >= 3)
			return LOGIN_LOCKED_USER;
		if (!pass.equals(password)) {
			wrongPasswords++;
			return LOGIN_WRONG_PASSWORD;
		}
		wrongPasswords = 0;
		return 0;
	}

	/** The cameras a channel shows, or null when the channel is refused. */
	private int[] cameras(int channel) {
		int first = channel, count = 1;
		if (channel >= 64 && channel < 64 + VIEWS.length) {
			first = VIEWS[channel - 64][0];
			count = VIEWS[channel - 64][1];
		}
		if (first + count > channels)
			return null;
		int[] cameras = new int[count];
		for (int i = 0; i < count; i++)
			cameras[i] = first + i;
		return cameras;
	}

	/** The sending side of one connection. */
	private static class Stream {
		OutputStream out;
		volatile boolean on = false;

		synchronized void send(ByteBuffer message) throws IOException {
			out.write(message.array());
		}

		void reply(short tag, int result) throws IOException {
			send(message(tag, 4).putShort((short) result).putShort((short) 0));
		}

		/** About FRAME_RATE frames a second until suspended; each key frame carries SPS and PPS. */
		void frames(int channel, int[] cameras) {
			H264Encoder encoder = H264Encoder.createH264Encoder();
			Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
			ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
			try {
				for (int index = 0; on; index++) {
					draw(picture, cameras, index);
					buffer.clear();
					EncodedFrame frame = encoder.encodeFrame(picture, buffer);
					ByteBuffer data = frame.getData();
					int size = data.remaining();
					ByteBuffer m = message(frame.isKeyFrame() ? TLV_T_VIDEO_FRAME_INFO_EX : TLV_T_VIDEO_FRAME_INFO, 18 + size)
							.putChar((char) channel).putChar((char) 0).putInt(size)
							.putInt((int) (System.currentTimeMillis() / 1000)).putInt(index).putShort((short) 0)
							.put(data);
					synchronized (this) {
						if (!on)
							return;
						send(m);
					}
					Thread.sleep(1000 / FRAME_RATE);
				}
			} catch (IOException | InterruptedException e) {
				on = false;
			}
		}
	}

	/** The cameras as tiles, each its colour with a white bar in its top quarter that moves. */
	private static void draw(Picture picture, int[] cameras, int index) {
		int n = (int) Math.ceil(Math.sqrt(cameras.length));
		int tw = WIDTH / n & ~1, th = HEIGHT / n & ~1;
		for (int i = 0; i < cameras.length; i++) {
			int rgb = cameraColor(cameras[i]);
			int r = rgb >> 16, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
			// Full-range (JPEG) YCbCr; JCodec keeps samples less 128.
			int y = (299 * r + 587 * g + 114 * b) / 1000 - 128;
			int u = (-169 * r - 331 * g + 500 * b) / 1000;
			int v = (500 * r - 419 * g - 81 * b) / 1000;
			int x0 = i % n * tw, y0 = i / n * th, bar = x0 + index * 8 % (tw - 8);
			for (int py = y0; py < y0 + th; py++)
				for (int px = x0; px < x0 + tw; px++) {
					boolean white = py < y0 + th / 4 && px >= bar && px < bar + 8;
					picture.getPlaneData(0)[py * WIDTH + px] = (byte) (white ? 127 : y);
					int c = py / 2 * (WIDTH / 2) + px / 2;
					picture.getPlaneData(1)[c] = (byte) (white ? 0 : u);
					picture.getPlaneData(2)[c] = (byte) (white ? 0 : v);
				}
		}
	}

	private static ByteBuffer expect(DataInputStream in, short tag) throws IOException {
		ByteBuffer m = receive(in);
		if (m.getShort() != tag)
			throw new IOException("expected message " + tag);
		return m;
	}

	private static String string(ByteBuffer m, int size) {
		byte[] b = new byte[size];
		m.get(b);
		int end = 0;
		while (end < size && b[end] != 0)
			end++;
		return new String(b, 0, end, StandardCharsets.UTF_8);
	}
}
