package config;

/**
 * In questo file sono definite quelle che sono le costanti utilizzate all'interno del client
 */
public class LicensingDefines {
    
    /**
     * Certificato di licensing
     */
    public static final String LIC_CERT_RESOURCE = "it/ralvanex/licensing/cert/licensing.cer";
    
    /**
     * Certificato 'NG CA 2'
     */
    public static final String COMPARISON_NGCA2_CERT_RESOURCE = "it/ralvanex/licensing/cert/NG CA 2.cer";
    
    /**
     * Certificato 'FEA G1'
     */
    public static final String COMPARISON_FEAG1_CERT_RESOURCE = "it/ralvanex/licensing/cert/cacertificate_ralvanex-fea-g1.cer";
    
    /**
     * Certificato 'ActalisAuthRoot'
     */
    public static final String COMPARISON_HTTPSROOT_CERT_RESOURCE = "it/ralvanex/licensing/cert/ActalisAuthRoot.cer";
    
    /**
     * L'ID del dispositivo è memorizzato in un file che può avere una delle due
     * seguenti estensioni:
     */
    public static final String MACHINE_BIN_EXTENSION = ".bin";
    public static final String MACHINE_SIGN_EXTENSION = ".sign";
    public static final String MACHINE_FILE_NAME = "MachineID";
    /**
     * Nome del voucher scaricato
     */
    public static final String VOUCHER_FILE = "activation.vou";
    /**
     * LicensingProperties.getPropValues looks for this file in the working directory and falls
     * back to the bundled classpath properties when it is absent.
     */
    public static final String EXTERNAL_PROPERTIES_FILE_NAME = "smfld.xorg";
    /**
     * Chiave del file di properties con l'URL base del server (licensing, aggiornamenti e
     * statistiche), terminato da '/'.
     */
    public static final String SERVER_URL_PROPERTY = "armp.server.url";
        
    /**
     * Backslashes are escaped, so the key path is SOFTWARE\Aruba\Licensing\Java.
     */
    public static final String REGISTRY_PATH = "SOFTWARE\\Aruba\\Licensing\\Java";
    public static final String REGISTRY_LAST_CHECK = "LastCheck";
    public static final String REGISTRY_MOOED = "Mooed";
    public static final String REGISTRY_RUN_USED = "RunUsed";
    /**
     * Uppercase MM is the month and lowercase dd the day of month; writing mm instead would give
     * minutes.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    
    /**
     * Nome della directory contente il certificato x509
     */
    public static final String CERTIFICATE_FOLDER = "Security";

    /**
     * Nome del file che contiene il certificato x509 macchina
     */
    public static final String MACHINE_CERTIFICATE_NAME = "MachineCertificate.p12";

    /**
     * Password per accedere al certificato.
     */
    public static final String P12_PASSWORD = passwordCrypt(new char[]{'p','l','a','c','e','h','o','l','d','e','r'});

    public static final String ENCRYPT_CERTIFICATE_SUBDIR = "EncryptChain";
    
    /**
     * Nome del file che conterrà il certificato
     */ 
    public static final String X509_NAME = "cert.crt";

    /**
     * Converte in stringa la password utilizzata per l'apertura del certificato macchina
     * e azzera l'array di caratteri ricevuto
     */
    public static String passwordCrypt(char[] passwordCrypt){
        // The finally block runs after the String is built, so the returned value keeps the
        // characters while the caller's array is zeroed; the array must not be reused afterwards.
        try {
            return new String(passwordCrypt);
        } finally {
            // An empty array yields an empty string and nothing to clear.
            for (int i = 0; i < passwordCrypt.length; i++) {
                passwordCrypt[i] = 0;
            }
        }
    }
    
    // ENDPOINTS
    public static final String SIGN_ENDPOINT = "sign";
    /** Path dell'endpoint per l'ottenimento del certificato */
    public static final String X509_ENDPOINT = "x509";
    /** Path dell'endpoint di ping */
    public static final String PING_ENDPOINT = "ping";
    /** Path dell'endpoint di interrogazione della policy */
    public static final String QUERY_POLICY_ENDPOINT = "query-policy";
    /** Path dell'endpoint utilizzato per l'aggiornamento della policy */
    public static final String UPDATE_POLICY_ENDPOINT = "update-policy";
    public static final String GET_DUTY_ENDPOINT = "duty";
    public static final String POST_INFO_ENDPOINT = "info";
    public static final String GET_PAYLOAD_ENDPOINT = "get-payload";
    public static final String POST_PAYLOAD_ENDPOINT = "post-payload";
    /** Path dell'endpoint che riceve le statistiche d'uso */
    public static final String STATS_ENDPOINT = "stats";

}
