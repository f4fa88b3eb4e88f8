/*
 * Holds epoch seconds plus nanoseconds, printed either as raw seconds or as local date and time.
 */
package ex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Timestamp {

	public int seconds = 0;
	public int nanoseconds = 0;
	public Calendar calendar = null;
	
	public Timestamp(int seconds, int nanoseconds) {
		this.seconds = seconds;
		this.nanoseconds = nanoseconds;
		calendar = new GregorianCalendar();
		// The calendar keeps only whole seconds in the default time zone, and nanoseconds are
		// printed separately.
		calendar.setTimeInMillis((long)seconds * 1000);
	}
	
	public Timestamp(double seconds, double nanoseconds) {
		// The second argument is a fraction of a second: (12.0, 0.5) gives 12 s and 500000000 ns,
		// printed as 12.500000000.
		this((int)seconds, (int)(nanoseconds * 1e9));
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d.%09d", this.seconds, this.nanoseconds);
	}

	public String localTime() {
		return String.format(
			Locale.US, "%04d/%02d/%02d %02d:%02d:%02d.%09d",
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND),
			this.nanoseconds
		);
	}
	
}
