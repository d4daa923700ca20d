package com.ixravio.ion.security;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.SDCardUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.Charsets;

/**
 * Utility for organizing the Device Storage data.  Accessed as a singleton.
 */
public class DeviceStorageUtil {
    private static final String TAG = "DeviceStorageUtil";
    public static final String ENVIRONMENT_EXTRA = "ENVIRONMENT_EXTRA";
    public static final String REGION_EXTRA = "REGION_EXTRA";
    /**
     * Holds keys prefixed for the shared files. Read it only through the migration code, not
     * through getKeyValue.
     */
    public static DeviceStorageMap deviceStorageMapFromShared;

    public static DeviceStorageMap deviceStorageMap;
    /**
     * Set while a shared-file migration awaits its write to the service. It suppresses applying
     * discovery results.
     */
    public static boolean doV1DeviceStorageMapWrite;
    public static boolean initializationNeeded;
    protected static volatile DeviceStorageUtil instance = null;
    private static final String ITEMS_PATH = "items";
    private static final String KADOS_DEVICE_ID = "kados_device_id";
    private static final String DEVICE_MAP_KEY = "DEVICE_STORAGE";
    private static final String DEVICE_STORAGE_PATH = "/devices";
    /**
     * Seconds to wait on the discovery latch when legacy certificates were migrated.
     * DISCOVERY_WAIT_TIME is the normal wait.
     */
    private static final int DISCOVERY_EXTENDED_WAIT_TIME = 60;
    private static final int DISCOVERY_WAIT_TIME = 10;
    private static String androidId;

    private static boolean discoveryInProgress;
    /**
     * Set by both regional retrieval and discovery's retrieval thread, so either blocks a regional
     * retrieve.
     */
    private static boolean retrievalInProgress;

    public static DeviceStorageUtil getInstance() {
        if (instance == null) {
            instance = new DeviceStorageUtil();
        }
        return instance;
    }

    /**
     * @return null if the key is not found OR if there is an exception
     */
    public synchronized <T> T getKeyValue(String key, Type type) {
        // Returns null when the map is not loaded, the key is missing or the stored JSON does not
        // parse.
        return getKeyValueFromDeviceMap(key, type, deviceStorageMap);
    }

    public <T> T getKeyValueFromDeviceMap(String key, Type type, DeviceStorageMap map) {
        if (map != null) {
            try {
                return map.getKeyValue(key, type);
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
                OrionEventReporterFactory.getInstance().reportException(e, null);
            }
        }

        return null;
    }

    /**
     * Creates the map on first use. Every successful set rewrites the whole device storage file.
     */
    public synchronized void setKeyValue(String key, Object value) {
        if (deviceStorageMap == null) {
            deviceStorageMap = new DeviceStorageMap();
        }
        try {
            deviceStorageMap.setKeyValue(key, value);
            synchronizeCache();
        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
    }

    /**
     * The map must not be null. A null value removes the key. Other values are stored as JSON
     * text, so 5 becomes "5" and abc becomes "\"abc\"".
     */
    public void setKeyValueIntoDeviceMap(String key, Object value, DeviceStorageMap map) {
        try {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, new Gson().toJson(value));
            }
        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
    }

