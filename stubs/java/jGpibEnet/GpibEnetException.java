package jGpibEnet;

/**
 * Stand-in for the jGpibEnet library's exception: not the real library. Thrown when a controller
 * or a device cannot be reached or reports an error.
 */
public class GpibEnetException extends Exception {
	private static final long serialVersionUID = 1L;

	public GpibEnetException(String message) {
		super(message);
	}
}
