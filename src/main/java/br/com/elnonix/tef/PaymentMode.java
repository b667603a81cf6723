/*
 * Three int payment-mode codes, 1 to 3; nothing here enforces that range.
 */
package br.com.elnonix.tef;

public class PaymentMode {
  public static final int AVISTA = 1;
  public static final int PARCELADO_LOJA = 2;
  public static final int PARCELADO_ADMINISTRADORA = 3;
}
