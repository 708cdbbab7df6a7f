/*
 * Turns the reader section of a lock profile into prox descriptor table records and queues them to
 * access points as over-the-air commands. upgradeAccessPointProxData finds the named profile and,
 * for each access point, reads its firmware version and internal serial number.
 * translateReaderInfo splits the profile's descriptor string into string-array rows and edits PIV,
 * BLE and Mifare rows in place. getProxDescriptorTableRecord then builds one record per usable row
 * with a card-type-specific builder, and the parser turns those records into byte tables that are
 * stored and sent. The row arrays are shared mutable state: later steps read the values that
 * earlier steps wrote, so the order of calls matters. The sender, profile service and door event
 * interface must be injected through the setters before any upgrade runs.
 */
package com.assaabloy.shared.dsr.chaosrouter.reader.profile.config;

import static com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.DescriptorItemId.*;

import com.assaabloy.shared.dsr.chaosrouter.lct.profile.LctProfileService;
import com.assaabloy.shared.dsr.chaosrouter.transaction.SetTransactionDataHandler;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.model.dto.ReaderProfileDto;
import com.assaabloy.shared.dsr.model.external.common.Descriptor;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.AuthenticationAlgorithm;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.AuthenticationMode;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.CardDataTypes;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.CardDataTypesWithPacs;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.CardType;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.DiversificationAlgorithm;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.PivPacCardDataType;
import com.assaabloy.shared.dsr.model.external.common.DescriptorTranslator;
import com.assaabloy.shared.dsr.model.external.common.FirmwareVersion;
import com.assaabloy.shared.dsr.model.external.common.LockVersionType;
import com.assaabloy.shared.dsr.model.external.common.MaskShiftCalculator;
import com.assaabloy.shared.dsr.model.external.common.ProxReaderAuthenticationAlgorithm;
import com.assaabloy.shared.dsr.model.external.common.ReaderFwDescriptor;
import com.assaabloy.shared.dsr.model.external.configuration.Profile;
import com.assaabloy.shared.dsr.model.external.configuration.Reader;
import com.assaabloy.shared.dsr.model.external.configuration.ReaderFwType;
import com.assaabloy.shared.dsr.model.external.configuration.ReaderSettings;
import com.assaabloy.shared.dsr.model.external.configuration.ReaderType;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.readerconfig.AccessPointProxDescriptorDetails;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.SargentProxDescriptorParser;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardDataType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCommunicationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderDiversificationAlgorithm;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableRecord;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ReaderProfileConfigurationServiceImpl class translates the LCT profiles
 * into reader prox descriptor tables and sends them to the access points.
 */

public class ReaderProfileConfigurationServiceImpl implements ReaderProfileConfigurationInterface {

  private static final Logger LOGGER = LogManager.getLogger(ReaderProfileConfigurationServiceImpl.class);
  /**
   * Named loggers send messages to their own log categories instead of this class's logger; the
   * reader logger marks the start of the profile conversion.
   */
  private static final Logger READERLOGGER = LogManager.getLogger("readerLogger");
  private static final Logger RADIOLOGGER = LogManager.getLogger("radioLogger");

  /**
   * Injected through its setter and null until then; getLockProfiles reads profiles through it on
   * every call.
   */
  private LctProfileService lctProfileService;
  /**
   * Injected dependency used to look up doors, store the converted prox table and check each
   * access point's command queue after a send.
   */
  private DoorEventInterface doorEventInterface;
  /**
   * Injected dependency used by both sendAndUpdateAccessPointStatus overloads to dispatch
   * commands.
   */
  private SetTransactionDataHandler sender;
  /**
   * Written into descriptor fields to blank them, and compared with the PIV DESFire field to
   * decide the NIST flag.
   */
  private static final String ZERO_C = "0";
  /**
   * Force-sentinel value given to iClass, LF, BLE and SEOS records on firmware that has the
   * sentinel correction; older firmware gets 1 plus an allowable list instead.
   */
  private static final Byte FORCESENTINEL = 0x02;
  /**
   * Extra sentinel value set on LF records and on some BLE records when the firmware qualifies.
   */
  private static final Byte S37BITADDSENTINEL = 0x02;
  /**
   * Show-indicator value written into Mifare Plus records and into the PIV record built as Mifare
   * Plus S/X.
   */
  private static final int SHOW_INDICATOR_FOR_MIFARE_PLUS = 0x01;

  /**
   * Must be called before any send; both sendAndUpdateAccessPointStatus overloads dereference the
   * sender.
   */
  public void setSender(SetTransactionDataHandler sender) {
    this.sender = sender;
  }

  /**
   * Initiates lctProfileService property.
   */
  public void setLctProfileService(LctProfileService lctProfileService) {
    // Must be set before getLockProfiles or upgradeAccessPointProxData is called.
    this.lctProfileService = lctProfileService;
  }

