/**
 * A checked exception, so callers must catch or declare it. getMessage returns the text given to
 * the constructor.
 */
class TftpException extends Exception {
	/**
	 * The serialVersionUID is a universal version identifier for a Serializable class.
	 * Deserialization uses this number to ensure that a loaded class corresponds exactly
	 * to a serialized object.
	 * 
	 * This field is necessary, therefore, only if the Serializable class that can be 
	 * deserialized needs to be compatible with some other version of the same class which
	 * was serialized by an JVM with a different serialVersionUID. 
	 */
	private static final long serialVersionUID = 1L;

	// Constructs an exception.
	public TftpException() {	
	}

	// Constructs an exception with the given message.
	public TftpException(String message) {
		// Generates the message in the super class (hence Exception).
		super(message); 
	}
}
