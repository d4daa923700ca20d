package com.ixravio.ion.security.authentication;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * Holder of the types shared by the authentication screens.
 */
public final class AuthenticationConstants {

    private AuthenticationConstants() {
    }

    /**
     * An activity result with the request code of its launch. The code travels as the
     * "REQUEST_CODE" int extra of the result data.
     */
    public static class IonActivityResult {
        private final ActivityResult result;

        /**
         * Wraps the result without copying it; every getter reads it directly.
         */
        public IonActivityResult(ActivityResult result) {
            this.result = result;
        }

        public int getResultCode() {
            return result.getResultCode();
        }

        /**
         * @return the request code, or -1 when the result carries none
         */
        public int getRequestCode() {
            Intent data = result.getData();
            // Also -1 when the data lacks the extra, so this cannot be told apart from a launch
            // that used -1 as its code.
            return data == null ? -1 : data.getIntExtra("REQUEST_CODE", -1);
        }

        public Intent getData() {
            return result.getData();
        }
    }
}
