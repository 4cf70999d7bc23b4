/*
 * Lists the kinds of artifact a manifest can describe, with Jackson reading and writing each under
 * its capitalised JSON name.
 */
package it.ralvanex.armpclient.update.bean.manifest;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ArtifactType
{
    @JsonProperty("Desktop")
    DESKTOP,
    @JsonProperty("Container")
    CONTAINER,

    @JsonProperty("UpdaterTool")
    UPDATER_TOOL;
    
}
