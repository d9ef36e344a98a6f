// Stand-in for the WebRTC library's MediaConstraints: the data channel takes none.
package org.webrtc;

public class MediaConstraints {
}
