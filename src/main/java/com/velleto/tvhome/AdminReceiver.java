package com.velleto.tvhome;

import android.app.admin.DeviceAdminReceiver;

/** مكوّن لوحة الإدارة (Device Admin). */
public class AdminReceiver extends DeviceAdminReceiver { }
