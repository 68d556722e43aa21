/*
 * Reads a DEX file with asmdex and writes its classes through a counting visitor chain into a new
 * file, then checks the result with an external dexdump run. transform chains copyDex and that
 * validation, and main only works out the paths. classCount is filled during copyDex and read
 * afterwards for the log.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

/**
 * Copies all classes to a new DEX file without any changes
 */
public class DexCopier {
	static final Logger logger = Logger.getLogger(DexCopier.class.getName());
	/**
	 * Incremented by CountingApplicationVisitor once per class; it starts at 0 for each instance.
	 */
	int classCount = 0;
	private String inputPath;
	private String outputPath;

	public DexCopier(String inputPath, String outputPath) {
		this.inputPath = inputPath;
		this.outputPath = outputPath;
	}

	/**
	 * Copies one DEX file to another and runs dexdump validation
	 * @param inputPath input file path
	 * @param outputPath output file path
	 * @return true if successful, otherwise false
	 */
	public static boolean transform(String inputPath, String outputPath) {
		DexCopier dex = new DexCopier(inputPath, outputPath);
		if (!dex.copyDex())
			return false;

		// Validation runs only after a successful copy. Any exception from the dexdump run is
		// logged and turned into false.
		try {
			ExternalTools.runDexdumpTest(dex.outputPath);
			logger.info(String.format("Validation of the copy ... classCount=%d", dex.classCount));
			return true;
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			throw new IllegalArgumentException(Constants.needArgsMessage);
		}

		String inputPath, outputPath = null;

		inputPath = args[0];
		if (args.length > 1) {
			outputPath = args[1];
		} else {
			// With no output argument, the copy goes beside the input, so /a/classes.dex becomes
			// /a/new-classes.dex.
			File inf = new File(args[0]).getAbsoluteFile();
			outputPath =
					inf.getParentFile().getAbsolutePath()
							+ File.separator + Constants.newFilePrefix + inf.getName();
		}

		transform(inputPath, outputPath);
	}

	public boolean copyDex() {
		FileOutputStream fos = null;
		ApplicationReader reader = null;

		File inputFile = new File(inputPath).getAbsoluteFile();
		File outputFile = null;

		outputFile = new File(outputPath);

		logger.info(Constants.inputFileLabel + inputFile.getAbsolutePath());
		logger.info(Constants.outputFileLabel + outputFile.getAbsolutePath());

		try {
			int api = InstrumentationRegistry.API_VERSION;
			reader = new ApplicationReader(api, inputFile);
			ApplicationWriter writer = new ApplicationWriter();
			reader.accept(new CountingApplicationVisitor(this, api, writer), 0);
			// The whole output is built in memory before the file is opened, so a read or visit
			// failure creates no output file.
			byte[] outdata = writer.toByteArray();
			fos = new FileOutputStream(outputFile);
			fos.write(outdata);
			logger.info(outputFile.getAbsolutePath() + Constants.createdSuffix);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, Constants.operationFailedMessage, ex);

			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					logger.log(Level.SEVERE, Constants.operationFailedMessage, ex);
					// Returning from finally makes a failed close report false even after the
					// write succeeded.
					return false;
				}
			}
		}
		return true;
	}
}
