/*
 * Holds one message exchanged with the page's JavaScript gateway: an id, a type, a source, a
 * success flag and free-form metaData. IonWebView fills it by Gson reflection or with setters and
 * then serializes it with Gson. The JsonObject constructor turns absent or JSON-null fields into
 * the same defaults as the field initializers.
 */
package com.ixravio.ion.webview;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class JSMessage extends IonModel {

    private String messageId = "";
    private String messageType = "";
    /**
     * Starts empty so getMetaData().get(...) works on a new message; setMetaData can still store
     * null.
     */
    private JsonObject metaData = new JsonObject();
    private String source = "";
    private boolean success = false;

    public JSMessage() {
    }

    /**
     * Example: {"messageId":"7","success":null} gives messageId "7", empty messageType and source,
     * an empty metaData object and success false; metaData that is present must be a JSON object,
     * or getAsJsonObject throws.
     */
    public JSMessage(JsonObject messageJsonObject) {
        JsonElement source = messageJsonObject.get("source");
        JsonElement messageType = messageJsonObject.get("messageType");
        JsonElement metaData = messageJsonObject.get("metaData");
        JsonElement messageId = messageJsonObject.get("messageId");
        JsonElement success = messageJsonObject.get("success");

        this.messageId = (messageId instanceof JsonNull || messageId == null) ? "" : messageId.getAsString();
        this.messageType = (messageType instanceof JsonNull || messageType == null) ? "" : messageType.getAsString();
        this.metaData = (metaData instanceof JsonNull || metaData == null) ? new JsonObject() : metaData.getAsJsonObject();
        this.source = (source instanceof JsonNull || source == null) ? "" : source.getAsString();
        // Success is true only when the field is present, not JSON null and true.
        this.success = !(success instanceof JsonNull || success == null) && success.getAsBoolean();
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public JsonObject getMetaData() {
        return metaData;
    }

    public String getSource() {
        return source;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setMetaData(JsonObject metaData) {
        this.metaData = metaData;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
