/*
 * Serializable carrier for the three strings of a licensing request: a voucher, a machine id and
 * extra information. Each field has a plain getter and setter with no checks, so any of them may
 * be null or empty when the request is sent.
 */
package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

/**
 * @ClassName: LicensingRequest
 * @Description: WS request bean: Classe di appoggio per le richieste al server
 *               di attivazione.
 */
public class LicensingRequest implements Serializable {

    private static final long serialVersionUID = -4507426225346250809L;
    private String voucher;
    private String machine_id;
    private String extra_info;

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getMachine_id() {
        return machine_id;
    }

    public void setMachine_id(String machine_id) {
        this.machine_id = machine_id;
    }

    public String getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(String extra_info) {
        this.extra_info = extra_info;
    }

    @Override
    public String toString() {
        // Includes the voucher and machine id as plain text; a null field prints as the word null.
        return "LicensingRequest [voucher=" + voucher + ", machine_id=" + machine_id
                + ", extra_info=" + extra_info + "]";
    }

}
