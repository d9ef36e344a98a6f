// Stand-in for the WebRTC library's MediaStream: the box sends no media stream.
package org.webrtc;

public class MediaStream {
}
