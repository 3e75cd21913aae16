package com.salesforce.crm.udas;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UdasDateTime {
	private static final DateFormat DATE_TIME = 
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * DateTime format used by the UDAS protocol.
	 * @param d date to format
	 * @return the formatted date/time
	 */
	public static String formatDateTime(Date d) {
		synchronized (DATE_TIME) {
			return DATE_TIME.format(d);
		}
	}
}
