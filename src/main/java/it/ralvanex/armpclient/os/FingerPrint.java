/*
 * Collects hardware and OS identifiers through OSHI into string fields, and describes the host in
 * a PingRequest shared by every instance. initFingerPrint must run before the ID getters return
 * anything but null. It reads each identifier in turn, then fills the shared PingRequest only
 * where its fields are still null. The static machine path setter writes free disk space straight
 * into the current shared PingRequest, so replacing that object afterwards with setPingRequest
 * drops the value. Any failure while reading identifiers becomes a single ArubaLicensingException.
 */
package it.ralvanex.armpclient.os;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.bean.PingRequest;

import java.io.File;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Display;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.NetworkParams;
import oshi.software.os.OperatingSystem;

/**
 * @ClassName: FingerPrint
 * @Description: Bean contenitore di informazioni sull'Host
 */
public class FingerPrint implements Serializable {

    private static final long serialVersionUID = 1650562558518880944L;

    private static final Logger logger = LoggerFactory.getLogger(FingerPrint.class);

    private String macID;
    private String diskID;
    private String hostname;
    private String biosID;
    private String baseID;
    private String videoID;
    private String cpuID;
    private static final String UNKNOWN = "unknown";
	private static String machineBinPath = null;
	/**
	 * One instance for the whole JVM: every FingerPrint writes to it, and initFingerPrint never
	 * overwrites values already present.
	 */
	private static PingRequest pingRequest = new PingRequest();


    

    public static PingRequest getPingRequest() {
		return pingRequest;
	}

	/**
	 * Swaps the shared object; fields filled earlier, such as disk space from setMachineBinPath,
	 * are not carried over.
	 */
	public static void setPingRequest(PingRequest pingRequest) {
		FingerPrint.pingRequest = pingRequest;
	}

    /**
	 * @return the machineBinPath
	 */
	public static String getMachineBinPath() {
		return machineBinPath;
	}

	/**
	 * @param machineBinPath the machineBinPath to set
	 */
	public static void setMachineBinPath(String machineBinPath) {
		FingerPrint.machineBinPath = machineBinPath;

		try {
			File machBin = new File(machineBinPath); 
			
			if(machBin.exists()) {
			    // Bytes divided by FileUtils.ONE_MB with integer division, so 5,000,000 free bytes
			    // give 4. A path that does not exist leaves disk space unchanged.
			    long free =  machBin.getFreeSpace()/FileUtils.ONE_MB; 
			    pingRequest.setDisk_space(free);
		    }
		}
		catch(Exception ex) {
			// Reached for example on a null path, since new File(null) throws
			// NullPointerException.
			pingRequest.setDisk_space(null);
		}
	}

