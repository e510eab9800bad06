/*
 * Loads the luma_tts native library during class initialization and records either success or the
 * failure text. synthesize() then turns text into float samples plus a sample rate through one
 * native call.
 */
package cn.alsabex.app;

/** Wrapper for the native offline TTS engine; reports whether the library could be loaded. */
public final class LocalTts {
	private static final boolean AVAILABLE;
	private static final String ERROR;

	static {
		boolean loaded = false;
		String error = "";
		try {
			System.loadLibrary("luma_tts");
			loaded = true;
		} catch (LinkageError | SecurityException throwable) {
			error = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
		}
		// These fields are assigned here from locals, because a static final field cannot be set
		// in both the try block and the catch block.
		AVAILABLE = loaded;
		ERROR = error;
	}

	private LocalTts() {}

	public static boolean available() { return AVAILABLE; }
	public static String availabilityError() { return ERROR; }
	public static native String engineVersion();

	public static final class AudioResult {
		public final float[] samples;
		public final int sampleRate;

		/**
		 * Stores the given array itself, not a copy.
		 */
		public AudioResult(float[] samples, int sampleRate) {
			this.samples = samples;
			this.sampleRate = sampleRate;
		}
	}

	public static AudioResult synthesize(String directory, String family, String text, int sid, float speed, int threads) {
		// Only synthesize fails fast with the recorded load error; cancel, unload and
		// engineVersion are not guarded.
		if (!AVAILABLE) throw new IllegalStateException("Offline TTS unavailable: " + ERROR);
		return generateNative(directory, family, text, sid, speed, threads);
	}
	public static native void cancel();
	public static native void unload();
	private static native AudioResult generateNative(String directory, String family, String text, int sid, float speed, int threads);
}
