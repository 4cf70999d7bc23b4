/*
 * Classifies the host OS from os.name and uses that to route key/value storage: on Windows through
 * WinRegistry, on Unix and Mac through a properties file whose path buildPathConf derives from the
 * key path and root. It also finds a local non-IPv6 address, starts external programs without
 * waiting for them, and returns the current process id through JNA. Every method is static, and
 * checkOS runs anew on each registry read or write, so nothing about the OS is cached.
 */
package it.ralvanex.armpclient.os;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: OSUtils
 * @Description: Classe di utilità per OS detection
 */
public class OSUtils {

	private static final Logger logger = LoggerFactory.getLogger(OSUtils.class);

	public static enum OSType {
		Windows, Mac, Unix, Unsupported
	}

	public static enum RegistryRoot {
		LOCAL_MACHINE, CURRENT_USER
	}

	// creo il path delle chiavi di registro
	private static final HashMap<OSType, String> RootPathNix = createMap();

	private static final String cuDirName = ".agilibJava";

	private static final String fileConfName = "agilib.conf";

	private static HashMap<OSType, String> createMap() {
		HashMap<OSType, String> myMap = new HashMap<>();
		myMap.put(OSType.Mac, "/agilibJava");
		myMap.put(OSType.Unix, "/agilibJava");
		return myMap;
	}

