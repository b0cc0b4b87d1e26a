/*
 * Stand-in for the whiteboard's client library, written for this project from NewJFrame's calls.
 * It talks to the whiteboard server stand-in (Whiteboard, beside it) over TCP. A request is a
 * count of fields, then each field as its UTF-8 byte length and its bytes; the answer is one
 * boolean: true when the server granted or took it.
 */
package com.cmlabs.air;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class JavaAIRPlug {
	private final String name;
	private final String host;
	private final int port;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public JavaAIRPlug(String name, String host, int port) {
		this.name = name;
		this.host = host;
		this.port = port;
	}

	/** Opens the connection and names the module to the server; false when nothing answers. */
	public boolean init() {
		try {
			socket = new Socket(host, port);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			return false;
		}
		return request("MODULE", name);
	}

	public boolean openTwoWayConnectionTo(String whiteboard) {
		return request("OPEN", whiteboard);
	}

	public boolean sendRegistration(String xml) {
		return request("REGISTER", xml);
	}

	/** False when the server refused the message or the connection is gone. */
	public boolean postOutputMessage(Message m) {
		return request("POST", m.from, m.to, m.type, m.content);
	}

	/** Closes the connection; the server sees the module leave. */
	public void destroy() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private boolean request(String... fields) {
		try {
			out.writeInt(fields.length);
			for (String field : fields) {
				byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			out.flush();
			return in.readBoolean();
		} catch (IOException e) {
			return false;
		}
	}
}
