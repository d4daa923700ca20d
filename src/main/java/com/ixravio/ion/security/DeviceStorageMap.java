package com.ixravio.ion.security;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * This class acts as map to store other various device specific items in device storage, such as
 * the provisioned tenant store, certificate serial numbers and device identifiers. Values are
 * stored as JSON strings.
 */
@SuppressWarnings("serial")
public class DeviceStorageMap extends HashMap<String, String> {

    /**
     * This mask replaces everything after the first four characters of each device identifier in
     * toLogString.
     */
    private static final String OBSCURED_STRING = "*****";
    public static final String DEVICE_IDENTIFIERS_KEY = "DEVICE_IDENTIFIERS";
    public static final String PROVISIONED_TENANT_STORE_KEY = "PROVISIONED_TENANT_STORE_KEY";
    public static final String LEGACY_CERT_SERIAL_NUMBERS_KEY = "CERT_SERIAL_NUMBERS_KEY";
    /** Key prefix for production devices. */
    public static final String DEVICE_PROD_KEY = "PROD_";
    /** Key prefix for non-production devices. */
    public static final String DEVICE_NON_PROD_KEY = "NON_PROD_";
    /** String value to represent for empty Device Store Map*/
    final static String DEVICE_MAP_EMPTY = "EMPTY";

    /**
     * This will return the object saved for the specified key
     *
     * @param key The identifier used to save the value for storage
     * @param type The type to deserialize the saved value into
     * @param <T> The type representing the class and generics of the object saved for the provided key
     * @return The saved object for the key, or <code>null</code> if there is none
     * @throws JsonSyntaxException if the saved value is not valid JSON for {@code type}
     */
    public synchronized <T> T getKeyValue(String key, Type type) throws JsonSyntaxException {
        // Retrieve item from this map.
        String json = this.get(key);
        // Deserialize the saved json into the original object.
        if (json != null) {
            // Only getKeyValue, setKeyValue and toLogString lock on this map. Direct get and put
            // calls inherited from HashMap do not.
            Gson gson = new Gson();
            // JsonSyntaxException propagates to the caller when the stored string does not fit the
            // given type.
            return gson.fromJson(json, type);
        }
        return null;
    }

    /**
     * Saves the <code>Object</code> value with a specified <code>String</code> key for storage in
     * the {@link DeviceStorageMap}.
     *
     * @param key
     *            Identifier for storage
     * @param value
     *            The Object to be transformed to a string and saved for the key. Set this to null
     *            to remove the entry for the key
     */
    public synchronized void setKeyValue(final String key, final Object value) throws JsonSyntaxException {
        // A null value removes the key instead of storing the JSON string "null".
        if (value == null) {
            this.remove(key);
        } else {
            // Serialize the object to a JSON string.
            Gson gson = new Gson();
            String json = gson.toJson(value);
            // Save the JSON string in this map.
            this.put(key, json);
        }
    }

    /**
     * Returns a loggable string representation of the {@link DeviceStorageMap}.
     * <p>
     * <strong>Warning:</strong> This string representation may include sensitive information and
     * should not be given to users. It is only intended for logging for internal testing and
     * debugging.
     *
     * @return the loggable string representation of the {@link DeviceStorageMap}.
     */
    public synchronized String toLogString() {
        if (!this.isEmpty()) {
            // Clone the real DeviceStorageMap so that the real values are not modified.
            DeviceStorageMap deviceStorageClone = (DeviceStorageMap) this.clone();

            Type deviceIdentifiersType = new TypeToken<HashMap<String, String>>() {}.getType();
            HashMap<String, String> deviceIdentifiers =
                    deviceStorageClone.getKeyValue(DeviceStorageMap.DEVICE_IDENTIFIERS_KEY, deviceIdentifiersType);
            if (null != deviceIdentifiers && !deviceIdentifiers.isEmpty()) {
                // Every identifier value must be at least 4 characters long. For example,
                // "abcdef123" becomes "abcd*****". Replacing the values of existing keys inside
                // forEach does not change the map's structure.
                deviceIdentifiers.forEach((key, value) -> deviceIdentifiers.put(key, value.substring(0, 4) + OBSCURED_STRING));
            }
            // If no identifiers are stored, a null value is passed here, which removes the key
            // from the clone only.
            deviceStorageClone.setKeyValue(DeviceStorageMap.DEVICE_IDENTIFIERS_KEY, deviceIdentifiers);
            return deviceStorageClone.toString();
        } else {
            return DeviceStorageMap.DEVICE_MAP_EMPTY;
        }
    }
}
