import it.ralvanex.armpclient.ARMPClient;
import it.ralvanex.armpclient.ARMPClientBuilder;
import it.ralvanex.armpclient.exception.ArubaLicensingException;

/**
 * A calling application's use of the library: activates and checks the licence of this machine.
 * Arguments: WORKING_DIR PRODUCT VOUCHER [SERVER_CRT_PATH] [PING_ON_START]
 */
public class ActivateLicense {

    public static void main(String[] args) {
        try {
            ARMPClient client = new ARMPClientBuilder(args[0], args[1])
                    .setVoucher(args[2])
                    .setServerCrtPath(args.length > 3 ? args[3] : null)
                    .setPingOnStart(args.length > 4 && Boolean.parseBoolean(args[4]))
                    .build();
            System.out.println("Machine UUID: " + client.getMachineUUID());
        } catch (ArubaLicensingException ex) {
            System.out.println("Refused: " + ex.getCode() + " - " + ex.getMessage());
        }
    }
}
