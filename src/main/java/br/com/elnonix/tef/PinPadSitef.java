/*
 * Implements the pinpad operations by forwarding each call to the CliSiTef pinpad module. Only
 * getInformation checks a result code; the other calls pass library values straight through.
 */
package br.com.elnonix.tef;

import br.com.softwareexpress.sitef.CliSiTef;
import br.com.softwareexpress.sitef.modules.IPinPad;

/**
 * Classe de interação com o PinPad através do CliSiTef
 * 
 */
public class PinPadSitef extends PinPad {

  private final CliSiTef clisitef;
  private final IPinPad pinpad;

  /*package*/ PinPadSitef(CliSiTef clisitef) {
    this.clisitef = clisitef;
    // The module is read once here, so a later reassignment of clisitef.pinpad is not seen.
    this.pinpad = clisitef.pinpad;
  }
  
  @Override
  public String getInformation() {
    StringBuffer sb = new StringBuffer();
    try {
      int result = pinpad.getInformation(sb);
      if (result != 0)
        throw new RuntimeException("Não foi possível enviar buscar informações do PinPad! "
                + "Código Sitef retornado: " + result);
      return sb.toString();
    } catch (Exception ex) {
    throw new RuntimeException("Erro não esperado ao acessar o PinPad: " + ex.getMessage(), ex);    }
  }

  @Override
  public void display(String message) {
    pinpad.setDisplayMessage(message, true);
    
  }

  @Override
  public boolean readBoolean(String message) {
    // Only a result of exactly 1 counts as yes; every other code gives false.
    return pinpad.readYesNo(message)==1;
  }

  @Override
  public int readDigit(String message) {
    return pinpad.readDigit(message);
  }

}
