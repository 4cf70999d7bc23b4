/*
 * Plain bean for one card-read record; DataTransaction.sendCardData turns a list of these into the
 * JSON array under card_data, one object per card with machineId, atr, serial and date.
 */
package it.ralvanex.armpclient.analytics.dto;

import java.util.Date;

/**
 * A smart card seen by the application: its ATR and serial, when, and on which machine.
 */
public class CardDataDTO {

    private String machineId;
    private String atr;
    private String serial;
    /**
     * Written by the shared ObjectMapper of LicensingTransaction, whose configuration leaves
     * Jackson's date default alone, so this goes out as epoch milliseconds rather than as text.
     */
    private Date date;

    public CardDataDTO() {
    }

    public CardDataDTO(String machineId, String atr, String serial, Date date) {
        this.machineId = machineId;
        this.atr = atr;
        this.serial = serial;
        this.date = date;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getAtr() {
        return atr;
    }

    public void setAtr(String atr) {
        this.atr = atr;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