    public void synchronizeCache() {
        Logger.d(TAG, "Writing out device map. Local map being saved: " + logDeviceStorageMap(deviceStorageMap));
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceStorageMap);
    }

    /**
     * Fetches and selectively merges data from Device Storage into the local cache.  Does not force.
     * @param listener
     * @param environment
     * @param regionId
     */
    @SuppressWarnings("unused")
    public static void retrieveRegionalDeviceStorageFromService(final DeviceStorageListener listener, boolean environment, String regionId) {
        // This flag is shared with discovery's retrieval thread, so a regional retrieve started
        // during discovery reports alreadyInProgress instead of sending a second request.
        if (retrievalInProgress) {
            if (listener != null) {
                listener.alreadyInProgress();
            }
            return;
        }
        retrievalInProgress = true;
        // The result has the form region base URL + "/devices?kados_device_id=<ANDROID_ID>".
        // encodedPath replaces any path the region URL already had.
        String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(environment, regionId))
                .buildUpon().encodedPath(DEVICE_STORAGE_PATH)
                .appendQueryParameter(KADOS_DEVICE_ID, getDeviceId())
                .build()
                .toString();
        // Passing handleErrors as true makes deliverError route failures to this listener. A 404
        // arrives as onNoContent(null), so nothing here reads the response argument on that path.
        RetrieveMapJsonRequest deviceRequest = new RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET,
                url,
                new CernResponseListenerImpl<CernResponse<DeviceStorageMap>>() {
                    @Override
                    public void onResponse(CernResponse<DeviceStorageMap> response) {
                        DeviceStorageMap map = response.data;
                        Logger.d(TAG, "Device KeyValue Inquiry succeeded.  Device Info retrieved: " + logDeviceStorageMap(map));
                        updateCachesForRegionalRetrieve(map, environment, regionId);
                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }

                    @Override
                    public void onNoContent(CernResponse<DeviceStorageMap> response) {
                        Logger.i(TAG, "Device KeyValue Inquiry succeeded, but has no content");
                        // Assume no data in Device Storage for this device.  Execute the normal clean up cycle on local caches.
                        updateCachesForRegionalRetrieve(new DeviceStorageMap(), environment, regionId);
                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "Device KeyValue Inquiry failed", error);
                        // Try the to read from the local caches, since we weren't able to get the latest data from the server
                        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
                        if (deviceStorageMap == null) {
                            deviceStorageMap = new DeviceStorageMap();
                        }

                        if (listener != null) {
                            listener.onComplete(false);
                        }
                    }

                    @Override
                    public void onRequestFinished(){
                        // deliverError calls this in its error paths, so the in-progress flag
                        // clears after success, no content and failure alike.
                        retrievalInProgress = false;
                    }
                }, null, DeviceStorageMap.class, IonApplication.getInstance(), true);

        // Caching is off so that every call reads the current service state.
        deviceRequest.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(deviceRequest);

    }

    /**
     * Rebuilds the device storage map through discovery.  Launches an async task to do this work and notifies the
     * listener if the map changed.  It could change if no caches were established before or if discovery modified
     * what was found in caches.
     * <p>
     * Will not rebuild if device map does not exist and force is false.
     * @param listener
     * @param force
     */
    public void rebuildDeviceMapThroughDiscoveryAsync(final DeviceStorageListener listener, final Boolean force) {
        Logger.d(TAG, "Discovering device map");
        if (discoveryInProgress) {
            if (listener != null) {
                listener.alreadyInProgress();
            }
            return;
        }
        discoveryInProgress = true;
        // The discovery work blocks on the latch for up to DISCOVERY_EXTENDED_WAIT_TIME seconds,
        // so it runs on its own thread and never on the caller's.
        Thread discoveryThread = new Thread(){
            @Override
            public void run() {
                rebuildDeviceMapThroughDiscovery(listener, force);
            }
        };
        discoveryThread.start();
    }


    public void initializeDeviceStorageMapFromLocal() {
        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
    }

    /**
     * Initializes the Device Storage map from locally persisted caches then kicks off a discovery thread to
     * retrieve remotely persisted caches.  If changes to the established caches occur and conditions are met, then
     * login actions may commence.
     * <p>
     * MIGRATION NOTE:  If the device map cached locally is empty, the old .ixravio directory maintained by KADOS
     * is checked.  If it is found, then the shared file information gathered there is migrated to an internal map
     * for use.
     * @param activity
     */
    public void initializeDeviceStorageMapFromLocalAndDiscover(final IonAuthnActivity activity) {
        Logger.d(TAG, "Initialize device storage");
        // Remote Process should not be doing discovery
        if (!ProcessUtil.isRemote(IonApplication.getInstance().getApplicationContext())) {
            List<String> locations = PermissionActivity.checkForPermissionsNearBy(activity);
            if (locations.isEmpty() && IonActivity.isFirstActivityAccess()) {
                // The listener runs later on the discovery thread, after the activity may have
                // been destroyed. A weak reference avoids holding it.
                final WeakReference<IonActivity> activityReference = new WeakReference<>(activity);

                // Initialize the map from local caches.
                initializeDeviceStorageMapFromLocal();
                Logger.d(TAG, "Device map initialized from local cache prior to migration check: " + logDeviceStorageMap(deviceStorageMap));

                // MIGRATION CODE
                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_PRECHECK", "SECURITY", null);
                // Migration is checked only when there is no usable local map, or when a map
                // exists but no tenants are stored.
                if (deviceStorageMap == null || deviceStorageMap.isEmpty() || ProvisionedTenantStore.getAll().isEmpty()) {
                    // Caused if there is no device storage map, yet (like first run after upgrade), or if it exists, but
                    // there are no tenants.
                    deviceStorageMapFromShared = migrateDeviceStorageFromSharedFiles();
                    Logger.d(TAG, "During migration check, shared file migration map: " + logDeviceStorageMap(deviceStorageMapFromShared));
                    // The migrated map counts only if it carries the provisioned tenant key.
                    // Certificate-only results fall through to the progress path.
                    if (deviceStorageMapFromShared != null && !deviceStorageMapFromShared.isEmpty() && deviceStorageMapFromShared.containsKey("PROVISIONED_TENANT_STORE_KEY")) {
                        // We found and migrated provisioned tenant content; only possible on Android OS < 11.0
                        Logger.d(TAG, "During migration check, shared map exists, only happens for Android OS<11.0. Pending V2 discovery, this app potentially will migrate shared .ixravio file");
                        OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_SHARED_FOUND", "SECURITY", null);
                        // Shallow clone
                        deviceStorageMap = (DeviceStorageMap) deviceStorageMapFromShared.clone();
                        // While this flag is set, DiscoveryCountDownLatch.update applies nothing
                        // and a 404 counts as a failed region. It is cleared only by a successful
                        // write or by discovered provisions.
                        doV1DeviceStorageMapWrite = true;
                    } else {
                        // We didn't find anything from the conversion/migration
                        Logger.d(TAG, "During migration check, shared map is found to be empty, checked for Android OS<11.0. Initialization progress indicator displayed during discovery");
                        OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_NO_SHARED_FOUND", "SECURITY", null);
                        // Show progress screen during initial discovery
                        initializationNeeded = true;
                        final DialogController dialogController = activity.getDialogs();
                        if (dialogController.isProgressDialogShowing()) {
                            dialogController.hideProgressDialog();
                        }
                        dialogController.showProgressMessageDialog(activity.getString(R.string.progress_init_message));
                    }
                }
                Logger.d(TAG, "Device map initialized from local cache: " + logDeviceStorageMap(deviceStorageMap));

                rebuildDeviceMapThroughDiscoveryAsync(new DeviceStorageListener() {
                    @Override
                    public void onComplete(boolean success) {
                        Logger.d(TAG, "Initialization of device storage completed.");

                        // Only act if discovery changed the local device storage map.
                        if (success) {
                            final boolean isLoggedInState = IonAuthnApplication.isLoggedInState();
                            if (isLoggedInState && !isLoggedInTenantAvailable()) {
                                // Logged in, but the session's tenant is no longer found in the discovered provisions.
                                Logger.d(TAG, "Logged in state differences found for deviceStorage map, or first initialization.  Logged In = " +isLoggedInState);
                                IonAuthnHelper.restartLaunchedActivity(IonAuthnApplication.getInstance().getApplicationContext(), activityReference.get());
                            } else if (!initializationNeeded) {
                                ProvisionedTenantStore.sendDiscoveryFoundBroadcast();
                            }
                        }

                        // This runs whatever the value of success, so the progress dialog opened
                        // during initialization is always dismissed.
                        if (initializationNeeded) {
                            initializationNeeded = false;
                            // This runs on the discovery thread, and the activity may have been collected.
                            final IonActivity ionActivity = activityReference.get();
                            if (ionActivity != null) {
                                // Dialogs must be touched on the UI thread, and this callback runs
                                // on the discovery thread.
                                ionActivity.runOnUiThread(() -> ionActivity.getDialogs().hideProgressMessageDialog());
                            }
                            IonAuthnHelper.restartLaunchedActivity(IonAuthnApplication.getInstance().getApplicationContext(), ionActivity);
                        }
                    }
                    @Override
                    public void alreadyInProgress() {
                        Logger.i(TAG, "initializeDeviceStorageMapFromLocalAndDiscover was called but it was already in progress");
                    }
                }, true);
            }
        }
    }

    public static String getDeviceId() {
        Logger.d(TAG, "getDeviceId");
        // ANDROID_ID is read once per process and then cached in a static field.
        if (androidId == null) {
            androidId = Settings.Secure.getString(IonApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    protected static class RetrieveMapJsonRequest extends IonJsonRequest<DeviceStorageMap> {
        private final boolean handleErrors;

        public RetrieveMapJsonRequest(String name, int method, String url, CernResponseListener<CernResponse<DeviceStorageMap>> cernResponseListener, byte[] requestBody, Class<DeviceStorageMap> clazz, Context context, boolean handleErrors) {
            super(name, method, url, cernResponseListener, requestBody, clazz, context);
            this.handleErrors = handleErrors;
        }

        @Override
        public void deliverError(VolleyError error) {
            // 404s on device map means there is no map.  Go to the noContent path.
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                cernResponseListener.onNoContent(null);
                cernResponseListener.onRequestFinished();
            } else if (handleErrors) {
                cernResponseListener.onErrorResponse(error);
                cernResponseListener.onRequestFinished();
            } else {
                // With handleErrors false, error delivery is left to IonJsonRequest.
                super.deliverError(error);
            }
        }

        @Override
        protected DeviceStorageMap parseResponseBody(NetworkResponse response) {
            try {
                // The body must be a JSON object of string to string. Each value is itself JSON
                // text, as written by setKeyValueIntoDeviceMap. Any other shape throws
                // JsonSyntaxException and the method returns null.
                Type type = new TypeToken<LinkedTreeMap<String, String>>(){}.getType();
                LinkedTreeMap treeMap = new Gson().fromJson(
                        new InputStreamReader(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCharset(response.headers)),
                        type);
                DeviceStorageMap map = new DeviceStorageMap();
                // Gson returns null for an empty body, which yields an empty map rather than null.
                if (treeMap != null) {
                    map.putAll(treeMap);
                }
                return map;
            } catch (JsonSyntaxException | UnsupportedEncodingException e) {
                Logger.e(TAG, e.getMessage());
                OrionEventReporterFactory.getInstance().reportException(e, null);
            }
            return null;
        }
    }

    private DeviceStorageMap migrateDeviceStorageFromSharedFiles() {
        final DeviceStorageMap deviceStorageMap;
        if (DeviceStorageUtil.isCandidateForMigration()) {
            deviceStorageMap = new DeviceStorageMap();
            // Both stage calls fill the new map, which carries keys prefixed for the shared files
            // rather than the regional keys.
            CertUtil.stageCertificateMigration(deviceStorageMap);
            ProvisionedTenantStore.stageProvisionMigration(deviceStorageMap);
            Logger.d(TAG, "Migration yielded cached device map: " + DeviceStorageUtil.logDeviceStorageMap(deviceStorageMap));

            // Caution: Prefixes the keys from the shared files.  Do not read this map with DeviceStorageUtil methods since these use
            // different prefixes
            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_CANDIDATE", "SECURITY", null);
        } else {
            deviceStorageMap = null;
        }

        return deviceStorageMap;
    }

    /**
     * Writes the map migrated from the shared files to the device storage service for the session's region.
     * @param listener
     */
    public void migrateDeviceStorageMapForRegion(final DeviceStorageListener listener) {

        // A write happens only after initialization migrated shared content, and only until a
        // write succeeds or discovery preempts it.
        if (doV1DeviceStorageMapWrite && deviceStorageMapFromShared != null) {
            Logger.d(TAG, "Migration of device map to V1 device route " + DeviceStorageUtil.logDeviceStorageMap(deviceStorageMapFromShared));
            String regionId = null;
            boolean env = true;
            final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null) {
                regionId = tenant.regionId;
                env = tenant.prod;
            }
            // Without a session tenant there is no region to write to. The listener gets false and
            // the pending flag stays set, so a later call can retry.
            if (regionId != null) {
                // Convert to regional keys for the caches.
                final DeviceStorageMap migrationDeviceStorageMap =
                        convertSharedToRegional(
                                DeviceStorageUtil.deviceStorageMapFromShared, env, regionId);
                Logger.d(TAG, "Migration of regional device map to server: " + DeviceStorageUtil.logDeviceStorageMap(migrationDeviceStorageMap));
                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_START", "SECURITY", new HashMap<>(Map.of("map", DeviceStorageUtil.logDeviceStorageMap(migrationDeviceStorageMap))));

                // Send the original keys and content to the service if we're logged in
                if (IonAuthnApplication.isLoggedInState()) {
                    // The result has the form region base URL +
                    // "/devices/<ANDROID_ID>/items/DEVICE_STORAGE". This is the PUT target, unlike
                    // the GET query used for retrieval.
                    String deviceUrl = Uri.parse(IonSecurityRequestHelper.getRegionUrl(env, regionId)).buildUpon().encodedPath(DEVICE_STORAGE_PATH)
                            .appendPath(getDeviceId())
                            .appendPath(ITEMS_PATH)
                            .appendPath(DEVICE_MAP_KEY)
                            .build().toString();
                    CernResponseListenerImpl<CernResponse<JsonObject>> cernResponseListener = new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                        @Override public void onResponse(CernResponse<JsonObject> response) {
                            // Only if this passes, do we execute the migration cleanup
                            Logger.d(TAG, "onResponse() migration of .ixravio files");
                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_SUCCESS", "SECURITY", null);
                            // Clearing the flag and writing the .migrated marker together keep the
                            // shared files from being migrated again.
                            doV1DeviceStorageMapWrite = false;
                            markSuccessfulMigration();
                            if (listener != null) {
                                listener.onComplete(true);
                            }
                        }
                        @Override public void onNoContent(CernResponse<JsonObject> response) {
                            // No content also means success.
                            Logger.d(TAG, "onNoContent() migration of .ixravio files");
                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_SUCCESS", "SECURITY", null);
                            doV1DeviceStorageMapWrite = false;
                            markSuccessfulMigration();
                            if (listener != null) {
                                listener.onComplete(true);
                            }
                        }
                        // On error the flag and marker are left as they are, so the write is
                        // retried on a later call.
                        @Override public void onErrorResponse(VolleyError error) {
                            Logger.w(TAG, "onErrorResponse() migration of .ixravio files");
                            OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_WRITE_ERROR", "SECURITY", new HashMap<>(Map.of("error", String.valueOf(error.getMessage()))));
                            if (listener != null) {
                                listener.onComplete(false);
                            }
                        }
                    };
                    IonJsonRequest<JsonObject> deviceRequest = new IonJsonRequest<JsonObject>("Device KeyValue Put",
                            Request.Method.PUT, deviceUrl, cernResponseListener,
                            new Gson().toJson(migrationDeviceStorageMap).getBytes(Charsets.UTF_8), JsonObject.class,
                            IonApplication.getInstance());
                    deviceRequest.addHeader("Accept", "application/json");
                    deviceRequest.addHeader("Content-Type", "application/json");
                    IonApplication.getInstance().getQueue().add(deviceRequest);

                } else if (listener != null) {
                    listener.onComplete(true);
                }

            } else {
                if (listener != null) {
                    listener.onComplete(false);
                }
            }

        } else if (listener != null) {
            listener.onComplete(true);
        }
    }

    void rebuildDeviceMapThroughDiscovery(final DeviceStorageListener listener, Boolean force) {
        Logger.d(TAG, "rebuildDiscoveryMapThroughDiscovery");
        // When force is true, discovery runs even with no local map. Initialization always passes
        // true.
        if (deviceStorageMap != null || force) {
            final RegionUtil.EnvRegionItem[] regionItems = loadConfiguredRegions();
            // With no regions, discovery ends here with onComplete(false). The latch is never
            // created.
            if (regionItems.length <= 0) {
                // No regions configured; nothing to discover, so discovery ends unchanged.
                discoveryInProgress = false;
                if (listener != null) {
                    listener.onComplete(false);
                }
                return;
            }

            discoveryInProgress = true;
            // The count is one per region. Each region's onRequestFinished counts down exactly
            // once, whatever the outcome.
            final DiscoveryCountDownLatch doneSignal = new DiscoveryCountDownLatch(regionItems.length);

            // This thread only enqueues one request per region. Responses arrive later through the
            // Volley queue.
            Thread retrieveThread = new Thread() {
                @Override
                public void run() {
                    retrievalInProgress = true;
                    for (RegionUtil.EnvRegionItem regionItem : regionItems) {
                        checkForDeviceStorageProvisions(doneSignal, regionItem);
                    }
                }
            };
            retrieveThread.start();

            try {
                // Certificate migration looks in the local device map, so can begin immediately
                int wait = checkForCertificateMigration();
                // Wait for the latch, longer when legacy certificates need migrating.
                doneSignal.await(wait, TimeUnit.SECONDS);
                Logger.d(TAG, "rebuildDiscoveryMapThroughDiscovery completed by " + (doneSignal.getCount() == 0 ? "triggering latch" : "hitting timeout"));
                // Since the remote discovery is complete or timed out, now we iterate the results and see if changes should be created
                boolean changed = doneSignal.update();
                discoveryInProgress = false;
                retrievalInProgress = false;
                if (changed) {
                    Logger.d(TAG, "Discovery updated the device map to: " + DeviceStorageUtil.logDeviceStorageMap(deviceStorageMap));
                }
                if (listener != null) {
                    listener.onComplete(changed);
                }
            } catch (InterruptedException e) {
                Logger.e(TAG, "Provisioned Device Inquiry failed");
                OrionEventReporterFactory.getInstance().reportException(e, null);
                discoveryInProgress = false;
                initializationNeeded = false;
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        } else {
            // No map exists and discovery was not forced, so just clear the flags and return.
            discoveryInProgress = false;
            // In this branch the listener is not called at all.
            initializationNeeded = false;
        }
    }

    private DeviceStorageMap convertSharedToRegional(DeviceStorageMap deviceStorageMap, boolean env, String regionId) {
        DeviceStorageMap migrationMap = new DeviceStorageMap();

        // Only the tenant store and certificate serial numbers are sent, each filtered to the
        // session's environment and region.
        setKeyValueIntoDeviceMap("PROVISIONED_TENANT_STORE_KEY", ProvisionedTenantStore.getAllFromRegion(env, regionId), migrationMap);
        setKeyValueIntoDeviceMap("CERT_SERIAL_NUMBERS_KEY", CertUtil.getSerialNumbersForRegion(deviceStorageMap, env, regionId), migrationMap);

        return migrationMap;
    }

    private static int checkForCertificateMigration() {
        int wait = DISCOVERY_WAIT_TIME;
        HashMap<String, String> serialNumbers = CertUtil.readLegacyEncodedCertificatesFromDeviceMap(deviceStorageMap);
        // When legacy certificates are found, they are removed from the local map and the wait
        // grows from 10 to 60 seconds. This applies per discovery, not per region.
        if (serialNumbers != null && !serialNumbers.keySet().isEmpty()) {
            deviceStorageMap = CertUtil.removeLegacyEncodeCertificatesFromDeviceMap(deviceStorageMap);
            // KADOS migrates itself, so give it time to do it regardless of how many regions
            wait = DISCOVERY_EXTENDED_WAIT_TIME;
        }
        return wait;
    }

    private static void checkForDeviceStorageProvisions(final DiscoveryCountDownLatch doneSignal,
                                                 final RegionUtil.EnvRegionItem regionItem) {
        // Remote provision discovery for this region/environment
        String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(regionItem.environment, regionItem.regionId)).buildUpon()
                .encodedPath(DEVICE_STORAGE_PATH)
                .appendQueryParameter(KADOS_DEVICE_ID, getDeviceId())
                .build()
                .toString();
        RetrieveMapJsonRequest deviceRequest = new RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET,
                url,
                new CernResponseListenerImpl<CernResponse<DeviceStorageMap>>(){
                    @Override
                    public void onResponse(CernResponse<DeviceStorageMap> response) {
                        Logger.d(TAG, "Provisioned Discovery Inquiry succeeded");
                        DeviceStorageMap map = response.data;
                        if (map != null) {
                            List<ProvisionedTenant> discoveredProvisions = ProvisionedTenantStore.readStoreContentsFromDeviceStorage(map);
                            // The region is the KEY for storing if this region was part of the set successfully retrieved
                            doneSignal.addDiscoveredRegionResult(regionItem, true);
                            // The REGION is the key for storing this data.  Data is filtered by region.
                            doneSignal.addDiscoveredProvisionsByRegion(regionItem, discoveredProvisions);
                            // The REGION is the key for storing this data as well as the literal ENVIRONMENT being queried.
                            doneSignal.addDiscoveredIdentifier(regionItem,
                                    CertUtil.readDeviceIdentifierFromDeviceMap(regionItem.environment, regionItem.regionId, map));

                            // Provisions found for any region make the pending shared-file write
                            // unnecessary. The flag is cleared and the marker written, so update
                            // then applies the results.
                            if (doV1DeviceStorageMapWrite && !discoveredProvisions.isEmpty()) {
                                // The /devices endpoint already holds provisions for this device, so the migration is not needed.
                                Logger.d(TAG, "Potential migration preempted due to V2 kados data discovery.");
                                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_PREEMPTED", "SECURITY", null);
                                doV1DeviceStorageMapWrite = false;
                                markSuccessfulMigration();
                            }
                        } else {
                            // A null inside a CernResponse means a result but no data.  Treat this as a successful graceful retrieve.
                            doneSignal.addDiscoveredRegionResult(regionItem, true);
                        }
                    }

                    @Override
                    public void onNoContent(CernResponse<DeviceStorageMap> response) {
                        Logger.i(TAG, "Provisioned Discovery Inquiry returns a 404");
                        // A 404 means there is no provisions data in this environment and region for this device.
                        // Caution: this may alter behavior if we're doing migration
                        if (doV1DeviceStorageMapWrite) {
                            // While a migration write is pending, a 404 is treated as a failure so
                            // the migrated data for this region is not cleared.
                            doneSignal.addDiscoveredRegionResult(regionItem, false);
                        } else {
                            // The empty list clears the old provisions for this region, the null identifier the old certificate.
                            doneSignal.addDiscoveredRegionResult(regionItem, true);
                            doneSignal.addDiscoveredProvisionsByRegion(regionItem, new ArrayList<ProvisionedTenant>());
                            doneSignal.addDiscoveredIdentifier(regionItem, null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "Provisioned Discovery Inquiry failed", error);
                        // An error in this case means a failure to retrieve provisions, as opposed to the successful retrieve no data condition
                        doneSignal.addDiscoveredRegionResult(regionItem, false);
                    }

                    @Override
                    public void onRequestFinished() {
                        doneSignal.countDown();
                    }
                }, null, DeviceStorageMap.class, IonApplication.getInstance(), true);

        deviceRequest.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(deviceRequest);
    }

    /**
     * Collects per-region results from Volley callbacks and applies them once the count reaches
     * zero or the wait times out. Every accessor that writes is synchronized because callbacks and
     * update run on different threads.
     */
    static class DiscoveryCountDownLatch extends CountDownLatch {

        private final HashMap<RegionUtil.EnvRegionItem, List<ProvisionedTenant>> discoveredProvisions;
        private final HashMap<RegionUtil.EnvRegionItem, Boolean> discoveredRegions;
        private final HashMap<String, String> serialNumbers;


        public DiscoveryCountDownLatch(int count) {
            super(count);
            discoveredProvisions = new HashMap<>();
            discoveredRegions = new HashMap<>();
            serialNumbers = new HashMap<>();
        }

        /**
         * A true value means the retrieval succeeded and its data may replace local state. False
         * means it failed. A missing entry means no answer before update ran.
         */
        synchronized void addDiscoveredRegionResult(RegionUtil.EnvRegionItem regionItem, Boolean foundAny) {
            discoveredRegions.put(regionItem, foundAny);
        }

        /**
         * Stores the provisions for the region, filtered by region.  Null lists are ignored.
         * @param regionItem
         * @param provisionedTenants
         */
        synchronized void addDiscoveredProvisionsByRegion(RegionUtil.EnvRegionItem regionItem, List<ProvisionedTenant> provisionedTenants) {
            // A null list leaves any earlier entry for the region unchanged.
            if (provisionedTenants != null) {
                discoveredProvisions.put(regionItem, ProvisionedTenantStore.filterByRegion(regionItem, provisionedTenants));
            }
        }

        synchronized void addDiscoveredIdentifier(RegionUtil.EnvRegionItem regionItem, String identifier) {
            // Assumes REGION ID is UNIQUE, so key the map by the environment and region combined.
            // We do not associate this task with knowing if the service execution completed.  That is accounted
            // for separately with a Boolean object in the map.
            serialNumbers.put((regionItem.environment ? "PROD_" : "NON_PROD_")+regionItem.regionId, identifier);
        }

        synchronized boolean update() {
            boolean changed = false;
            HashMap<RegionUtil.EnvRegionItem, Boolean> regionResults = getDiscoveredRegionResults();
            // While a migration write is pending, nothing discovered is applied and discovery
            // reports no change.
            if (doV1DeviceStorageMapWrite) {
                return changed;
            }

            for (Map.Entry<RegionUtil.EnvRegionItem, Boolean> regionResult : regionResults.entrySet()) {
                // Only process changes if retrieve was successful for that region.
                if (regionResult.getValue()) {
                    RegionUtil.EnvRegionItem regionItem = regionResult.getKey();
                    String serialNumbersKey = (regionItem.environment ? "PROD_" : "NON_PROD_") + regionItem.regionId;
                    String newSerialNumber = getDiscoveredIdentifiers().get(serialNumbersKey);
                    String oldSerialNumber = CertUtil.getIdentifiersForRegion(regionItem.environment, regionItem.regionId).get(serialNumbersKey);
                    // Objects.equals treats two nulls as equal, so a region that has no
                    // certificate locally or remotely causes no merge.
                    if (!Objects.equals(oldSerialNumber, newSerialNumber)) {
                        CertUtil.mergeFromRetrieve(newSerialNumber, regionItem.environment, regionItem.regionId);
                        changed = true;
                    }

                    List<ProvisionedTenant> newProvisions = getDiscoveredProvisions().get(regionItem);
                    // Provisions are replaced per region only when they differ, so "changed" is
                    // true only for real differences.
                    if (!ProvisionedTenantStore.provisionListEqual(newProvisions, ProvisionedTenantStore.getAllFromRegion(regionItem.environment, regionItem.regionId))) {
                        ProvisionedTenantStore.replaceForRegion(regionItem, newProvisions);
                        changed = true;
                    }
                }
            }
            return changed;
        }


        HashMap<String, String> getDiscoveredIdentifiers() {
            return serialNumbers;
        }

        HashMap<RegionUtil.EnvRegionItem, List<ProvisionedTenant>> getDiscoveredProvisions() {
            return discoveredProvisions;
        }

        HashMap<RegionUtil.EnvRegionItem, Boolean> getDiscoveredRegionResults() {
            return discoveredRegions;
        }

    }

    private static RegionUtil.EnvRegionItem[] loadConfiguredRegions() {
        List<RegionUtil.EnvRegionItem> regionItemList = RegionUtil.loadSupportedRegions();
        return regionItemList.toArray(new RegionUtil.EnvRegionItem[regionItemList.size()]);
    }


    private static void updateCachesForRegionalRetrieve(DeviceStorageMap map, boolean env, String regionId) {
        // The in-memory map is replaced wholesale by the service's map and is never null
        // afterward.
        deviceStorageMap = (map == null) ? new DeviceStorageMap() : map;

        List<ProvisionedTenant> provisionedTenants = ProvisionedTenantStore.readStoreContentsFromDeviceStorage(map);
        // We don't bother to require the trigger flag on the path that's always interacting with the Service
        ProvisionedTenantStore.mergeFromRetrieve(provisionedTenants);

        String newSerialNumber = CertUtil.readDeviceIdentifierFromDeviceMap(env, regionId, map);
        // We don't bother to require the trigger flag on the path that's always interacting with the Service
        CertUtil.mergeFromRetrieve(newSerialNumber, env, regionId);

        // The file is written after the tenant and certificate merges, so it reflects the
        // service's map.
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceStorageMap);
    }

    boolean isLoggedInTenantAvailable() {

        ProvisionedTenant currentTenant = IonAuthnSessionUtils.getTenant();
        ProvisionedTenant validatedTenant = null;
        if (currentTenant != null) {
            String globalId = null;
            if (currentTenant.user != null) {
                globalId = currentTenant.user.globalId;
            }

            // See if the session's tenant can be found in the stored provisions.
            validatedTenant = ProvisionedTenantStore.findTenant(currentTenant.tenantId, currentTenant.idsp, globalId);
        }

        return validatedTenant != null;
    }



    /**
     * Determines whether the shared .ixravio files are candidates for migration: only before Android R and only
     * while no .migrated marker file exists.
     */
    static boolean isCandidateForMigration() {
        boolean result = false;
        if (isBeforeR()) {
            File ixravioDirectory = SDCardUtil.getIxravioDirectory();
            // The marker is the ".migrated" file inside the shared directory. Its presence ends
            // migration candidacy.
            File marker = new File(ixravioDirectory.getAbsolutePath(), "/.migrated");
            Logger.d(TAG, "Looking for .migrated file");
            try {
                // If the existence check throws SecurityException, the result stays false, so the
                // device is not a migration candidate.
                result = !marker.exists();
            } catch (SecurityException e) {
                Logger.d(TAG, "Error during exist chack of.migrated file: " + e.getMessage());
                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_READ_FILE_ERROR", "SECURITY", new HashMap<>(Map.of("error", e.getMessage())));
            }
        }
        return result;
    }

    /**
     * Creates a .migrated marker file so that the shared files are not migrated again, and logs the result.
     */
    private static void markSuccessfulMigration() {
        // The marker is written only before Android 11. On later versions this method does
        // nothing.
        if (isBeforeR()) {
            File ixravioDirectory = SDCardUtil.getIxravioDirectory();
            File marker = new File(ixravioDirectory.getAbsolutePath(), "/.migrated");
            Logger.d(TAG, "Looking for migration file");
            if (!marker.exists()) {
                Logger.d(TAG, "Migration file does not exist");
                try {
                    marker.createNewFile();
                    Logger.d(TAG, "Migration marker file created.");
                    OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_FILE_CREATION_SUCCESS", "SECURITY", null);
                } catch (IOException e) {
                    Logger.w(TAG, "Could not create the shared file for migration successful");
                    OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_FILE_CREATION_FAILURE", "SECURITY", new HashMap<>(Map.of("error", e.getMessage())));
                }
            } else {
                Logger.d(TAG, "Migration file exists");
            }
        }
    }

    /**
     * @return EMPTY or the log string of the DeviceStorageMap.
     */
    static String logDeviceStorageMap(DeviceStorageMap map) {
        // this has to be able to handle nulls, and the internal method cannot
        if (map == null) {
            return "EMPTY";
        } else {
            return map.toLogString();
        }
    }

    /**
     * Utility for taking migration actions
     */
    public static boolean isBeforeR() {
        // This is true for API 29 (Android 10) and below, and false from API 30 (Android 11).
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    public static boolean isDeviceStorageMapInitialized() {
        return deviceStorageMap != null;
    }

    public static boolean isDiscoveryInProgress() {
        return discoveryInProgress;
    }

    /**
     * An interface to allow asynchronous callbacks from the discovery method
     */
    public interface DeviceStorageListener {
        /**
         * The argument means "map changed" for discovery and "request succeeded" for regional
         * retrieval and migration.
         */
        void onComplete(boolean changed);
        void alreadyInProgress();
    }
}
