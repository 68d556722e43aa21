package unnamed;

/**
 * Unpacks an APK into the folder beside it (see ApkDecoder) and changes nothing, so that the dex
 * files can be read there.
 */
public class ApkRecompiler extends ApkDecoder {

	public ApkRecompiler(String fileName) throws Exception {
		super(fileName);
	}
}
