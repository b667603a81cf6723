/*
 * Unchecked exception that keeps a message only, with no cause attached.
 */
package br.com.elnonix.tef;

public class IllegalTefClientException extends RuntimeException {

  public IllegalTefClientException(String message) {
    super(message);
  }

}
