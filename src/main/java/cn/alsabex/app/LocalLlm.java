/*
 * Loads the luma_llm native library once, during class initialization, and exposes the outcome
 * through available() and availabilityError(). The remaining methods are native entry points, and
 * none of them checks availability on the Java side.
 */
package cn.alsabex.app;

/** Wrapper for the native local LLM engine; reports whether the library could be loaded. */
public final class LocalLlm {
	private static final boolean AVAILABLE;
	private static final String ERROR;
	static {
		// The result goes into locals first, so each static final field is assigned exactly once,
		// after the try/catch.
		boolean available = false;
		String error;
		try {
			System.loadLibrary("luma_llm");
			available = true;
			error = "";
		} catch (LinkageError | SecurityException throwable) {
			error = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
		}
		AVAILABLE = available;
		ERROR = error;
	}

	private LocalLlm() {}

	public static boolean available() { return AVAILABLE; }
	public static String availabilityError() { return ERROR; }

	/**
	 * Calling any native method after loading failed throws UnsatisfiedLinkError, so callers
	 * should check available() first.
	 */
	public static native String engineVersion();
	public static native long cancellationToken();
	public static native String generateTask(
			String path, String family, String task, String text, String sentence, String style, String customStyle,
			int threads, int contextTokens, long cancellationToken);
	public static native String generate(String path, String family, String prompt,
			int threads, int contextTokens);
	public static native void cancel();
	public static native void unload();
}
