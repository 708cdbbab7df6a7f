/*
 * Mirrors selected DSR changes (schedules, doors, authorizations, users, access groups, OTP
 * settings) into an MSF bridge over REST, and turns bridge audit and event trails back into DSR
 * log events. Each public entry point first reads the enable flag that setUp writes into the log
 * service config, then checks whether the affected doors count as MSF locks via hasMSFLock, and
 * only then calls requestMSFBridge. requestMSFBridge calls validateAuth before every request, and
 * validateAuth fills the shared token, expiry, system id and site id through authenticate. Beans
 * are looked up from the Spring context on each call, so setApplicationContext must run before any
 * method is used.
 */
package com.garleno.shared.msf.helper;

import com.assaabloy.shared.dsr.chaosrouter.callback.CallbackSenderHandler;
import com.assaabloy.shared.dsr.chaosrouter.log.LogServiceInterface;
import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.exception.UnrecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.garleno.shared.msf.utils.AesUtil;
import com.garleno.shared.msf.utils.MsfUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mortbay.util.ajax.JSON;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Provides MSF related changes in other classes of DSR so that existing
 * methods/functionalities are not changed, but an option to enable MSF is
 * provided.
 *
 */
public class MsfHelper implements ApplicationContextAware {

	private static final Logger logger = LogManager.getLogger(MsfHelper.class);

	/**
	 * Config key under which setUp stores the MSF switch; every check reads it back with
	 * Boolean.valueOf, so only the text "true" (any case) enables MSF and a missing value counts
	 * as disabled.
	 */
	public static final String DSR_MSF_ENABLE_FLAG = "enable.for.msf";

	/**
	 * Set by Spring through setApplicationContext before the PostConstruct callback runs, so setUp
	 * and every later bean lookup can rely on it.
	 */
	private ApplicationContext context;

	private static final String LOG_SERVICE = "logService";
	private static final String ACCESS_CONTROL_REPO = "accessControllerRepository";
	/**
	 * Used both as the page-size query parameter and as the stop test in fetchTrail, so changing
	 * it changes both together.
	 */
	private static final int TRAIL_PAGE_SIZE = 30;

	/**
	 * Bearer token shared by all bridge requests; it stays null until the first authenticate
	 * succeeds, which is what makes validateAuth log in on first use.
	 */
	private String accessToken = null;

	/**
	 * Taken from the first entry of the authentication response and placed in every bridge URL
	 * path.
	 */
	private String systemId = null;

	/**
	 * Taken from the first site of the first system in the authentication response.
	 */
	private String siteId = null;

	/**
	 * Clock time after which validateAuth re-authenticates; authenticate sets it one minute before
	 * the reported time to live runs out.
	 */
	private Calendar tokenExpiry = null;

	/**
	 * This method will set the MSF flag while the DSR system is coming up
	 */
	@PostConstruct
	public void setUp() {
		// Writes MsfUtils.MSF_ENABLED_FLAG as the switch at startup, so every later flag check
		// follows that value unless something else changes the property.
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		logService.setConfigProperty(DSR_MSF_ENABLE_FLAG, MsfUtils.MSF_ENABLED_FLAG);
	}

