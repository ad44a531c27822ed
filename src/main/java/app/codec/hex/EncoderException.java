package app.codec.hex;

/**
 * exception thrown if data could not be hex encoded.
 */
public class EncoderException
    extends IllegalStateException
{
    /**
     * Held here and returned by getCause because the constructor passes only the message to super.
     * The constructor is package-private, so only this package creates it.
     */
    private Throwable cause;

    /**
     * create a EncoderException with a message and an underlying throwable.
     *
     * @param message message to associate with exception.
     * @param cause throwable to be held as the cause of this exception.
     */
    EncoderException(String message, Throwable cause)
    {
        super(message);

        this.cause = cause;
    }

    @Override
    public Throwable getCause()
    {
        return cause;
    }
}
