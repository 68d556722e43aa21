package com.dynatrace.diagnostics.dss.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utility {

	private static final Logger log = Logger.getLogger(Utility.class.getName());

	/**
	 * If set, then print out some debugging message
	 */
	private static boolean isDebug = false;

	/**
	 * used by this process to deal with any file that needs delete and/or rename
	 * later
	 */
	private static volatile LinkedBlockingQueue<FileAction> fileToActionQ = null;

	/*
	 * This converts a stream into a character buffer, but in so doing, closes
	 * the input stream
	 */
	public static StringBuilder copyInStreamBuffer(InputStream inStream)
			throws IOException {

		// Delegates with close set to true, so the caller's stream is closed afterwards.
		return copyInStreamBuffer(inStream, true);
	}

	/*
	 * Convert an input stream into a character buffer. If closeInStreamWhenDone
	 * is true, then close the input stream after reading
	 */
	public static StringBuilder copyInStreamBuffer(InputStream inStream,
			boolean closeInStreamWhenDone) throws IOException {

		StringBuilder retStrBuf = null;
		BufferedInputStream bis = new BufferedInputStream(inStream);

		try {
			byte[] b = new byte[4096];
			int len;

			retStrBuf = new StringBuilder();

			// The bytes are collected first and decoded once with the platform default charset, so
			// no character is split across 4096-byte chunks. A read returning 0 or -1 ends the loop.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((len = bis.read(b)) > 0) {
				bytes.write(b, 0, len);
			}
			retStrBuf.append(bytes.toString());

		} finally {
			// only close the stream when asked to
			if (bis != null && closeInStreamWhenDone) {
				// Close failures are ignored so they cannot replace an exception from the read.
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}

		return retStrBuf;
	}

	/*
	 * This is a very generic content-copy routine. What it does is to copy the
	 * input stream to the output file, returning the amount of bytes the output
	 * file is written to. Note that if the input stream is a PK ZIP file, then
	 * the content of the first file entry within that ZIP file is used instead
	 * of the ZIP file itself.
	 */
	public static int copyInStreamToFile(InputStream inStream, File outFile)
			throws IOException {
		// just do an non-ZIP copy
		return copyInStreamToFile(inStream, outFile, false);
	}

	public static int copyZipInStreamToFile(InputStream inStream, File outFile)
			throws IOException {
		// copy the first non-empty ZIP entry
		return copyInStreamToFile(inStream, outFile, true);
	}

	/**
	 * Always creates or truncates outFile, even when nothing is copied. Once copying starts,
	 * inStream is closed through its wrapper on return or failure. Returns 0 when the stream is
	 * empty, or when every ZIP entry is empty or under META-INF.
	 */
	public static int copyInStreamToFile(InputStream inStream, File outFile,
			boolean isZip) throws IOException {

		ZipInputStream zis = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		ZipEntry ze;
		int totalLen = 0;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(outFile));

			if (isZip) {
				zis = new ZipInputStream(inStream);

				ze = null;
				while ((ze = zis.getNextEntry()) != null) {
					// Entries under META-INF are skipped by name alone, whatever their size.
					if (!ze.getName().startsWith("META-INF")) {
						totalLen = copyInStream(zis, bos);
					}
					// closeEntry failures are ignored so the loop can move on to the next entry.
					try {
						zis.closeEntry();
					} catch (Exception e) {
					}
					// Stops at the first entry that produced bytes and passes over empty ones. The
					// result is that one entry's size, not a sum over entries.
					if (totalLen > 0) {
						break;
					}
				}
			} else {
				bis = new BufferedInputStream(inStream);
				totalLen = copyInStream(bis, bos);
			}
			// A failing final flush (e.g. disk full) is reported, not taken for a complete copy.
			bos.flush();
			return totalLen;
		} finally {
			// flush/close output
			if (bos != null) {
				try {
					bos.flush();
				} catch (IOException e) {
				}
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * @param is
	 * @param bos <p> </p>
	 * @return the amount of bytes written
	 * @throws IOException
	 */
	public static int copyInStream(InputStream is, OutputStream bos)
			throws IOException {

		// Neither stream is closed or flushed here; the caller owns both.
		int len = 0;
		byte[] b = new byte[4096];

		int totalLen = 0;
		while ((len = is.read(b)) > 0) {
			bos.write(b, 0, len);
			totalLen += len;
		}
		return totalLen;
	}

	public static byte[] copyFileToByteArray(File inFile) throws IOException {
		// Returns null, not an empty array, for a null argument, a missing path or a directory.
		if (inFile == null || !inFile.isFile()) {
			return null;
		}

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(inFile));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			copyInStream(bis, baos);

			return baos.toByteArray();
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * copy one file to another - both file names provided
	 *
	 * @param source target 
	 * @return true if it succeeds <p> </p>
	 * @throws IOException
	 */
	public static boolean copyFile(String source, String target) throws IOException {

		// copy file
		byte[] buf = new byte[1024];
		int len;

		// Returns true whenever it returns, so failure shows only as an IOException. An existing
		// target is overwritten.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}

		return true;
	}

	/**
	 * True only for an existing regular file, and with chkExec only if it is also executable.
	 * Exceptions are logged and give false.
	 */
	public static boolean isGoodFile(String fName, boolean chkExec) {
		boolean rc = false;

		try {
			File f = new File(fName);

			if (f.exists() && f.isFile()) {
				if (chkExec) {
					rc = f.canExecute();
				} else {
					rc = true;
				}
			}
		} catch (Exception e) {
			log.info(String.format("%s while checking %s", e.toString(), fName));
		}
		return rc;
	}

	/**
	 * Reads the first four bytes as a big-endian int and compares them with the ZIP local file
	 * header signature. Fewer than four bytes gives false. The given stream is closed afterwards,
	 * so callers need a fresh stream to read the content.
	 */
	public static boolean isZipFormat(InputStream is) {
		// Read the magic numbers - 0x504b0304
		if (is == null) {
			return false;
		}

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(is));

			int zipPrefix = dis.readInt();

			return (zipPrefix == 0x504b0304);
		} catch (Exception e) {
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * write a string out, and if t is not null, prints out the message associated
	 * with it.
	 *
	 * @param msg
	 * @param t
	 */
	public static void writeError(Logger logger, String msg, Throwable t) {
		// A null logger makes this a no-op.
		if (logger == null) {
			return;
		}

		// In debug mode the full stack trace is logged at INFO; otherwise only the message text is
		// logged, at WARNING.
		if (isDebug) {
			logger.log(Level.INFO, msg, t);
		} else {
			String text = msg;

			if (t != null) {
				text += " " + t.getMessage();
			}
			logger.warning(text);
		}
	}

	public static boolean queueFileToDelete(File fileToDelete) {
		return queueFileAction(new FileAction(fileToDelete));
	}

	public static boolean queueFileToRename(File fileToBeRenamed, File newFile) {
		return queueFileAction(new FileAction(fileToBeRenamed, newFile));
	}

	private static synchronized boolean queueFileAction(FileAction fileAction) {
		// Rejects a null source, or a rename without a target, before any queue or thread is
		// created.
		if (fileAction != null && fileAction.srcFile != null) {

			if (fileAction.action == FileAction.Action.RENAME) {
				if (fileAction.otherFile == null) {
					return false;
				}
			}

			// The first accepted action creates the queue and starts the single worker thread, and
			// later calls reuse both. Offering to this unbounded queue returns true.
			if (fileToActionQ == null) {
				fileToActionQ = new LinkedBlockingQueue<FileAction>();
				(new FileActionThread()).start();
			}

			// insert in
			return fileToActionQ.offer(fileAction);
		}
		return false;
	}

	private final static class FileAction {

		// Which action is it
		enum Action {
			DELETE, RENAME
		};

		private Action action;

		// source file
		private File srcFile;
		// only defined for FileAction.RENAME
		private File otherFile;

		FileAction(File fileToDelete) {
			this.action = Action.DELETE;
			this.srcFile = fileToDelete;
		}

		FileAction(File fileToBeRenamed, File newFile) {
			this.action = Action.RENAME;
			this.srcFile = fileToBeRenamed;
			this.otherFile = newFile;
		}
	}

	/**
	 * A daemon thread that handles file remove/rename actions
	 */
	private final static class FileActionThread extends Thread {
		/**
		 * Thread name
		 */
		private final static String THREADNAME = "DSS File Action Daemon";

		FileActionThread() {
			super(THREADNAME);
			// Daemon, so it never keeps the JVM alive, and actions still queued at shutdown are
			// not carried out.
			this.setDaemon(true);
		}

		@Override
		public void run() {
			if (isDebug())
				log.info(THREADNAME + " started");

			// Run Forever
			while (true) {
				// Every failure is caught inside the loop, so one bad action does not end the
				// thread.
				try {
					// Will block until there is a file
					FileAction fa = fileToActionQ.take();
					boolean ok;

					// do what the action needs to be done
					if (fa.action == FileAction.Action.DELETE) {
						if (isDebug()) {
							log.info(String.format("Deleting '%s' ...", fa.srcFile.getName()));
						}
						ok = fa.srcFile.delete();
					} else {
						if (isDebug()) {
							log.info(String.format("Renaming '%s' to '%s' ...", fa.srcFile.getName(), fa.otherFile.getName()));
						}
						// A false result from delete or renameTo is only logged, and the action is
						// not retried.
						ok = fa.srcFile.renameTo(fa.otherFile);
					}

					if (ok) {
						if (isDebug()) {
							log.info(String.format("%s ok", fa.action.toString()));
						}
					} else {
						log.info(String.format("%s %s failed", fa.action.toString(), fa.srcFile.getName()));
					}

				} catch (Exception e) {
					writeError(log, "Failed to delete/rename a file", e);
				}
			}
		}
	}

	public static boolean mightBeSymFileItem(File dir, String s) {
		if (s == null) {
			return false;
		}

		// Accepts only names containing FILE_ATTR_SEP followed by an Os constant name. It then
		// requires an existing regular file of that name in dir, which must not be null.
		if (!(s.contains(Constants.FILE_ATTR_SEP + Constants.Os.ANDROID) || s.contains(Constants.FILE_ATTR_SEP + Constants.Os.IOS))) {
			return false;
		}

		return (new File(dir.getAbsolutePath() + File.separator + s)).isFile();
	}

	/*
	 * Returns the usable space on the partition of the given file, in kilobytes.
	 */
	public static long getUsableSpace(File f) {
		if (f == null) {
			return 0;
		}

		try {
			// Converts bytes to kilobytes, rounded to nearest: 1536 bytes gives 2, 1535 gives 1.
			// Null or an error gives 0, the same as a full partition.
			return Math.round((double) f.getUsableSpace() / 1024);
		} catch (Exception e) {
			writeError(log, "Failed to determine usable space", e);
		}
		return 0;
	}

	/**
	 *
	 * @param propFile file to load <p> </p>
	 * @return the loaded properties, or null if the file is missing or cannot be read
	 */
	public static Properties loadProperty(File propFile) {
		FileInputStream fis = null;

		// A null propFile throws inside the try and, like a read error, yields null.
		try {
			if (!propFile.exists()) {
				log.info(propFile.getAbsolutePath() + " does not exist");
				return null;
			} else {
				Properties prop = new Properties();
				fis = new FileInputStream(propFile);
				// Now, load the property list
				prop.load(fis);
				return prop;
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	* @param debug
	* <p>
	*/
	public static void setDebug(boolean debug) {
		// Logs only when the value actually changes.
		if (isDebug != debug) {
			isDebug = debug;
			log.info("DSS debug: " + isDebug);
		}
	}

	/**
	 * @return the isDebug
	 */
	public static boolean isDebug() {
		return isDebug;
	}
}
