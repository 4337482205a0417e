package com.velleto.tvhome;

import android.app.Application;

/** تسجيل سجل الأعطال أوّل ما التطبيق يقوم. */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Crash.install(this);
    }
}
