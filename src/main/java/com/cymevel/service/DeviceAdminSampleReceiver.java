package com.cymevel.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that the app asks for and locks the screen with. Its force-lock
 * policy is declared in res/xml/device_admin.xml.
 */
public class DeviceAdminSampleReceiver extends DeviceAdminReceiver {
}
