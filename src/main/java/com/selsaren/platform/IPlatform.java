package com.selsaren.platform;

/**
 * Description of the machine the program runs on.
 */
public interface IPlatform {

	/** The platform of the running program */
	IPlatform CURRENT_PLATFORM = new JvmPlatform();

	/**
	 * @return the number of processors available to the program
	 */
	int getProcessorCount();

	/**
	 * The platform as seen by the Java runtime.
	 */
	class JvmPlatform implements IPlatform {

		@Override
		public int getProcessorCount() {
			// Read on every call, so the value follows changes in the processors the runtime may
			// use.
			return Runtime.getRuntime().availableProcessors();
		}

		@Override
		public String toString() {
			return "JvmPlatform [processors=" + getProcessorCount() + "]";
		}
	}

}
