/*
 * Declares the provisioning service operations. They add, modify and remove users, cardholders,
 * schedules, authorizations, access point modes, day exceptions, groups and periods. They also
 * cover access point reinitialization, serial number and enhanced-mode handling, and bulk import
 * from files and lists. The MSF, OTP and credential pass-throughs found on ProvisioningRepository
 * appear here too. Many change operations carry a UUID request or message id; the removeAll
 * methods take none, and bulkAddAuthorization takes a long message id instead. No method here
 * returns a CalculatedDelta.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import com.assaabloy.shared.dsr.chaosrouter.response.OrphanedEntities;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportType;
import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.model.internal.ConfigItemType;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.ImportedAuthorization;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;

import org.springframework.http.HttpMethod;

public interface ProvisioningServiceInterface {
	/**
	 * Same signature as the ProvisioningRepository method of this name.
	 */
	public Map<String, Object> processOTPConfiguration(Map<String, Object> dsrOTPRequest, HttpMethod httpmethod);
	public void clearAccessPointData(String accessPointId);

    void addUser(User user);

	public void addCardholder(Cardholder card);

	public void modifyCardholder(Cardholder card);

	public void removeCardholder(Cardholder card);

	public void removeUser(String userId);

	void modifyUser(User user, UUID requestId);

	public void addSchedule(Schedule schedule);

	public void modifySchedule(Schedule schedule, UUID requestId);

	public void removeScheduleById(String scheduleId);

	void addAuthorization(Authorization authorization, UUID requestId);

	void modifyAuthorization(Authorization authorization, UUID requestId);

	public void removeAuthorizationById(String authorizationId, UUID requestId);

	void clearAll(UUID requestId);

	/**
	 * Returns void here, while the repository method of the same name returns the list of door
	 * ids.
	 */
	public void removeAllProvisioningAndLookupAllDoors();

	/**
	 * Takes the reinitFirst and updatePanKeys flags with the request id; reInitializeAccessPoint
	 * shares updatePanKeys, and reInitializeAccessPointForDirtyBit adds resetDirtyBit.
	 */
	void reloadAccessPointProvisioningData(String panId, boolean reinitFirst, UUID requestId, boolean updatePanKeys);

	void addAccessPointMode(AccessPointMode accessPointMode, UUID requestId);

	void removeAccessPointMode(String accessPointModeId, UUID requestId);

	void modifyAccessPointMode(AccessPointMode accessPointMode, UUID requestId);

	void reInitializeAccessPoint(String panId, UUID requestId, boolean updatePanKeys);

	/**
	 * These four take List parameters and authorization ids where the repository takes
	 * Authorization objects and, for access points, a Set; removeAccessPointsFromAuthorization is
	 * the exception and takes the Authorization itself.
	 */
	void addUsersToAuthorization(List<String> userIds, String authorizationId, UUID requestId);

	void removeUsersFromAuthorization(String authorizationId, UUID requestId, List<String> usersToBeRemoved);

	void addAccessPointsToAuthorization(List<String> newAccessPointIds, String authorizationId, UUID requestId);

	void removeAccessPointsFromAuthorization(Authorization authorization, List<String> authessPointIds,
			UUID requestId);

	void addDayException(DayException dayException);

	void modifyDayException(DayException dayException, UUID requestId);

	void removeDayException(String dayExceptionId);

	void addDayExceptionGroup(DayExceptionGroup dayExceptionGroup);

	void modifyDayExceptionGroup(DayExceptionGroup dayExceptionGroup, UUID requestId);

	void removeDayExceptionGroup(String dayExceptionGroupId);

	void addDayPeriod(DayPeriod dayPeriod);

	void modifyDayPeriod(DayPeriod dayPeriod, UUID requestId);

	void removeDayPeriod(String dayPeriodId);

	void removeUserCascading(String userId, UUID requestId);

	/**
	 * Returns a list of strings, while deleteAllOrphanEntities returns a list of OrphanedEntities;
	 * both take a UUID named messageId rather than requestId.
	 */
	List<String> removeAllAuthorizationsFromAccessPoint(String accessPointId, UUID messageId);

	List<OrphanedEntities> deleteAllOrphanEntities(UUID messageId);

	void reInitializeConfirmedLockConfigurations(String accessPointId, List<String> lockIds, boolean sendUserAuth,
			List<Integer> days, ConfigItemType itemType);

	void updateOneTimeAuthUseCount(String authId, String userId);

	void changeSerialNumber(Door door, String serialNumber, List<BoardSerialNumberBitStatus> bitStatus);

	void addToEnhancedModeQueue(boolean isEligibleById, List<String> eligibleIds, boolean resetQueue);

	boolean modifySerialNumber(ModifySerialNumberDto modifySerialNumberDto);

	void updateEnhanceModeStatus(BoardSerialNumber boardSerialNumber);

	void clearBoardSerialNumberData(String accessPointId);

	void bulkAddUser(List<User> userList);

	void bulkAddDayPeriod(List<DayPeriod> daysList);

	void bulkAddDayException(List<DayException> dayException);

	void bulkAddDayExceptionGroup(List<DayExceptionGroup> dayExceptionGroup);

	void bulkAddSchedule(List<Schedule> scheduleList);

	/**
	 * Unlike the other bulk adds, which take a plain list, this one takes a map of
	 * ImportedAuthorization keyed by string, a separate set of strings and a primitive long
	 * message id.
	 */
	void bulkAddAuthorization(Map<String, ImportedAuthorization> authorizationMap, Set<String> authorizationList, long messageId);

	/**
	 * @return true if file has been uploaded without any error
	 */
	boolean uploadBulkProvisioningDataFile(DataHandler bulkDataHandler, BulkImportType type);

	boolean moveBulkFile(BulkImportType bulkImportType, boolean isSuccess, boolean isItemToDateFolder,
			long dateTimestamp, boolean keepOriginalFile, String originalFileName);

	void removeAllAccessPoint();

	void removeAllSchedule();

	void removeAllUser();

	void removeAllDayPeriod();

	void removeAllDayException();

	void removeAllDayExceptionGroup();

	void removeAllAuthorization();

	void loadBulkProvisioningData(List<ImportedAuthorization> authorizationList, Set<String> accessPointsAsList, Map<String, UserDto> usersList,
			Map<String, ScheduleDto> scheduleList);

	void processBulkProvisioningDataFile(BulkImportStatus bulkImportStatus, BulkImportType type);

	BulkImportStatus updateBulkImportStatus(BulkImportStatus bulkImportStatus, boolean stateChange, boolean failed);

	/**
	 * Answered per BulkImportType, so one import type can report in progress while another does
	 * not.
	 */
	boolean isBulkImportAlreadyInProgress(BulkImportType type);

	void removingPreviousFailedFiles(File[] olderFiles);

	void reInitializeAccessPointForDirtyBit(String accessPointId, UUID messageId, boolean updatePanKeys, boolean resetDirtyBit);

	/**
	 * This method and the three below match the repository declarations of the same names
	 * parameter for parameter.
	 */
	void regulateMSFAuditTrails(boolean flag);
	
	public Map<String,String> getAccentraCredentials();
	
	public void saveAccentraCredentials(Map<String, String> accentraCredentials);

	public Map<String, String> checkDsrMsfBridgeStatus();

	void forceSynchAccessPointOnOTA(String accessPointId);

}
