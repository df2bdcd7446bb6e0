/*
 * Checked exception for message service setup failures; its four constructors mirror Exception's,
 * each taking an optional message and cause.
 */
package com.elranix.glam.message;

public class MessageServiceSetupException extends Exception {
    public MessageServiceSetupException()
    {
    }

    public MessageServiceSetupException(String message)
    {
        super(message);
    }

    public MessageServiceSetupException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MessageServiceSetupException(Throwable cause)
    {
        super(cause);
    }
}
