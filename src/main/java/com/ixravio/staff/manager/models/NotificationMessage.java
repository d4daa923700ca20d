/*
 * Holds the id, body, title, click action and sound taken from a received push notification. The
 * messaging service builds it, and the notification manager reads it. That manager uses the id's
 * hashCode as both notification id and request code, so the id must be non-null there.
 */
package com.ixravio.staff.manager.models;

/**
 * Model of an incoming notification message
 */
public class NotificationMessage {

    private String id;
    private String body;
    private String title;
    private String clickAction;
    private String sound;

    public NotificationMessage(String id, String body, String title, String clickAction, String sound) {
        this.id = id;
        this.body = body;
        this.title = title;
        this.clickAction = clickAction;
        this.sound = sound;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null".
        return "NotificationMessage{" + "id='" + id + "'" + ", body='" + body + "'" + ", title='" + title + "'" +
                ", clickAction='" + clickAction + "'" +
                ", sound='" + sound + "'" +
                '}';
    }

    public String getBody() {
        return body;
    }

    public String getClickAction() {
        return clickAction;
    }


    public String getId() {
        return id;
    }

    public String getSound() {
        return sound;
    }

    public String getTitle() {
        return title;
    }
}
