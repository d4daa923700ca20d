package com.ixravio.ion.request.security;

import com.ixravio.ion.gson.IonModel;

import java.util.Map;

/**
 * A recorded request read from the mock-mode recordings directory.
 */
public class ResponseRecord extends IonModel
{
    /**
     * Headers of the recorded request. Null when the recording has none.
     */
    public Map<String, String> requestHeaders;
}
