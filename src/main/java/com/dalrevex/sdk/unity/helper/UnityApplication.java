package com.dalrevex.sdk.unity.helper;

import android.app.Application;

/**
 * Adds nothing to Application, so the platform's default behaviour applies unchanged.
 */
public class UnityApplication extends Application {
}
