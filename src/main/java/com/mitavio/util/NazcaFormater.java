package com.mitavio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class NazcaFormater {

	private NazcaFormater() {
	}

	/**
	 * Parses "yyyy-MM-dd"; text that is not such a date gives null.
	 */
	public static Date parseMilitaryDate(String date) {
		try {
			// A new format per call, since SimpleDateFormat is not thread-safe; lenient parsing
			// rolls 2020-13-01 into 2021-01-01.
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException ex) {
			return null;
		}
	}

	/**
	 * Formats as "yyyyMMdd", the form of the birth date in an ID card number.
	 */
	public static String getMilitaryDateString(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}
}
