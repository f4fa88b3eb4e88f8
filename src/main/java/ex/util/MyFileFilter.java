package ex.util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter that accepts directories and files with a single given
 * extension.
 * 
 * The extension is given without the period and is compared against the
 * lower-cased extension of each file.
 */
public class MyFileFilter extends FileFilter {
	/**
	 * The extension is held without a period and must be lower case to match, because getExtension
	 * lower-cases file names.
	 */
	private String m_extension = null;
	private String m_description = null;

	/**
	 * Creates a file filter for one file extension.
	 * 
	 * @param strDescription
	 *            the description for the given file type.
	 * 
	 * @param extension
	 *            the extension of files of that type without period.
	 */
	public MyFileFilter(String extension, String strDescription) {
		// set the extension and description for the file type
		m_extension = extension;
		m_description = strDescription;
	}

	/**
	 * Return true if chooser should list this file. If the file is a directory,
	 * then the chooser should always display it, so return true.
	 * 
	 * @param f
	 *            A File to check. If the File is a directory or has a known
	 *            extension, then return true; if not, return false.
	 */
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		// "A.CSV" matches the extension "csv", but nothing ever matches "CSV".
		if ((null != MyFileFilter.getExtension(f)) && (true == MyFileFilter.getExtension(f).equals(m_extension))) {
			return true;
		}
		return false;
	}

	/**
	 * Return this file filter's description.
	 * 
	 * @return This file filter's description.
	 */
	@Override
	public String getDescription() {
		return m_description;
	}

	/**
	 * Strips off any path information and returns only the filename extension,
	 * if any, in lower case. Period ("."), must be present in order to have an
	 * extension. If more than one period appears in the filename, the last one
	 * is the delimiter.
	 * 
	 * @param f
	 *            A file whose extension we wish to find.
	 * 
	 * @return The file's extension, if it has one, null if the file has no
	 *         extension.
	 */
	public static String getExtension(File f) {
		String extension = null;
		String fName = f.getName();
		int i = fName.lastIndexOf('.');

		// i > 0 means a leading-period name such as ".profile" has no extension. The second test
		// means a name ending in a period, such as "a.", has none either.
		if ((i > 0) && (i < (fName.length() - 1))) {
			extension = fName.substring(i + 1).toLowerCase();
		}
		return extension;
	}

	/**
	 * Strips off any path information and returns only the bare filename, with
	 * the extension, if any, and final period ("."), stripped off.
	 * 
	 * @param f
	 *            A file whose basename we wish to find.
	 * 
	 * @return The file's base name without extension.
	 */
	public static String getBaseName(File f) {
		String basename = f.getName();
		int i = basename.lastIndexOf('.');

		// Uses the same rule as getExtension, so ".profile" and "a." come back unchanged.
		if ((i > 0) && (i < (basename.length() - 1))) {
			basename = basename.substring(0, i);
		}
		return basename;
	}

	/**
	 * Shows a save dialog, appends the extension if none was typed and asks
	 * before overwriting an existing file. Returns null if the user cancels.
	 */
	public static File getFile(JFileChooser fc, final String fileBaseName, final String fileExtension) throws IOException {
		fc.setSelectedFile(new File(fileBaseName));
		File selectedFile = null;
		File workingFile = null;
		// Repeats until a new name is chosen or an overwrite is confirmed. No reopens the dialog,
		// while Cancel or closing the prompt returns null.
		do {
			if (JFileChooser.APPROVE_OPTION != fc.showSaveDialog(null)) {
				return null;
			}
			workingFile = fc.getSelectedFile();
			// A typed extension is kept even when it differs from fileExtension, e.g. "data.txt"
			// stays as is.
			if (null == MyFileFilter.getExtension(workingFile)) {
				workingFile = new File(workingFile.getPath() + "." + fileExtension);
			}
			if (workingFile.exists()) {
				switch (JOptionPane.showConfirmDialog(null, String.format(Locale.US, "File '%s' exists. Overwrite it?", workingFile.getName()))) {
				case JOptionPane.NO_OPTION:
					workingFile = null;
					break;
				case JOptionPane.CANCEL_OPTION:
				case JOptionPane.CLOSED_OPTION:
					return null;
				default:
					selectedFile = workingFile;
					break;
				}
			} else {
				selectedFile = workingFile;
			}
		} while (null == workingFile);

		// Creating the file first lets the checks below test the real target. An existing
		// directory fails them.
		if (!selectedFile.exists()) {
			selectedFile.createNewFile();
		}
		if ((!selectedFile.isFile()) || (!selectedFile.canWrite())) {
			throw new IOException("Cannot write to file " + selectedFile.getAbsolutePath());
		}
		return selectedFile;
	}
}
