/*
 * Logs a user in through a WebSocket signaling server and answers a remote WebRTC offer, then
 * drives the remote box with JSON commands over the resulting data channel. Signaling replies of
 * type sdp and candidate feed the PeerConnection, and its answer and local candidates go back
 * through sendSignal. Once the data channel opens, channel rows are requested, stored through
 * ChannelDatabase and shown by ChannelListAdapter. Picking a row sends chstart; a liveready reply
 * starts a one-shot local HTTP server and, after a delay, VideoActivity pointed at it, while
 * binary channel messages flow through frameQueue to StreamServerThread. The flags streamStopped,
 * httpClientConnected and channelOpen are shared between these threads and callbacks.
 */
package com.dorlanor.nextlive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class MainActivity extends Activity {

	/**
	 * Starts the player: sleeps three seconds on its executor thread, then opens VideoActivity
	 * with request code 0 and a localhost URL built from streamPort. When that activity returns,
	 * onActivityResult case 0 stops the stream. Any exception during the wait or launch is
	 * swallowed.
	 */
	class VideoLaunchTask extends AsyncTask<String, Void, String> {

		protected void hideProgress(String result) {
			// The dialog is only hidden, so the same instance can be shown again on the next
			// chstart; onDestroy dismisses it.
			progressDialog.hide();
		}

		protected String launchVideo(String... params) {
			try {
				// streamPort is read after this sleep, so the URL carries whatever port the accept
				// task has stored by then; the delay gives that task time to bind.
				Thread.sleep(3000);
				Intent intent = new Intent(MainActivity.this, VideoActivity.class);
				intent.putExtra("com.dorlanor.webrtccallee.VideoActivity.location",
						"http://localhost:" + streamPort);
				startActivityForResult(intent, 0);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected String doInBackground(String... params) {
			return launchVideo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgress(result);
		}
	}

	/**
	 * Binds a listening socket on streamPort, accepts exactly one connection, hands it to a new
	 * StreamServerThread and closes the listener. Each liveready therefore serves one player
	 * connection.
	 */
	class ServerAcceptTask extends AsyncTask<String, Void, String> {

		protected void onAcceptDone(String result) {

		}

		protected String acceptClient(String... params) {
			try {
				ServerSocket serverSocket = new ServerSocket(streamPort);
				serverSocket.setReuseAddress(true);
				// On the first run streamPort is 0, so the system picks a free port; storing it
				// lets VideoLaunchTask build the URL and makes later runs bind the same port.
				streamPort = serverSocket.getLocalPort();
				// If stopStream has already set the flag, this returns before blocking in accept.
				if (streamStopped) {
					return null;
				}
				// Blocks until the player connects.
				Socket socket = serverSocket.accept();
				streamServerThread = new StreamServerThread(socket);
				streamServerThread.setPriority(Thread.MAX_PRIORITY);
				streamServerThread.start();
				// Closing the listener leaves the accepted socket open for the stream thread and
				// frees the port for the next bind.
				serverSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected String doInBackground(String... params) {
			return acceptClient(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onAcceptDone(result);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	// Answers a single local HTTP GET and streams the queued frames to the player.
	class StreamServerThread extends Thread {
		Socket socket = null;

		/**
		 * The accepted socket is owned by this thread, which closes its streams when the loop
		 * ends.
		 */
		public StreamServerThread(Socket socket) {
			this.socket = socket;
		}

		BufferedReader reader;
		DataOutputStream writer;

		/**
		 * Reads only the request line and checks that its first token is GET. The response carries
		 * no length, so the body is the raw concatenation of queued frames until the connection
		 * closes. Frames are taken one per pass under the frameQueue lock, which onMessage shares.
		 */
		@Override
		public void run() {
			try {
				this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
				this.writer = new DataOutputStream(this.socket.getOutputStream());

				String requestString = this.reader.readLine();
				StringTokenizer st = new StringTokenizer(requestString);
				if (st.nextToken().equals("GET")) {

					// Once this is true, onMessage stops evicting the oldest frame from a full
					// queue and drops incoming frames instead, so data already queued for the
					// player is kept.
					httpClientConnected = true;
					this.writer.writeBytes("HTTP/1.1 200 OK\r\n");
					this.writer.writeBytes("Server: Local WWW\r\n");
					this.writer.writeBytes("Connection: close\r\n");
					this.writer.writeBytes("\r\n");
					boolean send = false;
					int bytesCount = 0;
					// Ends when stopStream or onActivityResult sets streamStopped or interrupts
					// this thread.
					while (!streamStopped && !Thread.currentThread().isInterrupted()) {

						synchronized (frameQueue) {
							ByteBuffer buff = null;
							try {
								buff = frameQueue.poll();
								if (buff != null) {
									bytesCount = buff.remaining();
									byte[] array = new byte[bytesCount];
									buff.get(array);
									try {
										// Write failures are ignored, so a closed player
										// connection keeps draining the queue until streamStopped
										// is set.
										this.writer.write(array, 0, array.length);
									} catch (Exception e) {
									}
									buff.clear();
									send = true;
								} else {
									send = false;
								}
							} catch (Exception e) {
							}
						}
						try {
							// Sleeps 1 ms after sending a frame and 10 ms when the queue was
							// empty, which limits an idle loop to roughly 100 polls per second.
							if (send) {
								Thread.sleep(1);
							} else {
								Thread.sleep(10);
							}
						} catch (Exception e) {
						}
					}
				}
				this.reader.close();
				this.writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the "options" preferences; keys read here are id, password and server.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	
	/**
	 * Both executors have one thread and a queue of capacity 1. A third task submitted while one
	 * runs and one waits is refused with RejectedExecutionException, the executor's default
	 * policy.
	 */
	private ThreadPoolExecutor videoExecutor;
	private ThreadPoolExecutor acceptExecutor;

	ListView channelListView;
	CheckBox orderCheckBox;

	ProgressDialog progressDialog;
	Button channelButton;
	TextView statusText;
	Button authButton;
	Button standbyButton;
	Button rebootButton;
	Button qrButton;
	EditText idEditText;
	EditText passwordEditText;

	private final String logTag = "NEXTLive";
	final boolean loggingEnabled = false;

	PeerConnectionFactory peerFactory = null;
	PeerConnection peerConnection = null;
	DataChannel dataChannel = null;
	/**
	 * Newline-joined JSON of each local candidate; reset to null when gathering starts.
	 */
	String localCandidates = null;
	org.json.simple.parser.JSONParser jsonParser = new org.json.simple.parser.JSONParser();
	String passwordSuffix = "mynext" + "_" + "P";
	SQLiteDatabase database = null;
	ChannelDatabase channelDb = null;

	private org.java_websocket.client.WebSocketClient signalingClient;

	/**
	 * Receives PeerConnection events: tracks connection state for sendMessage and the UI, adopts
	 * the data channel the remote side opens, and forwards each local ICE candidate over
	 * signaling.
	 */
	PeerConnection.Observer peerObserver = new PeerConnection.Observer() {

		@Override
		public void onSignalingChange(PeerConnection.SignalingState signalingState) {
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState gatheringState) {
			// States are compared by enum name.
			if ("GATHERING".equals(gatheringState.name())) {
				localCandidates = null;
			} else if ("COMPLETE".equals(gatheringState.name())) {

			}
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState connectionState) {
			final String state = connectionState.name();
			// DISCONNECTED and CLOSED only mark the channel closed, so the next sendMessage shows
			// the offline UI; FAILED switches the UI at once, posting to the main thread because
			// views are touched there.
			if (state.equals("DISCONNECTED") || state.equals("CLOSED")) {
				synchronized (channelOpen) {
					channelOpen = false;
				}
			} else if (state.equals("FAILED")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateOnlineUi(false);
					}
				});
			}
		}

		@Override
		public void onDataChannel(DataChannel channel) {
			// The remote peer creates the data channel; this side attaches dataChannelObserver to
			// it.
			dataChannel = channel;
			dataChannel.registerObserver(dataChannelObserver);
		}

		@Override
		public void onAddStream(MediaStream stream) {
			Log.d(logTag, "pcob2 onAddStream()");
		}

		@Override
		public void onIceCandidate(IceCandidate candidate) {
			// The candidate is encoded twice: this org.json text becomes the string value of the
			// signaling message's "candidate" field, and sendSignal then adds name and locale. The
			// candidate branch of the signaling onMessage parses that inner string back into
			// sdpMid, sdpMLineIndex and candidate.
			JSONObject json = new JSONObject();
			try {
				json.put("type", "candidate");
				json.put("sdpMLineIndex", candidate.sdpMLineIndex);
				json.put("sdpMid", candidate.sdpMid);
				json.put("candidate", candidate.sdp);

				String json_string = json.toString();

				if (localCandidates != null) {
					localCandidates = localCandidates + "\n";
					localCandidates = localCandidates + json_string;
				} else {
					localCandidates = json_string;
				}

				org.json.simple.JSONObject ret = new org.json.simple.JSONObject();
				ret.put("type", "candidate");
				ret.put("candidate", json_string);
				sendSignal(ret);
			} catch (JSONException e) {
			}
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
			Log.d(logTag, "pcob2 onRemoveStream");
		}

		@Override
		public void onRenegotiationNeeded() {
		}
	};

	String localSdp = null;

	/**
	 * One observer serves createAnswer, setLocalDescription and setRemoteDescription. Only
	 * onCreateSuccess acts: it installs the answer locally and sends it. The set callbacks and
	 * failures do nothing.
	 */
	SdpObserver sdpObserver = new SdpObserver() {
		public void onSetFailure(String error) {
		}

		public void onSetSuccess() {
		}

		public void onCreateSuccess(SessionDescription sessionDescription) {
			peerConnection.setLocalDescription(sdpObserver, sessionDescription);

			org.json.JSONObject json = new org.json.JSONObject();
			try {
				// The type is lowercased, e.g. ANSWER becomes "answer", the canonical form that
				// the sdp branch passes to fromCanonicalForm.
				json.put("type", sessionDescription.type.toString()
						.toLowerCase());
				json.put("sdp", sessionDescription.description);
				localSdp = json.toString();

				org.json.simple.JSONObject ret = new org.json.simple.JSONObject();
				ret.put("type", "sdp");
				ret.put("sdp", localSdp);
				sendSignal(ret);
			} catch (org.json.JSONException e) {
			}
		}

		public void onCreateFailure(String error) {
		}
	};

	/**
	 * Upper bound on queued frames; with the limit reached, onMessage either evicts or drops
	 * frames.
	 */
	final int maxQueueSize = 500;
	// Video frames received over the data channel, waiting for the local HTTP client.
	Queue<ByteBuffer> frameQueue = new LinkedList<ByteBuffer>();
	/**
	 * Both flags start in the idle state: streamStopped is true, so binary messages are ignored
	 * until a liveready reply clears it.
	 */
	Boolean httpClientConnected = false;
	Boolean streamStopped = true;

	Boolean channelOpen = false;
	/**
	 * Handles the data channel: on OPEN it resets and requests the channel list; binary messages
	 * are video bytes for frameQueue; text messages are JSON replies keyed by "cmd".
	 */
	DataChannel.Observer dataChannelObserver = new DataChannel.Observer() {
		public void onBufferedAmountChange(long previousAmount) {
		}

		public void onStateChange() {
			if (dataChannel.state() == DataChannel.State.OPEN) {
				// Stored channels are cleared before chlist is sent, so the list is rebuilt only
				// from the replies that follow.
				channelDb.clearChannels();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ChannelListAdapter) channelListView.getAdapter()).notifyDataSetChanged();
						Toast.makeText(getApplicationContext(),
								"Update service list...",
								Toast.LENGTH_LONG).show();
						updateOnlineUi(true);
					}
				});
				// channelOpen is set before sendMessage below, which refuses to send while it is
				// false.
				synchronized (channelOpen) {
					channelOpen = true;
				}
				org.json.simple.JSONObject ret = new org.json.simple.JSONObject();
				ret.put("cmd", "chlist");
				sendMessage(ret);
			} else if (dataChannel.state() == DataChannel.State.CLOSED) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateOnlineUi(false);
					}
				});
			}
		}

		public void onMessage(DataChannel.Buffer buffer) {
			if (buffer.binary) {
				// limit() is taken as the frame size; the bytes are copied into a fresh array
				// before queueing.
				int bytesCount = buffer.data.limit();
				if (streamStopped) {
					return;
				}
				synchronized (frameQueue) {
					if (frameQueue.size() < maxQueueSize) {
						byte[] array = new byte[bytesCount];
						buffer.data.get(array);
						ByteBuffer b = ByteBuffer.wrap(array, 0, array.length);
						frameQueue.offer(b);
						// clear() resets position to 0 and limit to the array length, the same as
						// right after wrap, so the stream thread reads the whole frame.
						b.clear();
					} else {
						// Queue full: drop the oldest frame only while no player is reading
						if (!httpClientConnected) {
							frameQueue.poll();
							byte[] array = new byte[bytesCount];
							buffer.data.get(array);
							ByteBuffer b = ByteBuffer.wrap(array, 0, array.length);
							frameQueue.offer(b);
							b.clear();
						}
					}
				}
				return;
			}

			byte[] bytes = new byte[buffer.data.limit()];
			buffer.data.get(bytes);
			String strMessage = new String(bytes);
			org.json.simple.parser.JSONParser parserGet = new org.json.simple.parser.JSONParser();
			org.json.simple.JSONObject obj;
			String cmd;
			try {
				obj = (org.json.simple.JSONObject) parserGet.parse(strMessage);
				cmd = obj.get("cmd").toString();
				if (cmd.equals("chlist")) {
					// json-simple yields integers as Long, so each value is unboxed and narrowed,
					// e.g. Long 12 becomes int 12.
					int count = (int) (long) (Long) (obj.get("count"));

					// A reply with a nonzero count carries one channel row to store; a reply with
					// count 0 triggers a list refresh in the order chosen by the checkbox.
					if (count != 0) {
						int chid = (int) (long) (Long) (obj.get("chid"));
						String name = obj.get("name").toString();
						int lcn = (int) (long) (Long) (obj.get("lcn"));

						channelDb.insertChannel(chid, name, lcn);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshChannelList(orderCheckBox.isChecked());
							}
						});
					}
				} else if (cmd.equals("liveready")) {
					// On success the order matters: streamStopped is cleared before the accept
					// task starts so acceptClient does not return early, and frames from a
					// previous stream are cleared before the player is launched. On failure the
					// user is told and the progress dialog is hidden.
					boolean stat = (Boolean) (obj.get("liveready"));
					if (stat) {
						if (serverAcceptTask != null) {
							serverAcceptTask.cancel(true);
						}
						streamStopped = false;
						serverAcceptTask = new ServerAcceptTask();
						serverAcceptTask.executeOnExecutor(acceptExecutor, "");
						if (videoLaunchTask != null) {
							videoLaunchTask.cancel(true);
							videoLaunchTask = null;
						}
						httpClientConnected = false;
						if (frameQueue != null) {
							synchronized (frameQueue) {
								frameQueue.clear();
							}
						}
						videoLaunchTask = new VideoLaunchTask();
						videoLaunchTask.executeOnExecutor(videoExecutor, "");
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Fail to load service. Retry later.",
										Toast.LENGTH_LONG).show();
								progressDialog.hide();
							}
						});
					}
				} else if (cmd.equals("standbyenter")) {
					// standbyState mirrors the box's replies; the standby button reads it to
					// decide between standbyenter and standbyquit.
					synchronized (standbyState) {
						standbyState = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								standbyButton.setText(getString(R.string.wakeup));
							}
						});
					}
				} else if (cmd.equals("standbyquit")) {
					synchronized (standbyState) {
						standbyState = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								standbyButton.setText(getString(R.string.standby));
							}
						});
					}
				} else if (cmd.equals("fail")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"REQUST FAILED",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	ServerAcceptTask serverAcceptTask = null;
	int streamPort = 0;
	Thread streamServerThread = null;
	VideoLaunchTask videoLaunchTask = null;
	Boolean standbyState = false;

	/**
	 * Touches views, so it must run on the main thread; callers running on other threads post it
	 * with runOnUiThread.
	 */
	private void updateOnlineUi(boolean online) {
		if (online) {
			statusText.setText(getString(R.string.online));
			authButton.setText(getString(R.string.disconnect));
			standbyButton.setVisibility(View.VISIBLE);
			rebootButton.setVisibility(View.VISIBLE);
			channelListView.setVisibility(View.VISIBLE);
			orderCheckBox.setVisibility(View.VISIBLE);
			findViewById(R.id.chlist_layout).setVisibility(View.VISIBLE);
		} else {
			statusText.setText(getString(R.string.offline));
			authButton.setText(getString(R.string.connect));
			standbyButton.setVisibility(View.GONE);
			rebootButton.setVisibility(View.GONE);
			channelListView.setVisibility(View.GONE);
			orderCheckBox.setVisibility(View.GONE);
			findViewById(R.id.chlist_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the object as a text (non-binary) buffer of its JSON. Returns true only when
	 * channelOpen is true and dataChannel is non-null. When the channel is closed, it shows a
	 * toast, switches the UI offline and returns false. The item click uses the result to decide
	 * whether to show the progress dialog.
	 */
	private boolean sendMessage(org.json.simple.JSONObject message) {
		boolean bSent = false;
		synchronized (channelOpen) {
			if (!channelOpen) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								getString(R.string.disconnected),
								Toast.LENGTH_LONG).show();
						updateOnlineUi(false);
					}
				});
			} else {
				if (dataChannel != null) {
					ByteBuffer b = ByteBuffer.wrap(message.toJSONString().getBytes());
					dataChannel.send(new DataChannel.Buffer(b, false));
					bSent = true;
				}
			}
		}
		return bSent;
	}

	/**
	 * Opens a WebSocket to the "server" preference on port 9090, using the RFC 6455 draft and a
	 * 10000 ms connect timeout. An info message triggers a login; sdp and candidate messages drive
	 * the PeerConnection. Errors only show a toast.
	 */
	private void connectSignaling() {
		URI signalingURI = null;
		try {
			signalingURI = new URI("wss://" + preferences.getString("server", "203.0.113.10") + ":" + "9090");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		signalingClient = new org.java_websocket.client.WebSocketClient(signalingURI, new org.java_websocket.drafts.Draft_6455(), null, 10000) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				Log.i(logTag, "onOpen :");
			}

			@Override
			public void onMessage(String message) {
				try {
					org.json.simple.JSONObject obj = (org.json.simple.JSONObject) jsonParser.parse(message);
					String type = obj.get("type").toString();
					// The reply is a bare login; sendSignal adds name and locale, and the toast
					// appears only if that send succeeded.
					if (type.equals("info")) {
						String ver = obj.get("ver").toString();
						org.json.simple.JSONObject ret = new org.json.simple.JSONObject();
						ret.put("type", "login");
						if (sendSignal(ret)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											getString(R.string.connecting),
											Toast.LENGTH_LONG).show();
								}
							});
						}

					} else if (type.equals("login")) {
						// Only a failed login is handled; on success nothing happens until the
						// remote offer arrives as an sdp message.
						boolean success = (Boolean) (obj.get("success"));
						if (!success) {
							final String msg = obj.get("msg").toString();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											msg,
											Toast.LENGTH_LONG).show();
									updateOnlineUi(false);
								}
							});
						}
					} else if (type.equals("loginstb")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										getString(R.string.stb_online),
										Toast.LENGTH_LONG).show();
							}
						});
					} else if (type.equals("leave")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										getString(R.string.offline),
										Toast.LENGTH_LONG).show();
								updateOnlineUi(false);
							}
						});
					} else if (type.equals("liveready")) {

					} else if (type.equals("sdp")) {
						// The sdp field holds JSON text that is parsed again for type and sdp. The
						// remote offer is set first, then the answer is created; it is sent from
						// sdpObserver.onCreateSuccess.
						String remoteSdp = obj.get("sdp").toString();
						org.json.JSONObject json = new org.json.JSONObject(remoteSdp);
						String strType = json.getString("type");
						String strSdp = json.getString("sdp");
						SessionDescription sdp = new SessionDescription(
								SessionDescription.Type.fromCanonicalForm(strType),
								strSdp);
						peerConnection.setRemoteDescription(sdpObserver, sdp);

						org.webrtc.MediaConstraints sdpMediaConstraints = new org.webrtc.MediaConstraints();
						peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
					} else if (type.equals("candidate")) {
						String remoteCandidate = obj.get("candidate").toString();
						org.json.JSONObject json = new org.json.JSONObject(remoteCandidate);
						// Mirrors the encoding in onIceCandidate; the constructor takes sdpMid,
						// then the line index, then the candidate string.
						IceCandidate candidate = new IceCandidate(json.getString("sdpMid"),
								json.getInt("sdpMLineIndex"), json.getString("candidate"));
						peerConnection.addIceCandidate(candidate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {

			}

			@Override
			public void onError(Exception exception) {
				Log.i(logTag, "onError :" + exception.getMessage());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								getString(R.string.wsfail),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		signalingClient.connect();
	}

	/**
	 * Both queries return four columns with _id first. The third column holds lcn when sorting by
	 * lcn and chid otherwise, so the adapter sees the same layout either way.
	 */
	private void refreshChannelList(boolean bOrderByLcn) {
		Cursor c;
		if (bOrderByLcn) {
			c = database.rawQuery("select _id,chid,lcn,name from chlist order by lcn asc", null);
			((ChannelListAdapter) channelListView.getAdapter()).changeCursor(c);

		} else {
			c = database.rawQuery("select _id,chid,chid,name from chlist order by chid asc", null);
			((ChannelListAdapter) channelListView.getAdapter()).changeCursor(c);
		}
	}

	/**
	 * Adds name and locale to every signal, e.g.
	 * {"type":"login","name":"AB121234_P","locale":"en"}. Returns false when there is no client,
	 * when the login name is empty (id or password unset), or when sending fails. On
	 * WebsocketNotConnectedException it closes and reconnects, but this message is not resent.
	 */
	private boolean sendSignal(org.json.simple.JSONObject signal) {
		try {
			if (signalingClient != null) {

				String name = buildLoginName();
				if (!name.equals("")) {
					signal.put("name", name);
					signal.put("locale", Locale.getDefault().getLanguage());
					signalingClient.send(signal.toJSONString());
					return true;
				}
			}
		} catch (WebsocketNotConnectedException e) {
			disconnectSignaling();
			connectSignaling();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private void disconnectSignaling() {
		if (signalingClient != null) {
			try {
				signalingClient.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the ICE list of four STUN servers and one TURN server with credentials, then creates
	 * the connection with peerObserver and empty constraints. The result replaces the
	 * peerConnection field.
	 */
	private void createPeerConnection() {
		List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

		iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
		iceServers.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302"));
		iceServers.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302"));
		iceServers.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302"));
		iceServers.add(new PeerConnection.IceServer("turn:" + "relay.example" + ":"
				+ "3478", "turnuser" + "@" + "relay.example", "TURN_PASSWORD"));

		org.webrtc.MediaConstraints constraints = new MediaConstraints();
		peerConnection = peerFactory.createPeerConnection(iceServers, constraints, peerObserver);
	}

	/**
	 * Sets streamStopped first, so the stream loop and a pending accept exit. It then interrupts
	 * the stream thread and waits up to 3 s for it. Before any stream has run, streamServerThread
	 * is null and the resulting exception is ignored. Afterwards the data channel and peer
	 * connection are closed and nulled, and queued frames are dropped.
	 */
	private void stopStream() {
		streamStopped = true;
		try {
			streamServerThread.interrupt();
			streamServerThread.join(3000);
		} catch (Exception e) {
		}

		if (serverAcceptTask != null) {
			serverAcceptTask.cancel(true);
		}

		if (dataChannel != null) {
			dataChannel.close();
			dataChannel.unregisterObserver();
			dataChannel = null;
		}
		if (peerConnection != null) {
			peerConnection.close();
			peerConnection = null;
		}
		if (frameQueue != null) {
			frameQueue.clear();
		}
	}
	
	/**
	 * Empty unless both the saved id and password are set; e.g. id "AB12" and password "1234" give
	 * "AB121234_P".
	 */
	String buildLoginName() {
		String id = preferences.getString("id", "");
		String password = preferences.getString("password", "");
		String name = "";
		if (!id.equals("") && !password.equals("")) {
			name = id + password + "_" + "P";
		}
		return name;
	}

	/**
	 * Code 0 is the return from VideoActivity: the box is sent chstop and the local stream is torn
	 * down, while the peer connection stays up. Code 1 is the return from ScannerActivity: a
	 * "code" extra such as "AB12|1234" fills the id and password fields. Any other number of parts
	 * is ignored, and nothing is saved until the connect button is pressed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			{
				org.json.simple.JSONObject ret = new org.json.simple.JSONObject();
				ret.put("cmd", "chstop");
				sendMessage(ret);
				streamStopped = true;
				try {
					streamServerThread.interrupt();
					streamServerThread.join(3000);
				} catch (Exception e) {
				}
				if (serverAcceptTask != null) {
					serverAcceptTask.cancel(true);
				}
			}
			break;

		case 1:
			if (resultCode == Activity.RESULT_OK) {
				String contents = data.getExtras().getString("code");
				// The pipe is put in a character class because a bare | is alternation in a regex.
				String[] code = contents.split("[|]");
				if (code.length == 2) {
					idEditText.setText(code[0]);
					passwordEditText.setText(code[1]);
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Log.i(logTag, "onCreate()");

		preferences = getSharedPreferences("options", MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		idEditText = findViewById(R.id.etId);
		passwordEditText = findViewById(R.id.etPassword);
		idEditText.setText(preferences.getString("id", ""));
		passwordEditText.setText(preferences.getString("password", ""));

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgressStyle(android.R.attr.progressBarStyleSmall);

		channelDb = new ChannelDatabase(this);
		channelDb.open();
		database = channelDb.getDatabase();

		statusText = findViewById(R.id.status);
		channelListView = findViewById(R.id.chlist);
		// The initial cursor uses the same chid-ordered query as refreshChannelList(false).
		channelListView.setAdapter(new ChannelListAdapter(this, database.rawQuery("select _id,chid,chid,name from chlist order by chid asc", null)));
		channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				TextView textView = view.findViewById(R.id.idReal);
				String idString = textView.getText().toString();

				// The chid is read from the row's idReal view and sent with chstart; the progress
				// dialog is later hidden by VideoLaunchTask or by a failed liveready.
				int id = Integer.parseInt(idString);
				org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
				obj.put("cmd", "chstart");
				obj.put("chid", id);
				if (sendMessage(obj)) {
					progressDialog.show();
				}
			}
		});
		
		acceptExecutor = 
				new ThreadPoolExecutor(1, 1, 10,
						TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
						new ThreadFactory() {
							public Thread newThread(Runnable runnable) {
								Thread thread = new Thread(runnable);
								thread.setPriority(Thread.MAX_PRIORITY);
								
								return thread;
							}
						});

		videoExecutor = 
				new ThreadPoolExecutor(1, 1, 10,
						TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
						new ThreadFactory() {
							public Thread newThread(Runnable runnable) {
								Thread thread = new Thread(runnable);
								thread.setPriority(Thread.NORM_PRIORITY);
								
								return thread;
							}
						});

		
		// Android globals are initialised before the factory is constructed.
		if (!PeerConnectionFactory.initializeAndroidGlobals(getApplicationContext(), true, false, false)) {

		}
		peerFactory = new PeerConnectionFactory();

		authButton = findViewById(R.id.btnAuth);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.connecting),
						Toast.LENGTH_LONG).show();
				
				// The id is uppercased and stripped to hex characters, e.g. "ab-12z" becomes
				// "AB12"; the password keeps only digits. Both are committed before buildLoginName
				// reads them back from preferences.
				String id = idEditText.getText().toString();
				id = id.toUpperCase();
				id = id.replaceAll("[^ABCDEF0-9]", "");
				idEditText.setText(id);
				preferencesEditor.putString("id", id);

				String password = passwordEditText.getText().toString();
				password = password.replaceAll("[^0-9]", "");
				passwordEditText.setText(password);
				preferencesEditor.putString("password", password);
				preferencesEditor.commit();

				// stopStream closes the old peer connection and channel before a fresh connection
				// is created; the login then goes out with the new name.
				stopStream();
				createPeerConnection();
				org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
				obj.put("type", "login");
				obj.put("name", buildLoginName());
				sendSignal(obj);
				statusText.setText(getString(R.string.connecting));
			}
		});

		channelButton = findViewById(R.id.btnChannel);
		channelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
				obj.put("cmd", "chlist");
				// Rows are cleared before chlist is sent, so the replies repopulate an empty
				// table.
				channelDb.clearChannels();
				sendMessage(obj);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ChannelListAdapter) channelListView.getAdapter()).notifyDataSetChanged();
					}
				});
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								getString(R.string.update_service_list),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		standbyButton = findViewById(R.id.btnStandby);
		standbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
				// The command follows the last state the box reported; standbyState itself changes
				// only when the reply arrives.
				synchronized (standbyState) {
					if(!standbyState)
						obj.put("cmd", "standbyenter");
					else
						obj.put("cmd", "standbyquit");
				}
				sendMessage(obj);
			}
		});

		rebootButton = findViewById(R.id.btnReboot);
		rebootButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
				obj.put("cmd", "reboot");
				sendMessage(obj);
				
				// The toast is shown even when sendMessage returned false.
				Toast.makeText(getApplicationContext(),
						getString(R.string.rebooting),
						Toast.LENGTH_LONG).show();
			}
		});

		orderCheckBox = findViewById(R.id.chOrder);
		// Each toggle re-queries the table, ordering by lcn when checked and by chid otherwise.
		orderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshChannelList(isChecked);
			}
		});
		
		qrButton = findViewById(R.id.qr);
		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
				// Request code 1 routes the scan result to the second case of onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		connectSignaling();
		createPeerConnection();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed, streaming and the peer connection are torn down, the socket is
		// closed, and the database is closed last.
		progressDialog.dismiss();
		stopStream();
		disconnectSignaling();

		channelDb.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
