/*
 * Because a value indexes values(), a profile value outside zero to two throws
 * ArrayIndexOutOfBoundsException.
 */
package com.assaabloy.shared.dsr.sargent.model;

/**
 * How the reader talks to the card file: plain, MAC-protected or enciphered. A profile's
 * communication mode value indexes values().
 */
public enum ProxReaderCommunicationMode {
    PROXREADERCOMMUNICATIONMODE_PLAIN,
    PROXREADERCOMMUNICATIONMODE_MACED,
    PROXREADERCOMMUNICATIONMODE_ENCIPHERED
}
