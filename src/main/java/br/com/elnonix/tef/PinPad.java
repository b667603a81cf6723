/*
 * Declares the pinpad operations as abstract methods; PinPadSitef implements them over the
 * CliSiTef library.
 */
package br.com.elnonix.tef;

/**
 * Abstração das operações do PinPad.
 *
 */
public abstract class PinPad {

  public abstract String getInformation();
  
  public abstract void display(String message);
  
  public abstract boolean readBoolean(String message);
  
  public abstract int readDigit(String message);

  
  
}
