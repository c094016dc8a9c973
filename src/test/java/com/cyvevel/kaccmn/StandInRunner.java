package com.cyvevel.kaccmn;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that keeps the stand-in servers (package standin) outside the sandboxes, so every sandbox of a JVM shares them. */
public class StandInRunner extends RobolectricTestRunner {

	public StandInRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes in "standin" load once, outside Robolectric's per-test class loaders, so their
		// static state is shared by every test in the JVM.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("standin").build();
	}
}
