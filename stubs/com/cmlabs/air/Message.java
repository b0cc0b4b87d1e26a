/*
 * Stand-in for the whiteboard client library's message, written for this project from
 * NewJFrame's calls: a sender, a receiver, a type and a content.
 */
package com.cmlabs.air;

public class Message {
	final String from;
	final String to;
	final String type;
	public String content;

	public Message(String from, String to, String type) {
		this.from = from;
		this.to = to;
		this.type = type;
	}
}
