package sellelio.downloader.channel;

/** Encodes the quality of an audio or video stream. */
public enum Quality {
	/**
	 * Order matters: sortStreamsByQuality lists streams in this order, lowest quality first after
	 * Default.
	 */
	Default, VeryLow, Low, Medium, High, VeryHigh
}
