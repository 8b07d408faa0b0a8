/*
 * Maps GATT UUID strings to readable names loaded from app resources, and holds the client
 * characteristic configuration UUID and the HM_RX_TX UUID. initialize must run before lookup is
 * used, and CLIENT_CHARACTERISTIC_CONFIG stays null until then.
 */
package com.ixreno.chargie.engines.BLE;

import android.content.Context;

import com.ixreno.chargie.R;

import java.util.HashMap;

public class GattAttributes {
    public static HashMap<String, String> attributes = new HashMap<String, String>();
    public static String CLIENT_CHARACTERISTIC_CONFIG;
    public static String HM_RX_TX = "0000ffe1-0000-1000-8000-00805f9b34fb";


    public static void initialize(Context context) {
        CLIENT_CHARACTERISTIC_CONFIG = context.getString(R.string.CLIENT_CHARACTERISTIC_CONFIG);
        HM_RX_TX = context.getString(R.string.HM_RX_TX);
        String[] items = context.getResources().getStringArray(R.array.gatt_attributes_keys);
        String[] values = context.getResources().getStringArray(R.array.gatt_attributes_values);

        // Keys and values pair by index, so the values array must be at least as long as the keys
        // array; a repeated key keeps its last value.
        for (int i = 0; i < items.length; i++) {
            attributes.put(items[i], values[i]);
        }
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        // The default is used for an unmapped UUID and for a stored "unknown".
        return name == null || "unknown".equals(name) ? defaultName : name;
    }
}
