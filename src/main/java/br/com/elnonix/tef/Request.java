/*
 * Mutable holder for one TEF request, filled through setters with no validation. Unset numbers
 * stay 0, autoFinish stays false, and references stay null.
 */
package br.com.elnonix.tef;

import java.util.Date;

/**
 * Classe para representar uma solicitação de TEF
 *
 */
public class Request {

  /**
   * ErpService.save posts this with String.valueOf, so 25.9 is sent as "25.9".
   */
  private double value;
  private int paymentType;
  /**
   * Any int is stored; nothing here limits it to the PaymentMode constants 1 to 3.
   */
  private int paymentMode;
  /**
   * ErpService.save sends this as both A_NUMERO_PEDIDO and A_DOCUMENTO_ID, as an empty string when
   * null.
   */
  private String invoiceNumber;
  private Date invoiceDate;
  private String cashierOperator;
  private String functionId;
  private Terminal terminal;
  private int operation;
  private boolean autoFinish;

  public void setValue(double value) {
    this.value = value;
  }

  public void setPaymentType(int paymentType) {
    this.paymentType = paymentType;
  }

  public double getValue() {
    return value;
  }

  public int getPaymentType() {
    return paymentType;
  }

  public int getPaymentMode() {
    return paymentMode;
  }

  public void setPaymentMode(int paymentMode) {
    this.paymentMode = paymentMode;
  }

  public String getInvoiceNumber() {
    return invoiceNumber;
  }

  public void setInvoiceNumber(String invoiceNumber) {
    this.invoiceNumber = invoiceNumber;
  }

  public Date getInvoiceDate() {
    return invoiceDate;
  }

  public void setInvoiceDate(Date invoiceDate) {
    this.invoiceDate = invoiceDate;
  }

  public String getCashierOperator() {
    return cashierOperator;
  }

  public void setCashierOperator(String cashierOperator) {
    this.cashierOperator = cashierOperator;
  }

  public void setFunctionId(String functionId) {
    this.functionId = functionId;
  }

  public String getFunctionId() {
    return functionId;
  }

  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
  }

  public Terminal getTerminal() {
    return terminal;
  }

  public void setOperation(int operation) {
    this.operation = operation;
  }

  public int getOperation() {
    return operation;
  }

  public boolean isAutoFinish() {
    return autoFinish;
  }

  public void setAutoFinish(boolean autoFinish) {
    this.autoFinish = autoFinish;
  }
}