	/**
	 * Reads identifiers in a fixed order and stops at the first that throws; fields set before the
	 * failure keep their values.
	 */
	public void initFingerPrint() throws ArubaLicensingException {
        try {
            logger.debug("FingerPrint: Inizializzazione sistema....");

            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            OperatingSystem os = si.getOperatingSystem();

            logger.debug("CPU ID");
            retrieveCpuID(hal);

            logger.debug("Base ID");
            retrieveBaseID(hal.getComputerSystem());

            logger.debug("Video ID");
            retrieveVideoID(hal.getDisplays());

            logger.debug("MAC ID");
            retrieveMacID(hal.getNetworkIFs());

            logger.debug("DISK ID");
            retrieveDiskID(hal.getDiskStores());

            logger.debug("BIOS ID");
            retrieveBiosID(hal.getComputerSystem());

            logger.debug("HOSTNAME");
            retrieveHostname(os.getNetworkParams());
            
            // Catches its own errors, so problems describing the host never fail initialization.
            retrievePingRequest(si);

            logger.debug("CpuID: " + cpuID);
            logger.debug("BaseID: " + baseID);
            logger.debug("VideoID: " + videoID);
            logger.debug("BiosID: " + biosID);
            logger.debug("DiskID: " + diskID);
            logger.debug("Hostname: " + hostname);
            logger.debug("MacID: " + macID);

            logger.debug("FingerPrint: Inizializzazione completata....");

        } catch (Exception ex) {
            logger.error(ex.getMessage());
            // Only the message of the cause is logged; the cause itself is not attached to the
            // thrown exception.
            throw new ArubaLicensingException("ERROR_FINGER_PRINT", "ERROR_FINGER_PRINT");
        }
    }
    
    
	/**
	 * Fills each PingRequest field only when it is null, so values from repeated calls or from the
	 * caller take precedence over what is detected here.
	 */
	private void retrievePingRequest(SystemInfo si) {
		try {
			
			HardwareAbstractionLayer hal = si.getHardware();
			
			if(hal != null) {
				if(hal.getProcessor() != null && pingRequest.getCpu_model() == null)
					pingRequest.setCpu_model(hal.getProcessor().getName());
				
				if(hal.getMemory() != null && pingRequest.getMemory() == null)
					pingRequest.setMemory(hal.getMemory().getTotal()/FileUtils.ONE_MB);
			}
			
			OperatingSystem os = si.getOperatingSystem();
			
			String osType = "";
			String osDescr = os.getFamily();
			String osVersion = ((os.getVersion() != null)? os.getVersion().toString() : "");
		
			String osArch = "";
			
			// Manufacturer strings map to LINUX, MACOS, UNIX or WINDOWS; an unmatched manufacturer
			// leaves osType empty.
			if(os != null) {
				if("GNU/Linux".equals(os.getManufacturer())) {
					osType = "LINUX";
				}
				if("Apple".equals(os.getManufacturer())) {
					osType = "MACOS";
				}
				else if("Unix/BSD".equals(os.getManufacturer()) || "Oracle".equals(os.getManufacturer())) {
					osType = "UNIX";
				}
				if("Microsoft".equals(os.getManufacturer())) {
					osType = "WINDOWS";
				}
			}
			
			osArch = System.getProperty("os.arch");
			
			//In caso di Java x86, il processo windows è in emulazione,
			//quindi controllo se per caso il processo java è x86 mentre 
			//il sistema è amd64
			if(StringUtils.isNotBlank(osArch) && "x86".equalsIgnoreCase(osArch)) {
				if("Microsoft".equals(os.getManufacturer())) {
					try {
						IntByReference isWow64 = new IntByReference(1);
						
						WinNT.HANDLE hProcess = Kernel32.INSTANCE.GetCurrentProcess();
						
						Kernel32.INSTANCE.IsWow64Process(hProcess, isWow64);
				
						// A positive flag after the call moves the reported architecture from x86
						// to amd64. If the native call throws, the x86 value is kept and the error
						// is logged.
						if(isWow64.getValue() > 0) {
							osArch = "amd64";
						}
					}
					catch(Exception ex) {
						logger.error("Error detecting Operating System Architecture", ex);
					}
				}
			}
			
			if(pingRequest.getOperating_system_type() == null)
				pingRequest.setOperating_system_type(osType);
			
			if(pingRequest.getOperating_system() == null)
				pingRequest.setOperating_system(osDescr);
			
			if(pingRequest.getOperating_system_version() == null)
				pingRequest.setOperating_system_version(osVersion);
			
			if(pingRequest.getOperating_system_architecture() == null)
				pingRequest.setOperating_system_architecture(osArch);
			
			if(pingRequest.getRuntime_version() == null)
				pingRequest.setRuntime_version(System.getProperty("java.version"));
			
			// For example, VM name X and vendor Y give X[Y]; a blank vendor leaves just the name.
			String runtime = System.getProperty("java.vm.name");
			
			if(StringUtils.isNotBlank(System.getProperty("java.vm.vendor")))
				runtime += "["+System.getProperty("java.vm.vendor")+"]";
			
			
			if(pingRequest.getRuntime() == null)
				pingRequest.setRuntime(runtime);
		}
		catch(Exception ex) {
			logger.error("Error retrieving pingRequest info", ex);
		}
	}

	/**
	 * Takes the first non-empty value of processor ID, identifier and name, and finally the
	 * computer system manufacturer, which may itself be null or empty.
	 */
	private void retrieveCpuID(HardwareAbstractionLayer hal) {
        CentralProcessor processor = hal.getProcessor();
        cpuID = processor.getProcessorID();
        if (cpuID == null || cpuID.equals("")) {
            cpuID = processor.getIdentifier();
            if (cpuID == null || cpuID.equals("")) {
                cpuID = processor.getName();
                if (cpuID == null || cpuID.equals("")) {
                    ComputerSystem computerSystem = hal.getComputerSystem();
                    cpuID = computerSystem.getManufacturer();
                }
            }
        }
    }

