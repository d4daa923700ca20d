/*
 * Keeps per-environment, per-region device identifiers in one string-to-string map stored as JSON
 * under the DEVICE_IDENTIFIERS key. Its keys are PROD_ or NON_PROD_ followed by the region code,
 * and its values are certificate serial numbers in hex or other saved strings. Public methods
 * read, merge, replace or delete entries, either through the DeviceStorageUtil singleton or in a
 * DeviceStorageMap the caller passes in. Migration has two stages: stageCertificateMigration
 * decrypts PKCS#12 files from v2/prod or v2/nonprod region folders on external storage into a
 * caller map, and removeLegacyEncodeCertificatesFromDeviceMap turns those staged
 * CERT_SERIAL_NUMBERS_KEY entries into hex serial numbers. Both stages load certificates through
 * createNewKeyStore.
 */
package com.ixravio.ion.util;

import android.util.Base64;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Helper functions for dealing with certificates.
 *
 */
public final class CertUtil {
    private static final String TAG = CertUtil.class.getSimpleName();

    /**
     * getCertFile joins these pieces as v2, then prod or nonprod, then the region, then
     * clientcert.p12. For example, region eu in prod gives v2/prod/eu/clientcert.p12 under the
     * ixravio folder.
     */
    private static final String CERT_FILE_NAME = "/clientcert.p12";
    private static final String CERT_V2 = "/v2";
    private static final String CERT_PROD = "/prod";
    private static final String CERT_NONPROD = "/nonprod";

    /**
     * createNewKeyStore requires a key under this alias, and the X.509 certificate whose serial
     * number is read is fetched under the same alias.
     */
    private static final String CLIENT_CERTIFICATE_ALIAS = "ixravio certificate";

    /**
     * Hides constructor from public use.
     */
    private CertUtil() {
    }

    /**
     * Deletes the certificate for the given region and environment.
     *
     * @param isProdEnv  True if prod, false if nonprod;
     * @param regionCode The region code. Can be null.
     */
    public static synchronized void deleteDeviceIdentifier(
            boolean isProdEnv,
            final String regionCode) {
        Logger.d(TAG, "deleteClientCertFromDevice");
        // A null region is rejected here, so this method never removes a PROD_null or
        // NON_PROD_null key.
        if (regionCode == null) {
            Logger.e(TAG, "RegionId is null. Failed to delete certificate.");
            return;
        }
        // Gson needs the full generic type, captured by an anonymous TypeToken subclass, to read
        // the stored JSON back as a HashMap of strings. Every other reader in this class builds
        // the same type for the same reason.
        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        final Map<String, String> encodedCertMap =
                deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

        // When nothing is stored the map stays null, and the write below stores null, which is the
        // same value deleteAllDeviceIdentifiersFromDevice writes.
        if (encodedCertMap != null) {
            encodedCertMap.remove((isProdEnv ? "PROD_" : "NON_PROD_") + regionCode);
        }

        deviceStorage.setKeyValue("DEVICE_IDENTIFIERS", encodedCertMap);
    }

    /**
     * Clears every environment and region at once by writing null in place of the whole map. It
     * holds the same class lock as deleteDeviceIdentifier and saveClientIdentifier, so it does not
     * run in the middle of their read-modify-write.
     */
    public static synchronized void deleteAllDeviceIdentifiersFromDevice() {
        Logger.d(TAG, "deleteClientCertFromDevice");

        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        deviceStorage.setKeyValue("DEVICE_IDENTIFIERS", null);
    }

    /**
     * Looks up one entry in a caller-supplied map instead of the storage singleton. It returns
     * null when the map is null, the JSON is missing or malformed, or no entry has the key. For
     * prod and region us the key is PROD_us; a null region is joined as the text null.
     */
    public static String readDeviceIdentifierFromDeviceMap(
            boolean isProdEnv,
            final String regionCode,
            final DeviceStorageMap deviceStorageMap) {
        HashMap<String, String> serialNumbers = readDeviceIdentifiersFromDeviceMap(
                deviceStorageMap);

        return serialNumbers == null ? null :
                serialNumbers.get((isProdEnv ? "PROD_" : "NON_PROD_") + regionCode);
    }

