/*
 * Test runner that installs a keystore provider once per runner. Before each test, it briefly
 * reports the VM as Dalvik so that Retrofit picks its Android platform inside the Robolectric
 * sandbox.
 */
package com.drarolia.consumer;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import stubs.device.AndroidKeyStoreProvider;

/** Robolectric with the device's keystore stand-in installed before the application is created. */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
    }

    /** As on a device, Retrofit answers on the main thread: it picks that platform once, by the VM's name. */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Loaded through the sandbox's class loader, so the choice lands in the Retrofit copy
            // that the app code uses rather than the runner's own copy.
            sandbox.getRobolectricClassLoader().loadClass("retrofit2.Retrofit$Builder").getConstructor().newInstance();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
