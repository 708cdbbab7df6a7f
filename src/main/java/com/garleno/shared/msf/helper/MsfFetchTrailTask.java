/*
 * A Runnable that asks the msfHelper bean for trail records over a sliding window of minutes. It
 * keeps the window start as state between runs, so runs in a row cover ranges that follow on from
 * each other.
 */
package com.garleno.shared.msf.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class MsfFetchTrailTask implements Runnable {

	private ApplicationContext context;

	private String trailType;

	private String startDate;

	private long delayInMinutes;

	private static Logger logger = LogManager.getLogger(MsfFetchTrailTask.class);

	public MsfFetchTrailTask() {
		super();
	}

	public MsfFetchTrailTask(String trailType, long pollTimeInMinutes, long delayInMinutes, ApplicationContext context) {
		super();
		this.trailType = trailType;
		this.context = context;
		this.delayInMinutes = delayInMinutes;

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		// The first window starts pollTime plus delay minutes back, so poll 2 and delay 2 at
		// creation time 10:00 give 09:56.
		calendar.add(Calendar.MINUTE, (int) (0 - pollTimeInMinutes - delayInMinutes));
		this.startDate = sdf.format(calendar.getTime());
	}

	@Override
	public void run() {
		String endDate = null;
		try {
			System.out.println("Trail Type: " + trailType);

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
			// The window end lags now by delayInMinutes, so delay 2 at 10:00 gives 09:58, and the
			// pattern drops seconds.
			calendar.add(Calendar.MINUTE, (int) (0 - delayInMinutes));
			Date endDateObj = calendar.getTime();
			endDate = sdf.format(endDateObj);

			if ("event-trail".equalsIgnoreCase(this.trailType)) {
				// fetch event trails
				context.getBean("msfHelper", MsfHelper.class).fetchEventTrail(this.startDate, endDate);
			} else if ("audit-trail".equalsIgnoreCase(this.trailType)) {
				// fetch audit trails
				context.getBean("msfHelper", MsfHelper.class).fetchAuditTrail(this.startDate, endDate);
			}

			// Increment the start date by +1 minute than the end date fetched
			calendar.setTime(endDateObj);
			// The next start is one minute after this end (09:59 after 09:58), so no minute is
			// fetched twice. If the fetch throws, this step is skipped and startDate keeps its old
			// value for the next run.
			calendar.add(Calendar.MINUTE, 1);

			this.startDate = sdf.format(calendar.getTime());
		} catch (Exception e) {
			logger.error("Error while fetching trail for endDate=" + endDate + " & startDate=" + startDate, e);
		}
	}
}
