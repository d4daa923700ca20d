/*
 * Holds one provisioned tenant as a model with public fields, plus the user it was provisioned for
 * as a nested model. equals and hashCode cover every field, including the nested user. Two tenants
 * with the same tenant id, identity provider and global id are therefore still unequal if their
 * color or display name differs. A tenant with no user, or with a user that has no global id,
 * counts as shared.
 */
package com.ixravio.ion.provisioning;

import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.util.NullCheckUtils;

public class ProvisionedTenant extends IonModel {

    public String tenantId;
    public String tenantDisplay;
    public String tenantDomain;
    public String tenantLocation;
    /**
     * Color as an int, set from a parsed badge color string in the store and compared numerically
     * in equals.
     */
    public int tenantColor;
    public ProvisionedTenantUser user;
    /**
     * Defaults used when nothing assigns these fields: region "1" and production.
     */
    public String regionId = "1";
    public boolean prod = true;
    public String idsp;
    public String idspDescription;



    /**
     * Falls back to the tenant id when the display name is null or empty, and returns an empty
     * string for a null tenant; e.g. display "" with id "acme" gives "acme".
     */
    public static String getDisplayName(ProvisionedTenant tenant) {
        if (tenant == null) {
            return "";
        }
        return NullCheckUtils.isNullOrEmpty(tenant.tenantDisplay) ? tenant.tenantId : tenant.tenantDisplay;
    }

    /**
     * A tenant is shared when it has no user or the user's global id is null or empty; the boxed
     * result is never null.
     */
    public Boolean isSharedTenant() {
        return user == null || NullCheckUtils.isNullOrEmpty(user.globalId);
    }

    /**
     * Compares every field, with nulls equal only to nulls, and requires the exact same runtime
     * class, so a subclass instance never equals a ProvisionedTenant. The nested user is compared
     * with its own equals, so a change in any user name field also makes the tenants unequal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ProvisionedTenant other = (ProvisionedTenant) obj;
        if (prod != other.prod) {
            return false;
        }
        if (tenantColor != other.tenantColor) {
            return false;
        }
        if (regionId == null) {
            if (other.regionId != null) {
                return false;
            }
        } else if (!regionId.equals(other.regionId)) {
            return false;
        }

        if (idsp == null) {
            if (other.idsp != null) {
                return false;
            }
        } else if (!idsp.equals(other.idsp)) {
            return false;
        }
        if (idspDescription == null) {
            if (other.idspDescription != null) {
                return false;
            }
        } else if (!idspDescription.equals(other.idspDescription)) {
            return false;
        }
        if (tenantDisplay == null) {
            if (other.tenantDisplay != null) {
                return false;
            }
        } else if (!tenantDisplay.equals(other.tenantDisplay)) {
            return false;
        }
        if (tenantDomain == null) {
            if (other.tenantDomain != null) {
                return false;
            }
        } else if (!tenantDomain.equals(other.tenantDomain)) {
            return false;
        }
        if (tenantId == null) {
            if (other.tenantId != null) {
                return false;
            }
        } else if (!tenantId.equals(other.tenantId)) {
            return false;
        }
        if (tenantLocation == null) {
            if (other.tenantLocation != null) {
                return false;
            }
        } else if (!tenantLocation.equals(other.tenantLocation)) {
            return false;
        }
        if (user == null) {
            return other.user == null;
        } else {
            return user.equals(other.user);
        }
    }

    /**
     * Mixes the same ten fields as equals with the usual 31-multiplier scheme, counting null
     * fields as 0, so equal tenants hash equally. Fields are mixed in a different order from the
     * one equals checks them in, which does not affect correctness.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + tenantColor;
        result = prime * result + ((tenantDisplay == null) ? 0 : tenantDisplay.hashCode());
        result = prime * result + ((tenantDomain == null) ? 0 : tenantDomain.hashCode());
        result = prime * result + ((tenantId == null) ? 0 : tenantId.hashCode());
        result = prime * result + ((tenantLocation == null) ? 0 : tenantLocation.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + ((regionId == null) ? 0 : regionId.hashCode());
        result = prime * result + ((idsp == null) ? 0 : idsp.hashCode());
        result = prime * result + ((idspDescription == null) ? 0 : idspDescription.hashCode());
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        result = prime * result + Boolean.valueOf(prod).hashCode();
        return result;
    }

    /**
     * Lists every field for logging; the store logs tenants through this, and the user is printed
     * through its own toString.
     */
    @Override
    public String toString() {
        return "ProvisionedTenant{" + "tenantId='" + tenantId + '\'' + ", tenantDisplay='" + tenantDisplay + '\''
                + ", tenantDomain='" + tenantDomain + '\'' + ", tenantLocation='" + tenantLocation + '\''
                + ", tenantColor=" + String.format("#%06X", 0xFFFFFF & tenantColor) + ", user=" + user + ", prod="
                + prod + ", regionId=" + regionId + ", idsp=" + idsp + ", idspDescription="
                + idspDescription + "}";
    }

    /**
     * The user a tenant was provisioned for. Its global id is what the store's lookups match to
     * tell a personal tenant from a shared one.
     */
    public static class ProvisionedTenantUser extends IonModel {

        public String username;
        public String fullName;
        public String firstName;
        public String lastName;
        /**
         * Null or empty means the owning tenant is shared; see isSharedTenant.
         */
        public String globalId;

        /**
         * Field-by-field equality over all five name and id fields, with nulls equal only to nulls
         * and the same exact-class rule as the outer equals.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ProvisionedTenantUser other = (ProvisionedTenantUser) obj;
            if (firstName == null) {
                if (other.firstName != null) {
                    return false;
                }
            } else if (!firstName.equals(other.firstName)) {
                return false;
            }
            if (fullName == null) {
                if (other.fullName != null) {
                    return false;
                }
            } else if (!fullName.equals(other.fullName)) {
                return false;
            }
            if (globalId == null) {
                if (other.globalId != null) {
                    return false;
                }
            } else if (!globalId.equals(other.globalId)) {
                return false;
            }
            if (lastName == null) {
                if (other.lastName != null) {
                    return false;
                }
            } else if (!lastName.equals(other.lastName)) {
                return false;
            }
            if (username == null) {
                return other.username == null;
            } else {
                return username.equals(other.username);
            }
        }

        /**
         * Hashes the same five fields as equals, with null as 0, so equal users hash equally.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
            result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
            result = prime * result + ((globalId == null) ? 0 : globalId.hashCode());
            result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
            result = prime * result + ((username == null) ? 0 : username.hashCode());
            return result;
        }

        /**
         * Prints every field; it is reached whenever a tenant is logged.
         */
        @Override
        public String toString() {
            return "ProvisionedTenantUser{" + "username='" + username + '\'' + ", fullName='" + fullName + '\''
                    + ", firstName='" + firstName + '\'' + ", lastName='" + lastName + '\'' + ", globalId='" + globalId
                    + '\'' + '}';
        }

    }

}
