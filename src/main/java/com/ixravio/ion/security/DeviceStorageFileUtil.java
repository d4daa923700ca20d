package com.ixravio.ion.security;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.commons.io.FileUtils;

/**
 * Stores one DeviceStorageMap as JSON in filesDir/devices/device_map, next to a .nomedia marker.
 */
public class DeviceStorageFileUtil {

    public static final String DEVICES_DIR = "/devices"; //$NON-NLS-1$
    public static final String NO_MEDIA_FILE = ".nomedia"; //$NON-NLS-1$
    public static final String DEVICE_STORAGE_FILE = "device_map"; //$NON-NLS-1$
    private static final String TAG = DeviceStorageFileUtil.class.getSimpleName();

    /**
     * Reads the Device Storage File used to persist a {@link DeviceStorageMap}.
     *
     * @return the DeviceStorageMap read from the file, or <code>null</code> if the file is empty
     *         or could not be read
     */
    public static DeviceStorageMap readDeviceStorageFile() {

        // On IOException or malformed JSON the error is logged and reported, and null is returned,
        // the same result as an empty file.
        DeviceStorageMap deviceStorageMap = null;
        try {
            // getDeviceStorageFile creates an empty file when none exists, so the first read gets
            // zero bytes and returns null.
            byte[] fileData = FileUtils.readFileToByteArray(getDeviceStorageFile());
            deviceStorageMap = fromJson(fileData);
        } catch (IOException | JsonSyntaxException e) {
            Logger.d(TAG, "readDeviceStorageFile error ", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
        return deviceStorageMap;
    }

    public static void writeDeviceStorageFile(DeviceStorageMap deviceStorageMap) {
        try {
            File deviceStorageFile = getDeviceStorageFile();
            // A null map, or null JSON, leaves the file unchanged, so passing null cannot clear
            // it.
            if (deviceStorageMap != null) {
                String json = toJson(deviceStorageMap);
                if (json != null)
                    FileUtils.writeByteArrayToFile(deviceStorageFile, json.getBytes());
            }
        } catch (IOException e) {
            Logger.d(TAG, "writeDeviceStorageFile error ", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }

    }

    static File getDeviceStorageFile() throws IOException {
        Logger.d(TAG, "getDeviceStorageFile for env/regions");
        // DEVICES_DIR begins with "/", so concatenating it with the files path names a
        // subdirectory.
        File deviceStorageDir = new File(
                IonApplication.getInstance().getApplicationContext().getFilesDir() + DEVICES_DIR);
        if (!deviceStorageDir.exists()) {
            deviceStorageDir.mkdir();
        }
        // The .nomedia marker keeps the media scanner out of this folder.
        File nomediaFile = new File(deviceStorageDir, NO_MEDIA_FILE);
        if (!nomediaFile.exists()) {
            nomediaFile.createNewFile();
        }
        File deviceStorageFile = new File(deviceStorageDir, DEVICE_STORAGE_FILE);
        if (!deviceStorageFile.exists()) {
            deviceStorageFile.createNewFile();
        }
        return deviceStorageFile;
    }

    /**
     * @param data the json serialized bytes
     * @return the {@link DeviceStorageMap} object resulting of converting the json serialized string
     *              to object, or <code>null</code> if {@code data} is empty
     */
    private static DeviceStorageMap fromJson(byte[] data) {
        DeviceStorageMap deviceStorageMap = null;

        // Empty data returns null without calling Gson.
        if (data.length > 0) {
            // Create a new Gson instance.
            final Gson gson = new Gson();
            // Deserialize and return the DeviceStorageMap object.
            final String dataString = new String(data);
            final Type deviceStorageMapType = new TypeToken<DeviceStorageMap>() {}.getType();

            deviceStorageMap = gson.fromJson(dataString, deviceStorageMapType);
        }
        return deviceStorageMap;
    }

    /**
     * @param deviceStorageMap the {@link DeviceStorageMap} to convert
     * @return the {@link DeviceStorageMap} object json serialized as string
     */
    private static String toJson(DeviceStorageMap deviceStorageMap) {
        String json = null;
        if (deviceStorageMap != null) {
            // Create a new Gson instance.
            final Gson gson = new Gson();
            // Serialize the object to a JSON string.
            json = gson.toJson(deviceStorageMap);
        }

        return json;
    }
}
