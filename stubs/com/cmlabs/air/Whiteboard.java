/*
 * Stand-in for the whiteboard server, written for this project: it listens on loopback, on the
 * port given as its argument (10000 when none is given), serves each plug that connects, in the
 * wire format that JavaAIRPlug describes, and prints each step. It takes a posted message only
 * when its type is one that the module's registration names.
 */
package com.cmlabs.air;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Whiteboard {
	private static final Pattern POST_TYPE = Pattern.compile("<post\\b[^>]*\\btype=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10000;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Whiteboard stand-in listening on port " + port);
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				public void run() {
					serve(socket);
				}
			}).start();
		}
	}

	private static void serve(Socket socket) {
		String module = "unnamed module";
		Set<String> types = new HashSet<String>();
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				String[] f = readRequest(in);
				boolean granted = true;
				if (f[0].equals("MODULE")) {
					module = f[1];
					System.out.println("Module " + module + " connected");
				} else if (f[0].equals("OPEN")) {
					System.out.println(module + " opened a two-way connection to " + f[1]);
				} else if (f[0].equals("REGISTER")) {
					Matcher m = POST_TYPE.matcher(f[1]);
					while (m.find()) {
						types.add(m.group(1));
						System.out.println(module + " registered type " + m.group(1));
					}
				} else if (f[0].equals("POST")) {
					granted = types.contains(f[3]);
					System.out.println((granted ? "Posted" : "Refused, type not registered:")
							+ " from " + f[1] + " to " + f[2] + " type " + f[3] + "\n" + f[4]);
				}
				out.writeBoolean(granted);
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			System.out.println(module + ": " + e);
		}
		System.out.println("Module " + module + " left");
	}

	private static String[] readRequest(DataInputStream in) throws IOException {
		String[] fields = new String[in.readInt()];
		for (int i = 0; i < fields.length; i++) {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			fields[i] = new String(bytes, StandardCharsets.UTF_8);
		}
		return fields;
	}
}
