/*
 * Reads aapt badging output line by line and stores the minimum and target SDK versions straight
 * into the ApkDecoder's fields. Once the process finishes, it rejects the APK when either version
 * is below minSupportedSdk.
 */
package unnamed;

/**
 * Extracts SDK version from aapt output. The extracted version is stored in ApkDecoder
 */
final class SdkVersionChecker extends ProcessListener {
	
	ApkDecoder decoder;
	
	SdkVersionChecker(ApkDecoder decoder){
		this.decoder = decoder;
	}

	@Override
	public void onFinished() throws ToolException{
		// Check minimum SDK version
		if(decoder.minSdkVersion < ApkDecoder.minSupportedSdk) {
			throw new ToolException(
					String.format(
							"%s of %d is not supported. Has to be at least 15.", "minSdkVersion", decoder.minSdkVersion
					)
			);
		}
		// Check target SDK version
		if(decoder.targetSdkVersion < ApkDecoder.minSupportedSdk) {
			throw new ToolException(
					String.format(
							"%s of %d is not supported. Has to be at least 15.", "targetSdkVersion", decoder.targetSdkVersion
					)
			);
		}
	}
	
	@Override
	protected void onOutputLine(String out) {
		if(out != null && !out.isEmpty()){
			if(out.startsWith("sdkVersion:")){ // sdkVersion:'30'
				decoder.minSdkVersion = parseSdkVersion(out);
				// Default the target SDK version to the minimum one
				if(decoder.targetSdkVersion < 0){
					decoder.targetSdkVersion = decoder.minSdkVersion;
				}
			}
			else if(out.startsWith("targetSdkVersion:")){ // targetSdkVersion:'30'
				decoder.targetSdkVersion = parseSdkVersion(out);
			}
		}

		super.onOutputLine(out);
	}
	
	private int parseSdkVersion(String out){
		int result = 0;
		
		int start = out.indexOf('\'') + 1;
		int end = out.lastIndexOf('\'');
		// For sdkVersion:'30', start is 12 and end is 14, giving 30. A missing or lone quote
		// leaves 0, which then fails onFinished.
		if(start > 10 && end > start){
			try{
				result = Integer.valueOf(out.substring(start, end));
			}
			catch(Exception ex){
				super.onOutputLine(ex.toString());
			}
		}
		
		return result;
	}

	/**
	 * Returns the text between attrName=' and the next quote. A tag at the very start of the line
	 * is not found, because startPos must be above 0.
	 */
	private String extractAttribute (String line, String attrName) {
		String value = null;

		String tag = attrName + "='";
		int startPos = line.indexOf (tag);
		int endPos = -1;

		if (startPos > 0) {
			startPos += tag.length ();
			endPos = line.indexOf ("'", startPos);
		}

		if (endPos > 0) {
			value = line.substring (startPos, endPos);
		}

		return value;
	}

}
