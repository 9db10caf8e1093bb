package com.ixdatec.application.mobile.bindings.reactnative;

public final class R {

    private R() {}

    public static final class string {

        public static  int connected_to_device = 2131820650;

        public static  int notification_channel = 2131820789;

        private string() {}
    }
}
