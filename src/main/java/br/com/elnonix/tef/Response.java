/*
 * Mutable holder for the outcome of one TEF request, linked back to that request and filled
 * through setters without checks. ErpService.save reads many of its fields to post the
 * transaction, and toString renders the whole object as indented JSON.
 */
package br.com.elnonix.tef;

import java.util.Date;

import org.json.JSONObject;

/**
 * Classe para representar uma resposta de TEF
 *
 */
public class Response {
  /**
   * Must be set before ErpService.save, which reads the value and invoice number from it without a
   * null check.
   */
  private Request request;
  private boolean ok;
  /**
   * ErpService.save formats this as "yyyy-MM-dd HH:mm:ss"; when it is null, both date fields go
   * out empty.
   */
  private Date date;
  /**
   * Not read by ErpService.save, nor are name, nsu, codigoRedeAutorizadora, instituicao and
   * codigoEstabelecimento.
   */
  private String nativeResult;
  private String cartao;
  private String bandeira;
  /**
   * When not empty, this needs at least two characters, since ErpService.save splits it at index
   * 2.
   */
  private String validade;
  private String name;
  private String comprovanteCliente;
  private String comprovanteEstabelecimento; 
  private String respostaAutorizador;
  /**
   * ErpService.save posts nsuCompleto as A_NUMERO_DOCUMENTO and does not send this shorter nsu.
   */
  private String nsu;
  private String nsuCompleto;
  private String codigoAutorizacao;
  private String codigoRedeAutorizadora;
  private String instituicao;
  private String codigoEstabelecimento;
  private String parcelas;
  /**
   * Like modoPagamento and situacao, this is posted by ErpService.save only when non-null, whereas
   * most other strings it sends turn null into an empty field.
   */
  private String meioPagamento;
  private String modoPagamento;
  private String situacao;
  private String mensagemCompleta;

  public String getMeioPagamento() {
    return meioPagamento;
  }

  public void setMeioPagamento(String meioPagamento) {
    this.meioPagamento = meioPagamento;
  }

  public String getModoPagamento() {
    return modoPagamento;
  }

  public void setModoPagamento(String modoPagamento) {
    this.modoPagamento = modoPagamento;
  }

  public Request getRequest() {
    return request;
  }

  public void setRequest(Request request) {
    this.request = request;
  }

  public boolean isOk() {
    return ok;
  }
  
  public void setOk(boolean ok) {
    this.ok = ok;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public String getNativeResult() {
    return nativeResult;
  }

  public void setNativeResult(String nativeResult) {
    this.nativeResult = nativeResult;
  }

  public String getValidade() {
    return validade;
  }

  public void setValidade(String validade) {
    this.validade = validade;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComprovanteCliente() {
    return comprovanteCliente;
  }

  public void setComprovanteCliente(String customerReceipt) {
    this.comprovanteCliente = customerReceipt;
  }
  
  public String getComprovanteEstabelecimento() {
    return comprovanteEstabelecimento;
  }

  public void setComprovanteEstabelecimento(String merchantReceipt) {
    this.comprovanteEstabelecimento = merchantReceipt;
  }

  public String getRespostaAutorizador() {
    return respostaAutorizador;
  }

  public void setRespostaAutorizador(String respostaAutorizador) {
    this.respostaAutorizador = respostaAutorizador;
  }

  public String getNsu() {
    return nsu;
  }

  public void setNsu(String nsu) {
    this.nsu = nsu;
  }

  public String getNsuCompleto() {
    return nsuCompleto;
  }

  public void setNsuCompleto(String nsuCompleto) {
    this.nsuCompleto = nsuCompleto;
  }

  public String getCodigoAutorizacao() {
    return codigoAutorizacao;
  }

  public void setCodigoAutorizacao(String codigoAutorizacao) {
    this.codigoAutorizacao = codigoAutorizacao;
  }

  public String getCodigoRedeAutorizadora() {
    return codigoRedeAutorizadora;
  }

  public void setCodigoRedeAutorizadora(String codigoRedeAutorizadora) {
    this.codigoRedeAutorizadora = codigoRedeAutorizadora;
  }

  public String getInstituicao() {
    return instituicao;
  }

  public void setInstituicao(String instituicao) {
    this.instituicao = instituicao;
  }

  public String getCodigoEstabelecimento() {
    return codigoEstabelecimento;
  }

  public void setCodigoEstabelecimento(String codigoEstabelecimento) {
    this.codigoEstabelecimento = codigoEstabelecimento;
  }
  
  @Override
  public String toString() {
    // JSONObject builds the object from the public getters, so each getX or isX becomes a key and
    // the request is nested as its own object; org.json leaves out getters that return null.
    JSONObject json = new JSONObject(this);
    return json.toString(4);
  }

  public String getCartao() {
    return cartao;
  }

  public void setCartao(String cartao) {
    this.cartao = cartao;
  }

  public String getBandeira() {
    return bandeira;
  }

  public void setBandeira(String bandeira) {
    this.bandeira = bandeira;
  }

  public String getParcelas() {
    return parcelas;
  }

  public void setParcelas(String parcelas) {
    this.parcelas = parcelas;
  }

  public String getSituacao() {
    return situacao;
  }

  public void setSituacao(String situacao) {
    this.situacao = situacao;
  }

  public String getMensagemCompleta() {
    return mensagemCompleta;
  }

  public void setMensagemCompleta(String mensagemCompleta) {
    this.mensagemCompleta = mensagemCompleta;
  }
}
