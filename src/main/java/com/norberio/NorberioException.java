package com.norberio;

/**
 * Unchecked, so callers need not declare it. Each constructor only passes its message and cause on
 * to RuntimeException, keeping their usual meaning.
 */
public class NorberioException extends RuntimeException {

    /**
     * Create a new exception.
     */
    public NorberioException() {
        super();
    }

    /**
     * Create a new exception with the specified message.
     *
     * @param message the message
     */
    public NorberioException(String message) {
        super(message);
    }

    /**
     * Create a new exception with the specified message and cause.
     *
     * @param message the message
     * @param cause the underlying cause of this exception
     */
    public NorberioException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create a new exception with the specified cause and an automatically generated message.
     *
     * @param cause the underlying cause of this exception
     */
    public NorberioException(Throwable cause) {
        super(cause);
    }
}
