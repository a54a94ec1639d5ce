/*
 * Converts a SQL-DATETIME value between a Java millisecond instant and two four-byte integers: a
 * day count from a base instant 70 years before the epoch, then a count of ticks since that day's
 * midnight at 300 ticks per second. encode writes the id byte, the day field and then the tick
 * field. decode reads no id byte, only the two fields in that order. Both directions work through
 * one Calendar per thread, in the default time zone, and each helper resets it with setTime before
 * reading fields.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Token implementation for SQL-DATETIME.
 * </p>
 */
public class SQLDateTime implements IToken<Long> {
	private final String key = "SQL-DATETIME";
	private final String hexId = "12";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);
	/**
	 * Calendar is mutable and not thread-safe, so each thread gets its own instance instead of
	 * sharing one across decode and encode calls.
	 */
	private ThreadLocal<Calendar> cal = new ThreadLocal<Calendar>() {
		public Calendar initialValue() {
			return Calendar.getInstance();
		}
	};
	/**
	 * One tick is about 3.33 ms; 300 ticks per second gives 18000 per minute and 1080000 per hour.
	 */
	private final double SQLTicksPerMillisecond = 0.3;
	private final int SQLTicksPerSecond = 300;
	private final int SQLTicksPerMinute = SQLTicksPerSecond * 60;
	private final int SQLTicksPerHour = SQLTicksPerMinute * 60;

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		byte[] buffer = new byte[4];
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		int numberOfDays = new BigInteger(buffer).intValue();
		// DataInputStream does not buffer, so the first wrapper consumed only four bytes and a
		// fresh wrapper reads the next four into the same array.
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		int totalTimeTicks = new BigInteger(buffer).intValue();
		Date d = createTime(numberOfDays, totalTimeTicks);
		writer.writeDate(d.getTime());
	}

	@Override
	public void encode(OutputStream out, Long date, IEncodingContext encodingContext) throws IOException {
		Date d = new Date(date.longValue());
		byte[] buffer = createDateTicksBytes(d);
		buffer = BinXmlUtil.reverse(buffer);
		out.write(byteId);
		out.write(buffer);

		buffer = createTimeTicksBytes(d);
		buffer = BinXmlUtil.reverse(buffer);
		out.write(buffer);
	}

	private byte[] createTimeTicksBytes(Date d) {
		return intToByteArray(totalTimeTick(d));
	}

	private byte[] createDateTicksBytes(Date d) {
		Calendar localCalendar = cal.get();
		//SQL DateTime is the number of days since 1900
		localCalendar.setTime(new Date(0)); // epoch
		localCalendar.add(Calendar.YEAR, -70); //this will give 0 minus 70 years = 1900s
		Date century = localCalendar.getTime();
		return intToByteArray(daysBetween(century, d));
	}

	@Override
	public int getIntId() {
		return intId;
	}

	@Override
	public byte getByteId() {
		return byteId;
	}

	public Object key() {
		return key;
	}

	private static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
		 * Method used to get the number of days between two date
		 */
	public static int daysBetween(Date startDate, Date endDate) {
		// Integer division truncates toward zero, so a partial day counts as none, and an end
		// before the start gives a negative count.
		return (int) ((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000));
	}

	/**
	 * Number of ticks since the beginning of that day
	 */
	private int totalTimeTick(Date d) {
		Calendar localCalendar = cal.get();
		localCalendar.setTime(d);
		// Milliseconds round to the nearest tick: 2 ms gives floor(0.6 + 0.5) = 1 tick, while 1 ms
		// gives floor(0.8) = 0.
		int ticksForMilliseconds = (int) Math.floor((localCalendar.get(Calendar.MILLISECOND) * SQLTicksPerMillisecond
				+ 0.5));
		// Example: 01:02:03.500 gives 1 * 1080000 + 2 * 18000 + 3 * 300 + 150 = 1117050 ticks.
		int totalTimeTicks = localCalendar.get(Calendar.HOUR_OF_DAY) * SQLTicksPerHour
				+ localCalendar.get(Calendar.MINUTE) * SQLTicksPerMinute + localCalendar.get(Calendar.SECOND)
				* SQLTicksPerSecond + ticksForMilliseconds;
		return totalTimeTicks;
	}

	private int getHours(int totalTimeTicks) {
		return totalTimeTicks / (SQLTicksPerHour);
	}

	private int getMinutes(int totalTimeTicks) {
		return (totalTimeTicks - SQLTicksPerHour * getHours(totalTimeTicks)) / (SQLTicksPerMinute);
	}

	private int getSeconds(int totalTimeTicks) {
		return (totalTimeTicks - SQLTicksPerHour * getHours(totalTimeTicks) - SQLTicksPerMinute
				* getMinutes(totalTimeTicks))
				/ SQLTicksPerSecond;
	}

	private int getMillis(int totalTimeTicks) {
		int ticksForMilliSeconds = totalTimeTicks - SQLTicksPerHour * getHours(totalTimeTicks) - SQLTicksPerMinute
				* getMinutes(totalTimeTicks) - SQLTicksPerSecond * getSeconds(totalTimeTicks);
		// Leftover ticks convert back with truncation: 1 tick gives (int)(1 / 0.3) = 3 ms, so 2 ms
		// encoded decodes as 3 ms.
		return (int) (ticksForMilliSeconds / SQLTicksPerMillisecond);
	}

	private Date createTime(int numberOfDays, int totalTimeTicks) {
		// Decode example: 1117050 ticks gives 1 hour, 37050 left gives 2 minutes, 1050 left gives
		// 3 seconds, and the final 150 ticks give 500 ms.
		int hour = getHours(totalTimeTicks);
		int minute = getMinutes(totalTimeTicks);
		int second = getSeconds(totalTimeTicks);
		int millisecond = getMillis(totalTimeTicks);

		Calendar localCalendar = cal.get();
		// The day count is applied from the instant 70 years before the epoch, mirroring the base
		// used in createDateTicksBytes.
		localCalendar.setTime(new Date(0)); // epoch
		localCalendar.add(Calendar.YEAR, -70); //this will give 0 minus 70 years = 1900s
		// The day count is added as whole 24-hour spans of milliseconds; the clock fields set
		// below then overwrite the time of day of that date in the default time zone.
		long time = localCalendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(numberOfDays);
		localCalendar.setTime(new Date(time));
		localCalendar.set(Calendar.HOUR_OF_DAY, hour);
		localCalendar.set(Calendar.MINUTE, minute);
		localCalendar.set(Calendar.SECOND, second);
		localCalendar.set(Calendar.MILLISECOND, millisecond);
		return localCalendar.getTime();
	}
}
