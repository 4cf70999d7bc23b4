/*
 * Holds four fixed string constants for update requests; the class has no methods or state.
 */
package config;

public class UpdateDefines {
    
    /**
     * These values use underscores, unlike the hyphenated licensing endpoint names.
     */
    public static final String GET_UPDATE_ENDPOINT      = "get_update";
    public static final String GET_MANIFEST_URL_ENDPOINT= "get_manifest_url";
    public static final String START_UPDATE             = "start_update";
    public static final String END_UPDATE               = "end_update";
}