	/**
	 * @Description: restituisce il tipo di OS
	 */
	public static OSType checkOS() {

		// Checked in the order windows, mac, then nix, nux or aix: linux contains nux and maps to
		// Unix. A name with none of these substrings is Unsupported.
		String os = System.getProperty("os.name").toLowerCase();
		logger.info("OS: " + os);
		if (os.contains("windows")) {
			return OSType.Windows;
		} else if (os.contains("mac")) {
			return OSType.Mac;
		} else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
			return OSType.Unix;
		} else {
			return OSType.Unsupported;
		}
	}

	/**
	 * @Description: legge il "registro" dato il path e tipo di root
	 */
	public static String readRegistry(RegistryRoot root, String pathKey, String key) throws ArubaLicensingException {

		String result = null;

		// Unsupported hosts throw instead of returning a value.
		switch (checkOS()) {
		case Windows:
			try {
				int rootReg = 0;
				switch (root) {
				case LOCAL_MACHINE:
					rootReg = -2147483646; // HKEY_LOCAL_MACHINE
					break;
				case CURRENT_USER:
					rootReg = -2147483647; // HKEY_CURRENT_USER
					break;
				default:
					throw new ArubaLicensingException("Errore lettura registro", "REGISTRY_ROOT_NOT_VALID");
				}

				result = WinRegistry.readString(rootReg, pathKey, key);
				logger.debug("value for key " + pathKey + "\\" + key + ": " + result);

			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ie) {
				logger.error(ie.getMessage(), ie);
				throw new ArubaLicensingException(ie);
			}
			break;
		
		case Unix:
			// On Unix and Mac the registry path becomes a file path, and the key becomes a
			// property name inside that file.
			result = readFileConf(buildPathConf(OSType.Unix, pathKey, root), key);
			break;

		case Mac:
			result = readFileConf(buildPathConf(OSType.Mac, pathKey, root), key);
			break;

		default:
			throw new ArubaLicensingException("UNSUPPORTED_OPERATING_SYSTEM", "UNSUPPORTED_OPERATING_SYSTEM");

		}

		return result;
	}

	/**
	 * @Description: scrive nel "registro" dato il path, tipo di root, e chiave/valore da scrivere
	 */
	public static void writeRegistry(RegistryRoot root, String pathKey, String key, String value) throws ArubaLicensingException {

		switch (checkOS()) {
		case Windows:
			try {
				int rootReg = 0;
				switch (root) {
				case LOCAL_MACHINE:
					rootReg = -2147483646; // HKEY_LOCAL_MACHINE
					break;
				case CURRENT_USER:
					rootReg = -2147483647; // HKEY_CURRENT_USER
					break;
				default:
					throw new ArubaLicensingException("Registry writing error", "REGISTRY_ROOT_NOT_VALID");
				}

				// The key path is created before the value is written into it.
				WinRegistry.createKey(rootReg, pathKey);
				WinRegistry.writeStringValue(rootReg, pathKey, key, value);

			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ie) {
				logger.error(ie.getMessage(), ie);
				throw new ArubaLicensingException(ie);
			}
			break;
		
		case Unix:
			writeFileConf(buildPathConf(OSType.Unix, pathKey, root), key, value);
			break;

		case Mac:
			writeFileConf(buildPathConf(OSType.Mac, pathKey, root), key, value);
			break;

		default:
			throw new ArubaLicensingException("UNSUPPORTED_OPERATING_SYSTEM", "UNSUPPORTED_OPERATING_SYSTEM");
		}
	}

	/**
	 * @Description: legge da file di configurazione dato il path e tipo di root
	 */
	private static String readFileConf(String path, String key) throws ArubaLicensingException {

		Properties prop = new Properties();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			logger.debug("path file registry: " + path);
			prop.load(inputStream);
			// A key absent from the file yields null rather than an error.
			String result = prop.getProperty(key);
			logger.debug("value for key " + key + ": " + result);
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure, including a missing file, is reported with the REGISTRY_ROOT_NOT_VALID
			// code whatever its cause.
			throw new ArubaLicensingException("Configuration read error", "REGISTRY_ROOT_NOT_VALID");
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
		}

	}

	/**
	 * @Description: scrive da file di configurazione dato il path, tipo di root, e chiave/valore da scrivere
	 */
	private static void writeFileConf(String path, String key, String value) throws ArubaLicensingException {

		// Keys already kept under the same path are read first and stored again with this one.
		Properties prop = new Properties();
		OutputStream output = null;

		// Strips the file name to get its directory, so /agilibJava/A/B/agilib.conf becomes
		// /agilibJava/A/B/.
		Path rootpath = Paths.get(path.replace(fileConfName, ""));

		try {
			if (!Files.exists(rootpath)) {
				Files.createDirectories(rootpath);
			}
		} catch (IOException e) {
			// A failure here is only logged; opening the file below then fails, and that is the
			// error reported.
			logger.error(e.getMessage(), e);
		}

		try {
			if (Files.exists(Paths.get(path))) {
				try (InputStream input = new FileInputStream(path)) {
					prop.load(input);
				}
			}

			// Opening the output truncates the file, so the existing entries must be loaded before
			// this line or they would be lost.
			output = new FileOutputStream(path);

			// set the properties value
			prop.setProperty(key, value);

			// save properties to the configuration file
			prop.store(output, null);

		} catch (IOException io) {
			logger.error(io.getMessage(), io);
			throw new ArubaLicensingException(io);

		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * @Description: costruisce la "chiave di registro" con il path del file conf
	 */
	private static String buildPathConf(OSType osT, String pathKey, RegistryRoot root) throws ArubaLicensingException {

		// Backslashes in the key path become slashes. For key path A\B on Unix, LOCAL_MACHINE
		// gives /agilibJava/A/B/agilib.conf and CURRENT_USER gives the home directory plus
		// /.agilibJava/A/B/agilib.conf.
		switch (root) {
		case LOCAL_MACHINE:
			return RootPathNix.get(osT) + File.separator + pathKey.replace("\\", "/") + File.separator + fileConfName;
		case CURRENT_USER:
			return System.getProperty("user.home") + File.separator + cuDirName + File.separator + pathKey.replace("\\", "/")
					+ File.separator + fileConfName;
		default:
			throw new ArubaLicensingException("", "REGISTRY_ROOT_NOT_VALID");

		}
	}

	/** 
	 * @Description: this method returns the first local IP address
	 */
	public static InetAddress getIP() {
		try {
			// Returns the first non-IPv6 address of the first interface that is up and not
			// loopback, in the order the platform lists them. Returns null when there is none or
			// when listing fails.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				if (iface.isLoopback() || !iface.isUp()) {
					continue;
				}
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress addr = addresses.nextElement();
					if (!(addr instanceof Inet6Address)) {
						return addr; // returns the first local IP address
					}
				}
			}
		} catch (SocketException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}


	/** 
	 * @Description: lancia l'eseguibile come processo indipendente nel SO host
	 */
	public static boolean launch(String executablePath, String[] params) {
		try {
			if (Platform.isWindows()) {
				// Each parameter is followed by a space, so a and b become "a b "; launchWindows
				// then adds a leading space.
				StringBuilder parameters = new StringBuilder();
				for (String param : params) {
					parameters.append(param).append(" ");
				}
				return launchWindows(executablePath, parameters.toString());
			} else {
				// Made executable in this thread before the program is started, which is not waited
				// for; nothing here waits, so a caller whose thread is interrupted still launches it.
				new File(executablePath).setExecutable(true, false);
				List<String> cmd = new ArrayList<>();
				if (Platform.isMac()) {
					// screen -d -m starts the program in a detached session, so it runs
					// independently of this process.
					cmd.add("screen");
					cmd.add("-d");
					cmd.add("-m");
					cmd.add(executablePath);
					cmd.addAll(Arrays.asList(params));
					cmd.add("&");
					Runtime.getRuntime().exec(cmd.toArray(new String[0]));
					return true;
				} else {
					// Started directly with its arguments; the returned Process is not kept or
					// waited for.
					cmd.add(executablePath);
					cmd.addAll(Arrays.asList(params));
					Runtime.getRuntime().exec(cmd.toArray(new String[0]));
					return true;
				}
			}
		} catch (Throwable t) {
			// Any Throwable, including one from a null parameter array, yields false instead of
			// propagating.
			logger.error(t.getMessage(), t);
			return false;
		}
	}

	private static boolean launchWindows(String executablePath, String params) {
		WinBase.PROCESS_INFORMATION info = new WinBase.PROCESS_INFORMATION();
		// The working directory is the part of the path before the last backslash. A path without
		// a backslash makes substring throw, which launch turns into false.
		boolean started = Kernel32.INSTANCE.CreateProcess(executablePath, " " + params, null, null, false, new WinDef.DWORD(0), null,
		                                       executablePath.substring(0, executablePath.lastIndexOf("\\")), new WinBase.STARTUPINFO(), info);
		if (started) {
			// Closing both handles releases them without stopping the child; only the start result
			// is reported.
			Kernel32.INSTANCE.CloseHandle(info.hProcess);
			Kernel32.INSTANCE.CloseHandle(info.hThread);
		}
		return started;
	}

	public static int getCurrentProcessPid() {
		if (Platform.isWindows()) {
			return Kernel32.INSTANCE.GetCurrentProcessId();
		} else {
			// CLibrary, and with it the C library, is loaded only on first use of INSTANCE, so on
			// Windows it is never loaded.
			return CLibrary.INSTANCE.getpid();
		}
	}

	private interface CLibrary extends Library {
		CLibrary INSTANCE = Native.load("c", CLibrary.class);

		int getpid();
	}

}
