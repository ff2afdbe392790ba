/*
 * Holds seven string fields describing a client log event and renders them as one comma-separated
 * line. The line is prefixed with the time at which toString runs, to the millisecond. The fields
 * are public and mutable, so each rendering shows whatever they hold at call time.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LogEntry {
	public String appId;
	public String userId;
	public String deviceId;
	public String clientIp;
	public String extra1;
	public String extra2;
	public String extra3;

	public LogEntry(String appId, String userId, String deviceId, String clientIp, String extra1, String extra2, String extra3) {
		this.appId = appId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.clientIp = clientIp;
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.extra3 = extra3;
	}

	@Override
	public final String toString() {
		// The pattern produces 17 digits: year, month, day, hour, minute, second and millisecond.
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		StringBuffer sb = new StringBuffer();
		// timestamp first, then the comma-separated fields; the last three are cut to 20 characters
		sb.append(df.format(Calendar.getInstance().getTime()))
			.append("," + appId)
			.append("," + userId)
			.append("," + deviceId)
			.append("," + clientIp)
				.append(","+((!TextUtil.isEmpty(extra1) && extra1.length() >=20)?extra1.substring(0, 20):extra1))
				.append(","+((!TextUtil.isEmpty(extra2) && extra2.length() >=20)?extra2.substring(0, 20):extra2))
				.append(","+((!TextUtil.isEmpty(extra3) && extra3.length() >=20)?extra3.substring(0, 20):extra3));
		
		return sb.toString();
	}
}
