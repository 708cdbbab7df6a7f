/*
 * Plain constants with no data; name() gives the text form, such as ACCESSPOINTMODE.
 */
package com.assaabloy.shared.dsr.model.external;

/**
 * The kinds of provisioned entities, as named in validation errors and queries.
 */
public enum EntityType {
    USER,
    SCHEDULE,
    AUTHORIZATION,
    ACCESSPOINT,
    ACCESSPOINTMODE,
    DAYEXCEPTION,
    DAYEXCEPTIONGROUP,
    DAYPERIOD,
    CARDHOLDER
}
