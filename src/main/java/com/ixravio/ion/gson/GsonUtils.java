package com.ixravio.ion.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Helpers for reading Gson trees.
 */
public final class GsonUtils
{
    private GsonUtils()
    {
    }

    /**
     * @return the member as a string, or null when it is missing or JSON null
     */
    public static String getAsString(JsonObject object, String key)
    {
        JsonElement element = object.get(key);
        // A member that is a JSON object makes getAsString throw rather than return null.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
