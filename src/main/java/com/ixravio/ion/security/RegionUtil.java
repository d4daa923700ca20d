/*
 * Builds a flat list of environment and region pairs from the environment URL maps of the security
 * request helper. Production regions are read first, then non-production, and each map key becomes
 * one EnvRegionItem. EnvRegionItem compares and hashes by both fields, so it can serve as a set
 * member or map key.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.request.security.IonSecurityRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Lists the regions configured in the build settings environments.
 */
public final class RegionUtil {

    private RegionUtil() {
    }

    /**
     * @return one item per production and non-production environment id; never null.
     */
    public static List<EnvRegionItem> loadSupportedRegions() {
        List<EnvRegionItem> regions = new ArrayList<>();
        // Production items come first; within each environment the order is that of the map's key
        // set.
        addRegions(regions, true);
        addRegions(regions, false);
        return regions;
    }

    private static void addRegions(List<EnvRegionItem> regions, boolean environment) {
        Map<String, String> urls = IonSecurityRequestHelper.getEnvironmentUrls(environment);
        // A null map adds nothing, so the result can be empty but is never null.
        if (urls != null) {
            for (String regionId : urls.keySet()) {
                regions.add(new EnvRegionItem(environment, regionId));
            }
        }
    }

    /**
     * A region of an environment: environment is true for production.
     */
    public static class EnvRegionItem {
        public boolean environment;
        public String regionId;

        public EnvRegionItem(boolean environment, String regionId) {
            this.environment = environment;
            this.regionId = regionId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof EnvRegionItem)) {
                return false;
            }
            EnvRegionItem that = (EnvRegionItem) obj;
            // The same region id under both environments gives two distinct items, for example
            // (true, id) and (false, id).
            return environment == that.environment && Objects.equals(regionId, that.regionId);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the two fields equals compares, so equal items always hash alike.
            return Objects.hash(environment, regionId);
        }
    }
}