	/**
	 * Method is used to check if schedule has MSF door and if it is then
	 * create/update/delete occurrence entity in MSF
	 *
	 * @param internalSchedule
	 *            DSR Schedule
	 * @param httpMethod
	 *            Http Method
	 */
	public void checkAndProcessMSFSchedule(Schedule internalSchedule, HttpMethod httpMethod) {
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG))) {
			AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO,
					AccessControllerRepository.class);
			// A schedule reaches MSF only when at least one authorization that uses it has an MSF
			// door and the ACCESS type, as tested next.
			List<Authorization> authorizations = repository.getAuthorizationsForSchedule(internalSchedule);
			// IF authorization -> doors contains msf id or group id
			// contains msf then only create an occurrence
			if (authorizations.stream().anyMatch(authorization -> hasMSFLock(authorization.getDoors())
					&& (authorization.getAuthorizationTypes().contains(AuthorizationType.ACCESS)))) {
				processMSFSchedule(internalSchedule, httpMethod);
			}
		}
	}

	/**
	 * Method is used to create/update occurrence entity in MSF
	 *
	 * @param authorization
	 *            DSR Authorization
	 * @param httpMethod
	 *            Http Method
	 */
	public void checkAndProcessMSFSchedule(Authorization authorization, HttpMethod httpMethod) {
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG))) {
			if (hasMSFLock(authorization.getDoors())
					&& (authorization.getAuthorizationTypes().contains(AuthorizationType.ACCESS))) {
				AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO,
						AccessControllerRepository.class);
				// The schedule is read again by id from the repository, so the request body is the
				// stored schedule, not the reference held by the authorization.
				Schedule schedule = repository.getScheduleById(authorization.getSchedule().getId());
				processMSFSchedule(schedule, httpMethod);
			}
		}
	}

	private void processMSFSchedule(Schedule internalSchedule, HttpMethod httpMethod) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Input Schedule from DSR : {} ", internalSchedule);
			}
			// The same schedule/ path serves create, update and delete; the bridge tells them
			// apart by the HTTP method passed through.
			requestMSFBridge("schedule/", internalSchedule, httpMethod, new ParameterizedTypeReference<String>() {
			});
		} catch (RestClientException exception) {
			// Only transport-level RestClientExceptions reach this handler; a rejected status
			// leaves requestMSFBridge as a plain RuntimeException and passes through without this
			// log line.
			logger.error("Error while creating Schedule in MSF against DSR Id : {} ", internalSchedule.getId(),
					exception);
			throw exception;
		}
	}

	/**
	 * Returns true on the first door that counts as MSF, so an empty set gives false; "dummyDoor"
	 * (any case) and ids ending in "-DSRGroup" count without a door lookup, and every other id is
	 * loaded and its door type compared with a fixed MSF door type.
	 */
	private boolean hasMSFLock(Set<String> doors) {
		DoorEventInterface doorEventInterface = context.getBean("doorEventInterface", DoorEventInterface.class);
		DoorType msfDoorType = new DoorType("1CB99048-10EB-409C-MSF-OFFLINE", "Msf_Offline", "Msf Offline");
		for (String doorId : doors) {
			if ("dummyDoor".equalsIgnoreCase(doorId) || doorId.endsWith("-DSRGroup")) {
				return true;
			} else {
				// Each remaining id costs one findDoorById call, and the result is used without a
				// null check, so the id must name an existing door.
				Door doorObj = doorEventInterface.findDoorById(doorId);
				if (msfDoorType.equals(doorObj.getDoorType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Method is used to check if the door is an MSF door and if it is then
	 * create/update/delete Access Area entity in MSF
	 *
	 * @param door
	 *            the door
	 * @param httpMethod
	 *            the http method
	 */
	public void checkAndProcessMSFAcessArea(Door door, HttpMethod httpMethod) {
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		// Unlike the authorization paths, a door qualifies through its own isMsfOffline flag, not
		// through hasMSFLock.
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG)) && door.isMsfOffline()) {
			try {
				requestMSFBridge("access-area/", door, httpMethod, new ParameterizedTypeReference<String>() {
				});
			} catch (RestClientException exception) {
				logger.error("Error while creating Access Area in MSF against DSR Id : {} ", door.getId(), exception);
				throw exception;
			}
		}
	}

	/**
	 * Method is used to create/update/delete a Access Profile in MSF if it has
	 * MSF door
	 *
	 * @param authorization
	 *            Authorization
	 * @param httpMethod
	 *            Http Method
	 */
	public void checkAndProcessMSFAccessProfile(Authorization authorization, HttpMethod httpMethod) {
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		// All three conditions must hold, and they are evaluated in order, so the door lookups in
		// hasMSFLock only run when MSF is enabled.
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG))
				&& hasMSFLock(authorization.getDoors())
				&& (authorization.getAuthorizationTypes().contains(AuthorizationType.ACCESS))) {
			try {
				requestMSFBridge("access-profile/", authorization, httpMethod,
						new ParameterizedTypeReference<String>() {
						});
			} catch (RestClientException exception) {
				logger.error("Error while creating Access Profile in MSF against DSR Id : {}", authorization.getId(),
						exception);
				throw exception;
			}
		}
	}

	/**
	 * Method is used to create/update/delete Visitor or Credential in MSF
	 *
	 * @param authorization
	 *            Authorization
	 * @param userIds
	 *            User Id
	 * @param httpMethod
	 *            Http Method
	 * @param removeUsersAuthorizationCall
	 *            the remove users authorization call
	 */
	public void checkAndAddMSFVisitor(Authorization authorization, List<String> userIds, HttpMethod httpMethod,
			boolean removeUsersAuthorizationCall) {
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG))
				&& hasMSFLock(authorization.getDoors())) {
			// Only ACCESS authorizations create visitors and credentials; LIMITED_USE goes to OTP
			// generation and BLOCKLIST_USER to blocklisting, and any other type does nothing.
			if (authorization.getAuthorizationTypes().contains(AuthorizationType.ACCESS)) {
				User user = null;
				for (String userId : userIds) {
					AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO,
							AccessControllerRepository.class);
					// The user is read again for each id and sent both inside the visitor body and
					// on its own as the credential body.
					user = repository.getUserById(userId);
					Map<String, Object> userRequestBody = new HashMap<String, Object>();
					userRequestBody.put("authorizationId", authorization.getId());
					// The same visitor/ call carries whether the users are being added to or
					// removed from the authorization, so the bridge can change the visitor instead
					// of replacing it.
					if (removeUsersAuthorizationCall) {
						userRequestBody.put("modifyUserAuthType", "REMOVE");
					} else {
						userRequestBody.put("modifyUserAuthType", "ADD");
					}
					userRequestBody.put("user", user);
					try {
						// For DELETE, a hand-in POST is sent for the user and the loop moves to
						// the next user, so no visitor call is made for that user.
						if (HttpMethod.DELETE.equals(httpMethod)) {
							requestMSFBridge("credential//hand-in", user, HttpMethod.POST,
									new ParameterizedTypeReference<String>() {
									});
							continue;
						}
						requestMSFBridge("visitor/", userRequestBody, httpMethod,
								new ParameterizedTypeReference<String>() {
								});
						// For POST the visitor is created first and then a credential; for any
						// other method (such as PUT) only the visitor call is made.
						if (HttpMethod.POST.equals(httpMethod)) {
							requestMSFBridge("credential/", user, httpMethod, new ParameterizedTypeReference<String>() {
							});

						}
					} catch (RestClientException exception) {
						logger.error("Error while creating Visitor/Credential in MSF against DSR Id for user {} ",
								user.getId(), exception);
						throw exception;
					}
				}
			} else if (authorization.getAuthorizationTypes().contains(AuthorizationType.LIMITED_USE)
					&& !CollectionUtils.isEmpty(userIds)) {
				checkAndProcessMSFOTP(authorization);
			} else if (authorization.getAuthorizationTypes().contains(AuthorizationType.BLOCKLIST_USER)) {
				// authorization.getUsers() is passed as the carrier card numbers, and userIds are
				// the users whose cards get blocklisted.
				checkAndProcessMSFBlocklist(authorization.getUsers(), userIds);
			}
		}

	}

	/**
	 * Method is used to generate an OTP in MSF for each door of the
	 * authorization and send it to DSR as an event.
	 *
	 * @param authorization
	 *            Authorization
	 */
	public void checkAndProcessMSFOTP(Authorization authorization) {
		// No enable-flag check is made here; callers such as checkAndAddMSFVisitor make it before
		// calling in.
		CallbackSenderHandler callbackHandler = context.getBean("callbackSenderHandler", CallbackSenderHandler.class);
		for (String doorId : authorization.getDoors()) {
			AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO,
					AccessControllerRepository.class);
			Door door = repository.getAccessPointById(doorId);
			// One OTP request is sent per door of the authorization, and one DSR event is sent per
			// door.
			String responseString = requestMSFBridge("otp/", door, HttpMethod.POST,
					new ParameterizedTypeReference<String>() {
					}).getBody();
			// The response is parsed as a JSON object keyed by door description; the entry for
			// this door must exist and hold an "otpPin", or the next lines fail with a
			// NullPointerException.
			Map<String, Map<String, String>> otpDoorMap = (Map<String, Map<String, String>>) JSON.parse(responseString);
			LogOrigin logOrigin = LogOrigin.accessPointOrigin(doorId);
			LogEntryBuilder logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL,
					LogCode.ACCESS_GRANTED_ONE_TIME_USER, logOrigin, new Date());
			// The PIN becomes the primary credential of an ACCESS_GRANTED_ONE_TIME_USER entry, and
			// the whole map for the door is added as readable text under msfOtp.
			logEntryBuilder.addStringData("primaryCredential",
					otpDoorMap.get(door.getDoorAttributes().get(AccessPointAttribute.DESCRIPTION)).get("otpPin"));
			logEntryBuilder.addStringData("msfOtp",
					"OTP Generated: "
							+ otpDoorMap.get(door.getDoorAttributes().get(AccessPointAttribute.DESCRIPTION)).toString());
			LogEntry logEntry = logEntryBuilder.getLogEntry();

			callbackHandler.sendEvent(new DsrEventMessage(logEntry));
		}
	}

	/**
	 * Method is used add carriers and its associated blocklisted cards to MSF
	 * blocklist
	 *
	 * @param carrierCardNumberList
	 *            Carrier card numbers
	 * @param userIdsToBlocklist
	 *            User Id to be added to blocklist
	 */
	public void checkAndProcessMSFBlocklist(Set<String> carrierCardNumberList, List<String> userIdsToBlocklist) {
		// Collects one card number per user, for all users, before any blocklist job is sent, so
		// every job carries the full list.
		List<String> cardNumbers = new ArrayList<>();
		User user = null;
		for (String userId : userIdsToBlocklist) {
			AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO,
					AccessControllerRepository.class);
			user = repository.getUserById(userId);
			// we are taking just the very first credential of user
			cardNumbers.add(user.getCredentialByOrdinal(Integer.valueOf(1)).getCredentialValueAsString());
			// Each user is revoked as soon as their card is collected, so a failure partway leaves
			// earlier users revoked and sends no blocklist jobs at all.
			requestMSFBridge("revoke/", user, HttpMethod.POST, new ParameterizedTypeReference<String>() {
			});
		}

		// One blocklist job per carrier card, each with the same card list; for example 2 carriers
		// and 3 users give 3 revoke calls followed by 2 jobs of 3 cards each. An empty carrier set
		// sends only the revocations.
		for (String carrierCardNumber : carrierCardNumberList) {
			Map<String, Object> blocklistJobMap = new HashMap<String, Object>();
			AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO,
					AccessControllerRepository.class);
			blocklistJobMap.put("carrierCardNumber", carrierCardNumber);
			blocklistJobMap.put("cardsToBlocklist", cardNumbers);
			requestMSFBridge("blocklist-job/", blocklistJobMap, HttpMethod.POST,
					new ParameterizedTypeReference<String>() {
					});
		}
	}

	/**
	 * Method is used to create an Access Group in MSF.
	 *
	 * @param accessPointIds
	 *            the access point ids
	 * @param groupName
	 *            Access Group name
	 */
	public void checkAndProcessMSFAccessGroup(List<String> accessPointIds, String groupName) {
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG))) {
			Map<String, Object> groupMap = new HashMap<String, Object>();
			// Keeps only ids that hasMSFLock accepts on their own, so dummy and "-DSRGroup" ids
			// pass without a lookup; the group is still posted when nothing is left.
			accessPointIds = accessPointIds.stream().filter(e -> hasMSFLock(Collections.singleton(e)))
					.collect(Collectors.toList());
			groupMap.put("accessAreaIds", accessPointIds);
			groupMap.put("name", groupName);
			String body = requestMSFBridge("access-group/", groupMap, HttpMethod.POST,
					new ParameterizedTypeReference<String>() {
					}).getBody();
		}
	}

	/**
	 * Method is used to activate an 'OTP' enabled Access Point and to trigger
	 * automatic OTP revalidation
	 *
	 * @param otpConfigMap
	 *            otp config map
	 * @param httpMethod
	 *            Http Method
	 * @return otp configuration map
	 */
	public Map<String, Object> processOTPConfiguration(Map<String, Object> otpConfigMap, HttpMethod httpMethod) {
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG))) {
			// The enable-otp response replaces the input map, and it is that response, not the
			// caller's map, that is sent to otp-revalidation.
			otpConfigMap = requestMSFBridge("enable-otp", otpConfigMap, httpMethod,
					new ParameterizedTypeReference<Map>() {
					}).getBody();
			// The revalidation answer is merged into the enable-otp answer, so on a key clash the
			// revalidation value wins.
			otpConfigMap.putAll(requestMSFBridge("otp-revalidation", otpConfigMap, httpMethod,
					new ParameterizedTypeReference<Map>() {
					}).getBody());
		}
		// With MSF disabled, the caller's map is returned unchanged and no request is made.
		return otpConfigMap;
	}

	/**
	 * method to get list of access trails.
	 *
	 * @param trailType
	 *            trail type used as url part
	 * @param startDate
	 *            start date
	 * @param endDate
	 *            end date
	 */
	private List fetchTrail(String trailType, String startDate, String endDate) {
		// Stays null when MSF is disabled, which callers use to skip all processing; when enabled
		// the result is at least an empty list.
		List<Map<String, String>> resultList = null;
		LogServiceInterface logService = context.getBean(LOG_SERVICE, LogServiceInterface.class);
		if (Boolean.valueOf(logService.getConfigProperty(DSR_MSF_ENABLE_FLAG))) {
			// Serializes whole trail downloads on this helper, so two concurrent fetches cannot
			// interleave their pages.
			synchronized (this) {
				resultList = new ArrayList<>();
				int pageNumber = 1;
				List<Map<String, String>> page;
				do {
					// Pages are numbered from 1 and sorted newest first; the search-string
					// parameter is sent with no value.
					String trailQuery = trailType + "?end-date=" + endDate + "&page-number=" + pageNumber
							+ "&page-size=" + TRAIL_PAGE_SIZE
							+ "&search-string&sort-by=timestamp&sort-order=DESC&start-date=" + startDate;
					Map trailMap = requestMSFBridge(trailQuery, null, HttpMethod.GET,
							new ParameterizedTypeReference<Map>() {
							}).getBody();
					System.out.println(trailQuery);
					// A response without "results" ends paging, and a null trailMap here would
					// throw.
					page = (List<Map<String, String>>) trailMap.get("results");
					if (page != null) {
						resultList.addAll(page);
					}
					pageNumber++;
				} while (page != null && page.size() == TRAIL_PAGE_SIZE);
			}
		}
		return resultList;
	}

	/**
	 * Method for processing the audit trail.
	 *
	 * @param startDate
	 *            start date
	 * @param endDate
	 *            end date
	 */
	public void fetchAuditTrail(String startDate, String endDate) {
		List<Map<String, String>> resultList = fetchTrail("audit-trail", startDate, endDate);
		if (resultList != null) {
			for (Map<String, String> result : resultList) {
				LogOrigin logOrigin = LogOrigin.accessPointOrigin(result.get("sourceId"));
				// Audit timestamps must match "yyyy-MM-dd HH:mm"; on a parse error only a log line
				// is written and the entry is built with a null date.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = null;
				try {
					date = formatter.parse(result.get("timestamp"));
				} catch (ParseException e) {
					logger.error("Error while parsing the date in trail : {}", result.get("timestamp"), e);
				}
				LogEntryBuilder logEntryBuilder = null;

				// TODO : below lines give descriptions any error changes from
				// MSF side
				// might not be identified, need to find a way to check error
				// codes
				if (result.get("accessDecision").equalsIgnoreCase("Granted: Default unlock time")) {
					logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL, LogCode.ACCESS_GRANTED, logOrigin, date);
				} else if (result.get("accessDecision").startsWith("Denied")) {
					logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL, LogCode.ACCESS_DENIED, logOrigin, date);
				} else if (result.get("accessDecision").equalsIgnoreCase("Granted")) {
					AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO,
							AccessControllerRepository.class);
					String serialNumber = repository.getAccessPointById(result.get("sourceId")).getSerialNumber();
					// A serial number such as "MTA123-123456789" matches and gives a plain grant;
					// any other serial number is reported as a one-time-user grant with the
					// trail's credential number as primary credential.
					if (serialNumber.matches("(MT|NT)[A-Z][0-9]{3}-[0-9]{9}")) {
						logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL, LogCode.ACCESS_GRANTED, logOrigin,
								date);
					} else {
						logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL, LogCode.ACCESS_GRANTED_ONE_TIME_USER,
								logOrigin, date);
						logEntryBuilder.addStringData("primaryCredential", result.get("credentialNumber"));
						logEntryBuilder.addStringData("msfOtp", "Access Granted (OTP Used)");
					}
				}

				if (logEntryBuilder == null) {
					logger.error("Unknown access decision in trail : {}", result.get("accessDecision"));
					continue;
				}
				// Every known decision also records the trail's credential number under msfCred
				// before the event is sent.
				logEntryBuilder.addStringData("msfCred", result.get("credentialNumber"));
				LogEntry logEntry = logEntryBuilder.getLogEntry();
				CallbackSenderHandler callbackHandler = context.getBean("callbackSenderHandler",
						CallbackSenderHandler.class);
				callbackHandler.sendEvent(new DsrEventMessage(logEntry));
			}
		}
	}

	/**
	 * Method for processing the event trail.
	 *
	 * @param startDate
	 *            start date
	 * @param endDate
	 *            end date
	 */
	public void fetchEventTrail(String startDate, String endDate) {
		AccessControllerRepository repository = context.getBean(ACCESS_CONTROL_REPO, AccessControllerRepository.class);
		CallbackSenderHandler callbackHandler = context.getBean("callbackSenderHandler",
				CallbackSenderHandler.class);
		// Both beans are fetched once before the loop, because the lambdas below send one event
		// per access point.
		List<Map<String, String>> resultList = fetchTrail("event-trail", startDate, endDate);
		if (resultList != null) {
			for (Map<String, String> result : resultList) {
				// Event timestamps use the ISO form with milliseconds and a literal Z, for example
				// "2020-01-02T03:04:05.678Z"; a parse failure leaves the date null.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Date date = null;
				try {
					date = formatter.parse(result.get("timestamp"));
				} catch (ParseException e) {
					logger.error("Error while parsing the date in trail : {} ", result.get("timestamp"), e);
				}
				// date is assigned inside the try, so it is not effectively final; this copy lets
				// the lambdas below capture it.
				Date timestamp = date;
				LogOrigin logOrigin = null;
				if (result.get("action").startsWith("access_area")) {
					logOrigin = LogOrigin.accessPointOrigin(result.get("sourceId"));
				} else if (result.get("action").startsWith("access_profile")) {
					// An access_profile action fans out into one ACCESS_GRANTED event per access
					// point of the authorization whose id is the trail's sourceId, with the action
					// text stored under msfOtp.
					repository.getAuthorizationById(result.get("sourceId")).getAccessPoints().forEach(ap -> {
						LogEntryBuilder logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL, LogCode.ACCESS_GRANTED,
								LogOrigin.accessPointOrigin(ap.getId()), timestamp);
						logEntryBuilder.addStringData("msfOtp", result.get("action"));
						LogEntry logEntry = logEntryBuilder.getLogEntry();
						callbackHandler.sendEvent(new DsrEventMessage(logEntry));
					});
				} else if (result.get("action").startsWith("visitor")) {
					// A visitor action treats sourceId as a user id and sends one event per access
					// point of every authorization that user holds; actions matching no prefix
					// send nothing.
					repository.getAuthorizationsForUser(repository.getUserById(result.get("sourceId")))
							.forEach(auth -> {
								auth.getAccessPoints().forEach(ap -> {
									LogEntryBuilder logEntryBuilder = new LogEntryBuilder(LogFamily.GENERAL,
											LogCode.ACCESS_GRANTED, LogOrigin.accessPointOrigin(ap.getId()),
											timestamp);
									logEntryBuilder.addStringData("msfOtp", result.get("action"));
									LogEntry logEntry = logEntryBuilder.getLogEntry();
									callbackHandler.sendEvent(new DsrEventMessage(logEntry));
								});
							});
				}
			}
		}
	}

	/**
	 * Check dsr msf bridge status.
	 *
	 * @return response map
	 */
	public Map<String, String> checkDsrMsfBridgeStatus() {
		HashMap<String, String> msfBridgeStatusMap = new HashMap<String, String>();
		String message = "";
		String status = "";
		ResponseEntity<String> responseEntity;
		try {
			responseEntity = requestMSFBridge("check-connection", null, HttpMethod.GET,
					new ParameterizedTypeReference<String>() {
					});
		} catch (RuntimeException e) {
			// requestMSFBridge throws on an error status (its message holds the bridge's answer) or
			// when no bridge answers: both are reported below as a failed check
			responseEntity = new ResponseEntity<String>(e.getMessage(), HttpStatus.BAD_GATEWAY);
		}

		// Any status other than 200 is a failure, including statuses that requestMSFBridge itself
		// accepts such as 201 or 204.
		if (!HttpStatus.OK.equals(responseEntity.getStatusCode())) {
			// A null body arises when the caught exception had no message; both that case and any
			// body without "Authentication Failed" give the same advice.
			if (responseEntity.getBody() == null) {
				message += "Please verify that the MSF system is actively running or contact support";
			} else if (responseEntity.getBody().contains("Authentication Failed")) {
				message += "Please verify the MSF account authentication information";
			} else {
				message += "Please verify that the MSF system is actively running or contact support";
			}
			logger.error(message);
			status = "ERROR";
		} else {
			status = "SUCCESS";
		}
		// On success message stays empty, so callers always get both keys.
		msfBridgeStatusMap.put("status", status);
		msfBridgeStatusMap.put("message", message);
		return msfBridgeStatusMap;
	}

	private <T> ResponseEntity<T> requestMSFBridge(String urlPlaceholder, Object object, HttpMethod httpMethod,
			ParameterizedTypeReference<T> responseType) {
		// Runs first so that the token, systemId and siteId used to build the URL and header are
		// set and not expired.
		validateAuth();
		RestTemplate restTemplate = new RestTemplate();
		// With hasError always false RestTemplate never throws for an HTTP status, so the status
		// check below is the only place where a rejected request is detected; connection failures
		// still throw RestClientException.
		restTemplate.setErrorHandler(new ResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) throws IOException {
				return false;
			}

			@Override
			public void handleError(ClientHttpResponse response) throws IOException {
			}
		});
		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.AUTHORIZATION, "bearer " + accessToken);
		try {
			// For example "schedule/" becomes the base URL followed by /system/, the system id,
			// /site/, the site id and /schedule/; fetchTrail passes its query string through the
			// same parameter.
			ResponseEntity<T> response = restTemplate.exchange(
					MsfUtils.MSF_BRIDGE_BASE_URL + "/system/" + systemId + "/site/" + siteId + "/" + urlPlaceholder,
					httpMethod, new HttpEntity<Object>(object, headers), responseType);
			if (!Arrays.asList(HttpStatus.OK, HttpStatus.CREATED, HttpStatus.NO_CONTENT, HttpStatus.ACCEPTED)
					.contains(response.getStatusCode())) {
				// Keeps the body text after its first colon, so "error: bad input" becomes " bad
				// input"; with no colon indexOf gives -1 and the whole text is kept.
				throw new RuntimeException("Request failed: " + response.getBody().toString().substring(
						response.getBody().toString().indexOf(":") + 1));
			} else {
				// Any of 200, 201, 202 or 204 counts as success and the whole response is returned
				// to the caller.
				logger.info("Entity created in MSF with Accentra Id: " + response.getBody());
				return response;
			}
		} catch (RestClientException e) {
			logger.error(
					httpMethod + " request failed for " + urlPlaceholder + " with msg: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Retrieves the Accentra credentials
	 *
	 * @return credMap
	 */
	public Map<String, String> getAccentraCredentials() {
		// Returns the current username together with the same passphrase literal that
		// saveAccentraCredentials uses for decryption.
		Map<String, String> creds = new HashMap<String, String>();
		creds.put("username", MsfUtils.USERNAME);
		creds.put("passPhrase", "<AES-PASSPHRASE>");
		return creds;
	}

	/**
	 * Stores the Accentra credentials.
	 *
	 * @param creds
	 *            username and password
	 */
	public void saveAccentraCredentials(Map<String, String> creds) {
		// The incoming password must be Base64 text that decodes to exactly three parts joined by
		// "::"; any other count ends in the exception at the bottom.
		String decodedCredStr = new String(Base64.getDecoder().decode(creds.get("password")));
		String[] decodedPasswordArr = decodedCredStr.split("::");
		if (decodedPasswordArr.length == 3) {
			// The three parts are passed to AesUtil.decrypt in the order second, first,
			// passphrase, third.
			String decryptedPassword = AesUtil.decrypt(decodedPasswordArr[1], decodedPasswordArr[0], "<AES-PASSPHRASE>",
					decodedPasswordArr[2]);
			creds.put("password", decryptedPassword);

			// Authentication with the new credentials runs before anything is stored, so rejected
			// credentials throw here and leave MsfUtils and the file unchanged; on success the
			// shared token, system and site are already replaced.
			authenticate(creds);

			MsfUtils.USERNAME = creds.get("username");
			MsfUtils.PASSWORD = creds.get("password");
			// The properties file in DSR_HOME is read in full, the username and password lines are
			// replaced, all other lines are kept, and the whole text is written back.
			try (BufferedReader reader = new BufferedReader(
					new FileReader(System.getenv("DSR_HOME") + File.separator + "msf.properties"))) {
				String line = null;
				StringBuilder fileText = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("msf.bridge.username=")) {
						line = "msf.bridge.username=" + MsfUtils.USERNAME;
					} else if (line.startsWith("msf.bridge.password")) {
						line = "msf.bridge.password=" + MsfUtils.PASSWORD;
					}
					fileText.append(line).append(System.lineSeparator());
				}
				FileOutputStream fos = new FileOutputStream(
						new File(System.getenv("DSR_HOME") + File.separator + "msf.properties"));
				fos.write(fileText.toString().getBytes());
				fos.close();

			} catch (IOException e) {
				logger.error(e.getMessage());
				// A read or write failure after successful authentication leaves the new values in
				// MsfUtils and in memory but not in the file.
				throw new UnrecoverableDsrRuntimeException(e.getMessage());
			}
		} else {
			throw new UnrecoverableDsrRuntimeException("Credential decryption failed on server!");
		}

	}

	/**
	 * Authenticates again when there is no token yet or the token has expired.
	 */
	private void validateAuth() {
		// Re-authenticates when no token exists yet or the current time is past tokenExpiry, using
		// the credentials held in MsfUtils.
		Calendar calendar = new GregorianCalendar();
		if (accessToken == null || calendar.after(tokenExpiry)) {
			Map<String, String> credentials = new HashMap<>();
			credentials.put("username", MsfUtils.USERNAME);
			credentials.put("password", MsfUtils.PASSWORD);
			authenticate(credentials);
		}
	}

	/**
	 * Authenticates against the MSF bridge and stores the token, its expiry and
	 * the system and site ids.
	 */
	@SuppressWarnings("rawtypes")
	private void authenticate(Map<String, String> credentials) {
		// Output streaming is turned off, so the request body is buffered before sending.
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setOutputStreaming(false);
		RestTemplate restTemplate = new RestTemplate(requestFactory);
		// As in requestMSFBridge, no status raises an exception here, so the status code is
		// checked by hand below.
		restTemplate.setErrorHandler(new ResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) throws IOException {
				return false;
			}

			@Override
			public void handleError(ClientHttpResponse response) throws IOException {
			}
		});
		ResponseEntity<HashMap> response = restTemplate.exchange(MsfUtils.MSF_BRIDGE_BASE_URL + "/authenticate",
				HttpMethod.POST, new HttpEntity<Object>(credentials), HashMap.class);
		// The response must hold authToken with accessToken and timeToLive, and a non-empty
		// systemSiteMapList whose first entry has a non-empty sites list; a missing part throws.
		if (HttpStatus.OK.value() == response.getStatusCode().value()) {
			accessToken = (String) ((HashMap) ((HashMap) response.getBody()).get("authToken")).get("accessToken");
			tokenExpiry = new GregorianCalendar();
			// Characters 2 and 3 of timeToLive are read as minutes and one is taken off, so a
			// value such as "PT30M" gives an expiry 29 minutes from now.
			tokenExpiry.add(Calendar.MINUTE,
					Integer.parseInt(((String) ((HashMap) ((HashMap) response.getBody()).get("authToken"))
							.get("timeToLive")).substring(2, 4)) - 1);
			// Only the first system and its first site are used; every other entry in the list is
			// ignored.
			systemId = (String) ((Map) ((List) ((HashMap) response.getBody()).get("systemSiteMapList")).get(0))
					.get("systemId");
			siteId = (String) ((Map) ((List) ((Map) ((List) ((HashMap) response.getBody()).get("systemSiteMapList"))
					.get(0)).get("sites")).get(0)).get("siteId");
		} else {
			// A rejected login throws RestClientException with the body text after its first
			// colon, which reaches callers of requestMSFBridge before any request is sent.
			throw new RestClientException(((HashMap) response.getBody()).toString()
					.substring(((HashMap) response.getBody()).toString().indexOf(":") + 1));
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext context) {
		// Spring calls this before setUp, so the context is ready for the first bean lookup.
		this.context = context;
	}

}
