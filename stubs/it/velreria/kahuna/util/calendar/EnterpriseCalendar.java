/*
 * Stand-in for the maker's library it.velreria.kahuna (not available): only the members that s4fs calls.
 */
package it.velreria.kahuna.util.calendar;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EnterpriseCalendar {

	private Calendar calendar;

	public EnterpriseCalendar(Calendar calendar) {
		this.calendar = (Calendar) calendar.clone();
	}

	public static EnterpriseCalendar now() {
		return new EnterpriseCalendar(Calendar.getInstance());
	}

	public static EnterpriseCalendar newInstance(Calendar calendar) {
		return new EnterpriseCalendar(calendar);
	}

	public void add(int field, int amount) {
		calendar.add(field, amount);
	}

	public Timestamp getTimestamp() {
		return new Timestamp(calendar.getTimeInMillis());
	}

	public String formatISO8601withTimezone() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/**
	 * @param field Calendar.MILLISECOND, SECOND, MINUTE, HOUR_OF_DAY or DATE
	 * @return this time less the other one, in whole units of field
	 */
	public long difference(EnterpriseCalendar other, int field) {
		long millis = calendar.getTimeInMillis() - other.calendar.getTimeInMillis();
		switch (field) {
		case Calendar.SECOND:
			return millis / 1000L;
		case Calendar.MINUTE:
			return millis / 60000L;
		case Calendar.HOUR_OF_DAY:
			return millis / 3600000L;
		case Calendar.DATE:
			return millis / 86400000L;
		default:
			return millis;
		}
	}
}