    /**
     * Parses the JSON string stored under DEVICE_IDENTIFIERS in the given map. A malformed value
     * is logged and treated like a missing one, and both give null.
     */
    public static HashMap<String, String> readDeviceIdentifiersFromDeviceMap(
            final DeviceStorageMap deviceStorageMap) {
        HashMap<String, String> serialNumbers = null;
        if (deviceStorageMap != null) {
            try {
                final Type mapType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                final String jsonMap = deviceStorageMap.get(
                        "DEVICE_IDENTIFIERS");
                if (jsonMap != null) {
                    serialNumbers = new Gson().fromJson(jsonMap, mapType);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG,
                         "Device Storage json error for key " + e.getMessage());
            }
        }
        return serialNumbers;
    }

    /**
     * Parses the staged CERT_SERIAL_NUMBERS_KEY entry the same way. Its values are the decrypted
     * certificate text written by stageCertificateMigration, which createNewKeyStore later
     * Base64-decodes.
     */
    public static HashMap<String, String> readLegacyEncodedCertificatesFromDeviceMap(
            final DeviceStorageMap deviceStorageMap) {
        HashMap<String, String> serialNumbers = null;
        if (deviceStorageMap != null) {
            try {
                final Type mapType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                final String jsonMap = deviceStorageMap.get(
                        "CERT_SERIAL_NUMBERS_KEY");
                if (jsonMap != null) {
                    serialNumbers = new Gson().fromJson(jsonMap, mapType);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG,
                         "Device Storage json error for key " + e.getMessage());
            }
        }
        return serialNumbers;
    }

    public static DeviceStorageMap removeLegacyEncodeCertificatesFromDeviceMap(
            final DeviceStorageMap deviceStorageMap) {
        // The staged key is removed before any parsing, so it is gone from the map even when
        // parsing or key store loading fails. A null map throws NullPointerException on this call.
        final String jsonMap = deviceStorageMap.remove(
                "CERT_SERIAL_NUMBERS_KEY");

        // Nothing was staged, so the same map instance is returned unchanged.
        if (jsonMap == null) {
            return deviceStorageMap;
        }

        HashMap<String, String> deviceIdentifiers = new HashMap<>();

        try {
            final Type mapType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> serialNumbers = new Gson().fromJson(jsonMap, mapType);

            // Each entry is handled on its own: a key store that fails to load is logged and
            // skipped, and the remaining entries still convert.
            for (Map.Entry<String, String> entry : serialNumbers.entrySet()) {
                try {
                    // The staged value is already the Base64 text, so its bytes go straight to
                    // createNewKeyStore with no decryption step, unlike
                    // getCertificateSerialNumber.
                    KeyStore keyStore = createNewKeyStore(entry.getValue().getBytes());
                    if (keyStore != null) {
                        final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(
                                CLIENT_CERTIFICATE_ALIAS);

                        if (certificate != null) {
                            // BigInteger.toString(16) gives lowercase hex with no leading zeros;
                            // for example, serial 4095 becomes fff.
                            deviceIdentifiers.put(
                                    entry.getKey(), certificate.getSerialNumber().toString(16));
                        }
                    }
                } catch (GeneralSecurityException e) {
                    Logger.d(TAG,
                             "Device Storage keystore error for key " + e.getMessage());
                }
            }

        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "Device Storage json error for key " + e.getMessage());
        }

        // An empty result leaves any existing DEVICE_IDENTIFIERS value untouched. A non-empty
        // result is passed as the whole value and is not merged here with what was stored before.
        if (!deviceIdentifiers.isEmpty()) {
            deviceStorageMap.setKeyValue(
                    "DEVICE_IDENTIFIERS", deviceIdentifiers);
        }

