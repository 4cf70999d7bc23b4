/*
 * Posts statistics to the licensing server's statistics endpoint, reusing the parent class's URL
 * lookup, proxy, certificate check and error mapping. Both public methods go through send, which
 * builds {"machine_id": ..., field: [records]} and posts it. The answer is read as a plain Object
 * and dropped, so only a thrown ArubaLicensingException tells the caller the upload failed.
 */
package it.ralvanex.armpclient.analytics.restcall;

import config.LicensingDefines;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.analytics.dto.CardDataDTO;
import it.ralvanex.armpclient.analytics.dto.GeneralDataDTO;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.LicensingTransaction;

import java.util.List;

/**
 * Sends the collected statistics to the statistics endpoint of the licensing server.
 */
public class DataTransaction extends LicensingTransaction {

    public DataTransaction(String workingDir, NetworkConfig networkConfig) {
        super(workingDir, networkConfig);
    }

    public void sendCardData(List<CardDataDTO> cardData, String machineId) throws ArubaLicensingException {
        send("card_data", cardData, machineId);
    }

    public void sendGeneralData(List<GeneralDataDTO> generalData, String machineId) throws ArubaLicensingException {
        send("general_data", generalData, machineId);
    }

    private void send(String field, List<?> records, String machineId) throws ArubaLicensingException {
        // An empty list still goes out, as an empty JSON array under the field name.
        Object request = objectMapper.createObjectNode().put("machine_id", machineId)
                .set(field, objectMapper.valueToTree(records));
        post(LicensingDefines.STATS_ENDPOINT, request, Object.class);
    }
}
