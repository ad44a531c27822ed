package app.bravelio.util;

/**
 * {@link app.bravelio.util.OcspConnector} with its initial settings.
 */
public class DefaultOcspConnector extends OcspConnector {
  //constructor use initial value not overriding
}
