/*
 * Keeps the provisioned tenants as one list stored under a single device-storage key, with add,
 * merge, update, remove and region-filtered reads over it. Most changes read the whole list,
 * change it in memory and write it all back while holding the class lock, and the synchronized
 * static methods use that same lock. Tenants are matched by tenant id, identity provider and user
 * global id through the four-argument findTenant. Removing a tenant can also delete the device
 * identifier for its environment and region, and then sends a provision-changed broadcast. A
 * separate path reads an older on-disk file and stages it into a device storage map for migration.
 */
package com.ixravio.ion.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.AtomicFile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.RegionUtil;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.SDCardUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.Charsets;

/**
 * Provides access to the stored list of provisioned tenants.
 */
public final class ProvisionedTenantStore {
    /**
     * Appended directly to the folder's absolute path, hence the leading slash.
     */
    private static final String PROVISIONED_TENANT_STORE_FILENAME = "/ProvisionedTenantStore";
    /**
     * Prefixed with the fully qualified class name, giving
     * com.ixravio.ion.provisioning.ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION and likewise
     * for discovery.
     */
    public static final String PROVISIONS_CHANGED_ACTION = ProvisionedTenantStore.class.getName() + ".PROVISIONS_CHANGED_ACTION";
    public static final String DISCOVERY_FOUND_ACTION = ProvisionedTenantStore.class.getName() + ".DISCOVERY_FOUND_ACTION";
    private static final String TAG = ProvisionedTenantStore.class.getSimpleName();
    /**
     * Set to true by every provision-changed broadcast and never reset here; the provision-changed
     * receiver of IonAuthnApplication skips one broadcast and clears it.
     */
    public static boolean ignoreProvisionBroadcast = false;

    /**
     * No instances; all state lives in device storage and the static flag.
     */
    private ProvisionedTenantStore() {
    }

    /**
     * Adds a new or updates an existing tenant to the list.
     */
    public static void add(final ProvisionedTenant tenant) {

        // Checked before the lock is taken, so a tenant without an id fails at once and the store
        // is left untouched.
        if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
            throw new IllegalStateException("tenantId can not be null!");
        }

