-- Reference rows the router reads. Runs on every start after hbm2ddl, so each statement can run again.

-- Tables without an entity (hbm2ddl=update does not create them, create does: see the mapping files)
CREATE TABLE IF NOT EXISTS assaabloy_core_accesspoint_batteryLevel (dsr_lock_id VARCHAR(255), dsr_voltage VARCHAR(255), dsr_log_timestamp TIMESTAMP);
CREATE TABLE IF NOT EXISTS assaabloy_core_accesspoint_rssi (dsr_lock_id VARCHAR(255), dsr_rssi VARCHAR(255), dsr_log_timestamp TIMESTAMP);
CREATE TABLE IF NOT EXISTS assaabloy_core_config (dsr_name VARCHAR(255) NOT NULL PRIMARY KEY, dsr_value VARCHAR(4000));

-- Key from an authorization's user ids to the users (provisioning.hbm.xml). Rows naming a user removed
-- before the key existed are dropped first, as the key can't be added over them.
DELETE FROM assaabloy_core_authorization_user WHERE dsr_userid NOT IN (SELECT dsr_id FROM assaabloy_core_user);
ALTER TABLE assaabloy_core_authorization_user ADD CONSTRAINT IF NOT EXISTS fk_authorization_user_user
    FOREIGN KEY (dsr_userid) REFERENCES assaabloy_core_user (dsr_id);

-- Door types (ids as sargent/r3/SerialNumber and MsfHelper build them)
MERGE INTO assaabloy_core_doortype (dsr_id, dsr_doortypeid, dsr_displayname) KEY (dsr_id) VALUES
    ('5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 'SxPx_Batteries', 'SxPx Batteries'),
    ('5D4C2A10-7B3E-4F21-SXPX-POWERED', 'SxPx_Powered', 'SxPx Powered'),
    ('5D4C2A10-7B3E-4F21-MEDECO-CYLINDER', 'Medeco_Cylinder', 'Medeco Cylinder'),
    ('1CB99048-10EB-409C-MSF-OFFLINE', 'Msf_Offline', 'Msf Offline');

-- Config items: 114/116 wake-up scheduler type and period, 212/213 enterprise Wi-Fi settings
MERGE INTO assaabloy_core_configitemdefinition (dsr_id, dsr_code, dsr_name, dsr_valuetype) KEY (dsr_id) VALUES
    (1, 114, 'SCHEDULER_TYPE', 'U8'),
    (2, 116, 'SCHEDULER_PERIOD', 'U16'),
    (3, 212, 'VALIDATE_SERVER_CERTIFICATE', 'BOOL'),
    (4, 213, 'ANONYMOUS_IDENTITY', 'BOOL');

MERGE INTO assaabloy_core_defaultconfigitem (dsr_id, dsr_doortype_id, dsr_configitem_id, dsr_value) KEY (dsr_id) VALUES
    (1, '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 1, '0'),
    (2, '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 2, '60'),
    (3, '5D4C2A10-7B3E-4F21-SXPX-POWERED', 1, '0'),
    (4, '5D4C2A10-7B3E-4F21-SXPX-POWERED', 2, '60');

-- Alarms by AlarmID ordinal, per door type row id
MERGE INTO assaabloy_core_alarmdefinition (dsr_id, dsr_alarmcode, dsr_alarmname, dsr_doortypeid, dsr_alarmmodevalue) KEY (dsr_id) VALUES
    (1, 0, 'DOOR_OPEN', '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 0),
    (2, 1, 'DOOR_CLOSE', '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 0),
    (3, 2, 'DOOR_EXIT', '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 0),
    (4, 3, 'TAMPER_ALARM', '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 0),
    (5, 4, 'TAMPER_RESTORE', '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 0),
    (6, 5, 'HARDWARE_FAILURE', '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 0),
    (7, 0, 'DOOR_OPEN', '5D4C2A10-7B3E-4F21-SXPX-POWERED', 0),
    (8, 1, 'DOOR_CLOSE', '5D4C2A10-7B3E-4F21-SXPX-POWERED', 0),
    (9, 2, 'DOOR_EXIT', '5D4C2A10-7B3E-4F21-SXPX-POWERED', 0),
    (10, 3, 'TAMPER_ALARM', '5D4C2A10-7B3E-4F21-SXPX-POWERED', 0),
    (11, 4, 'TAMPER_RESTORE', '5D4C2A10-7B3E-4F21-SXPX-POWERED', 0),
    (12, 5, 'HARDWARE_FAILURE', '5D4C2A10-7B3E-4F21-SXPX-POWERED', 0);

-- System config: default value and maximum (both numbers)
MERGE INTO assaabloy_core_systemconfigdefinition (dsr_id, dsr_configcode, dsr_configname, dsr_configvalue, dsr_configmaxvalue) KEY (dsr_id) VALUES
    (1, 1, 'USER_LIMIT', '2000', '2000'),
    (2, 2, 'TIME_ZONE_LIMIT', '64', '64');

-- Other config: code 0 is the pulse-open wait for battery locks (ms)
MERGE INTO assaabloy_core_otherconfigdefinition (dsr_id, dsr_configcode, dsr_configname, dsr_configvalue) KEY (dsr_id) VALUES
    (1, 0, 'PULSE_OPEN_WAIT', '60000');

-- Log filters: target 0 recording, 1 reporting; 85 positions like DoorRepositoryImpl's initial string
MERGE INTO assaabloy_core_defaultfilter (dsr_id, dsr_doortype_id, dsr_target, dsr_filtersbitstring) KEY (dsr_id) VALUES
    (1, '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 0, REPEAT('1', 85)),
    (2, '5D4C2A10-7B3E-4F21-SXPX-BATTERIES', 1, REPEAT('1', 85)),
    (3, '5D4C2A10-7B3E-4F21-SXPX-POWERED', 0, REPEAT('1', 85)),
    (4, '5D4C2A10-7B3E-4F21-SXPX-POWERED', 1, REPEAT('1', 85));

-- The predefined always-on schedule
MERGE INTO assaabloy_core_schedule (dsr_id, dsr_scheduletype) KEY (dsr_id) VALUES
    ('00000000-0000-0000-0000-000000000001', 'ALWAYS_ON');

-- Config table: mail (one row for getEmailConfiguration: from, cc, to, password (Base64), host, port,
-- connection, auth; SMTP on localhost:3025) and battery settings. Added only when absent, as they can be changed.
INSERT INTO assaabloy_core_config (dsr_name, dsr_value)
SELECT v.C1, v.C2 FROM (VALUES
    ('email.from', 'dsr@localhost'),
    ('email.cc', ''),
    ('email.to', 'admin@localhost'),
    ('email.password', ''),
    ('email.host', 'localhost'),
    ('email.port', '3025'),
    ('email.connection', 'TLS'),
    ('email.auth', 'false'),
    ('battery.threshold', '5.9'),
    ('min.battery.event', '20'),
    ('warning.battery.voltage', '7.0')) v
WHERE NOT EXISTS (SELECT 1 FROM assaabloy_core_config c WHERE c.dsr_name = v.C1);
