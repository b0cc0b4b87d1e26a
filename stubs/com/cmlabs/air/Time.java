/*
 * Stand-in for the whiteboard client library's time stamp, written for this project from
 * NewJFrame's calls: the moment it was made.
 */
package com.cmlabs.air;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class Time {
	private final LocalTime moment = LocalTime.now();

	/** The moment as readable text, such as 23:14:09.512. */
	public String printTime() {
		return moment.format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
	}
}
