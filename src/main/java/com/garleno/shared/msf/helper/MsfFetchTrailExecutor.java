/*
 * Starts and stops a single-threaded periodic audit-trail fetch, gated by a config flag read from
 * the logService bean. Spring must inject the context before startFetchingTrails is called, and
 * stopFetchingTrails acts only once a scheduler exists.
 */
package com.garleno.shared.msf.helper;

import com.assaabloy.shared.dsr.chaosrouter.log.LogServiceInterface;
import com.garleno.shared.msf.utils.MsfUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MsfFetchTrailExecutor implements ApplicationContextAware {

	private ApplicationContext context;

	private ScheduledExecutorService service;

	private static final Logger LOGGER = LogManager.getLogger(MsfFetchTrailExecutor.class);

	public void startFetchingTrails() {
		LogServiceInterface logService = (LogServiceInterface) context.getBean("logService", LogServiceInterface.class);
		// Boolean.valueOf gives false for null or any text other than true (ignoring case), so an
		// absent property leaves polling off.
		if (Boolean.valueOf(logService.getConfigProperty("enable.for.msf"))) {
			LOGGER.info("Starting msf trails...");
			long pollTimeInMinutes = Long.parseLong(MsfUtils.MSF_TRAIL_POLL_INTERVAL);
			long delayInMinutes = Long.parseLong(MsfUtils.MSF_TRAIL_DELAY);

			service = Executors.newScheduledThreadPool(1);
			// An initial delay of 0 runs the first fetch at once, then a run starts every
			// pollTimeInMinutes minutes, one at a time on the single thread.
			service.scheduleAtFixedRate(
					new MsfFetchTrailTask("audit-trail", pollTimeInMinutes, delayInMinutes, context), 0, pollTimeInMinutes,
					TimeUnit.MINUTES);
		}
	}

	public void stopFetchingTrails() {
		if (service != null && !service.isShutdown()) {
			LOGGER.info("Stopping msf trails...");
			// shutdown lets a run in progress finish but starts no further runs.
			service.shutdown();
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		context = ctx;
	}
}
