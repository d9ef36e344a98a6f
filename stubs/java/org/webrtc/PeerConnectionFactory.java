// Stand-in for the WebRTC library's PeerConnectionFactory: no native code to load.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
	public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
			boolean videoHwAcceleration) {
		return true;
	}

	/**
	 * Ignores constraints, unlike WebRTC.
	 */
	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
			MediaConstraints constraints, PeerConnection.Observer observer) {
		return new PeerConnection(iceServers, observer);
	}
}
