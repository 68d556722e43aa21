/*
 * Stands in for apktool's command-line entry brut.apktool.Main, placed first on the kit's class
 * path. ExternalTools.compileManifest runs "[-q|-v] cm -f -a <aapt> [--frame-path <dir>]
 * <decoded folder> <output file>", which Debian's apktool lacks: this builds the decoded folder
 * with the real apktool's own "b" into a temporary APK and writes that APK's binary
 * AndroidManifest.xml to the output file. Every other command runs the real apktool from
 * /usr/share/apktool in a child JVM, whose exit code this one returns.
 */
package brut.apktool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

public class Main {

	public static void main(String[] args) throws Exception {
		// Global options (-q, -v) come before the command.
		int command = 0;
		while (command < args.length && args[command].startsWith("-")) {
			command++;
		}
		if (command == args.length || !"cm".equals(args[command])) {
			System.exit(apktool(Arrays.asList(args)));
		}
		if (args.length - command < 3) {
			System.err.println("usage: apktool cm [-f] [-a <aapt>] [--frame-path <dir>] <decoded folder> <output file>");
			System.exit(1);
		}
		File output = new File(args[args.length - 1]);
		File apk = File.createTempFile("manifest", ".apk");
		apk.delete();
		try {
			List<String> build = new ArrayList<String>(Arrays.asList(args).subList(0, args.length - 1));
			build.set(command, "b");
			// Debian's apktool waits 15 s in its aapt version check when -a names aapt; without it, it runs aapt from PATH.
			int aapt = build.indexOf("-a");
			if (aapt > command) {
				build.subList(aapt, aapt + 2).clear();
			}
			build.add("-o");
			build.add(apk.getAbsolutePath());
			int exit = apktool(build);
			if (exit != 0) {
				System.exit(exit);
			}
			try (ZipFile zip = new ZipFile(apk)) {
				Files.copy(zip.getInputStream(zip.getEntry("AndroidManifest.xml")), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			apk.delete();
		}
	}

	private static int apktool(List<String> args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add("/usr/share/apktool/*");
		cmd.add("brut.apktool.Main");
		cmd.addAll(args);
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}
}
