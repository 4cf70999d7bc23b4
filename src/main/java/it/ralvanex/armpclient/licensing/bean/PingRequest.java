/*
 * Serializable bean that describes the host: runtime, operating system, container, CPU, memory,
 * disk space and a free-form properties string. Getters and setters copy values straight through
 * with no checks. FingerPrint fills one shared instance only where a field is still null, so any
 * value set here beforehand is kept.
 */
package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

public class PingRequest implements Serializable {

    private static final long serialVersionUID = -1L;

    private String runtime = null;
    /**
     * The only field with a default; it stays JAVA unless setRuntime_type changes it, since
     * FingerPrint never writes it.
     */
    private String runtime_type="JAVA";
    private String runtime_version = null;
    private String operating_system = null;
    /**
     * FingerPrint stores LINUX, MACOS, UNIX or WINDOWS here, or an empty string when the OS
     * manufacturer matches none of its cases.
     */
    private String operating_system_type = null;
    private String operating_system_version = null;
    private String operating_system_architecture = null;
    private String container = null;
    private String container_version = null;
    private String cpu_model = null;
    /**
     * Megabytes when filled by FingerPrint: total bytes divided by FileUtils.ONE_MB, truncated. It
     * is boxed so that null can mean not yet known.
     */
    private Long memory = null;
    /**
     * Free megabytes on the volume of the path given to FingerPrint.setMachineBinPath; that setter
     * resets it to null when the lookup throws.
     */
    private Long disk_space = null;
    /**
     * Holds whatever text a caller sets; FingerPrint leaves it untouched.
     */
    private String properties = null;

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getRuntime_version() {
        return runtime_version;
    }

    public void setRuntime_version(String runtimeVersion) {
        runtime_version = runtimeVersion;
    }

    public String getOperating_system() {
        return operating_system;
    }

    public void setOperating_system(String operatingSystem) {
        operating_system = operatingSystem;
    }

    public String getOperating_system_version() {
        return operating_system_version;
    }

    public void setOperating_system_version(String operatingSystemVersion) {
        operating_system_version = operatingSystemVersion;
    }

    public String getOperating_system_architecture() {
        return operating_system_architecture;
    }

    public void setOperating_system_architecture(String operatingSystemArchitecture) {
        operating_system_architecture = operatingSystemArchitecture;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getContainer_version() {
        return container_version;
    }

    public void setContainer_version(String containerVersion) {
        container_version = containerVersion;
    }

    public String getCpu_model() {
        return cpu_model;
    }

    public void setCpu_model(String cpuModel) {
        cpu_model = cpuModel;
    }

    public Long getMemory() {
        return memory;
    }

    public void setMemory(Long memory) {
        this.memory = memory;
    }

    public Long getDisk_space() {
        return disk_space;
    }

    public void setDisk_space(Long diskSpace) {
        disk_space = diskSpace;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

	public String getRuntime_type() {
		return runtime_type;
	}

	public void setRuntime_type(String runtime_type) {
		this.runtime_type = runtime_type;
	}

	public String getOperating_system_type() {
		return operating_system_type;
	}

	public void setOperating_system_type(String operating_system_type) {
		this.operating_system_type = operating_system_type;
	}

}