        // The read-modify-write must run under the class lock. Otherwise two concurrent adds could
        // each read the old list, and the later write would drop the other's tenant.
        synchronized (ProvisionedTenantStore.class) {
            final List<ProvisionedTenant> tenants = readStoreContents();
            final String globalId = tenant.user == null ? null : tenant.user.globalId;
            // An existing entry with the same tenant id, identity provider and global id is
            // dropped first. Adding the same tenant twice therefore leaves one entry, now at the
            // end of the list.
            final ProvisionedTenant old = findTenant(tenant.tenantId, tenant.idsp, globalId, tenants);
            if (old != null) {
                tenants.remove(old);
            }
            tenants.add(tenant);
            writeStoreContents(tenants);
        }
    }


    /**
     * Applies add's replace-or-append to each retrieved tenant in order, reading and writing the
     * store once per tenant, so a later tenant with the same keys as an earlier one wins. A tenant
     * without an id throws, and the tenants before it in the list stay written. No broadcast is
     * sent.
     */
    public static void mergeFromRetrieve(final List<ProvisionedTenant> tenantList) {
        if (tenantList == null) {
            return;
        }
        synchronized (ProvisionedTenantStore.class) {
            for (ProvisionedTenant tenant : tenantList) {
                if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
                    throw new IllegalStateException("tenantId can not be null!");
                }

                final List<ProvisionedTenant> tenants = readStoreContents();
                final String globalId = tenant.user == null ? null : tenant.user.globalId;
                final ProvisionedTenant old = findTenant(tenant.tenantId, tenant.idsp, globalId, tenants);
                if (old != null) {
                    tenants.remove(old);
                }
                tenants.add(tenant);
                writeStoreContents(tenants);
            }
        }
    }

    /**
     * Overload with no calling activity; the full name is then formatted with the current base
     * activity, if there is one.
     */
    public static void update(final String tenant, final String idsp, final boolean isSharedKadosLogin, AuthnResponse authToken) throws IOException {
        update(tenant, idsp, isSharedKadosLogin, authToken, null);
    }

    /**
     * Refreshes a stored tenant from a new authentication response, writing only when something
     * actually changed.
     */
    public static void update(final String tenant, final String idsp, final boolean isSharedKadosLogin, AuthnResponse authToken, Activity callingActivity)
            throws IOException {
        Logger.d(TAG, "update tenant = " + tenant + " idsp = " + idsp + ", auth = " + authToken);
        synchronized (ProvisionedTenantStore.class) {
            // Personal login: the lookup uses the authenticated user's global id, so only that
            // user's tenant can be touched.
            if (!isSharedKadosLogin) {
                final ProvisionedTenant oldTenant = findTenant(tenant, idsp, authToken.getUser().getGlobalId());
                if (oldTenant != null) {
                    Logger.d(TAG, "updating: " + oldTenant);
                    // Builds a copy instead of changing oldTenant, so the equals check below can
                    // tell whether anything differs. Stored fields are kept; only the description,
                    // the color and the user names are taken from the response, and only when
                    // present.
                    final ProvisionedTenant newTenant = new ProvisionedTenant();
                    newTenant.tenantDisplay = oldTenant.tenantDisplay;
                    newTenant.tenantId = oldTenant.tenantId;
                    newTenant.tenantLocation = oldTenant.tenantLocation;
                    newTenant.tenantDomain = oldTenant.tenantDomain;
                    newTenant.regionId = oldTenant.regionId;
                    newTenant.prod = oldTenant.prod;
                    newTenant.idsp = oldTenant.idsp;
                    newTenant.idspDescription = oldTenant.idspDescription;
                    if (authToken.getIdspDescription() != null) {
                        newTenant.idspDescription = authToken.getIdspDescription();
                    }
                    newTenant.tenantColor = oldTenant.tenantColor;
                    if (authToken.getBadgeColor() != null) {
                        // Color.parseColor takes strings such as "#336699" and returns the ARGB
                        // int 0xFF336699; an unknown format throws IllegalArgumentException.
                        newTenant.tenantColor = Color.parseColor(authToken.getBadgeColor());
                    }

                    newTenant.user = new ProvisionedTenant.ProvisionedTenantUser();
                    // The global id is kept from the stored user, while the names come from the
                    // response.
                    newTenant.user.globalId = oldTenant.user.globalId;
                    newTenant.user.username = authToken.getUser().getUsername();
                    newTenant.user.firstName = authToken.getUser().getFirstName();
                    newTenant.user.lastName = authToken.getUser().getLastName();
                    if (callingActivity == null) {
                        callingActivity = IonActivity.getCurrentIONBaseActivity();
                    }
                    if (callingActivity != null) {
                        // Formats the full_name string resource with last name first, then first
                        // name. Without any activity, the fallback below gives e.g. "L, F" for
                        // last name "L" and first name "F".
                        newTenant.user.fullName = String.format(callingActivity.getString(R.string.full_name),
                                authToken.getUser().getLastName(), authToken.getUser().getFirstName());
                    } else {
                        newTenant.user.fullName = authToken.getUser().getLastName() + ", "
                                + authToken.getUser().getFirstName();
                    }
                    // Skips the write when the rebuilt tenant equals the stored one. add takes the
                    // class lock again, which this thread already holds; Java monitors allow
                    // re-entering.
                    if (!oldTenant.equals(newTenant)) {
                        add(newTenant);
                    }
                } else {
                    Logger.d(TAG, "no user tenant found to update");
                }
            } else {
                // Shared login: the lookup passes no global id, so only a tenant without a user or
                // without a user global id can match.
                final ProvisionedTenant oldTenant = findTenant(tenant, idsp, null);
                if (oldTenant != null) {
                    Logger.d(TAG, "updating: " + oldTenant);
                    boolean badgeColorChanged = false;
                    boolean idspDescriptionChanged = false;
                    // Parses the badge color once to compare and again to assign. On a shared
                    // tenant only the color and the identity provider description can change; the
                    // user is left as stored.
                    if (authToken.getBadgeColor() != null
                            && Color.parseColor(authToken.getBadgeColor()) != oldTenant.tenantColor) {
                        oldTenant.tenantColor = Color.parseColor(authToken.getBadgeColor());
                        badgeColorChanged = true;
                    }
                    if (authToken.getIdspDescription() != null
                            && !authToken.getIdspDescription().equals(oldTenant.idspDescription)) {
                        oldTenant.idspDescription = authToken.getIdspDescription();
                        idspDescriptionChanged = true;
                    }
                    // Nothing is written when neither value changed. Otherwise oldTenant, changed
                    // in place, replaces its stored entry through add.
                    if (!badgeColorChanged && !idspDescriptionChanged) {
                        return; // no update
                    } else {
                        add(oldTenant);
                    }
                } else {
                    Logger.d(TAG, "no shared tenant found to update");
                }
            }
        }
    }

    /**
     * Find a tenant object by tenant id and ionGlobalId. In special cases ionGlobalId can be null or empty
     */
    public static ProvisionedTenant findTenant(String tenantId, String tenantDomain, String ionGlobalId) {
        // Reads a fresh copy of the whole store on every call. The second argument is passed on as
        // the identity provider.
        List<ProvisionedTenant> provisionedTenantList = getAll();
        return findTenant(tenantId, tenantDomain, ionGlobalId, provisionedTenantList);
    }

    /**
     * Wraps the freshly read list as read-only; the tenant objects inside it can still be changed.
     */
    public static List<ProvisionedTenant> getAll() {
        synchronized (ProvisionedTenantStore.class) {
            return Collections.unmodifiableList(readStoreContents());
        }
    }

    /**
     * Keeps tenants whose prod flag equals env and whose region id matches ignoring case, so
     * region "EU" matches a stored "eu".
     */
    public static List<ProvisionedTenant> getAllFromRegion(final boolean env, final String region) {
        final List<ProvisionedTenant> tenants = new ArrayList<>();
        for (final ProvisionedTenant tenant : readStoreContents()) {
            if (tenant.prod == env && tenant.regionId.equalsIgnoreCase(region)) {
                tenants.add(tenant);
            }
        }
        return Collections.unmodifiableList(tenants);
    }

    /**
     * Same test as getAllFromRegion, but against a list that is already loaded; skips null entries
     * and returns a new mutable list.
     */
    public static List<ProvisionedTenant> filterByRegion(RegionUtil.EnvRegionItem region,
                                                         List<ProvisionedTenant> uncategorizedProvisionedTenants) {
        List<ProvisionedTenant> filteredTenants = new ArrayList<>();
        for (final ProvisionedTenant tenant : uncategorizedProvisionedTenants) {
            // Handle NPE
            if (tenant == null) {
                continue;
            }
            if (tenant.prod == region.environment && tenant.regionId.equalsIgnoreCase(region.regionId)) {
                filteredTenants.add(tenant);
            }

        }
        return filteredTenants;
    }

    /**
     * Removes the matching tenant and broadcasts the change.
     */
    public static void remove(final ProvisionedTenant tenant) {
        // The null check comes before any read, so a null tenant neither writes nor reaches the
        // broadcast below.
        synchronized (ProvisionedTenantStore.class) {
            if (tenant == null) {
                return;
            }
            final List<ProvisionedTenant> tenants = readStoreContents();
            final String globalId = tenant.user == null ? null : tenant.user.globalId;
            // With no match, the list is written back unchanged.
            ProvisionedTenant old = findTenant(tenant.tenantId, tenant.idsp, globalId, tenants);
            if (old != null) {
                tenants.remove(old);
            }
            persistStoreAndRemoveDeviceIdentifier(tenants, tenant.prod, tenant.regionId);
        }
        // Sent after the lock is released, carrying the removed tenant's environment and region,
        // even when no entry matched.
        sendProvisionChangedBroadcast(tenant.prod, tenant.regionId);
    }

    /**
     * Removes all provisioned tenants.
     */
    public static void removeAll() {
        // Clears the list and every device identifier together under the lock; unlike remove, it
        // sends no broadcast.
        synchronized (ProvisionedTenantStore.class) {
            writeStoreContents(new ArrayList<ProvisionedTenant>());
            CertUtil.deleteAllDeviceIdentifiersFromDevice();
        }
    }

    /**
     * Keeps tenants of the given environment whose region resolves to a URL; a region for which
     * getRegionUrl returns null drops the tenant.
     */
    public static List<ProvisionedTenant> filterTenants(List<ProvisionedTenant> uncategorizedProvisionedTenants, boolean environment) {
        List<ProvisionedTenant> filteredTenants = new ArrayList<>();
        for (final ProvisionedTenant tenant : uncategorizedProvisionedTenants) {
            if (tenant.prod == environment && IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId) != null) {
                filteredTenants.add(tenant);
            }

        }
        return filteredTenants;
    }

    /**
     * The first tenant in list order that passes both tests wins. Identity provider test: when
     * idsp is empty, a stored tenant matches if its own idsp is empty or equals the tenant id.
     * When idsp is set, it must equal the stored idsp, or the stored tenant id if the stored idsp
     * is empty; e.g. tenantId "acme" with idsp "acme" finds a stored "acme" whose idsp is null.
     * User test: an empty ionGlobalId accepts only shared tenants, and a set one accepts only the
     * tenant whose user has that global id. A null tenantId returns null.
     */
    public static ProvisionedTenant findTenant(String tenantId, String idsp, String ionGlobalId, List<ProvisionedTenant> provisionedTenantList) {
        ProvisionedTenant requestedTenant = null;
        if (tenantId != null) {
            for (ProvisionedTenant provisionedTenant : provisionedTenantList) {
                boolean found = false;
                if (tenantId.equals(provisionedTenant.tenantId)) {
                    if (NullCheckUtils.isNullOrEmpty(idsp)) {
                        if (NullCheckUtils.isNullOrEmpty(provisionedTenant.idsp)) {
                            found = true;
                        } else if (provisionedTenant.idsp.equals(tenantId)) {
                            found = true;
                        }
                    } else {
                        if (NullCheckUtils.isNullOrEmpty(provisionedTenant.idsp)) {
                            if (idsp.equals(provisionedTenant.tenantId))
                                found = true;
                        } else {
                            if (idsp.equals(provisionedTenant.idsp)) {
                                found = true;
                            }
                        }
                    }
                }
                if (found) {
                    if (NullCheckUtils.isNullOrEmpty(ionGlobalId) && provisionedTenant.isSharedTenant()) {
                        requestedTenant = provisionedTenant;
                        break;
                    } else if (!NullCheckUtils.isNullOrEmpty(ionGlobalId) && provisionedTenant.user != null && ionGlobalId.equals(provisionedTenant.user.globalId)) {
                        requestedTenant = provisionedTenant;
                        break;
                    }
                }
            }
        }
        return requestedTenant;
    }

    /**
     * Same as readStoreContents, but reads from the given device storage map instead of the
     * default storage; a missing key yields an empty list.
     */
    public static List<ProvisionedTenant> readStoreContentsFromDeviceStorage(DeviceStorageMap deviceStorageMap) {
        Logger.d(TAG, "loading tenant store from device service");
        Type collectionType = new TypeToken<List<ProvisionedTenant>>() {
        }.getType();
        List<ProvisionedTenant> contents = DeviceStorageUtil.getInstance().getKeyValueFromDeviceMap("PROVISIONED_TENANT_STORE_KEY",
                collectionType, deviceStorageMap);
        if (contents == null) {
            contents = new ArrayList<>();
        }
        return contents;
    }

    /**
     * When nothing is stored an empty ArrayList comes back, so callers that add to or remove from
     * the result never get null.
     */
    public static List<ProvisionedTenant> readStoreContents() {
        Logger.d(TAG, "loading tenant store from device service");
        Type collectionType = new TypeToken<List<ProvisionedTenant>>() {
        }.getType();
        List<ProvisionedTenant> contents = DeviceStorageUtil.getInstance().getKeyValue("PROVISIONED_TENANT_STORE_KEY", collectionType);
        if (contents == null) {
            contents = new ArrayList<>();
        }
        return contents;
    }

    /**
     * Treats null as an empty list, so null equals [] but not [A]. Otherwise the sizes must match
     * and list1 must contain every element of list2 by equals, in any order. Duplicates are not
     * counted, so [A, A, B] and [A, B, B] compare equal.
     */
    public static boolean provisionListEqual(List<ProvisionedTenant> list1, List<ProvisionedTenant> list2) {
        boolean listEqual = false;
        if (list1 == null) {
            return list2 == null || list2.isEmpty() ? true : listEqual;
        } else if (list2 == null) {
            return list1.isEmpty();
        }
        listEqual = list1.size() == list2.size() && list1.containsAll(list2);
        return listEqual;
    }

    /**
     * Replaces every tenant of this environment and region with oldTenants, keeping all others. It
     * runs under the class lock, so a concurrent add or remove is not lost.
     */
    public synchronized static void replaceForRegion(RegionUtil.EnvRegionItem region, List<ProvisionedTenant> oldTenants) {
        // getAll takes the class lock again, which this synchronized method already holds.
        List<ProvisionedTenant> allExisting = getAll();
        List<ProvisionedTenant> cleared = new ArrayList<>();
        for (final ProvisionedTenant tenant : allExisting) {
            // Keep only tenants that belong to other environments or regions
            if (!(tenant.prod == region.environment && tenant.regionId.equals(region.regionId))) {
                cleared.add(tenant);
            }
        }
        // This should be a copy-by-reference list of POJO's so this is only creating a single level deep array
        if (oldTenants != null) {
            // A null oldTenants simply clears this environment and region.
            cleared.addAll(oldTenants);
        }
        // We replaced, now persist
        writeStoreContents(cleared);
    }

    /**
     * Plain write with no device identifier check, used when tenants are added, merged or replaced
     * and when the store is cleared.
     */
    private static void writeStoreContents(List<ProvisionedTenant> provisionedTenantStore) {
        persistStoreContentsToCache(provisionedTenantStore);
    }

    /**
     * Example: removing the last production tenant of region "2" leaves no production "2" entry,
     * so that identifier is deleted; if another tenant of that pair remains, the identifier stays.
     * A null region skips the check, but the list is still written.
     */
    private static void persistStoreAndRemoveDeviceIdentifier(List<ProvisionedTenant> provisionedTenantStore, boolean env, String region) {
        if (provisionedTenantStore != null && region != null) {
            // The device identifier goes once no tenant is left for this environment and region
            boolean removeIfNotFound = true;
            for (ProvisionedTenant tenant : provisionedTenantStore) {
                if (tenant.prod == env && tenant.regionId.equals(region)) {
                    removeIfNotFound = false;
                    break;
                }
            }
            if (removeIfNotFound) {
                CertUtil.deleteDeviceIdentifier(env, region);
            }
        }
        persistStoreContentsToCache(provisionedTenantStore);
    }

    private static void persistStoreContentsToCache(List<ProvisionedTenant> provisionedTenantStore) {
        Logger.d(TAG, "persist tenant store to service");
        // The whole list is stored under one key, so every write replaces all tenants at once.
        DeviceStorageUtil.getInstance().setKeyValue("PROVISIONED_TENANT_STORE_KEY", provisionedTenantStore);
    }

    private static Gson getGson() {
        // Also writes null fields; here it is used only to parse the legacy file.
        return new GsonBuilder().serializeNulls().create();
    }

    public static void sendProvisionChangedBroadcast(boolean environment, String regionId) {
        // Set before sending, so the flag is already true when a receiver handles this intent.
        ignoreProvisionBroadcast = true;
        final Intent intent = new Intent(PROVISIONS_CHANGED_ACTION);
        intent.putExtra("REGION_EXTRA", regionId);
        intent.putExtra("ENVIRONMENT_EXTRA", environment);
        // A normal app-wide broadcast through the application, unlike the local broadcast below;
        // region and environment travel as extras.
        IonApplication.getInstance().sendBroadcast(intent);
    }

    public static void sendDiscoveryFoundBroadcast() {
        final Intent intent = new Intent(DISCOVERY_FOUND_ACTION);
        // LocalBroadcastManager delivers only to receivers registered with it inside this process.
        LocalBroadcastManager.getInstance(IonApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Needs a mounted SD card, and both the SDCardUtil directory and the store file must already
     * exist. Nothing is created here, and any missing piece throws IOException.
     */
    static AtomicFile getStorageFile() throws IOException {
        SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);

        File folder = SDCardUtil.getIxravioDirectory();
        if (!folder.exists()) {
            Logger.i(TAG, "getStorageFile: directory does not exist" + folder.getPath());
            throw new IOException("Directory does not exist");
        }

        File tenantStoreFile = new File(folder.getAbsolutePath() + PROVISIONED_TENANT_STORE_FILENAME);
        if (!tenantStoreFile.exists()) {
            Logger.i(TAG, "getStorageFile: tenant file does not exist" + tenantStoreFile.getPath());
            throw new IOException("Could not make file");
        }
        return new AtomicFile(tenantStoreFile);
    }

    /**
     * Pre-Android R, reads the tenant store from disk to see if there's any shared badge data stored there and copies it
     * into the given device storage map.
     */
    public synchronized static void stageProvisionMigration(DeviceStorageMap deviceStorageMap) {
        // Only pre-Android R devices can have shared badges stored on disk
        if (DeviceStorageUtil.isBeforeR()) {
            // Read from disk first
            List<ProvisionedTenant> diskProvisionedTenantStoreContents = readStoreContentsFromDisk();
            // Null means the file was missing, unreadable, unparsable or empty, so nothing is
            // staged. The list goes only into the given map; nothing is persisted here.
            if (diskProvisionedTenantStoreContents != null) {
                // Save in device storage
                DeviceStorageUtil.getInstance().setKeyValueIntoDeviceMap("PROVISIONED_TENANT_STORE_KEY",
                        diskProvisionedTenantStoreContents, deviceStorageMap);
                Logger.d(TAG, "During migration check, shared badge data exists, only happens for Android OS<11.0. "
                        + "Pending V2 discovery, this potential migration found badges of size " + diskProvisionedTenantStoreContents.size());
                // Reports the staged count as a string, e.g. a provisions value of "3".
                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_SHARED_PROVISIONS_FOUND", "SECURITY",
                        new HashMap<>(Map.of("provisions", String.valueOf(diskProvisionedTenantStoreContents.size()))));
            }
        }
    }

    /**
     * Returns null on any read or parse failure, and also for an empty file, which Gson parses to
     * null. Only readFully failures are also reported as an event; the rest are just logged.
     */
    private static List<ProvisionedTenant> readStoreContentsFromDisk() {
        Logger.d(TAG, "loading tenant store from disk");
        List<ProvisionedTenant> contents = null;
        try {
            final AtomicFile store = getStorageFile();
            final String fileContent;
            try {
                fileContent = new String(store.readFully(), Charsets.UTF_8);
            } catch (final IOException e) {
                Logger.e(TAG, "Failed to load provisioned tenant store due to permissions", e);
                OrionEventReporterFactory.getInstance().reportEvent("KADOS_MIGRATION_READ_PROVISIONS_ERROR",
                        "SECURITY", new HashMap<>(Map.of("error", e.getMessage())));
                return null;
            }
            final Type collectionType = new TypeToken<List<ProvisionedTenant>>() {
            }.getType();
            // Malformed JSON throws Gson's JsonSyntaxException, which is handled like an
            // IOException below.
            contents = getGson().fromJson(fileContent, collectionType);
        } catch (final IOException | JsonSyntaxException e) {
            Logger.e(TAG, "Failed to load provisioned tenant store", e);
        }
        return contents;
    }


}
