// Stand-in for the signaling server and the set-top box behind it: a secure WebSocket (wss) server on
// 127.0.0.1:9090, with its key and certificate in the javax.net.ssl.keyStore,
// that signs in the box's own name (ID + PASSWORD + "_P") and offers the box's data channel on a free
// loopback port, where the box lists its channels, streams its one stream file, and takes standby,
// wake-up and reboot.
// Run: java stb.SetTopBox ID PASSWORD CHANNELS_FILE STREAM_FILE (a channels file has one "chid,lcn,name" a line).
package stb;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.webrtc.DataChannel;

import javax.net.ssl.SSLContext;

public class SetTopBox extends WebSocketServer implements DataChannel.Observer {
	static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\na=mid:data\r\na=setup:actpass\r\n";

	// Every signal type and data-channel command the box received, in order.
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final String name;
	private final List<String[]> channels = new ArrayList<>();
	private final Path stream;
	private final CountDownLatch started = new CountDownLatch(1);
	private WebSocket client;
	private ServerSocket listener;
	private volatile DataChannel channel;
	private volatile boolean standby;
	private volatile boolean streaming;

	public SetTopBox(String id, String password, Path channelsFile, Path stream) throws IOException, GeneralSecurityException {
		super(new InetSocketAddress("127.0.0.1", 9090));
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SSLContext.getDefault()));
		setReuseAddr(true);
		name = id + password + "_P";
		for (String line : Files.readAllLines(channelsFile)) {
			channels.add(line.trim().split(",", 3));
		}
		this.stream = stream;
	}

	public static void main(String[] args) throws Exception {
		new SetTopBox(args[0], args[1], Paths.get(args[2]), Paths.get(args[3])).open();
	}

	// Starts listening and returns once the port is bound.
	public void open() throws InterruptedException {
		start();
		started.await();
	}

	static String json(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return json.toJSONString();
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.send(json("type", "info", "ver", "1"));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		e.printStackTrace();
		started.countDown();
	}

	// The app's answer and candidates need no reply: the box listens for the app on its own port.
	@Override
	public synchronized void onMessage(WebSocket conn, String message) {
		JSONObject signal = (JSONObject) JSONValue.parse(message);
		received.add((String) signal.get("type"));
		if (!"login".equals(signal.get("type"))) {
			return;
		}
		if (!name.equals(signal.get("name"))) {
			conn.send(json("type", "login", "success", false, "msg", "Wrong ID or password"));
			return;
		}
		client = conn;
		conn.send(json("type", "login", "success", true));
		conn.send(json("type", "loginstb"));
		try {
			closeChannel();
			ServerSocket next = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			listener = next;
			conn.send(json("type", "sdp", "sdp", json("type", "offer", "sdp", OFFER)));
			conn.send(json("type", "candidate", "candidate", json("sdpMid", "data", "sdpMLineIndex", 0,
					"candidate", "candidate:1 1 tcp 1 127.0.0.1 " + next.getLocalPort() + " typ host")));
			new Thread(() -> {
				try {
					channel = new DataChannel(next.accept());
					next.close();
				} catch (IOException e) {
					return;
				}
				channel.registerObserver(this);
				channel.run();
			}).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void send(Object... keysAndValues) {
		channel.send(new DataChannel.Buffer(ByteBuffer.wrap(json(keysAndValues).getBytes(StandardCharsets.UTF_8)), false));
	}

	public void onMessage(DataChannel.Buffer buffer) {
		byte[] bytes = new byte[buffer.data.remaining()];
		buffer.data.get(bytes);
		JSONObject command = (JSONObject) JSONValue.parse(new String(bytes, StandardCharsets.UTF_8));
		String cmd = (String) command.get("cmd");
		received.add(cmd);
		if (standby && !cmd.equals("standbyquit")) {
			send("cmd", "fail");
			return;
		}
		switch (cmd) {
		case "chlist":
			for (String[] channel : channels) {
				send("cmd", "chlist", "count", channels.size(), "chid", Integer.valueOf(channel[0]), "name", channel[2],
						"lcn", Integer.valueOf(channel[1]));
			}
			send("cmd", "chlist", "count", 0);
			break;
		case "chstart":
			boolean known = channels.stream().anyMatch(channel -> channel[0].equals(String.valueOf(command.get("chid"))));
			send("cmd", "liveready", "liveready", known);
			if (known) {
				streaming = true;
				new Thread(this::sendStream).start();
			}
			break;
		case "chstop":
			streaming = false;
			break;
		case "standbyenter":
		case "standbyquit":
			standby = cmd.equals("standbyenter");
			send("cmd", cmd);
			break;
		case "reboot":
			closeChannel();
			client.send(json("type", "leave"));
			break;
		default:
			send("cmd", "fail");
		}
	}

	// Sends the stream file once, in binary messages of 1316 bytes, until chstop.
	private void sendStream() {
		try (InputStream in = Files.newInputStream(stream)) {
			byte[] frame = new byte[1316];
			int count;
			while (streaming && (count = in.readNBytes(frame, 0, frame.length)) > 0) {
				channel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame, 0, count), true));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onStateChange() {
	}

	public void onBufferedAmountChange(long previousAmount) {
	}

	private void closeChannel() {
		streaming = false;
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException e) {
		}
		if (channel != null) {
			channel.close();
		}
	}

	@Override
	public void stop(int timeout, String closeMessage) throws InterruptedException {
		closeChannel();
		super.stop(timeout, closeMessage);
	}
}
