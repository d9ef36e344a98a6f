// Stand-in for the WebRTC library's SdpObserver.
package org.webrtc;

public interface SdpObserver {
	void onCreateSuccess(SessionDescription description);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