  /**
   * Must be set before an upgrade, which uses it to fetch doors, store tables and verify queues.
   */
  public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
    this.doorEventInterface = doorEventInterface;
  }

  /**
   * This method returns the LockProfiles from the LCT profile configuration.
   *
   * @return {@link}List of LockProfiles
   */
  @Override
  public List<Profile> getLockProfiles() {
    // Each call reads the profiles again from the service; upgradeAccessPointProxData calls it
    // once, before looping over the access points.
    return lctProfileService.readProfilesFromLctProfileConfiguration();
  }

  /**
   * This method upgrades Access Point data of prox table.
   *
   * @param accessPointIds : List of accessPointIds.
   * @param profile        : lct profile name.
   */
  @Override
  public void upgradeAccessPointProxData(List<String> accessPointIds, String profile) {
    // The name match ignores case; if no profile matches, get() throws NoSuchElementException
    // before any access point is touched, because this line sits outside the per-access-point try
    // block.
    Profile profileObj = getLockProfiles().stream().filter(profileObject -> profileObject.getName().equalsIgnoreCase(profile)).findAny().get();
    // Access points are handled one at a time. A NumberFormatException or FirmwareException is
    // logged and the loop moves to the next id, while any other runtime exception leaves the
    // remaining ids unprocessed.
    accessPointIds.stream().forEach((accessPointId) -> {
      Door door = doorEventInterface.getAccessPoint(accessPointId);
      String currentFirmwareVersion = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
      String serialNumber = door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
      LOGGER.info("currentFirmwareVersion -->" + currentFirmwareVersion + ", serialNumber-->" + serialNumber);
      try {
        ReaderSettings readerSettings = translateReaderInfo(profileObj, currentFirmwareVersion);
        if (null == readerSettings) {
          LOGGER.info("No reader setting information provided for the device");
          return;
        }
        // Takes the characters at index 12 and 13 of the internal serial number for a hex parse on
        // the next line. A serial shorter than 14 characters throws
        // StringIndexOutOfBoundsException, which is not caught. A non-hex pair throws
        // NumberFormatException, which is logged, and this access point gets no commands.
        String reader = serialNumber.substring(12, 14);
        ReaderType readerType = readerSettings.getReaderType();
        if ((0x60 & Integer.parseInt(reader, 16)) != 0) {
        }

        // translateReaderInfo fills descriptor rows only for MULTI_CLASS readers, so other reader
        // types skip conversion entirely. The BLE indicator step must run before
        // getProxDescriptorTableRecord, because it rewrites SHOW_INDICATOR in the same row arrays
        // that the BLE record builder reads later.
        if (ReaderType.MULTI_CLASS.equals(readerType) && readerSettings != null) {

          // Disable Activity Indicator if Twist and Go is enabled for hardpowered devices i.e., All PoE and External power
          disableBleActivityIndicatorIfTwistAndGoIsEnabledForHardPowered(serialNumber, readerSettings);

          LOGGER.info("READER SETTINGS -->" + readerSettings);
          // Builds one record per usable row, in row order; a row can yield no record, so the list
          // may be shorter than the number of rows.
          List<ProxDescriptorTableRecord> proxDescriptorTableRecords = getProxDescriptorTableRecord(readerSettings, currentFirmwareVersion, serialNumber);
          READERLOGGER.info("Printing data from LCT profile during conversion");
          // The parser turns the records into a list of byte arrays that getReaderProxDescriptor
          // copies into the numbered descriptor fields by their position.
          AccessPointProxDescriptorDetails accessPointProxDescriptorDetails = SargentProxDescriptorParser.parseProxDescriptorTable(proxDescriptorTableRecords,
                  currentFirmwareVersion, true);
          // Also carries the BLE support, twist-and-go and activity indicator flags taken from the
          // parsed details and the settings.
          ReaderProxDescriptor readerProxDescriptor = getReaderProxDescriptor(accessPointProxDescriptorDetails, readerSettings, serialNumber);
          // Update the stored prox descriptor table.
          if (null != readerProxDescriptor) {
            // The id of the stored descriptor is set to the door's id so that the update replaces
            // this access point's table.
            readerProxDescriptor.setId(door.getId());
            doorEventInterface.updateProxDescriptorListForAccessPoint(readerProxDescriptor);
            // Reapply the prox descriptor table
            AccessPointCommand reApplyProxDescTable = new AccessPointCommand(accessPointId, CommandType.SET_PROX_TABLE,
                    DsrUidGenerator.NO_UUID);
            // Both commands go out in Phase.INIT with the OTA flag set. SET_PROX_TABLE is queued
            // first and GET_PROX_TABLE after it, and each send is followed by a queue check for
            // this access point.
            reApplyProxDescTable.setOta(true);
            sendAndUpdateAccessPointStatus(accessPointId, reApplyProxDescTable, Phase.INIT);
            AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.GET_PROX_TABLE,
                    DsrUidGenerator.NO_UUID);
            command.setOta(true);
            sendAndUpdateAccessPointStatus(accessPointId, command, Phase.INIT);

            // A key push is queued only when at least one row is a Mifare Classic, DESFire or PIV
            // card type. The DTO carries the rows as already edited by the translation and
            // record-building steps, together with the NIST PIV DESFire flag.
            if (checkIfOpentunnelRequire(readerSettings.getDescriptors())) {
              ReaderProfileDto profileDto = new ReaderProfileDto(accessPointId, readerSettings.getDescriptors(),
                      readerSettings.isNistPivDesfire());
              AccessPointCommand commandPushKey = new AccessPointCommand(accessPointId, CommandType.READER_PUSH_KEY,
                      DsrUidGenerator.NO_UUID, false, profileDto);
              commandPushKey.setOta(true);
              sendAndUpdateAccessPointStatus(accessPointId, commandPushKey, Phase.INIT);
            }
          }

        }
      } catch (NumberFormatException | FirmwareException e) {
        // Failures are caught here for each access point, so one bad serial number or firmware
        // string does not stop the others.
        LOGGER.error("Error Occured while updating ReaderProfile configuration", e);
      }
    });
  }

  /**
   * Returns true at the first row whose card type is one of five Mifare, DESFire or PIV types, and
   * false for an empty list or when no row matches. A non-numeric CARD_TYPE throws
   * NumberFormatException, and an out-of-range value throws ArrayIndexOutOfBoundsException.
   */
  private boolean checkIfOpentunnelRequire(List<String[]> descriptors) {
    for (String[] descriptor : descriptors) {
      // The CARD_TYPE string is read here as an ordinal of ProxReaderCardType, while
      // translateReaderInfo reads the same string as an ordinal of DescriptorEnums.CardType. The
      // two enums are therefore indexed by the same positions.
      ProxReaderCardType cardType = ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])];
      switch (cardType) {
        case PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1:
        case PROXREADERCARDTYPE_MIFARE_CLASSIC:
        case PROXREADERCARDTYPE_MIFARE_CLASSIC_4K:
        case PROXREADERCARDTYPE_MIFARE_CLASSIX_1K_4K:
        case PROXREADERCARDTYPE_PIV:
          return true;
        default:
          break;
      }
    }
    return false;
  }

  /**
   * This method translates the reader section of a profile and returns ReaderSettings
   *
   * @param profile         {@link}Profile
   * @param firmwareVersion firmware version of the access point
   * @return {@link}ReaderSettings
   */
  public ReaderSettings translateReaderInfo(Profile profile, String firmwareVersion)
          throws NumberFormatException, FirmwareException {
    new ReaderFwDescriptor();
    Reader reader = profile.getReader();

    // Defaults returned when the profile has no reader or its type is not MULTI_CLASS: type
    // NON_I_CLASS, twist-and-go off, percentage 0, and no descriptor rows. A reader whose type is
    // set to anything other than MULTI_CLASS is still reported as NON_I_CLASS, because readerType
    // is reassigned only in the MULTI_CLASS branch.
    ReaderType readerType = ReaderType.NON_I_CLASS;
    ReaderSettings readerSettings = new ReaderSettings();
    boolean enableTwistAndGo = false;
    Integer percentage = 0;
    List<Descriptor> descriptorObjList = new ArrayList<>();
    ReaderFwType readerFwType = null;
    // The firmware type is copied only when the reader and its type are present; otherwise null is
    // stored.
    if (reader != null && reader.getReaderType() != null) {
      readerFwType = reader.getReaderFwType();
    }

    if (reader != null && reader.getReaderType() != null && reader.getReaderType() == ReaderType.MULTI_CLASS) {
      readerType = reader.getReaderType();

      // Rows come from splitting the descriptor string on '+' and then on ','; a blank or null
      // string gives an empty list, so the settings end up with no rows.
      List<String[]> descriptorList = populateValueArrayFromDescriptorString(reader.getHIDCardDescriptor());
      int indexOfPivDescriptor = -1;
      String[] replaceDescriptor = null;
      for (String[] descriptors : descriptorList) {
        // CARD_TYPE and CARD_DATA_TYPE are read as enum ordinals; a non-numeric value throws
        // NumberFormatException, which the caller logs, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException, which the caller does not catch.
        DescriptorEnums.CardType desCardType = DescriptorEnums.CardType.values()[Integer.parseInt(descriptors[CARD_TYPE.ordinal()])];
        DescriptorEnums.CardDataTypesWithPacs cardDataType = DescriptorEnums.CardDataTypesWithPacs.values()[Integer.parseInt(descriptors[DescriptorEnums.DescriptorItemId.CARD_DATA_TYPE
                .ordinal()])];
        // Adds one translated Descriptor object per row, in row order, whatever the branch below
        // does with that row.
        descriptorObjList.add(DescriptorTranslator.translateDescriptor(readerType, desCardType));
        //Check BLE Descriptor to set twist and Go
        if (CardType.BLE_H1030X == desCardType && descriptors.length > BLUETOOTH_TWIST_GO.ordinal()) {
          // Rows are tested in else-if order, so each row gets at most one of these edits. With
          // several BLE rows, the last one decides the twist-and-go flag.
          enableTwistAndGo = DescriptorEnums.State.fromValue(descriptors[BLUETOOTH_TWIST_GO.ordinal()]).booleanValue();
        } else if (CardType.PIV_PAC == (desCardType) && descriptors.length > PIVFIELDSORDER.ordinal()) {
          // indexOf compares arrays by identity, so it finds this exact row; with several PIV_PAC
          // rows, only the last row's index and array are kept.
          indexOfPivDescriptor = descriptorList.indexOf(descriptors);
          // reOrderPivFields edits this row in place and returns the same array, so
          // replaceDescriptor and descriptors are one object. The data-type change below therefore
          // lands in the row itself, and the swap after the loop puts that array back at its own
          // index.
          replaceDescriptor = reOrderPivFields(descriptors);
          // If the BCD format is not available and the card data type is 1, change the card data type to RAW_200_BIT.
          if ((descriptors.length <= PIV_BCD_FORMAT.ordinal()) || descriptors[PIV_BCD_FORMAT.ordinal()] == null) {
            if (Integer.parseInt(descriptors[CARD_DATA_TYPE.ordinal()]) == 1) {
              replaceDescriptor[CARD_DATA_TYPE.ordinal()] = String.valueOf(PivPacCardDataType.RAW_200_BIT.ordinal());
            }
          }
          // The NIST PIV DESFire flag is taken from the PIV row; getProxDescriptorTableRecord
          // later reads it to choose how slots 6 and 7 are built.
          enableDisableSettingForPivDesfire(readerSettings, descriptors);
        } else if (CardType.isMifareClassicOrDesfire(desCardType) && CardDataTypes.CSN.ordinal() == Integer
            .parseInt(descriptors[CARD_DATA_TYPE.ordinal()]) && (!FIRMWARE.isValidFirmwareForMifareCSN(
            firmwareVersion))) {

          // Applies only to Mifare Classic or DESFire rows with data type CSN on firmware that
          // fails the Mifare CSN check; FILE_START is overwritten before the record builders read
          // it.
          descriptors[FILE_START.ordinal()] = "2";
        } else if (CardType.isMifareClassicOrDesfire(desCardType) && CardDataTypesWithPacs.PACS.ordinal() == Integer
            .parseInt(descriptors[CARD_DATA_TYPE.ordinal()]) && (FIRMWARE.isValidFirmwareForPiv(firmwareVersion))) {

          /**
           * We need update appId, authmode, authAlgorithm and diversificationAlgorithm , others should be set to "0"
           */
          modifyMifareForBasicValues(descriptors);
          // modifyMifareForBasicValues must run first. It writes NATIVE, AES and no
          // diversification, and these three lines then override the mode, algorithm and
          // diversification; reversing the order would lose the overrides. This applies to Mifare
          // Classic or DESFire PACS rows on PIV-capable firmware.
          descriptors[AUTHENTICATION_MODE.ordinal()] = String.valueOf(AuthenticationMode.ISO.ordinal());
          descriptors[AUTHENTICATION_ALGORITHM.ordinal()] = String.valueOf(AuthenticationAlgorithm.ALGORITHM_AES.ordinal());
          descriptors[DIVERSIFICATION_ALGORITHM.ordinal()] = String.valueOf(DiversificationAlgorithm.ALGORITHM_AES128.ordinal());
        }
      }
      // The swap runs only when a PIV_PAC row long enough to reach PIVFIELDSORDER was seen.
      if (indexOfPivDescriptor > -1 && replaceDescriptor != null) {
        descriptorList.remove(indexOfPivDescriptor);
        descriptorList.add(indexOfPivDescriptor, replaceDescriptor);
      }
      // Descriptor rows are stored only in the MULTI_CLASS branch; the fields set below are stored
      // for every profile.
      readerSettings.setDescriptors(descriptorList);
    }
    readerSettings.setReaderDecriptors(descriptorObjList);
    readerSettings.setReaderFwType(readerFwType);
    readerSettings.setEnableBluetoothTwistAndGo(enableTwistAndGo);
    readerSettings.setReaderType(readerType);
    readerSettings.setPercentage(percentage);
    return readerSettings;
  }

  /**
   * Disable Activity Indicator if Twist and Go is enabled for hardpowered devices i.e., All PoE and
   * External power
   *
   * @param serialNumber
   * @param readerSettings
   */
  private void disableBleActivityIndicatorIfTwistAndGoIsEnabledForHardPowered(String serialNumber,
                                                                              ReaderSettings readerSettings) {
    // Acts only when the serial number decodes to PoE or external power; battery or other power
    // values leave the rows unchanged.
    SerialNumber actualSerialNumber = SerialNumberParser.parseSerial(serialNumber);
    SerialNumber.Power power = actualSerialNumber.getPower();
    if (power == SerialNumber.Power.POE || power == SerialNumber.Power.EXTERNAL_POWER) {
      // Each row whose twist-and-go field is present and enabled has its SHOW_INDICATOR field
      // overwritten with the DISABLE state string. This edits the shared row arrays that the BLE
      // record builder reads afterwards.
      for (String[] descRecord : readerSettings.getDescriptors()) {
        if (descRecord.length > BLUETOOTH_TWIST_GO.ordinal() && DescriptorEnums.State
                .fromValue(descRecord[BLUETOOTH_TWIST_GO.ordinal()]).booleanValue()) {
          descRecord[DescriptorEnums.DescriptorItemId.SHOW_INDICATOR.ordinal()] = DescriptorEnums.State.DISABLE.stringValue();
        }
      }
    }
  }

  /**
   * Process descriptor list and create PDT records.
   *
   * @param serialNumber
   */
  private List<ProxDescriptorTableRecord> getProxDescriptorTableRecord(ReaderSettings readerSettings,
                                                                       String firmwareVersion, String serialNumber) {
    // Walks the rows in order and builds at most one record per row. Later rows can depend on
    // earlier ones: slots 6 and 7 are rebuilt from the PIV row only if that row came earlier in
    // the list.
    ProxDescriptorTableRecord descriptorVal = null;
    List<String[]> descriptors = readerSettings.getDescriptors();
    String[] tempDescriptorForPiv = null;
    boolean isPivAvailable = false;
    int mifare = 0;
    int desfire = 0;
    // Key OIDs are a base string plus a per-family counter. The first DESFire row gets "03F000"
    // and the next "03F001", while the first Mifare Classic row gets "03F100". A counter advances
    // even when its record is PACS and gets "000000", so a PACS DESFire row followed by a CSN
    // DESFire row gives the second one "03F001".
    String keyOid = "000000";
    String baseOIDmifare = "03F10";
    String baseOIDdesfire = "03F00";
    boolean isProfileForNistPivDesfire = readerSettings.isNistPivDesfire();
    List<ProxDescriptorTableRecord> proxDescriptorTableRecords = new ArrayList<>();
    for (String[] descriptor : descriptors) {
      descriptorVal = null;
      ProxReaderCardType cardType = ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])];
      System.out.println(cardType.toString());
      // Only the row's number is checked here: after a PIV row has been seen, row 6 is replaced by
      // a Mifare Classic PACS record built from the PIV row, unless the profile is NIST PIV
      // DESFire. In that NIST case, row 6 falls through to the card-type switch.
      if (Integer.valueOf(descriptor[DescriptorEnums.DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()]) == 6 && tempDescriptorForPiv != null
              && !isProfileForNistPivDesfire) {
        descriptorVal = addPivCardMifareClassicDescriptor(tempDescriptorForPiv, firmwareVersion);
      } else if (Integer.valueOf(descriptor[DescriptorEnums.DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()]) == 7
              && tempDescriptorForPiv != null) {
        // For a NIST profile, slot 7 becomes a DESFire CSN record, and building it zeroes fields
        // of the PIV row in place. The rows later passed to the key-push DTO therefore hold those
        // zeroed values. Otherwise slot 7 becomes a DESFire PACS record built from the PIV row.
        if (isProfileForNistPivDesfire) {
          descriptorVal = addCsnForMifareDesFireDescriptor(tempDescriptorForPiv, firmwareVersion);
        } else {
          descriptorVal = addPivCardMifareDesFireDescriptor(tempDescriptorForPiv, firmwareVersion);
        }
      } else {
        switch (cardType) {

          case PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1: {
            descriptorVal = addProxCardDesfireDescriptor(descriptor, firmwareVersion);
            // Mifare Classic, 4K and 1K/4K rows share the one Mifare counter below, while DESFire
            // rows use their own counter.
            keyOid = baseOIDdesfire + String.valueOf(desfire);
            desfire++;
            if (null != descriptorVal) {
              descriptorVal.setKeyOid(descriptorVal.getCardDataType() == ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS
                      ? "000000" : keyOid);
            }
          }
          break;
          case PROXREADERCARDTYPE_MIFARE_CLASSIC: {
            descriptorVal = addProxCardMifareClassicDescriptor(descriptor, firmwareVersion);
            keyOid = baseOIDmifare + String.valueOf(mifare);
            mifare++;
            if (null != descriptorVal) {
              descriptorVal.setKeyOid(descriptorVal.getCardDataType() == ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS
                      ? "000000" : keyOid);
            }
          }
          break;
          case PROXREADERCARDTYPE_MIFARE_CLASSIC_4K: {
            descriptorVal = addProxCardMifareClassicDescriptor(descriptor, firmwareVersion);
            keyOid = baseOIDmifare + String.valueOf(mifare);
            mifare++;
            if (null != descriptorVal) {
              descriptorVal.setKeyOid(descriptorVal.getCardDataType() == ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS
                      ? "000000" : keyOid);
            }
          }
          break;
          case PROXREADERCARDTYPE_MIFARE_CLASSIX_1K_4K: {
            descriptorVal = addProxCardMifareClassicDescriptor(descriptor, firmwareVersion);
            keyOid = baseOIDmifare + String.valueOf(mifare);
            mifare++;
            if (null != descriptorVal) {
              descriptorVal.setKeyOid(descriptorVal.getCardDataType() == ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS
                      ? "000000" : keyOid);
            }
          }
          break;
          case PROXREADERCARDTYPE_PIV: {
            try {
              // A PIV row yields a record only on PIV-capable firmware. If the firmware check
              // throws, the error is logged and the row is dropped, and tempDescriptorForPiv stays
              // unset, so rows 6 and 7 are then built from their own card types.
              if (FIRMWARE.isValidFirmwareForPiv(firmwareVersion)) {
                descriptorVal = addPivCardMifarePlusSXDescriptor(descriptor, firmwareVersion, ProxReaderCardType.PROXREADERCARDTYPE_MIFARE_PLUS_S_X);
                isPivAvailable = true;
                tempDescriptorForPiv = descriptor;
              }
            } catch (FirmwareException e) {
              LOGGER.error("descriptior error -->{}", e);
            }
          }
          break;
          case PROXREADERCARDTYPE_ICLASS_H1030X:
            descriptorVal = addProxCardiClassDescriptor(descriptor, firmwareVersion);
            break;
          case PROXREADERCARDTYPE_LF_H1030X:
            descriptorVal = addProxCardLFDescriptor(descriptor, firmwareVersion);
            break;
          case PROXREADERCARDTYPE_BLE_H1030X:
            // A BLE row is left out when the serial number passes the HumanInterface BD-type
            // check.
            if (!HumanInterface.islockHumanInterfaceBDType(serialNumber)) {
              descriptorVal = addProxCardBleDescriptor(descriptor, firmwareVersion);
            } else {
              LOGGER.info("Skip the HID BLE card Type");
            }
            break;
          case PROXREADERCARDTYPE_MIFARE_PLUS_S: {
            // The Mifare Plus builder returns a record even when the firmware lacks Mifare Plus
            // support; that record then carries no fields and is still added to the list.
            descriptorVal = addMifarePlusSOrPlusXDescriptor(descriptor, firmwareVersion);
          }
          break;
          case PROXREADERCARDTYPE_MIFARE_PLUS_X:
            descriptorVal = addMifarePlusSOrPlusXDescriptor(descriptor, firmwareVersion);
            break;
          case PROXREADERCARDTYPE_MIFARE_PLUS_S_X:
            descriptorVal = addMifarePlusSXDescriptor(descriptor, firmwareVersion);
            break;
          case PROXREADERCARDTYPE_MIFARE_ULTRALIGHT:
            descriptorVal = addProxCardMifareUltralightDescriptor(descriptor, firmwareVersion);
            break;
          case PROXREADERCARDTYPE_SEOS_H1030_X:
            descriptorVal = addProxCardiSeOsDescriptor(descriptor, firmwareVersion);
            break;
          case PROXREADERCARDTYPE_FELICA_OCTO_NON_C: {
            // Felica descriptor only for firmware that supports it
            if (FirmwareVersion.createFirmwareVersion(firmwareVersion).isFelicaDescriptorAvailable()
                    && LockVersionType.getLockFirmwareVersionIntegerValue(firmwareVersion) >= (FirmwareVersion.getFelicaDescriptorVersion())) {
              descriptorVal = addProxCardFelicaDescriptor(descriptor);
            }
            break;
          }
          // Any other card type yields no record for its row.
          default:
            break;
        }
      }
      // Rows that produced no record are dropped rather than kept as gaps, so the record positions
      // can differ from the row numbers.
      if (null != descriptorVal) {
        proxDescriptorTableRecords.add(descriptorVal);
      }
    }
    return proxDescriptorTableRecords;
  }

  /**
   * Builds the ReaderProxDescriptor from the parsed PDT details.
   *
   * @param pdtDetails
   * @param readerSettings
   * @return
   */
  private ReaderProxDescriptor getReaderProxDescriptor(AccessPointProxDescriptorDetails pdtDetails,
                                                       ReaderSettings readerSettings, String serialNumber) {
    List<byte[]> pdtTable = null;
    boolean isTwistAndGoEnabled = readerSettings.isEnableBluetoothTwistAndGo();
    ReaderProxDescriptor readerProxDescriptor = null;
    // The parsed details are required: getPdtTable is called on them before any other use.
    pdtTable = pdtDetails.getPdtTable();
    readerProxDescriptor = new ReaderProxDescriptor();

    if (pdtDetails != null) {
      readerProxDescriptor.setBlesupported(pdtDetails.isBleCardType());
      readerProxDescriptor.setTwistandgo(isTwistAndGoEnabled);
      readerProxDescriptor.setActivityindicator(pdtDetails.isShowIndicator());
    }

    int i = 0;
    // Byte arrays are assigned to descriptor0 through descriptor7 by their position in the list,
    // not by slot number. A table of three arrays fills descriptor0 to descriptor2 and leaves the
    // rest unset, and arrays beyond the eighth are ignored.
    for (byte[] data : pdtTable) {
      switch (i) {
        case 0:
          readerProxDescriptor.setDescriptor0(data);
          break;
        case 1:
          readerProxDescriptor.setDescriptor1(data);
          break;
        case 2:
          readerProxDescriptor.setDescriptor2(data);
          break;
        case 3:
          readerProxDescriptor.setDescriptor3(data);
          break;
        case 4:
          readerProxDescriptor.setDescriptor4(data);
          break;
        case 5:
          readerProxDescriptor.setDescriptor5(data);
          break;
        case 6:
          readerProxDescriptor.setDescriptor6(data);
          break;
        case 7:
          readerProxDescriptor.setDescriptor7(data);
          break;
        default:
          break;
      }
      i++;
    }
    return readerProxDescriptor;
  }

  /**
   * API to send command to Access Point devices and also update the online and
   * in process status.
   *
   * @param doorId  : accesspoint Id
   * @param command : {@link}AccessPointCommand
   */
  @Override
  public void sendAndUpdateAccessPointStatus(String doorId, AccessPointCommand command) {
    // Sends without a phase; the queue check for the access point always runs after the send.
    sender.sendMessage(command);
    doorEventInterface.verifyQueue(doorId);
  }

  /**
   * API to send command to Access Point devices and also update the online and
   * in process status.
   *
   * @param doorId  : accesspoint Id
   * @param command : {@link}AccessPointCommand
   * @param phase   : {@link}Phase
   */
  @Override
  public void sendAndUpdateAccessPointStatus(String doorId, AccessPointCommand command, Phase phase) {
    // Same as the two-argument form but passes the phase to the sender.
    sender.sendMessage(command, phase);
    doorEventInterface.verifyQueue(doorId);
  }

  /**
   * API to send Multiple commands to Access Point devices and also update the
   * online and in process status.
   *
   * @param commands : {@link}AccessPointCommand
   * @param phase    : {@link}Phase
   */
  @Override
  public void sendAndUpdateAccessPointStatusList(List<AccessPointCommand> commands, Phase phase) {
    // Each command is sent to its own access point id, with one send and one queue check per
    // command, in list order.
    commands.forEach(cmd -> {
      sendAndUpdateAccessPointStatus(cmd.getAccessPointId(), cmd, phase);
    });
  }

  /**
   * Method to populate rows from the String descriptor
   * <p>
   * This method takes the HID card descriptor as input and returns the List of
   * array
   *
   * @param hidCardDescriptor: HID card descriptor
   * @return Descriptor : {@link} List of string arrays

   */
  private List<String[]> populateValueArrayFromDescriptorString(String hidCardDescriptor) {
    // Example: "1,7,7+2,3,0" gives two rows, {"1","7","7"} and {"2","3","0"}. The '+' is escaped
    // because split takes a regex. Trailing empty fields are dropped by split, so "1,7," gives a
    // two-element row, which is why other code checks row lengths before reading high indexes.
    List<String[]> descriptorList = new ArrayList<String[]>();
    if (StringUtils.isNotBlank(hidCardDescriptor)) {
      String[] entries = hidCardDescriptor.split("\\+");
      for (String entry : entries) {
        String[] itemDescriptors = entry.split(",");
        descriptorList.add(itemDescriptors);
      }
    }
    return descriptorList;
  }

  /**
   * Keeps each '-'-separated entry of PIVFIELDSORDER that occurs in PIVFIELDS, in the order's
   * sequence, and writes the joined result back into the same array. Example: order "3-1" with
   * fields "1-3" gives "3-1". The test is a substring match, so order entry "1" counts as present
   * in fields "12-3".
   */
  private static String[] reOrderPivFields(String[] descriptors) {
    String order = descriptors[DescriptorEnums.DescriptorItemId.PIVFIELDSORDER.ordinal()];
    String fields = descriptors[DescriptorEnums.DescriptorItemId.PIVFIELDS.ordinal()];
    String[] orderArray = order.split("-");
    List<String> resultFields = new ArrayList<String>();
    for (String pos : orderArray) {
      if (fields.indexOf(pos) > -1) {
        resultFields.add(pos);
      }
    }
    descriptors[DescriptorEnums.DescriptorItemId.PIVFIELDS.ordinal()] = StringUtils.join(resultFields, "-");
    return descriptors;
  }

  /**
   * API to get NistPivDesfire from descriptor [1,7,7] and update in ReaderSettings.
   *
   * @param readerSettings {@link}ReaderSettings
   * @param descriptors    {@link}String[] {1,7,7}
   */
  private void enableDisableSettingForPivDesfire(ReaderSettings readerSettings, String[] descriptors) {
    // Any present value other than "0" turns the NIST PIV DESFire flag on, for example "1" gives
    // true; a field that is missing or beyond the row's length turns it off.
    if (descriptors.length > PIV_DESFIRE.ordinal() && descriptors[PIV_DESFIRE.ordinal()] != null) {
      readerSettings.setNistPivDesfire(!(descriptors[PIV_DESFIRE.ordinal()].equals(ZERO_C)));
    } else {
      readerSettings.setNistPivDesfire(false);
    }
  }

  /**
   * API to set basic Values.
   *
   * @param descriptors String[] {1,7,7}
   */
  private void modifyMifareForBasicValues(String[] descriptors) {
    // Overwrites the row in place, so the row must reach the SPECIAL index or an
    // ArrayIndexOutOfBoundsException is thrown. The caller overrides mode, algorithm and
    // diversification right after this.
    descriptors[APPLICATION_ID.ordinal()] = "000000";
    descriptors[AUTHENTICATION_MODE.ordinal()] = String.valueOf(AuthenticationMode.NATIVE.ordinal());
    descriptors[AUTHENTICATION_ALGORITHM.ordinal()] = String.valueOf(AuthenticationAlgorithm.ALGORITHM_AES.ordinal());
    descriptors[DIVERSIFICATION_ALGORITHM.ordinal()] = String.valueOf(DiversificationAlgorithm.ALGORITHM_NONE.ordinal());
    descriptors[KEY_16_BYTES.ordinal()] = "000000";
    descriptors[KEY_NUMBER.ordinal()] = ZERO_C;
    descriptors[COMMUNICATION_MODE.ordinal()] = ZERO_C;
    descriptors[FILE_NUMBER.ordinal()] = ZERO_C;
    descriptors[FILE_LENGTH.ordinal()] = ZERO_C;
    descriptors[FILE_START.ordinal()] = ZERO_C;
    descriptors[MASKBEGIN.ordinal()] = ZERO_C;
    descriptors[MASKCOUNT.ordinal()] = ZERO_C;
    descriptors[SHIFTDIRECTION.ordinal()] = ZERO_C;
    descriptors[SHIFTCOUNT.ordinal()] = ZERO_C;
    descriptors[REVERSE.ordinal()] = ZERO_C;
    descriptors[SPECIAL.ordinal()] = ZERO_C;
  }

  /**
   * API to build the PIV PAC descriptor as a Mifare Classic record in slot 6.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addPivCardMifareClassicDescriptor(String[] descriptor, String firmwareVersion) {
    // Starts from the generic Mifare Classic build of the PIV row, then forces slot 6, the 1K/4K
    // card type, PACS and a key number from KEY_AB_SELECT. A null KEY_AB_SELECT throws
    // NumberFormatException here, even though the generic builder skips that field.
    ProxDescriptorTableRecord descriptorVal = addProxCardMifareClassicDescriptor(descriptor, firmwareVersion);
    descriptorVal.setSlotNumber(6);
    descriptorVal.setCardType(ProxReaderCardType.PROXREADERCARDTYPE_MIFARE_CLASSIX_1K_4K);
    descriptorVal.setCardDataType(ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS);
    descriptorVal.setKeyNumber(Integer.valueOf(descriptor[KEY_AB_SELECT.ordinal()]));
    descriptorVal.setSpecial(0);
    // Special becomes 5 and the PIV field list is attached only when the row's data type equals
    // the BCD_MSB ordinal; otherwise special stays 0.
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]
            && Integer.parseInt(descriptor[CARD_DATA_TYPE.ordinal()]) == PivPacCardDataType.BCD_MSB.ordinal()) {
      descriptorVal.setSpecial(5);
      descriptorVal.setPivFields(descriptor[PIVFIELDS.ordinal()]);
    }
    /** Descriptor 6, PIV PAC sends 000000 as OID. **/
    descriptorVal.setKeyOid("000000");
    return descriptorVal;
  }

  /**
   * The row is zeroed first, so the DESFire build reads offset 0 and length 0. Card type, CSN data
   * type, special, slot 7 and the OID are then forced.
   */
  private ProxDescriptorTableRecord addCsnForMifareDesFireDescriptor(String[] descriptor, String firmwareVersion) {
    ProxDescriptorTableRecord descriptorVal = addProxCardDesfireDescriptor(
            modifyMifareForCsnValues(descriptor), firmwareVersion);
    descriptorVal.setCardType(ProxReaderCardType.PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1);
    descriptorVal.setCardDataType(ProxReaderCardDataType.PROXREADERCARDDATATYPE_CSN);
    descriptorVal.setSpecial(0);
    descriptorVal.setSlotNumber(7);
    descriptorVal.setKeyOid("000000");
    return descriptorVal;
  }


  /**
   * API to build a Mifare DesFire descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardDesfireDescriptor(String[] descriptor, String firmwareVersion) {

    // Each field is copied only when present, and enum-typed fields are read as ordinals of the
    // reader model enums.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber((Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()])));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]) {
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
    }
    if (null != descriptor[APPLICATION_ID.ordinal()]) {
      descriptorVal.setApplicationId(descriptor[APPLICATION_ID.ordinal()]);
    }
    if (null != descriptor[AUTHENTICATION_MODE.ordinal()]) {
      descriptorVal.setAuthenticationMode(ProxReaderAuthenticationMode.values()[Integer.valueOf(descriptor[AUTHENTICATION_MODE.ordinal()])]);
    }
    if (null != descriptor[AUTHENTICATION_ALGORITHM.ordinal()]) {
      // The algorithm is read as an ordinal of the common enum and then mapped to the reader model
      // enum; values without a mapping leave the algorithm null.
      descriptorVal.setAuthenticationAlgorithm(getProxReaderAuthenticationAlgorithm(ProxReaderAuthenticationAlgorithm.values()[Integer
              .valueOf(descriptor[AUTHENTICATION_ALGORITHM.ordinal()])]));
    }
    if (null != descriptor[DIVERSIFICATION_ALGORITHM.ordinal()]) {
      descriptorVal.setDiversificationAlgorithm(
              ProxReaderDiversificationAlgorithm.values()[Integer.valueOf(descriptor[DIVERSIFICATION_ALGORITHM.ordinal()])]);
    }
    if (null != descriptor[KEY_NUMBER.ordinal()]) {
      descriptorVal.setKeyNumber(Integer.valueOf(descriptor[KEY_NUMBER.ordinal()]));
    }
    if (null != descriptor[COMMUNICATION_MODE.ordinal()]) {
      descriptorVal.setCommunicationMode(ProxReaderCommunicationMode.values()[Integer.valueOf(descriptor[COMMUNICATION_MODE.ordinal()])]);
    }
    if (null != descriptor[FILE_NUMBER.ordinal()]) {
      descriptorVal.setFileNumber(Integer.valueOf(descriptor[FILE_NUMBER.ordinal()]));
    }
    if (null != descriptor[FILE_START.ordinal()]) {
      // FILE_START is given in bits and stored as a byte offset by integer division; for example,
      // 20 bits gives an offset of 2 bytes.
      int fileStartBits = Integer.valueOf(descriptor[FILE_START.ordinal()]);
      int fileStartBytes = fileStartBits / 8;
      LOGGER.info("FileStart Value in Bytes For Desfire>>  " + fileStartBytes);
      descriptorVal.setFileOffset(fileStartBytes);
    }
    if (null != descriptor[FILE_LENGTH.ordinal()]) {
      // This branch also parses FILE_START without a null check, so a row with a file length must
      // also have a start value, or a NumberFormatException is thrown.
      int offSetBitInBlockVal = Integer.parseInt(descriptor[FILE_START.ordinal()]);
      int credentialsBitLengthVal = Integer.valueOf(descriptor[FILE_LENGTH.ordinal()]);
      // The stored file length is the buffer size computed from the bit offset and the bit length,
      // not the raw FILE_LENGTH value.
      MaskShiftCalculator maskShiftCalculator = new MaskShiftCalculator(offSetBitInBlockVal, credentialsBitLengthVal, null);
      int credentialsBufferToBeSentToReader = maskShiftCalculator.getCredentialsBufferToBeSentToReader();
      LOGGER.info("credentialsBufferToBeSentToReader For Desfire>>  " + credentialsBufferToBeSentToReader);
      descriptorVal.setFileLength(credentialsBufferToBeSentToReader);
    }
    if (null != descriptor[MASKBEGIN.ordinal()]) {
      descriptorVal.setMaskBegin(Integer.valueOf(descriptor[MASKBEGIN.ordinal()]));
    }
    if (null != descriptor[MASKCOUNT.ordinal()]) {
      descriptorVal.setMaskCount(Integer.valueOf(descriptor[MASKCOUNT.ordinal()]));
    }
    if (null != descriptor[SHIFTDIRECTION.ordinal()]) {
      descriptorVal.setShiftDirection(Integer.valueOf(descriptor[SHIFTDIRECTION.ordinal()]));
    }
    if (null != descriptor[SHIFTCOUNT.ordinal()]) {

      descriptorVal.setShiftCount(Integer.valueOf(descriptor[SHIFTCOUNT.ordinal()]));
    }
    if (null != descriptor[REVERSE.ordinal()]) {
      descriptorVal.setReverse(Integer.valueOf(descriptor[REVERSE.ordinal()]));
    }

    if (null != descriptor[SPECIAL.ordinal()]) {
      descriptorVal.setSpecial(Integer.valueOf(descriptor[SPECIAL.ordinal()]));
    }

    return descriptorVal;
  }

  /**
   * Maps the 2K3DES, 3K3DES and AES values to their counterparts of the same name; any other value
   * returns null.
   */
  private com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm getProxReaderAuthenticationAlgorithm(
          ProxReaderAuthenticationAlgorithm proxReaderAuthenticationAlgorithm) {
    com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm proxAlgo = null;
    switch (proxReaderAuthenticationAlgorithm) {
      case PROXREADERAUTHENTICATIONALGORITHM_2K3DES:
        proxAlgo = com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm.PROXREADERAUTHENTICATIONALGORITHM_2K3DES;
        break;
      case PROXREADERAUTHENTICATIONALGORITHM_3K3DES:
        proxAlgo = com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm.PROXREADERAUTHENTICATIONALGORITHM_3K3DES;
        break;
      case PROXREADERAUTHENTICATIONALGORITHM_AES:
        proxAlgo = com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm.PROXREADERAUTHENTICATIONALGORITHM_AES;
        break;
      default:
        break;
    }
    return proxAlgo;
  }

  /**
   * API to set Basic Values for CSN.
   *
   * @param descriptors {1,7,7}
   * @return {@link}String[]
   */
  private String[] modifyMifareForCsnValues(String[] descriptors) {
    // Same overwrite as modifyMifareForBasicValues, but returns the array so it can be passed
    // straight into a builder; the caller's array is changed too.
    descriptors[APPLICATION_ID.ordinal()] = "000000";
    descriptors[AUTHENTICATION_MODE.ordinal()] = String.valueOf(AuthenticationMode.NATIVE.ordinal());
    descriptors[AUTHENTICATION_ALGORITHM.ordinal()] = String.valueOf(AuthenticationAlgorithm.ALGORITHM_AES.ordinal());
    descriptors[DIVERSIFICATION_ALGORITHM.ordinal()] = String.valueOf(DiversificationAlgorithm.ALGORITHM_NONE.ordinal());
    descriptors[KEY_16_BYTES.ordinal()] = "000000";
    descriptors[KEY_NUMBER.ordinal()] = ZERO_C;
    descriptors[COMMUNICATION_MODE.ordinal()] = ZERO_C;
    descriptors[FILE_NUMBER.ordinal()] = ZERO_C;
    descriptors[FILE_LENGTH.ordinal()] = ZERO_C;
    descriptors[FILE_START.ordinal()] = ZERO_C;
    descriptors[MASKBEGIN.ordinal()] = ZERO_C;
    descriptors[MASKCOUNT.ordinal()] = ZERO_C;
    descriptors[SHIFTDIRECTION.ordinal()] = ZERO_C;
    descriptors[SHIFTCOUNT.ordinal()] = ZERO_C;
    descriptors[REVERSE.ordinal()] = ZERO_C;
    descriptors[SPECIAL.ordinal()] = ZERO_C;
    return descriptors;
  }

  /**
   * API to build the PIV PAC descriptor as a Mifare DesFire record in slot 7.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addPivCardMifareDesFireDescriptor(String[] descriptor, String firmwareVersion) {
    // Built from the PIV row with the generic DESFire builder, then forced to slot 7, the DESFire
    // type, PACS and OID "000000". Special becomes 5 with PIV fields only for BCD_MSB data.
    ProxDescriptorTableRecord descriptorVal = addProxCardDesfireDescriptor(descriptor, firmwareVersion);
    descriptorVal.setCardType(ProxReaderCardType.PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1);
    descriptorVal.setCardDataType(ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS);
    descriptorVal.setSpecial(0);
    descriptorVal.setSlotNumber(7);
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]
            && Integer.parseInt(descriptor[CARD_DATA_TYPE.ordinal()]) == PivPacCardDataType.BCD_MSB.ordinal()) {
      descriptorVal.setSpecial(5);
      descriptorVal.setPivFields(descriptor[PIVFIELDS.ordinal()]);
    }
    descriptorVal.setKeyOid("000000");
    return descriptorVal;
  }

  /**
   * API to build an ICLASS_H1030X descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardiClassDescriptor(String[] descriptor, String firmwareVersion) {
    // Firmware with the sentinel correction gets force sentinel 2; older firmware gets 1 plus the
    // allowable list. Only slot, card type and data type come from the row.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]) {
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
    }
    if (FirmwareVersion.createFirmwareVersion(firmwareVersion).isSentinelCorrrectionFix1Available()) {
      descriptorVal.setForceSentinel(FORCESENTINEL.intValue());
    } else {
      descriptorVal.setForceSentinel(1);
      List<Integer> list = getList();
      descriptorVal.setAllowableMap(list);
    }
    return descriptorVal;
  }

  /**
   * API to build an LF descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardLFDescriptor(String[] descriptor, String firmwareVersion) {
    // Like iClass, but no card data type is set, and corrected firmware also gets the extra
    // sentinel.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    if (FirmwareVersion.createFirmwareVersion(firmwareVersion).isSentinelCorrrectionFix1Available()) {
      descriptorVal.setForceSentinel(FORCESENTINEL.intValue());
      descriptorVal.setS37BitAddSentinel(S37BITADDSENTINEL.intValue());
    } else {
      descriptorVal.setForceSentinel(1);
      List<Integer> list = getList();
      descriptorVal.setAllowableMap(list);
    }
    return descriptorVal;
  }

  /**
   * API to build a BLE_H1030X descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardBleDescriptor(String[] descriptor, String firmwareVersion) {
    // Force sentinel starts at 2. The first branch applies when the show indicator is supported
    // and the row reaches SHOW_INDICATOR, and it copies that field, which the hard-power step may
    // already have set to disabled. The second branch applies when only the sentinel correction
    // exists. In any other case the force sentinel drops back to 1 with the allowable list.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    descriptorVal.setForceSentinel((int) FORCESENTINEL);
    if (isBleReaderBusyIndicatorApplicable(descriptor, firmwareVersion)) {
      descriptorVal.setS37BitAddSentinel((int) S37BITADDSENTINEL);
      // SHOW_INDICATOR is parsed as an integer, so the value written there must be numeric, or a
      // NumberFormatException is thrown.
      descriptorVal.setShowIndicator(Integer.valueOf(descriptor[SHOW_INDICATOR.ordinal()]));
    } else if (FirmwareVersion.createFirmwareVersion(firmwareVersion).isSentinelCorrrectionFix1Available()) {
      descriptorVal.setS37BitAddSentinel((int) S37BITADDSENTINEL);
    } else {
      descriptorVal.setForceSentinel(1);
      List<Integer> list = getList();
      descriptorVal.setAllowableMap(list);
    }
    return descriptorVal;
  }

  /**
   * API to build a MifarePlus S or Mifare Plus X descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addMifarePlusSOrPlusXDescriptor(String[] descriptor, String firmwareVersion) {
    // Fields are filled only when the firmware supports Mifare Plus. CARD_DATA_TYPE is parsed
    // without a null check, so it must be present. The show indicator is set to 1 only when the
    // firmware supports it.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (isMifarePlusCardsSupported(firmwareVersion)) {
      if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
        descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
      }
      if (null != descriptor[CARD_TYPE.ordinal()]) {
        descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
      }
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
      if (isShowIndicatorSupported(firmwareVersion)) {
        descriptorVal.setShowIndicator(SHOW_INDICATOR_FOR_MIFARE_PLUS);
      }
    }
    return descriptorVal;
  }

  /**
   * API to build a mifare plus S X descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addMifarePlusSXDescriptor(String[] descriptor, String firmwareVersion) {
    // Same steps as the Mifare Plus S or X builder, used for rows whose card type is Mifare Plus
    // S/X.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (isMifarePlusCardsSupported(firmwareVersion)) {
      if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
        descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
      }
      if (null != descriptor[CARD_TYPE.ordinal()]) {
        descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
      }
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
      if (isShowIndicatorSupported(firmwareVersion)) {
        descriptorVal.setShowIndicator(SHOW_INDICATOR_FOR_MIFARE_PLUS);
      }
    }
    return descriptorVal;
  }

  /**
   * API to build a MifareUltralight descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardMifareUltralightDescriptor(String[] descriptor, String firmwareVersion) {
    // Copies only slot, card type and data type; the firmware version is not consulted.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]) {
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
    }
    return descriptorVal;
  }

  /**
   * API to build a MifareClasic descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardMifareClassicDescriptor(String[] descriptor, String firmwareVersion) {
    // Reads no authentication fields; key number comes from KEY_AB_SELECT. File offset and length
    // are derived from the bit values as in the DESFire builder, so a row with a file length also
    // needs a start value.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[KEY_AB_SELECT.ordinal()]) {
      descriptorVal.setKeyNumber(Integer.valueOf(descriptor[KEY_AB_SELECT.ordinal()]));
    }
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]) {
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
    }
    if (null != descriptor[FILE_NUMBER.ordinal()]) {
      descriptorVal.setFileNumber(Integer.valueOf(descriptor[FILE_NUMBER.ordinal()]));
    }
    // For example, a FILE_START of 16 bits gives a byte offset of 2; remainders below 8 bits are
    // dropped by integer division.
    if (null != descriptor[FILE_START.ordinal()]) {
      int fileStartBits = Integer.parseInt(descriptor[FILE_START.ordinal()]);
      int fileStartBytes = fileStartBits / 8;
      LOGGER.info("FileStart Value in Bytes>>  " + fileStartBytes);
      descriptorVal.setFileOffset(fileStartBytes);
    }
    if (null != descriptor[DescriptorEnums.DescriptorItemId.FILE_LENGTH.ordinal()]) {
      int offSetBitInBlockVal = Integer.parseInt(descriptor[FILE_START.ordinal()]);
      int credentialsBitLengthVal = Integer.valueOf(descriptor[FILE_LENGTH.ordinal()]);
      MaskShiftCalculator maskShiftCalculator = new MaskShiftCalculator(offSetBitInBlockVal, credentialsBitLengthVal, null);
      int credentialsBufferToBeSentToReader = maskShiftCalculator.getCredentialsBufferToBeSentToReader();
      LOGGER.info("credentialsBufferToBeSentToReader>>  " + credentialsBufferToBeSentToReader);
      descriptorVal.setFileLength(credentialsBufferToBeSentToReader);
    }

    if (null != descriptor[MASKBEGIN.ordinal()]) {
      LOGGER.info("MaskBegin Value>>  " + descriptor[MASKBEGIN.ordinal()]);
      descriptorVal.setMaskBegin(Integer.valueOf(descriptor[MASKBEGIN.ordinal()]));
    }
    if (null != descriptor[MASKCOUNT.ordinal()]) {
      LOGGER.info("MASKCOUNT Value>>  " + descriptor[MASKCOUNT.ordinal()]);
      descriptorVal.setMaskCount(Integer.valueOf(descriptor[MASKCOUNT.ordinal()]));
    }
    if (null != descriptor[SHIFTDIRECTION.ordinal()]) {
      descriptorVal.setShiftDirection(Integer.valueOf(descriptor[SHIFTDIRECTION.ordinal()]));
    }
    if (null != descriptor[SHIFTCOUNT.ordinal()]) {
      LOGGER.info("SHIFTCOUNT Value>>  " + descriptor[SHIFTCOUNT.ordinal()]);
      descriptorVal.setShiftCount(Integer.valueOf(descriptor[SHIFTCOUNT.ordinal()]));
    }
    if (null != descriptor[REVERSE.ordinal()]) {
      descriptorVal.setReverse(Integer.valueOf(descriptor[REVERSE.ordinal()]));
    }

    if (null != descriptor[SPECIAL.ordinal()]) {
      descriptorVal.setSpecial(Integer.valueOf(descriptor[SPECIAL.ordinal()]));
    }

    return descriptorVal;
  }

  /**
   * API to build an iSeOS descriptor record.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardiSeOsDescriptor(String[] descriptor, String firmwareVersion) {
    // Follows the iClass pattern: the sentinel value depends on the firmware's sentinel
    // correction, and older firmware gets the allowable list.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]) {
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
    }
    if (FirmwareVersion.createFirmwareVersion(firmwareVersion).isSentinelCorrrectionFix1Available()) {
      descriptorVal.setForceSentinel(FORCESENTINEL.intValue());
    } else {
      descriptorVal.setForceSentinel(1);
      List<Integer> list = getList();
      descriptorVal.setAllowableMap(list);
    }
    return descriptorVal;
  }


  /**
   * API to build a Felica descriptor record.
   *
   * @param descriptor {1,7,7}
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addProxCardFelicaDescriptor(String[] descriptor) {
    // Copies slot, card type and data type only; the caller has already checked the firmware for
    // Felica support.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    if (null != descriptor[CARD_TYPE.ordinal()]) {
      descriptorVal.setCardType(ProxReaderCardType.values()[Integer.valueOf(descriptor[CARD_TYPE.ordinal()])]);
    }
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]) {
      descriptorVal.setCardDataType(ProxReaderCardDataType.values()[Integer.valueOf(descriptor[CARD_DATA_TYPE.ordinal()])]);
    }
    return descriptorVal;
  }

  /**
   * API to build the PIV descriptor record under the given Mifare Plus card type.
   *
   * @param descriptor      {1,7,7}
   * @param firmwareVersion firmware version
   * @param cardType        PROXREADERCARDTYPE_MIFARE_PLUS_S_X
   * @return {@link}ProxDescriptorTableRecord
   */
  private ProxDescriptorTableRecord addPivCardMifarePlusSXDescriptor(String[] descriptor, String firmwareVersion, ProxReaderCardType cardType) {

    // Slot comes from the row, but the card type is the one passed in and the data type is always
    // PACS. Mask and shift values are zero, the show indicator is set only for Mifare Plus S/X,
    // and special becomes 5 with the PIV field list only for BCD_MSB data.
    ProxDescriptorTableRecord descriptorVal = new ProxDescriptorTableRecord();
    if (null != descriptor[DESCRIPTOR_NUMBER.ordinal()]) {
      descriptorVal.setSlotNumber(Integer.valueOf(descriptor[DESCRIPTOR_NUMBER.ordinal()]));
    }
    descriptorVal.setCardType(cardType);
    descriptorVal.setCardDataType(ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS);
    /** These values are hardcoded. **/
    descriptorVal.setMaskBegin(0);
    descriptorVal.setMaskCount(0);
    descriptorVal.setShiftDirection(0);
    descriptorVal.setShiftCount(0);
    descriptorVal.setReverse(0);
    descriptorVal.setShiftCount(0);
    if (ProxReaderCardType.PROXREADERCARDTYPE_MIFARE_PLUS_S_X == cardType) {
      descriptorVal.setShowIndicator(SHOW_INDICATOR_FOR_MIFARE_PLUS);
    }
    descriptorVal.setSpecial(0);
    if (null != descriptor[CARD_DATA_TYPE.ordinal()]
            && Integer.parseInt(descriptor[CARD_DATA_TYPE.ordinal()]) == PivPacCardDataType.BCD_MSB.ordinal()) {
      descriptorVal.setSpecial(5);
      descriptorVal.setPivFields(descriptor[PIVFIELDS.ordinal()]);
    }
    return descriptorVal;
  }

  /**
   * API to pass list of allowable forcesentinel.
   *
   * @return List (Integer)
   */
  private List<Integer> getList() {
    // Builds a new list on every call, so records never share one list instance.
    List<Integer> list = new ArrayList<>();
    list.add(25);
    list.add(32);
    list.add(33);
    list.add(34);
    list.add(36);
    return list;
  }

  /**
   * Basic Validation for Ble Reader busy indicator descriptor availability.
   *
   * @param descriptor
   * @param firmwareVersion
   * @return
   */
  private boolean isBleReaderBusyIndicatorApplicable(String[] descriptor, String firmwareVersion) {
    // True only when the firmware supports the show indicator, the row is long enough to hold
    // SHOW_INDICATOR, and its card type is present.
    return isShowIndicatorSupported(firmwareVersion)
            && descriptor.length > SHOW_INDICATOR.ordinal() && null != descriptor[CARD_TYPE.ordinal()];
  }

  /**
   * Mifare Plus Card(Support Version) Validation .
   *
   * @param firmwareVersion
   * @return
   */
  private boolean isMifarePlusCardsSupported(String firmwareVersion) {
    // Parses the firmware version string again on each call; an unparseable version makes the
    // FirmwareVersion factory decide the outcome.
    return FirmwareVersion.createFirmwareVersion(firmwareVersion).isMifarePlusCardSupported();
  }

  /**
   * Mifare Plus Card(Show Indicator) Version Validation .
   *
   * @param firmwareVersion
   * @return
   */
  private boolean isShowIndicatorSupported(String firmwareVersion) {
    // Shared by the Mifare Plus, PIV-related and BLE builders to decide whether a show-indicator
    // value is written.
    return FirmwareVersion.createFirmwareVersion(firmwareVersion).isShowIndicatorSupported();
  }

}
