/*
 * Writes debug lines to a UTF-8 file and keeps the full text and the latest line in memory.
 * writeln first notifies listeners, then appends the line to the in-memory log and to the file.
 * copyTo writes that in-memory text to another file, and close closes only the primary file.
 */
package ex.util;

@SuppressWarnings("all")
public class DebugLog {
	private java.io.Writer file = null;
	private String last = "";
	/**
	 * Stays null until getListeners first creates it.
	 */
	private java.util.Vector<DebugListener> listeners = null;
	private String log = "";
	
	public DebugLog(String filename) throws java.io.IOException {
		java.io.File logFile = new java.io.File(filename);
		System.out.println("Debug log at: " + logFile.getAbsolutePath());
		
		file = new java.io.BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(logFile), "UTF8"));
		log = "";
	}
	
	public void writeln(String text) throws java.io.IOException {
		last = text;
		for (DebugListener listener : getListeners())
			listener.debugUpdate(text);
		
		log += text + System.getProperty("line.separator");
		file.write(text + System.getProperty("line.separator"));
		// Flushing after each line keeps the file current even if close is never called.
		file.flush();
	}
	
	public void close() throws java.io.IOException {
		file.close();		
	}
	
	public String getLastMessage() {
		return last;
	}
	
	public void addListener(DebugListener listener) {
		getListeners().add(listener);
	}
	
	public void removeListener(DebugListener listener) {
		getListeners().remove(listener);
	}
	
	/**
	 * Writes everything passed to writeln so far, including lines written before close.
	 */
	public void copyTo(String filename) throws java.io.IOException {
		java.io.Writer file = new java.io.BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(new java.io.File(filename)), "UTF8"));
		file.write(log);
		file.flush();
		file.close();
	}

	private java.util.Vector<DebugListener> getListeners() {
		if (listeners == null)
			listeners = new java.util.Vector<DebugListener>();
		
		return listeners;
	}
	
	public interface DebugListener {
		public void debugUpdate(String message);
	}
}
