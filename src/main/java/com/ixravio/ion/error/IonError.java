package com.ixravio.ion.error;

import com.ixravio.android.ion.R;

import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * What the error screen ({@link IonErrorFragment}) shows: a message, a detail and an optional
 * image with its description, as string and drawable resources.
 */
public final class IonError implements Serializable {

    /**
     * Resource ids. An imageResId of 0 means there is no image, and then imageDescriptionResId is
     * 0 too.
     */
    private final int messageResId;
    private final int detailResId;
    private final int imageResId;
    private final int imageDescriptionResId;

    /**
     * Private, so errors are built only through forHttpStatusCode.
     */
    private IonError(final int messageResId, final int detailResId, final int imageResId, final int imageDescriptionResId) {
        this.messageResId = messageResId;
        this.detailResId = detailResId;
        this.imageResId = imageResId;
        this.imageDescriptionResId = imageDescriptionResId;
    }

    /**
     * @param statusCode the HTTP status, or the 408 the web view reports when it cannot connect.
     * @return the network error for 408 (request timeout), otherwise the system error.
     */
    public static IonError forHttpStatusCode(final int statusCode) {
        // Only 408 gives the network error. Every other value, including 2xx or negative codes,
        // gives the system error.
        if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            return new IonError(R.string.network_error_title, R.string.detail_network_error_message,
                    com.ixravio.ion.ui.R.drawable.network_wifi, R.string.wifi_content_description);
        }
        // 0 for the image and its description means no image. IonErrorFragment hides the image
        // view and never reads the description.
        return new IonError(R.string.system_error_message, R.string.system_error_detail, 0, 0);
    }

    public int getMessageResId() {
        return messageResId;
    }

    public int getDetailResId() {
        return detailResId;
    }

    /**
     * @return the drawable resource of the image, or 0 when the error has none.
     */
    public int getImageResId() {
        return imageResId;
    }

    public int getImageDescriptionResId() {
        return imageDescriptionResId;
    }
}
