/*
 * Registers NullSafeJSMessageDeserializer with Gson and checks that a message with null or missing
 * members gets empty defaults instead of nulls.
 */
package com.ixravio.ion.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class NullSafeJSMessageDeserializerTest {

    @Test
    public void missingAndNullMembersKeepTheirDefaults() {
        Gson gson = new GsonBuilder().registerTypeAdapter(JSMessage.class, new NullSafeJSMessageDeserializer()).create();

        // metaData and source are explicit nulls, and messageId and success are absent.
        JSMessage message = gson.fromJson("{\"messageType\":\"LOGOUT\",\"metaData\":null,\"source\":null}", JSMessage.class);

        assertEquals("LOGOUT", message.getMessageType());
        // A null metaData becomes an empty map rather than null.
        assertEquals(0, message.getMetaData().size());
        assertEquals("", message.getSource());
        assertEquals("", message.getMessageId());
        // A missing success reads as false.
        assertFalse(message.isSuccess());
    }
}
