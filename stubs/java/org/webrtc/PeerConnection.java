// Stand-in for the WebRTC library's PeerConnection: it dials the host and port of the remote candidate
// over loopback TCP and runs the box's data channel on that connection. ICE servers are kept, never contacted.
package org.webrtc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class PeerConnection {
	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();
	}

	public enum SignalingState { STABLE }

	public enum IceGatheringState { GATHERING, COMPLETE }

	public enum IceConnectionState { CONNECTED, FAILED, DISCONNECTED }

	final List<IceServer> iceServers;
	private final Observer observer;
	private final Socket socket = new Socket();
	private SessionDescription remoteDescription;

	PeerConnection(List<IceServer> iceServers, Observer observer) {
		this.iceServers = iceServers;
		this.observer = observer;
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
		remoteDescription = description;
		// Always succeeds and only stores the description, whereas the library parses it and
		// reports onSetFailure for a malformed one.
		sdpObserver.onSetSuccess();
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
			sdpObserver.onCreateFailure("no remote offer");
			return;
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
				remoteDescription.description.replace("a=setup:actpass", "a=setup:active")));
	}

	// The local candidate is the loopback port of the socket that will dial the box.
	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
		// Gathering is synchronous here, with every callback before the return; the library
		// gathers asynchronously.
		sdpObserver.onSetSuccess();
		observer.onIceGatheringChange(IceGatheringState.GATHERING);
		try {
			if (!socket.isBound()) {
				socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			}
			observer.onIceCandidate(new IceCandidate("data", 0,
					"candidate:1 1 tcp 1 127.0.0.1 " + socket.getLocalPort() + " typ host"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		observer.onIceGatheringChange(IceGatheringState.COMPLETE);
	}

	// Dials "candidate:1 1 tcp 1 HOST PORT typ host".
	public boolean addIceCandidate(IceCandidate candidate) {
		// Always returns true and dials on a new thread; the library only adds the candidate and
		// may return false.
		String[] fields = candidate.sdp.split(" ");
		new Thread(() -> {
			DataChannel channel;
			try {
				socket.connect(new InetSocketAddress(fields[4], Integer.parseInt(fields[5])));
				channel = new DataChannel(socket);
			} catch (IOException e) {
				observer.onIceConnectionChange(IceConnectionState.FAILED);
				return;
			}
			observer.onIceConnectionChange(IceConnectionState.CONNECTED);
			observer.onDataChannel(channel);
			channel.run();
			observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
		}).start();
		return true;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
