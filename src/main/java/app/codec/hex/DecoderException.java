package app.codec.hex;

/**
 * exception thrown if hex input could not be decoded.
 */
public class DecoderException
    extends IllegalStateException
{
    /**
     * Held here and returned by getCause because the constructor passes only the message to super.
     * The constructor is package-private, so only this package creates it.
     */
    private Throwable cause;

    /**
     * create a DecoderException with a message and an underlying throwable.
     *
     * @param message message to associate with exception.
     * @param cause throwable to be held as the cause of this exception.
     */
    DecoderException(String message, Throwable cause)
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
