/*
 * Opens a key under CURRENT_USER with write access, writes each name=value argument, then reads
 * every name back as string, int and boolean, each getter given a fallback. It then lists the
 * key's subkeys and values, closes the key, checks whether the key and a missing child exist, and
 * prints the platform and its script extension.
 */
package com.melmera.example;

import com.melmera.util.Platform;
import com.melmera.util.RegKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates a key under CURRENT_USER, sets its values (whole numbers as ints) and prints them back.
 * Arguments: keyPath name=value...
 */
public class RegistryExample {
    public static void main(String[] args) throws Exception {
        RegKey key = new RegKey(RegKey.CURRENT_USER, args[0], RegKey.accessWrite);
        for (int i = 1; i < args.length; i++) {
            // A limit of 2 keeps any later '=' inside the value; an argument without '=' yields a
            // one-element array, and pair[1] then throws.
            String[] pair = args[i].split("=", 2);
            // At most nine digits always fits an int: "-123" is stored as an int, "1234567890" as
            // a string.
            if (pair[1].matches("-?\\d{1,9}")) {
                key.setValue(pair[0], Integer.parseInt(pair[1]));
            } else {
                key.setValue(pair[0], pair[1]);
            }
        }
        for (int i = 1; i < args.length; i++) {
            String name = args[i].split("=", 2)[0];
            System.out.println(name + ": string " + key.getStringValue(name, "(none)")
                + ", int " + key.getIntValue(name, -1) + ", boolean " + key.getBooleanValue(name, false));
        }
        System.out.println("subkeys: " + list(key.enumSubKeys()));
        System.out.println("values: " + list(key.enumValues()));
        key.close();
        System.out.println("exists " + args[0] + ": " + RegKey.exists(RegKey.CURRENT_USER, args[0]));
        System.out.println("exists " + args[0] + "/Missing: "
            + RegKey.exists(RegKey.CURRENT_USER, args[0] + "/Missing"));
        System.out.println("platform " + Platform.getPlatform()
            + ", script extension '" + Platform.getScriptExtension() + "'");
    }

    /**
     * Drains an iterator into a list for printing; a RegKeyIterator whose enumeration fails throws
     * IllegalStateException here.
     */
    private static List<String> list(Iterator<String> names) {
        List<String> result = new ArrayList<>();
        names.forEachRemaining(result::add);
        return result;
    }
}
