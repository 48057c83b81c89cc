/*
 * Stand-in for the uni-app host's application delegate: the host creates it when the app starts,
 * and self() gives that running instance with its application Context.
 */
package io.dcloud.application;

import android.content.Context;

public class DCLoudApplicationImpl {
    private static DCLoudApplicationImpl self;
    private final Context context;

    public DCLoudApplicationImpl(Context context) {
        this.context = context.getApplicationContext();
        self = this;
    }

    public static DCLoudApplicationImpl self() {
        return self;
    }

    public Context getContext() {
        return context;
    }
}
