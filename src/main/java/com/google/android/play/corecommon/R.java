package com.google.android.play.corecommon;

public final class R {
    private R() {
    }

    public static final class style {
        public static int Theme_PlayCore_Transparent = 2131820938;

        private style() {
        }
    }
}
