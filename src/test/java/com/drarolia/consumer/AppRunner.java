package com.drarolia.consumer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import stubs.device.AndroidKeyStoreProvider;

/** Robolectric with the device's keystore stand-in installed before the application is created. */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
    }
}
