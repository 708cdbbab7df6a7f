/*
 * Validates the XML payload of a device-specific command and stores the resulting settings for one
 * access point through the door repository. saveDeviceSpecificCommand resolves the command name to
 * one of four command types and passes the payload element to the matching save method. Three of
 * those collect one setting per repeated element (config items, alarms, system configs) into a
 * set, checking each one and looking up its definition through a DAO, and write the set with a
 * single repository call. The filter path instead edits the stored filter bit string. A validation
 * problem throws DeviceSpecificCommandValidationException before the repository update call, so a
 * rejected payload writes nothing.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.dao.AlarmDefinitionDAO;
import com.assaabloy.shared.dsr.dao.ConfigItemDefinitionDAO;
import com.assaabloy.shared.dsr.dao.SystemConfigDefinitionDAO;
import com.assaabloy.shared.dsr.exception.DeviceSpecificCommandValidationException;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommandType;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.ConfigItemDefinition;
import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;
import com.assaabloy.shared.dsr.modules.DoorRepository;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceSpecificCommandServiceImpl implements DeviceSpecificCommandService {
    private static final Logger LOGGER = LogManager.getLogger(DeviceSpecificCommandServiceImpl.class);

    private DoorRepository doorRepository;
    private AlarmDefinitionDAO alarmDefinitionDAO;
    private ConfigItemDefinitionDAO configItemDefinitionDAO;

    /**
     * Message templates for DeviceSpecificCommandValidationException; String.format fills the %s
     * slots, in order, with the offending text read from the payload.
     */
    private static final String ERROR_INCOMPLETE_XML = "Unable to set device specific settings : incomplete xml";
    private static final String ERROR_UNKNOWN_COMMAND = "Unrecognized Command name: No supported command found";
    private static final String ERROR_UNKNOWN_FILTER_TARGET = "Unrecognized filter target %s";
    private static final String ERROR_UNKNOWN_FILTER = "Unrecognized filter %s";
    private static final String ERROR_UNKNOWN_CONFIG_ITEM = "Unrecognized paramname %s";
    private static final String ERROR_INCORRECT_CONFIG_ITEM_TYPE = "Wrong paramtype %s for paramname %s";
    private static final String ERROR_INCORRECT_CONFIG_ITEM_VALUE = "Paramvalue %s is not compatible with paramtype %s";

    private static final String ERROR_UNKNOWN_ALARM_ID = "Unrecognized alarm id %s";
    private static final String ERROR_INCORRECT_ALARM_MODE = "Alarm mode value %s incorrect for alarm id %s";
    
    private static final String ERROR_UNKNOWN_SYSTEM_CONFIG_ID = "Unrecognized system config id %s";
    /**
     * Inclusive upper bounds for the U8, U16 and U32 value types checked in
     * isValidParamValueByType; the U32 bound is a long because 4294967295 is beyond int range.
     */
    private static final int UNSIGNED_BYTE_MAX_VALUE = 0xFF;
    private static final int UNSIGNED_SHORT_MAX_VALUE = 0xFFFF;
    private static final long UNSIGNED_INTEGER_MAX_VALUE = 0xFFFFFFFFL;
    /**
     * Package-private, unlike the other collaborators, and used only by the system config path to
     * resolve system config ids.
     */
    SystemConfigDefinitionDAO systemConfigDefinitionDAO;

    
    @Override
    public void saveDeviceSpecificCommand(String accessPointId, DeviceSpecificCommand deviceSpecificCommand) throws DeviceSpecificCommandValidationException {
        // contains returns null for a name with no matching type, and that name is rejected here
        // before the payload is read.
        DeviceSpecificCommandType commandType = DeviceSpecificCommandType.contains(deviceSpecificCommand.getCommandName());
        if(commandType == null) {
            throw new DeviceSpecificCommandValidationException(ERROR_UNKNOWN_COMMAND);
        }
        // The payload content is cast straight to an Element; every save method below searches
        // this element's descendants by tag name.
        Element commandPayload = (Element) deviceSpecificCommand.getCommandPayload().getAny();
        // Serialising the payload is skipped unless debug logging is on; a transform failure is
        // only logged and does not stop the save.
        if(LOGGER.isDebugEnabled()) {
            try {
				LOGGER.debug("Saving DeviceSpecificCommand payload");
                String debugString = convertXMLToString(commandPayload);
                LOGGER.debug(debugString);
			} catch (TransformerException e) {
				LOGGER.debug("Unable to transform the DeviceSpecificCommand to string format :{}", e);
			}
        }
        // Each case writes one kind of setting; the default branch rejects a resolved type that
        // has no save method here.
        switch(commandType) {
            case SETCONFIGPARAM:
                saveAccessPointConfigParamListFromXML(accessPointId, commandPayload);
                break;
            case FILTERS:
                saveAccessPointFiltersListFromXML(accessPointId, commandPayload);
                break;
            case ALARMCONFIG:
                saveAccessPointAlarmListFromXML(accessPointId, commandPayload);
                break;
            case SYSTEMCONFIG:
                saveAccessPointSystemConfigListFromXML(accessPointId, commandPayload);
                break;
            default:
                throw new DeviceSpecificCommandValidationException(ERROR_UNKNOWN_COMMAND);
        }
    }

    /**
     * Handles SYSTEMCONFIG: each config element anywhere under the payload becomes one
     * AccessPointSystemConfig, and at least one must exist. The door is fetched once and its id is
     * set on each entry; the first invalid entry aborts with an exception, so only a fully valid
     * set reaches updateDoorSystemConfigItems.
     */
    private void saveAccessPointSystemConfigListFromXML(String accessPointId, Element commandPayload) throws DeviceSpecificCommandValidationException {
        NodeList configItemList = ((Element) commandPayload).getElementsByTagName("config");
        validateNodeListLength(configItemList);
        Door door = doorRepository.getDoorById(accessPointId);
        Set<AccessPointSystemConfig> doorConfigItems = new HashSet<>();
        for(int i = 0; i < configItemList.getLength(); i++) {
            Node configItem = configItemList.item(i);
            if(Node.ELEMENT_NODE == configItem.getNodeType()) {
            	doorConfigItems.add(processSystemConfigTagInXML(door, (Element)configItem));
            }
        }
        doorRepository.updateDoorSystemConfigItems(accessPointId, doorConfigItems);
	
	}
    /*
     * Using this method for logging purpose to debug
     */
    private String convertXMLToString(Element element) throws TransformerException {

        // A new identity Transformer is built on each call and writes the element and its whole
        // subtree as XML text into an in-memory writer.
        TransformerFactory tfactory = TransformerFactory.newInstance();
        Transformer xform = tfactory.newTransformer();
        Source src = new DOMSource(element);
        StringWriter writer = new StringWriter();
        Result result = new StreamResult(writer);
        xform.transform(src, result);

        return (writer.toString());
    }

    /**
     * Handles SETCONFIGPARAM: processConfigItemNode validates each configitem element against its
     * definition, and the collected set goes to updateDoorConfigItems in one call, only after
     * every entry has passed.
     */
    private void saveAccessPointConfigParamListFromXML(String accessPointId, Element commandPayload) throws DeviceSpecificCommandValidationException {
        NodeList configItemList = ((Element) commandPayload).getElementsByTagName("configitem");
        validateNodeListLength(configItemList);
        Door door = doorRepository.getDoorById(accessPointId);
        Set<AccessPointConfigItem> doorConfigItems = new HashSet<>();
        for(int i = 0; i < configItemList.getLength(); i++) {
            Node configItem = configItemList.item(i);
            if(Node.ELEMENT_NODE == configItem.getNodeType()) {
                doorConfigItems.add(processConfigItemNode((Element)configItem, door));
            }
        }
        doorRepository.updateDoorConfigItems(accessPointId, doorConfigItems);
    }

    /**
     * Turns one configitem element into an AccessPointConfigItem. The first child of the first
     * paramname must be all digits and is used as the definition code, so
     * <paramname>12</paramname> looks up code 12, and an unknown code is rejected. The first
     * paramvalue element must carry a paramtype attribute naming the definition's own value type,
     * and its text must fit that type: for a U8 definition, a value of 300 fails the range check.
     * The value is stored as the original string.
     */
    private AccessPointConfigItem processConfigItemNode(Element configItemElmnt, Door door) throws DeviceSpecificCommandValidationException {
        NodeList paramNameList = configItemElmnt.getElementsByTagName("paramname");
        validateNodeListLength(paramNameList);
        NodeList paramNameSubNodes = paramNameList.item(0).getChildNodes();
        validateNodeListLength(paramNameSubNodes);
        String paramName = paramNameSubNodes.item(0).getNodeValue();
        if(!StringUtils.isNumeric(paramName)) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_CONFIG_ITEM, paramName));
        }
        // Digit strings too large for an int fall back to -1, which then goes to the definition
        // lookup like any other code.
        Integer configItemCode = NumberUtils.toInt(paramName, -1);
        ConfigItemDefinition configItemDefinition = configItemDefinitionDAO.getConfigItemDefinitionByCode(configItemCode);
        if(configItemDefinition == null) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_CONFIG_ITEM, paramName));
        }
        NodeList paramValueNodeLst = configItemElmnt.getElementsByTagName("paramvalue");
        validateNodeListLength(paramValueNodeLst);
        NodeList paramValueSubNodes = paramValueNodeLst.item(0).getChildNodes();
        validateNodeListLength(paramValueSubNodes);
        ConfigType requiredConfigType = configItemDefinition.getValueType();
        Node paramTypeNode = paramValueNodeLst.item(0).getAttributes().getNamedItem("paramtype");
        if(paramTypeNode == null) {
            throw new DeviceSpecificCommandValidationException(ERROR_INCOMPLETE_XML);
        }
        String paramTypeString = paramTypeNode.getNodeValue();
        ConfigType paramType = ConfigType.contains(paramTypeString);
        // An unrecognised paramtype and a valid but different type produce the same error.
        if(paramType == null || requiredConfigType != paramType) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_INCORRECT_CONFIG_ITEM_TYPE, paramTypeString, paramName));
        }
        String paramValue = paramValueSubNodes.item(0).getNodeValue();
        if(!isValidParamValueByType(requiredConfigType, paramValue)) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_INCORRECT_CONFIG_ITEM_VALUE, paramValue, paramTypeString));
        }
        return new AccessPointConfigItem(door.getId(), configItemDefinition, paramValue);

    }

    /**
     * Only checks that a list is non-empty, using the same text as ERROR_INCOMPLETE_XML; callers
     * use it both for missing tags and for tags with no child nodes.
     */
    private void validateNodeListLength(NodeList list) throws DeviceSpecificCommandValidationException {
        if(list.getLength() == 0) {
            throw new DeviceSpecificCommandValidationException("Unable to set device specific settings : incomplete xml");
        }
    }

    /**
     * A null value is invalid for every type. STRING accepts any text, BOOL accepts exactly 0 or
     * 1, and the unsigned types parse the text with a -1 fallback, so one >= 0 test rejects both
     * non-numeric and negative text. For U8, 255 passes and 256 fails; U32 is parsed as a long, so
     * 4294967295 passes.
     */
    private static boolean isValidParamValueByType(ConfigType configType, String configValue) {
        boolean isValid = false;
        if(configValue != null) {
            switch (configType) {
                case STRING :
                    isValid = true;
                    break;
                case BOOL :
                    isValid = "0".equals(configValue) || "1".equals(configValue);
                    break;
                case U8:
                    int u8Value = NumberUtils.toInt(configValue, -1);
                    isValid = (u8Value >= 0) ? UNSIGNED_BYTE_MAX_VALUE >= u8Value : false;
                    break;
                case U16:
                    int u16Value = NumberUtils.toInt(configValue, -1);
                    isValid = (u16Value >= 0) ? UNSIGNED_SHORT_MAX_VALUE >= u16Value : false;
                    break;
                case U32:
                    long u32Value = NumberUtils.toLong(configValue, -1);
                    isValid = (u32Value >= 0) ? UNSIGNED_INTEGER_MAX_VALUE >= u32Value : false;
                    break;
                default:
                    isValid = false;
                    break;
            }
        }
        return isValid;
    }

    /**
     * Handles FILTERS: the text of the first target element selects filter set 0 or 1, and the
     * door's current setting for that set is loaded. Its bit string, one character per filter
     * index, is updated first from the filter entries and then from the filteroff entries, and the
     * result is written back with updateDoorFiltersSetting. Both lists are read only from the
     * first filters element, which must hold at least one filter entry; filteroff entries are
     * optional.
     */
    private void saveAccessPointFiltersListFromXML(String accessPointId, Element commandPayload) throws DeviceSpecificCommandValidationException {
        NodeList targetLst = commandPayload.getElementsByTagName("target");
        validateNodeListLength(targetLst);
        String target = targetLst.item(0).getTextContent();
        // Any text other than exactly 0 or 1 is rejected, including 2 or 01.
        if(!StringUtils.isNumeric(target) || !(target.equals("0") || target.equals("1"))) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_FILTER_TARGET, target));
        }
        Integer filterTarget = Integer.parseInt(target);
        NodeList filters = commandPayload.getElementsByTagName("filters");
        validateNodeListLength(filters);

        NodeList filterList = ((Element)filters.item(0)).getElementsByTagName("filter");
        validateNodeListLength(filterList);
        AccessPointFilters filter = doorRepository.getDoorFiltersSettingByTarget(accessPointId, filterTarget);
        String result = getFiltersValueFromXML(filterList, filter.getFiltersBitString());
        NodeList filterOffList = ((Element) filters.item(0)).getElementsByTagName("filteroff");
        // Clearing runs after the filter entries, so for the same index a filteroff entry wins
        // over a filter entry.
        if(filterOffList.getLength() > 0) {
            result = getFiltersOffValueFromXML(filterOffList, result);
        }
        filter.setFiltersBitString(result);
        doorRepository.updateDoorFiltersSetting(accessPointId, filter);
    }

    /**
     * Sets the character at each filteroff index to 0, reading the element text as a hexadecimal
     * index, so 0A clears position 10. There is no pattern or bounds check here, so bad hex text
     * or an index past the end of the string ends in a NumberFormatException or
     * StringIndexOutOfBoundsException rather than the validation exception.
     */
    private String getFiltersOffValueFromXML(NodeList filterList, String filterValue) {
        String oldFilterValue = filterValue, paramValue;
        Integer filterIndex;
        for(int i = 0; i < filterList.getLength(); i ++) {
            Node filterNode = filterList.item(i);
            if(filterNode.getNodeType() == Node.ELEMENT_NODE) {
                Element filterElement = (Element) filterNode;
                paramValue = filterElement.getTextContent();
                filterIndex = Integer.valueOf(paramValue, 16);
                oldFilterValue = oldFilterValue.substring(0, filterIndex) + '0' + oldFilterValue.substring(filterIndex + 1);
            }
        }
        return oldFilterValue;
    }

    /**
     * Applies filter entries in document order, each read as a hexadecimal index. A plain index
     * sets its position to the current setting character, which starts as 1. FE first sets every
     * position to 1 and makes later indexes set 0; FF sets every position to 0 and makes later
     * indexes set 1. Starting from 0000, the entries FE then 2 give 1111 and then 1101.
     */
    private String getFiltersValueFromXML(NodeList filterList, String filterValue) throws DeviceSpecificCommandValidationException {
        String oldFilterValue = filterValue, paramValue;
        Integer filterIndex;
        char charForFilterSetting = '1';
        for(int i = 0; i < filterList.getLength(); i ++) {
            Node filterNode = filterList.item(i);
            if(filterNode.getNodeType() == Node.ELEMENT_NODE) {
                Element filterElement = (Element) filterNode;
                paramValue = filterElement.getTextContent();
                // $$ clears every position but leaves the current setting character unchanged.
                if("$$".equals(paramValue)) {
                    oldFilterValue = oldFilterValue.replace('1', '0');
                } else {
                    if(!paramValue.matches("[0-9A-Fa-f$]+")) {
                        throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_FILTER, paramValue));
                    }
                    filterIndex = Integer.valueOf(paramValue, 16);

                    switch (filterIndex) {
                        case 254:
                            oldFilterValue = StringUtils.leftPad("", oldFilterValue.length(), '1');
                            charForFilterSetting = '0';
                            break;
                        case 255:
                            oldFilterValue = StringUtils.leftPad("", oldFilterValue.length(), '0');
                            charForFilterSetting = '1';
                            break;
                        default:
                            // An index must be below the string length, so for an 8-character
                            // string indexes 0 through 7 are accepted and 8 is rejected.
                            if(filterIndex < oldFilterValue.length()) {
                                oldFilterValue = oldFilterValue.substring(0, filterIndex) + charForFilterSetting + oldFilterValue.substring(filterIndex + 1);
                            } else {
                                throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_FILTER, paramValue));
                            }
                            break;
                    }
                }
            }
        }
        return oldFilterValue;
    }

    /**
     * Handles ALARMCONFIG: the door is fetched before the loop because each alarm definition is
     * looked up by that door's type. The set of validated alarms goes to updateDoorAlarmsConfig in
     * one call, only after every alarm element has passed.
     */
    private void saveAccessPointAlarmListFromXML(String accessPointId, Element commandPayload) throws DeviceSpecificCommandValidationException {
        NodeList alarmNodeList = commandPayload.getElementsByTagName("alarm");
        AccessPointAlarm accessPointAlarm;
        validateNodeListLength(alarmNodeList);
        Set<AccessPointAlarm> accessPointAlarms = new HashSet<>();
        Door door = doorRepository.getDoorById(accessPointId);
        for(int i = 0; i < alarmNodeList.getLength(); i++) {
            Node alarmNode = alarmNodeList.item(i);
            if(Node.ELEMENT_NODE == alarmNode.getNodeType()) {
                Element alarmElement=(Element)alarmNode;
                accessPointAlarm = processAlarmTagInXML(door, alarmElement);
                accessPointAlarms.add(accessPointAlarm);
            }
        }
        doorRepository.updateDoorAlarmsConfig(accessPointId, accessPointAlarms);
    }

    /**
     * Builds one AccessPointAlarm from the first child of the first alarmid and alarmmode
     * elements. The id is parsed with a -1 fallback, so empty, non-numeric or negative text is
     * rejected before the lookup. The definition is searched by id together with the door type id,
     * so an id known for one door type can be rejected for another. The mode must be an int from 0
     * to 200 inclusive: 200 passes, while 201 and abc fail.
     */
    private AccessPointAlarm processAlarmTagInXML(Door door, Element alarmElement) throws DeviceSpecificCommandValidationException {
        NodeList alarmIdElmntLst = alarmElement.getElementsByTagName("alarmid");
        validateNodeListLength(alarmIdElmntLst);
        Element alarmIdElmnt = (Element)alarmIdElmntLst.item(0);
        NodeList alarmIdChildElmnts = alarmIdElmnt.getChildNodes();
        validateNodeListLength(alarmIdChildElmnts);
        String alarmIdString = alarmIdChildElmnts.item(0).getNodeValue();
        int alarmId = NumberUtils.toInt(alarmIdString, -1);
        if(alarmId < 0) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_ALARM_ID, alarmIdString));
        }
        AlarmDefinition alarm = alarmDefinitionDAO.getAlarmDefinitionByCode(alarmId, door.getDoorType().getId());
        if(alarm == null) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_ALARM_ID, alarmIdString));
        }

        NodeList alarmModeElementList = alarmElement.getElementsByTagName("alarmmode");
        validateNodeListLength(alarmModeElementList);
        Element alarmModeElement = (Element)alarmModeElementList.item(0);
        NodeList alarmModeChildNodeList = alarmModeElement.getChildNodes();
        validateNodeListLength(alarmModeChildNodeList);
        String alarmMode = alarmModeChildNodeList.item(0).getNodeValue();
        int alarmModeValue = NumberUtils.toInt(alarmMode, -1);
        if(alarmModeValue < 0 || alarmModeValue > 200) {
            // Only alarm mode values between 0 and 200 are allowed
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_INCORRECT_ALARM_MODE, alarmMode, alarmIdString));
        }

        return new AccessPointAlarm(door.getId(), alarm, alarmModeValue);
    }
    
    /**
     * Builds one AccessPointSystemConfig the same way as an alarm, except that systemconfigid is
     * looked up by code alone, without the door type. The text of the first systemConfigValue
     * child is stored unchanged, with no type or range check, and that tag name must match with
     * exactly this case.
     */
    private AccessPointSystemConfig processSystemConfigTagInXML(Door door, Element alarmElement) throws DeviceSpecificCommandValidationException {
        NodeList systemConfigIdElmntLst = alarmElement.getElementsByTagName("systemconfigid");
        validateNodeListLength(systemConfigIdElmntLst);
        Element systemConfigIdElmnt = (Element)systemConfigIdElmntLst.item(0);
        NodeList systemConfigIdChildElmnts = systemConfigIdElmnt.getChildNodes();
        validateNodeListLength(systemConfigIdChildElmnts);
        String systemConfigIdString = systemConfigIdChildElmnts.item(0).getNodeValue();
        int systemConfigId = NumberUtils.toInt(systemConfigIdString, -1);
        if(systemConfigId < 0) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_SYSTEM_CONFIG_ID, systemConfigIdString));
        }
        SystemConfigDefinition systemConfig = systemConfigDefinitionDAO.getSystemConfigDefinitionByCode(systemConfigId);
        if(systemConfig == null) {
            throw new DeviceSpecificCommandValidationException(String.format(ERROR_UNKNOWN_SYSTEM_CONFIG_ID, systemConfigIdString));
        }

        NodeList systemConfigModeElementList = alarmElement.getElementsByTagName("systemConfigValue");
        validateNodeListLength(systemConfigModeElementList);
        Element systemConfigModeElement = (Element)systemConfigModeElementList.item(0);
        NodeList systemConfigModeChildNodeList = systemConfigModeElement.getChildNodes();
        validateNodeListLength(systemConfigModeChildNodeList);
        String systemConfigMode = systemConfigModeChildNodeList.item(0).getNodeValue();
        String systemConfigModeValue =  systemConfigMode;

        return new AccessPointSystemConfig(door.getId(), systemConfig, systemConfigModeValue);
    }
    /**
     * Setter-injected collaborators; the save paths call them directly, so each one a command type
     * needs must be set before saveDeviceSpecificCommand runs.
     */
    public SystemConfigDefinitionDAO getSystemConfigDefinitionDAO() {
		return systemConfigDefinitionDAO;
	}

	public void setSystemConfigDefinitionDAO(
			SystemConfigDefinitionDAO systemConfigDefinitionDAO) {
		this.systemConfigDefinitionDAO = systemConfigDefinitionDAO;
	}

    public AlarmDefinitionDAO getAlarmDefinitionDAO() {
        return alarmDefinitionDAO;
    }

    public void setAlarmDefinitionDAO(AlarmDefinitionDAO alarmDefinitionDAO) {
        this.alarmDefinitionDAO = alarmDefinitionDAO;
    }

    public ConfigItemDefinitionDAO getConfigItemDefinitionDAO() {
        return configItemDefinitionDAO;
    }

    public void setConfigItemDefinitionDAO(ConfigItemDefinitionDAO configItemDefinitionDAO) {
        this.configItemDefinitionDAO = configItemDefinitionDAO;
    }

    public DoorRepository getDoorRepository() {
        return doorRepository;
    }

    public void setDoorRepository(DoorRepository doorRepository) {
        this.doorRepository = doorRepository;
    }

}
