package ex.switchx.path;

/**
 * Exceptions that occur during connection processing.
 */
public class ConnectionException extends Exception
{
  /**
   * The serial ID for this class.
   */
  private static final long serialVersionUID = -1L;

  /**
   * Constructor for {@link ConnectionException}.
   *
   * @param message The message for the exception.
   */
  public ConnectionException( String message )
  {
    // Checked exception, so callers must handle connection failures.
    super( message );
  }

  /**
   * Constructor for {@link ConnectionException}.
   *
   * @param message The message for the exception.
   * @param cause The cause of the exception.
   */
  public ConnectionException( String message, Throwable cause )
  {
    super( message, cause );
  }

  /**
   * Constructor for {@link ConnectionException}.
   *
   * @param cause The cause of the exception.
   */
  public ConnectionException( Throwable cause )
  {
    super( cause );
  }
}
