package fr.velbelor.sport.common.utils;

/**
 * This enum is use as the states for geoip checking
 */

public enum GeoLocCheckStatus {
    GRANTED,
    NOT_GRANTED,
    ERROR_CHECKING
}
