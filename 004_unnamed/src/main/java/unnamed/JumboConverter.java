package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

/**
 * Convert normal-size const-string opcode to the jumbo-const-string opcode.
 *
 * It also can force a jumbo file to be created.
 *
 */
public class JumboConverter {
	/**
	 * Logs input and output paths, counts and failures at INFO and SEVERE.
	 */
	private static final Logger logger = Logger.getLogger(JumboConverter.class.getName());

	private String inputPath;
	private String outputPath;

	/**
	 * Filled by JumboMethodVisitor: the sets hold distinct string values and the counters count
	 * instructions, so one string used twice adds one entry but two counts.
	 */
	HashSet<String> alreadyJumboStrings = new HashSet<String>();
	HashSet<String> madeJumboStrings =  new HashSet<String>();
	int alreadyJumboCount = 0;
	int madeJumboCount = 0;

	/**
	 * Construct a JumboConveter object to convert a DEX file
	 *
	 * @param inputPath the path of the input file
	 * @param outputPath the path of the output file.
	 */
	public JumboConverter(String inputPath, String outputPath) {
		super();
		this.inputPath = inputPath;
		this.outputPath = outputPath;
	}

	/**
	 * Transform the input dex file into a force-jumbo file. The original file is
	 * kept next to it with a "-no-jumbo" suffix.
	 *
	 * @param dexfile the dex file to transform
	 * @return the number of const-string instructions made jumbo.
	 */
	public static int forceJumboFile(File dexfile) throws IOException {
		String inPath = dexfile.getAbsolutePath();
		int dotIndex = inPath.lastIndexOf(".");
		// Inserts the suffix before the last dot, e.g. "/a/classes.dex" becomes
		// "/a/classes-no-jumbo.dex"; a path with no dot makes substring throw.
		String noJumboPath = inPath.substring(0, dotIndex) + "-no-jumbo" + inPath.substring(dotIndex);

		// The copy is read and the original path is overwritten, so input and output are never the
		// same file.
		ApkUtils.copyFile(inPath, noJumboPath);
		JumboConverter converter = new JumboConverter(noJumboPath, inPath);
		int exitCode = converter.convert();

		int forceJumboCount = converter.getMadeJumboCount();

		// A failed run or zero converted instructions restores the original bytes; the "-no-jumbo"
		// copy stays on disk in both cases.
		if (exitCode != 0 || forceJumboCount < 1) {
			logger.info("Force-jumbo did not take effect for " + dexfile);
			// replace the dex file we would have produce with the original dex file
			ApkUtils.copyFile(noJumboPath, inPath);
		}

		return forceJumboCount;
	}

	/**
	 * Usage: input-dex-file [output-dex-file]
	 *
	 * Without an output file, the result is written next to the input file with a "new-" prefix.
	 */
	public static void main(String[] args) {
		// Only the ".dex" suffix is checked; the exit code of convert is ignored.
		if (args.length < 1 || !args[0].endsWith(".dex")) {
			throw new IllegalArgumentException(
					"Need an input DEX file (optionally followed by an output DEX file) name");
		}

		String output = null;
		if (args.length > 1) {
			output = args[1];
		}

		JumboConverter converter = new JumboConverter(args[0], output);
		converter.convert();
	}

	/**
	 * Convert the input file and write the result to the output file.
	 *
	 * @return 0 on success, 1 on failure
	 */
	public int convert() {
		int exitResult = 0;
		FileOutputStream output = null;
		File inputFile = new File(inputPath).getAbsoluteFile();
		File outFile = null;
		if (outputPath == null) {
			// E.g. "/a/classes.dex" becomes "/a/new-classes.dex"; inputFile is absolute, so it has
			// a parent.
			outputPath = inputFile.getParentFile().getAbsolutePath() + File.separator + "new-"
					+ inputFile.getName();
		}

		outFile = new File(outputPath);

		logger.info("Input file: " + inputFile.getAbsolutePath());
		logger.info("Output file: " + outFile.getAbsolutePath());


		try {
			int writeOptions = 0;
			// asmdex API level
			int apiVersion = InstrumentationRegistry.API_VERSION;
			ApplicationReader rd = new ApplicationReader(apiVersion, inputFile);
			ApplicationWriter wr = new ApplicationWriter();

			// Chain is reader, then jumbo visitors, then writer, so every instruction reaches wr
			// after conversion.
			JumboApplicationVisitor jumboCvt = new JumboApplicationVisitor(this, apiVersion, wr);
			rd.accept(jumboCvt, writeOptions);
			byte[] outputBytes = wr.toByteArray();
			output = new FileOutputStream(outFile);
			output.write(outputBytes);
			logger.info(outFile.getAbsolutePath() + " created");
			String status = String.format("Count: %d already jumbo & %d made jumbo", alreadyJumboCount, madeJumboCount);
			logger.info(status);

			status = String.format("Strings: %d already jumbo & %d became jumbo", alreadyJumboStrings.size(), madeJumboStrings.size());
			logger.info(status);

			int stringCount = wr.getConstantPool().getStringCount();
			status = String.format("Total string count: %d", stringCount);
			logger.info(status);

			// Cleared only on success; the counters are never reset, so a second convert on this
			// object adds to them.
			alreadyJumboStrings.clear();
			madeJumboStrings.clear();
		} catch (Exception e) {
			// Any failure, including a partly written output file, gives exit code 1.
			logger.log(Level.SEVERE, "The operation failed", e);
			exitResult = 1;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "The operation failed", e);
				}
			}
		}
		return exitResult;
	}

	public int getMadeJumboCount() {
		return madeJumboCount;
	}

}
