/*
 * Builds one chain for per-lock config items and one for system config; the two differ only in
 * their rule list and in the XML tag names used to find items and codes. Both doFilter paths
 * reduce each item to an Integer code and ask the rules in turn. An item is dropped on the first
 * reason returned, and that reason is stored in filteredItems for the log methods. An item without
 * a readable code is always kept.
 */
package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.model.external.common.LockVersionType;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.RadioModule;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The two filter chains: config items (device-specific "configitem" entries named by
 * "paramname") and system config items ("config" entries named by "systemconfigid"). Each call
 * of getConfigItemFilters / getSystemConfigItemFilters gives a new chain.
 */
public class DoorConfigFilterChainImpl implements DoorConfigFilterChain {

    /** Server certificate validation and anonymous identity of enterprise Wi-Fi. */
    private static final List<Integer> ENTERPRISE_WIFI_CONFIG_ITEMS = Arrays.asList(212, 213);
    /**
     * A lock with a valid serial number whose radio module is not in this list loses items 212 and
     * 213.
     */
    private static final List<RadioModule> ENTERPRISE_WIFI_RADIOS = Arrays.asList(RadioModule.GAINSPAN_2011, RadioModule.REDPINE);
    /**
     * The lowest CURRENT controller build with enterprise Wi-Fi, compared with the build that
     * LockVersionType reads from the version string.
     */
    private static final int ENTERPRISE_WIFI_BUILD = 2458;

    /**
     * The rules are asked in list order, and only the first rejection reason is recorded.
     */
    private final List<DoorConfigFilter> filters;
    /**
     * These are the element name of one item in a command payload and the name of its child
     * element that holds the numeric code.
     */
    private final String itemTag;
    private final String codeTag;
    /**
     * This list grows with every rejection for the life of the chain and is never cleared. Logging
     * after two passes reports both, and a code rejected twice appears twice.
     */
    private final List<String> filteredItems = new ArrayList<>();

    private DoorConfigFilterChainImpl(List<DoorConfigFilter> filters, String itemTag, String codeTag) {
        this.filters = filters;
        this.itemTag = itemTag;
        this.codeTag = codeTag;
    }

    /**
     * The only rule in this chain drops enterprise Wi-Fi items the lock cannot take; every call
     * gets its own filteredItems.
     */
    public static DoorConfigFilterChain getConfigItemFilters() {
        return new DoorConfigFilterChainImpl(Arrays.asList(DoorConfigFilterChainImpl::rejectsEnterpriseWifiItem), "configitem", "paramname");
    }

    /**
     * The only rule in this chain drops every system config item when the firmware is LEGACY or
     * too old.
     */
    public static DoorConfigFilterChain getSystemConfigItemFilters() {
        return new DoorConfigFilterChainImpl(Arrays.asList(DoorConfigFilterChainImpl::rejectsSystemConfig), "config", "systemconfigid");
    }

    @Override
    public void doFilter(Set<? extends PersistenceBase> items, EnumMap<FilterParamters, Object> parameters) {
        // An explicit iterator is needed because removing from a Set inside a for-each loop throws
        // ConcurrentModificationException. The set passed in must support removal.
        Iterator<? extends PersistenceBase> iterator = items.iterator();
        while (iterator.hasNext()) {
            // Items of other types give a null code and are kept.
            Integer code = codeOf(iterator.next());
            if (code != null && isRejected(code, parameters)) {
                iterator.remove();
            }
        }
    }

    @Override
    public boolean doFilter(DeviceSpecificCommand command, EnumMap<FilterParamters, Object> parameters) {
        // A missing payload, or one that is not a DOM Element, cannot be inspected, so the command
        // is left as it is and still sent.
        Object payload = command.getCommandPayload() == null ? null : command.getCommandPayload().getAny();
        if (!(payload instanceof Element)) {
            return true;
        }
        // getElementsByTagName matches at any depth and returns a live NodeList that shrinks as
        // nodes are removed. The items are therefore copied into a list first, since removing
        // while indexing the NodeList would skip entries.
        NodeList itemList = ((Element) payload).getElementsByTagName(itemTag);
        List<Element> items = new ArrayList<>();
        for (int i = 0; i < itemList.getLength(); i++) {
            items.add((Element) itemList.item(i));
        }
        // With no items there was nothing to remove, so the command still goes out.
        if (items.isEmpty()) {
            return true;
        }
        int kept = 0;
        for (Element item : items) {
            Integer code = codeOf(item);
            if (code != null && isRejected(code, parameters)) {
                // Detaches the item from its parent, wherever it sits in the tree, which changes
                // the command's payload in place.
                item.getParentNode().removeChild(item);
            } else {
                kept++;
            }
        }
        // Example: with three items and one rejected, kept is 2 and the result is true. If the
        // only items are 212 and 213 and both are rejected, the result is false. Items with
        // unreadable codes count as kept.
        return kept > 0;
    }

