package com.ixravio.ion.webview;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a {@link JSMessage} from the page so that missing or JSON-null members keep their defaults
 * instead of becoming null.
 */
public class NullSafeJSMessageDeserializer implements JsonDeserializer<JSMessage> {

    @Override
    public JSMessage deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        // getAsJsonObject throws IllegalStateException for a JSON array or primitive, so only
        // object messages reach JSMessage.
        return new JSMessage(json.getAsJsonObject());
    }
}
