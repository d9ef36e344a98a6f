// Stand-in for the WebRTC library's DataChannel: its messages travel over one loopback TCP socket,
// each framed as its binary flag, its length and its bytes.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DataChannel {
	public interface Observer {
		void onBufferedAmountChange(long previousAmount);

		void onStateChange();

		void onMessage(Buffer buffer);
	}

	public static class Buffer {
		public final ByteBuffer data;
		public final boolean binary;

		public Buffer(ByteBuffer data, boolean binary) {
			this.data = data;
			this.binary = binary;
		}
	}

	/**
	 * The library's State also has CLOSING, between OPEN and CLOSED; this stub has no such step.
	 */
	public enum State { CONNECTING, OPEN, CLOSED }

	private final Socket socket;
	private final DataOutputStream out;
	private volatile State state = State.CONNECTING;
	private volatile Observer observer;

	public DataChannel(Socket socket) throws IOException {
		this.socket = socket;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public void registerObserver(Observer observer) {
		this.observer = observer;
	}

	public void unregisterObserver() {
		observer = null;
	}

	public State state() {
		return state;
	}

	/**
	 * Writes whatever the state is, whereas the library's send returns false unless the channel is
	 * OPEN.
	 */
	public boolean send(Buffer buffer) {
		byte[] bytes = new byte[buffer.data.remaining()];
		buffer.data.get(bytes);
		try {
			synchronized (out) {
				out.writeBoolean(buffer.binary);
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	// Opens the channel and hands each message to the observer until the connection ends.
	public void run() {
		setState(State.OPEN);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				boolean binary = in.readBoolean();
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				Observer current = observer;
				if (current != null) {
					current.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
				}
			}
		} catch (IOException e) {
		}
		close();
		setState(State.CLOSED);
	}

	private void setState(State newState) {
		state = newState;
		Observer current = observer;
		if (current != null) {
			current.onStateChange();
		}
	}
}
