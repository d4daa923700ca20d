package com.ixravio.ion.common;

/**
 * Resources used by the common library.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int value_default = 0x7f12013e;
    }
}
