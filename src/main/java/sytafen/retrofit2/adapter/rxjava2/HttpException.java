/*
 * Deprecated subtype whose only constructor passes null to its parent.
 */
package sytafen.retrofit2.adapter.rxjava2;

@Deprecated
public final class HttpException extends sytafen.retrofit2.HttpException {
  protected HttpException() {
    super(null);
  }
}
