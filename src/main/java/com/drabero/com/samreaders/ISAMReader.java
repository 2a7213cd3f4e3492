/*
 * Declares a smart-card reader contract: connect, send command APDUs and get response bytes back,
 * disconnect, report a type code, and read or replace a shared log buffer.
 */
package com.drabero.com.samreaders;

public interface ISAMReader {
    int ACS_READER = 1;
    int PDION_IN_READER = 2;
    int OMNIKEY_6121_READER = 3;
    int WIZARPOS_NATIVE = 4;
    int WIZARPOS_JAVA = 5;
    int PDION_IN_READER2 = 6;
    int PAX_READER = 7;
    int GEMATG_ON_PAX = 8;

    int connect(byte[] ATR) throws Exception;

    int disconnect() throws Exception;

    byte[] sendAPDU(byte[] CAPDU) throws Exception;

    int getReaderType();

    StringBuilder getLogBuffer();

    void setLogBuffer(StringBuilder logBuffer);

}