        return deviceStorageMap;
    }

    /**
     * Read-modify-write of one entry: a non-null serial number is stored under the
     * environment-region key, and a null one removes that key.
     */
    public static void mergeFromRetrieve(
            final String serialNumber,
            boolean isProdEnv,
            final String regionCode) {
        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        Map<String, String> deviceIdentifierMap =
                deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

        // When nothing is stored yet, it starts from an empty map, so the first write creates the
        // whole stored value.
        if (deviceIdentifierMap == null) {
            deviceIdentifierMap = new HashMap<>();
        }

        if (serialNumber != null) {
            deviceIdentifierMap.put(
                    (isProdEnv ? "PROD_" : "NON_PROD_") + regionCode, serialNumber);
        } else {
            deviceIdentifierMap.remove((isProdEnv ? "PROD_" : "NON_PROD_") + regionCode);
        }

        deviceStorage.setKeyValue("DEVICE_IDENTIFIERS", deviceIdentifierMap);
    }

    /**
     * Merges a batch: each incoming key overwrites the stored value for that key, and stored keys
     * missing from the batch are kept. A null batch does nothing. Unlike the single-entry
     * overload, a null value in the batch is put into the map rather than removing the key.
     */
    public static void mergeFromRetrieve(final HashMap<String, String> serialNumbers) {
        if (serialNumbers != null) {
            final Type mapType = new TypeToken<HashMap<String, String>>() {
            }.getType();

            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            Map<String, String> deviceIdentifierMap =
                    deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

            if (deviceIdentifierMap == null) {
                deviceIdentifierMap = new HashMap<>();
            }

            deviceIdentifierMap.putAll(serialNumbers);

            deviceStorage.setKeyValue("DEVICE_IDENTIFIERS", deviceIdentifierMap);
        }
    }

    /**
     * Returns a one-entry map for the requested key, or an empty map when nothing is stored. The
     * entry's value is null when that key is absent. For example, prod and us with stored
     * {PROD_us=ab12, NON_PROD_us=cd34} gives {PROD_us=ab12}.
     */
    public static HashMap<String, String> getIdentifiersForRegion(
            boolean isProdEnv,
            final String regionCode) {
        HashMap<String, String> serialNumbers = new HashMap<>();

        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        Map<String, String> deviceIdentifierMap =
                deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

        if (deviceIdentifierMap != null) {
            String currentSerialNumber = deviceIdentifierMap.get((isProdEnv ? "PROD_" : "NON_PROD_") +
                                                                         regionCode);
            serialNumbers.put((isProdEnv ? "PROD_" : "NON_PROD_") + regionCode, currentSerialNumber);
        }

        return serialNumbers;
    }

    /**
     * True only when a non-null value is stored for the environment-region key. It does not check
     * any certificate file or key store.
     */
    public static boolean hasClientCert(
            boolean isProdEnv,
            final String regionCode) {
        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        Map<String, String> deviceIdentifierMap =
                deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

        String currentSerialNumber = null;
        if (deviceIdentifierMap != null) {
            currentSerialNumber = deviceIdentifierMap.get((isProdEnv ? "PROD_" : "NON_PROD_") +
                                                                  regionCode);
        }
        return currentSerialNumber != null;
    }

    /**
     * True when any environment or region has an entry; a stored empty map counts as none.
     */
    public static boolean hasAnyClientCerts() {
        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        Map<String, String> deviceIdentifierMap =
                deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

        return deviceIdentifierMap != null && !deviceIdentifierMap.isEmpty();
    }

    /**
     * Same one-entry shape as getIdentifiersForRegion, but it reads the staged
     * CERT_SERIAL_NUMBERS_KEY value from the given map through DeviceStorageUtil. Its value is the
     * staged certificate text for that key, not a hex serial.
     */
    public static HashMap<String, String> getSerialNumbersForRegion(DeviceStorageMap deviceStorageMap,
                                                                    boolean isProdEnv,
                                                                    final String regionCode) {
        HashMap<String, String> serialNumbers = new HashMap<>();

        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        Map<String, String> serialNumbersMap = DeviceStorageUtil.getInstance()
                                                                .getKeyValueFromDeviceMap(
                                                                        "CERT_SERIAL_NUMBERS_KEY",
                                                                        mapType, deviceStorageMap);

        if (serialNumbersMap != null) {
            String currentSerialNumber = serialNumbersMap.get((isProdEnv ? "PROD_" : "NON_PROD_") +
                                                                      regionCode);
            serialNumbers.put((isProdEnv ? "PROD_" : "NON_PROD_") + regionCode, currentSerialNumber);
        }

        return serialNumbers;
    }

    /**
     * Saves the client cert onto the device.
     *
     * @param serializedCertKey The encoded client cert to save. Null or empty values are ignored.
     * @param isProdEnv         True if prod, false if nonprod;
     * @param regionCode        The region code for the client cert, may not be null.
     */
    public static synchronized void saveClientIdentifier(
            final String serializedCertKey,
            boolean isProdEnv,
            final String regionCode) {
        Logger.d(TAG, "saveClientIdentifier: entering");
        // Null or empty input returns before storage is touched, so this method never clears an
        // entry.
        if (NullCheckUtils.isNullOrEmpty(serializedCertKey)) {
            return;
        }

        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        Map<String, String> currentEncodedCerts =
                deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

        if (currentEncodedCerts == null) {
            currentEncodedCerts = new HashMap<>();
        }

        // Overwrites any earlier value for the same environment and region and keeps entries for
        // all other keys.
        currentEncodedCerts.put((isProdEnv ? "PROD_" : "NON_PROD_") + regionCode,
                                serializedCertKey);

        deviceStorage.setKeyValue("DEVICE_IDENTIFIERS",
                                  currentEncodedCerts);
        Logger.d(TAG, "saveClientIdentifier finished");
    }

    /**
     * Reads from storage on each call and returns null when nothing is stored or the key is
     * absent. The class lock means it sees the map only before or after a synchronized writer's
     * read-modify-write.
     */
    public static synchronized String getDeviceIdentifier(
            boolean isProdEnv,
            final String regionCode) {
        final Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        final Map<String, String> encodedCertMap =
                deviceStorage.getKeyValue("DEVICE_IDENTIFIERS", mapType);

        return encodedCertMap == null ?
                null :
                encodedCertMap.get((isProdEnv ? "PROD_" : "NON_PROD_") + regionCode);
    }

    /**
     * Migrate certificate serial numbers to KADOS. Note until R (11.0) the certificates were shared across work profiles,
     * so migration only runs when the device is pre-R.
     *
     * @param deviceStorageMap the device storage map the migrated values are written into
     */
    public static synchronized void stageCertificateMigration(DeviceStorageMap deviceStorageMap) {
        // Both maps are filled under the same keys: hex serial numbers go to DEVICE_IDENTIFIERS,
        // and decrypted certificate text goes to CERT_SERIAL_NUMBERS_KEY.
        HashMap<String, String> deviceIdentifiers = new HashMap<>();
        HashMap<String, String> encodedCertificates = new HashMap<>();

        //Certificates are only shared before R, so there is nothing to migrate otherwise
        if (!DeviceStorageUtil.isBeforeR()) {
            return;
        }

        try {
            Logger.d(TAG, "stageCertificateMigration");
            // Any IOException from this check or the directory lookup goes to the catch below,
            // which logs and reports it and stages nothing.
            SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);

            final File certificatesDirectory = new File(SDCardUtil.getIxravioDirectory(), CERT_V2);
            // Without a v2 folder there is nothing to migrate, so the method ends with the map
            // untouched.
            if (!certificatesDirectory.exists()) {
                return;
            }
            final File prodEnvironment = new File(certificatesDirectory, CERT_PROD);

            if (prodEnvironment.exists()) {
                // Only subfolders are listed. listFiles returns null when the folder cannot be
                // read, and the next check treats that as no regions.
                File[] prodRegions = prodEnvironment.listFiles(File::isDirectory);
                if (prodRegions != null) {
                    for (final File region : prodRegions) {
                        // At most one region per environment is migrated: the first folder, in
                        // listFiles order, that holds clientcert.p12. listFiles guarantees no
                        // order, so with several regions the chosen one can differ between
                        // devices.
                        if (new File(region, CERT_FILE_NAME).exists()) {
                            //Take the first certificate found
                            final String regionName = region.getName();
                            // Each helper reads and decrypts the same file separately. Either can
                            // yield null, and that null is still put under the key.
                            encodedCertificates.put("PROD_" + regionName,
                                                    getEncodedCertificate(true, regionName));
                            deviceIdentifiers.put("PROD_" + regionName,
                                                  getCertificateSerialNumber(true, regionName));
                            //No need to continue to list regions
                            break;
                        }
                    }
                }
            }

            // Same search for nonprod, independent of the prod result, so at most two entries are
            // staged in total.
            final File nonProdEnvironment = new File(certificatesDirectory, CERT_NONPROD);
            if (nonProdEnvironment.exists()) {
                File[] nonProdRegions = nonProdEnvironment.listFiles(File::isDirectory);
                if (nonProdRegions != null) {
                    for (final File region : nonProdRegions) {
                        if (new File(region, CERT_FILE_NAME).exists()) {
                            //Take the first certificate found
                            final String regionName = region.getName();
                            encodedCertificates.put("NON_PROD_" + regionName,
                                                    getEncodedCertificate(false, regionName));
                            deviceIdentifiers.put("NON_PROD_" + regionName,
                                                  getCertificateSerialNumber(false, regionName));
                            //No need to continue to list regions
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is reported as a security event and nothing is staged, even if a prod
            // entry was already collected.
            final String errorMessage = "Exception reading Certificate files: " + e.getMessage();
            Logger.e(TAG, errorMessage);
            OrionEventReporterFactory.getInstance()
                                     .reportEvent("KADOS_MIGRATION_READ_CERT_ERROR",
                                                  "SECURITY",
                                                  new HashMap<>(Map.of(
                                                          "error", e.getMessage())));
            return;
        }

        //If at least one certificate for migration is ready then stage them in the device map
        if (!deviceIdentifiers.isEmpty()) {
            // Writes go only to the map passed in. removeLegacyEncodeCertificatesFromDeviceMap
            // later reads the CERT_SERIAL_NUMBERS_KEY entry back from such a map.
            DeviceStorageUtil.getInstance().setKeyValueIntoDeviceMap(
                    "DEVICE_IDENTIFIERS", deviceIdentifiers, deviceStorageMap);
            DeviceStorageUtil.getInstance().setKeyValueIntoDeviceMap(
                    "CERT_SERIAL_NUMBERS_KEY", encodedCertificates,
                    deviceStorageMap);
            Logger.d(TAG, "During migration check, shared certificate data exists, only happens for " +
                    "Android OS<11.0. Pending V2 discovery, this potential migration found certificates" +
                    " of size " + deviceIdentifiers.size());
            // The event carries only the number of staged entries, 1 or 2, as a string.
            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_SHARED_CERTS_FOUND",
                                                                "SECURITY",
                                                                new HashMap<>(Map.of("certificates",
                                                                                     String.valueOf(
                                                                                             deviceIdentifiers.size()))));
        }
    }

    /**
     * RoundTrip CertUtil method, Read from download dir, decrypt it
     *
     * @param isProdEnv
     * @param regionCode
     * @return the decrypted certificate, or null
     */
    private static synchronized String getEncodedCertificate(
            boolean isProdEnv,
            final String regionCode) {
        // Returns null when the file is missing or unreadable, or when decryption fails. Decrypted
        // bytes become a String in the platform default charset.
        byte[] certBytes = readFromDirectory(isProdEnv, regionCode);
        String encodedCert = null;
        if (certBytes != null) {
            try {
                // Key characters come from EncryptionHelper.generateHash, the same source
                // getCertificateSerialNumber uses, so the two helpers decrypt the same file alike.
                final char[] cipherKey = EncryptionHelper.generateHash().toCharArray();
                final Encryption encryption = new Encryption(cipherKey);
                encodedCert = new String(encryption.decrypt(certBytes));
            } catch (final EncryptionException e) {
                Logger.e(
                        TAG,
                        "Exception while decrypting data in CertificateUtils:getClientCertificate()",
                        e);
            }
        }

        return encodedCert;
    }

    /**
     * RoundTrip CertUtil method, Read from download dir, decrypt it
     *
     * @param isProdEnv
     * @param regionCode
     * @return the certificate serial number in hex, or null
     */
    private static synchronized String getCertificateSerialNumber(
            boolean isProdEnv,
            final String regionCode) {
        // Reads and decrypts the file again, then hands the decrypted Base64 bytes to
        // createNewKeyStore. Decryption and key store errors are logged and give null.
        byte[] certBytes = readFromDirectory(isProdEnv, regionCode);
        String serialNumber = null;
        if (certBytes != null) {
            try {
                final char[] cipherKey = EncryptionHelper.generateHash().toCharArray();
                final Encryption encryption = new Encryption(cipherKey);
                final KeyStore ks = createNewKeyStore(encryption.decrypt(certBytes));
                if (ks != null) {
                    final X509Certificate certificate = (X509Certificate) ks.getCertificate(
                            CLIENT_CERTIFICATE_ALIAS);
                    if (certificate != null) {
                        // This is the same hex form removeLegacyEncodeCertificatesFromDeviceMap
                        // stores, so both migration paths produce DEVICE_IDENTIFIERS values that
                        // can be compared.
                        serialNumber = certificate.getSerialNumber().toString(16);
                    }
                }
            } catch (final EncryptionException e) {
                Logger.e(
                        TAG,
                        "Exception while decrypting data in CertUtils:getClientSerialNumber",
                        e);
            } catch (final GeneralSecurityException e) {
                Logger.e(
                        TAG,
                        "Exception while create key store in CertUtils:getClientCertificate()",
                        e);
            }
        }

        return serialNumber;
    }


    /**
     * Method to create new key store from certificate byte array.
     *
     * @param decryptedCert
     * @return
     * @throws GeneralSecurityException
     */
    private static KeyStore createNewKeyStore(final byte[] decryptedCert) throws
                                                                          GeneralSecurityException {
        // A null input returns null with no exception. Any failure to decode, load or find the key
        // is logged and rethrown as GeneralSecurityException wrapping the cause.
        KeyStore ks = null;
        if (decryptedCert != null) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, and the catch
                // below converts it.
                final byte[] decodedCert = Base64.decode(decryptedCert, Base64.DEFAULT);
                ByteArrayInputStream certStream = new ByteArrayInputStream(decodedCert);
                ks = KeyStore.getInstance("pkcs12");
                // The same password opens both the store and the key entry.
                char[] password = getTimestamp().toCharArray();
                ks.load(certStream, password);
                // A store that loads but has no key under the alias is rejected, so this method
                // only returns a store that holds that key.
                if (ks.getKey(CLIENT_CERTIFICATE_ALIAS, password) == null) {
                    throw new UnrecoverableKeyException("Key store not valid");
                }
            } catch (IOException | IllegalArgumentException | GeneralSecurityException e) {
                try {
                    Logger.e(TAG,
                             "Exception while decrypting data in CertificateUtils:getClientCertificate()",
                             e);
                    throw new GeneralSecurityException("CertificateUtils:getClientCertificate()", e);
                } catch (IllegalArgumentException | GeneralSecurityException ex) {
                    Logger.e(TAG,
                             "Exception while decrypting data in CertificateUtils:getClientCertificate()",
                             ex);
                    throw new GeneralSecurityException("CertificateUtils:getClientCertificate()", ex);
                }
            }
        }
        return ks;
    }

    /**
     * RoundTrip CertUtil method, Reads the bytes of a certificate from the download directory
     * for an env/region if it exists
     *
     * @param isProdEnv
     * @param regionCode
     * @return certBytes byte[]
     */
    @SuppressWarnings("CheckReturnValue")
    private static byte[] readFromDirectory(
            boolean isProdEnv,
            final String regionCode) {
        Logger.d(TAG, "readFromDirectory:");

        // Returns null when the file is absent or any IOException occurs, including a failure to
        // create folders in getCertFile. Callers treat null as no certificate.
        byte[] certBytes = null;
        try {
            // Looking up the path creates the region folders as a side effect, even when no file
            // is there.
            final File certFile = getCertFile(isProdEnv, regionCode);
            if (certFile.exists()) {
                certBytes = FileUtils.readFileToByteArray(certFile);
            }
        } catch (final IOException e) {
            Logger.d(TAG, "readFromDirectory: Exception reading from directory: ", e);
        }

        return certBytes;
    }

    /**
     * RoundTrip CertUtil method, Get the certificate file for an env/region
     *
     * @param isProdEnv
     * @param regionCode
     * @return File
     */
    private static File getCertFile(final boolean isProdEnv, final String regionCode)
            throws IOException {
        Logger.d(TAG, "getCertFile for env/regions");
        SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);
        final File directory = SDCardUtil.getIxravioDirectory();
        // The ixravio folder is created with mkdir, so its parent must already exist. A newly made
        // folder also gets an empty .nomedia file, which tells the Android media scanner to skip
        // it.
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                throw new IOException("Could not make directory");
            }
            new File(directory.getAbsolutePath() + "/.nomedia").createNewFile();
        }

        // For example, nonprod with region ap gives v2/nonprod/ap under the ixravio folder.
        final File folder =
                new File(directory,
                         CERT_V2 + (isProdEnv ? CERT_PROD : CERT_NONPROD) + "/"
                                 + regionCode);
        // mkdirs also builds any missing v2 and environment folders. If it fails, it throws, and
        // readFromDirectory turns that into null.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IOException("Could not make needed certificate directories");
            }
        }

        // Only the path is returned; the file may not exist.
        return new File(folder, CERT_FILE_NAME);
    }

    /**
     * Returns the password the cert needs to import
     *
     * @return the password for the client certificate key store
     */
    private static String getTimestamp() {
        // A fixed literal, not derived from any clock. createNewKeyStore uses it as both the store
        // password and the key password.
        return "504417222700450131744571849785079";
    }
}
