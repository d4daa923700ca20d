package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * One region in the answer to an access code region check.
 */
public class RegionCheckAccessCodeResponse extends IonModel {

    /**
     * The region id, which keys the environment URLs of the build settings. Gson reads a JSON
     * number into it as well.
     */
    private String id;

    /**
     * Null when the response has no id member.
     */
    public String getId() {
        return id;
    }
}