    @Override
    public void logFilteredItems(Logger logger, Door door) {
        // Writes every recorded entry in one line, e.g. [212 (radio module without enterprise
        // Wi-Fi)]; when nothing was removed, it writes nothing.
        if (!filteredItems.isEmpty()) {
            logger.info("Not sent to access point {} (serial number {}): {}", door.getId(), door.getSerialNumber(), filteredItems);
        }
    }

    @Override
    public void logFilteredItemsForImportedDoor(Logger logger, ImportedDoor door) {
        if (!filteredItems.isEmpty()) {
            logger.info("Not sent to imported access point {} (serial number {}): {}", door.getId(), door.getSerialNumber(), filteredItems);
        }
    }

    /**
     * Stops at the first non-null reason and records the entry as the code followed by the reason
     * in parentheses.
     */
    private boolean isRejected(Integer code, EnumMap<FilterParamters, Object> parameters) {
        for (DoorConfigFilter filter : filters) {
            String reason = filter.rejects(code, parameters);
            if (reason != null) {
                filteredItems.add(code + " (" + reason + ")");
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the nested config item's code or the system config's own code; any other type yields
     * null and is never filtered.
     */
    private static Integer codeOf(PersistenceBase item) {
        if (item instanceof AccessPointConfigItem) {
            return ((AccessPointConfigItem) item).getConfigItem().getCode();
        }
        if (item instanceof AccessPointSystemConfig) {
            return ((AccessPointSystemConfig) item).getCode();
        }
        return null;
    }

    /**
     * Takes the first descendant named codeTag and trims its text, so " 212 " becomes 212. A
     * missing element, blank text, or text with non-digits such as "-5" or "21a" gives null, and
     * the item is kept.
     */
    private Integer codeOf(Element item) {
        NodeList codes = item.getElementsByTagName(codeTag);
        if (codes.getLength() == 0) {
            return null;
        }
        String code = StringUtils.trim(codes.item(0).getTextContent());
        return StringUtils.isNumeric(code) && !code.isEmpty() ? Integer.valueOf(code) : null;
    }

    /**
     * Enterprise Wi-Fi items need a radio module that does enterprise authentication and, when
     * the firmware is known, a controller build that has them.
     */
    private static String rejectsEnterpriseWifiItem(Integer code, EnumMap<FilterParamters, Object> parameters) {
        // Only codes 212 and 213 are judged; every other code passes.
        if (!ENTERPRISE_WIFI_CONFIG_ITEMS.contains(code)) {
            return null;
        }
        String serialNumber = (String) parameters.get(FilterParamters.DEVICE_SERIAL_NUMBER);
        // The radio check runs only for a present, valid serial number. A module not in the list,
        // including no module found at all, rejects the item.
        if (serialNumber != null && new SerialNumber(serialNumber).isValid()
                && !ENTERPRISE_WIFI_RADIOS.contains(RadioModule.getGainspanModule(serialNumber))) {
            return "radio module without enterprise Wi-Fi";
        }
        String firmwareVersion = (String) parameters.get(FilterParamters.DEVICE_FIRMWARE_VERSION);
        // Only CURRENT firmware is compared, so LEGACY or missing firmware lets the item through.
        // For example, "3_0p07_cx_v2400" gives build 2400, which is below 2458, so the item is
        // rejected.
        if (FIRMWARE.findFirmwareVersionType(firmwareVersion) == SerialNumber.FirmwareVersionType.CURRENT) {
            try {
                if (LockVersionType.getLockFirmwareVersionIntegerValue(firmwareVersion) < ENTERPRISE_WIFI_BUILD) {
                    return "firmware " + firmwareVersion + " without enterprise Wi-Fi";
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * System config needs firmware that takes it. The version comes from the parameters or else
     * from the door; when it is unknown or unreadable nothing is removed.
     */
    private static String rejectsSystemConfig(Integer code, EnumMap<FilterParamters, Object> parameters) {
        // The code is not consulted, so every system config item gets the same answer for a given
        // firmware.
        String firmwareVersion = (String) parameters.get(FilterParamters.DEVICE_FIRMWARE_VERSION);
        Door door = (Door) parameters.get(FilterParamters.DOOR);
        // The parameter wins over the door attribute whenever both are present.
        if (firmwareVersion == null && door != null) {
            firmwareVersion = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
        }
        if (firmwareVersion == null) {
            return null;
        }
        try {
            // LEGACY firmware or a CURRENT build below 1900 (e.g. 1850) rejects the item. A blank
            // version, or a CURRENT one with an unreadable build, throws FirmwareException, which
            // is caught so the item is kept.
            return FIRMWARE.isValidFirmwareForSystemConfig(firmwareVersion) ? null : "firmware " + firmwareVersion + " without system config";
        } catch (FirmwareException e) {
            return null;
        }
    }
}