    /**
     * Concatenates seven values with no separator. Java string concatenation turns a null part
     * into the text null, so a missing serial still yields a non-null ID.
     */
    private void retrieveBaseID(ComputerSystem computerSystem) {
        baseID = computerSystem.getManufacturer();
        baseID += computerSystem.getSerialNumber();
        baseID += computerSystem.getModel();

        baseID += computerSystem.getBaseboard().getManufacturer();
        baseID += computerSystem.getBaseboard().getModel();
        baseID += computerSystem.getBaseboard().getSerialNumber();
        baseID += computerSystem.getBaseboard().getVersion();
    }

    private void retrieveVideoID(Display[] displays) {
        if (displays != null && displays.length != 0) {
            // Uses only the first display's toString; videoID stays null when there is no display.
            videoID = displays[0].toString();
        }
    }

    /**
     * Picks the interface with the most received packets, preferring ones that are not virtual,
     * loopback or point-to-point, and stores its MAC address.
     */
    private void retrieveMacID(NetworkIF[] nets) {
        
        if(nets.length == 0)
        	return;
        
        NetworkIF used = nets[0];
        
        try {
	        List<NetworkIF> realIFs = new ArrayList<NetworkIF>();
	        
	        for (int i = 0; i < nets.length; i++) {
	        	NetworkInterface nif = nets[i].getNetworkInterface();
	        	
	        	if(nif != null) {
	        		// Interfaces whose Java NetworkInterface is null are skipped as well, since
	        		// only non-null ones reach the list.
	        		if(nif.isVirtual() || nif.isLoopback()  || nif.isPointToPoint())
	        			continue;
	        		
	        		realIFs.add(nets[i]);
	        	}
	        }
	        
	        if(realIFs.size() == 0) {
	        	//Fallback: popolo con le NETIF
	        	for (int i = 0; i < nets.length; i++)
	        		realIFs.add(nets[i]);
	        }
	        
	        // Starts from the first array entry and switches only on a strictly larger count, so
	        // on a tie the earlier interface wins.
	        for (NetworkIF net : realIFs) {
	        	if(net.getPacketsRecv() > used.getPacketsRecv()) {
	        		used = net;
	        	}
	        }
        }
        catch(Exception e) {
        	logger.warn("Errore retrieving physical NIC: ",e);
        }
        finally {
        	// Runs even after an exception, taking the best interface found so far; a null MAC
        	// leaves macID unchanged.
        	if(used != null) {
        		if(used.getMacaddr() != null)
        			macID = used.getMacaddr();
        	}
        }
    }

    /**
     * First disk only: model, name and serial joined with no separator.
     */
    private void retrieveDiskID(HWDiskStore[] diskStores) {
        if (diskStores != null && diskStores.length != 0) {
            diskID = diskStores[0].getModel();
            diskID += diskStores[0].getName();
            diskID += diskStores[0].getSerial();
        }
    }

    /**
     * With null parameters it returns UNKNOWN but leaves the hostname field untouched; otherwise
     * the field and the return value match.
     */
    private String retrieveHostname(NetworkParams networkParams) {
        if (networkParams == null) {
            return UNKNOWN;
        } else {
            hostname = networkParams.getHostName();
        }
        return hostname;
    }

    /**
     * Falls back to UNKNOWN when there is no firmware; the release date is appended only when
     * present.
     */
    private void retrieveBiosID(ComputerSystem computerSystem) {
        if (computerSystem == null || computerSystem.getFirmware() == null) {
            biosID = UNKNOWN;
        } else {
            biosID = computerSystem.getFirmware().getManufacturer();
            biosID += computerSystem.getFirmware().getName();
            biosID += computerSystem.getFirmware().getVersion();
            biosID += computerSystem.getFirmware().getDescription();
            if (computerSystem.getFirmware().getReleaseDate() != null)
                biosID += computerSystem.getFirmware().getReleaseDate().toString();
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    public String getMacID() {
        return macID;
    }

    public String getDiskID() {
        return diskID;
    }

    public String getHostname() {
        return hostname;
    }

    public String getBiosID() {
        return biosID;
    }

    public String getBaseID() {
        return baseID;
    }

    public String getVideoID() {
        return videoID;
    }

    public String getCpuID() {
        return cpuID;
    }

    @Override
    public String toString() {
        return "FingerPrint[macID=" + macID + ", diskID=" + diskID + ", hostname=" + hostname + ", biosID=" + biosID + ", baseID="
                + baseID + ", videoID=" + videoID + ", cpuID=" + cpuID + "]";
    }

	

	
}
