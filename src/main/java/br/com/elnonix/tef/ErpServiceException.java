/*
 * Checked exception holding only the message of a failed ERP call.
 */
package br.com.elnonix.tef;

public class ErpServiceException extends Exception {

  public ErpServiceException(String message) {
    super(message);
  }
}
