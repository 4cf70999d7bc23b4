/*
 * Plain bean for a per-day event counter; DataTransaction.sendGeneralData posts a list of them
 * under general_data.
 */
package it.ralvanex.armpclient.analytics.dto;

/**
 * How many times an event was counted on a day (yyyy-MM-dd).
 */
public class GeneralDataDTO {

    private String type;
    /**
     * Kept as yyyy-MM-dd text, so it is sent exactly as stored, unlike the Date in CardDataDTO.
     */
    private String date;
    private int count;

    public GeneralDataDTO() {
    }

    public GeneralDataDTO(String type, String date, int count) {
        this.type = type;
        this.date = date;
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
