package it.ralvanex.armpclient.os;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;

/**
 * String values of the Windows registry, for OSUtils. The root is given as the HKEY value
 * (HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER); Windows only.
 */
public class WinRegistry {

    /**
     * @return the value, or null when the key or the value does not exist
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        WinReg.HKEY root = new WinReg.HKEY(hkey);
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, key, valueName);
    }

    public static void createKey(int hkey, String key)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Advapi32Util.registryCreateKey(new WinReg.HKEY(hkey), key);
    }

    public static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Advapi32Util.registrySetStringValue(new WinReg.HKEY(hkey), key, valueName, value);
    }
}
