package com.ixravio.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test as in a process of its own. The app keeps its state in static fields, as one
 * process does; Robolectric shares one class loader among the tests of one configuration, so each
 * test here gets a configuration, and with it a sandbox and a class loader, of its own.
 */
public class FreshProcess extends RobolectricTestRunner {

    public FreshProcess(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // An instrumented package unique to each test method, such as "process.<class>.<method>",
        // makes each method's configuration differ. Robolectric then builds a separate sandbox and
        // class loader for it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
