/*
 * Sends transaction data to an ERP web service as form-encoded POSTs to the configured url plus
 * "WsTransacoesIntegracao", with the session id in a cookie. Every public method first checks url
 * and session and does nothing when either is empty. update and save read a JSON reply and throw
 * ErpServiceException unless it reports success. sendLogs and printText discard the reply and only
 * log network errors. insert just delegates to save.
 */
package br.com.elnonix.tef;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Interface para integração com serviço WS do ERP
 */
public class ErpService {
  
  private final String url;
  private final String session;
  private final OkHttpClient httpClient = new OkHttpClient();

  public ErpService(JSONObject json) {
    this.url = json.optString("url");
    this.session = json.optString("session");
  }

  public void insert(Response resp) throws ErpServiceException {
    save(resp);
  }

  /**
   * A failure reported in the JSON reply is thrown, and so is a network failure.
   */
  public void update(Transaction transaction, String status) throws ErpServiceException {
    if (url != null && session != null && !url.isEmpty() && !session.isEmpty()) {

      FormBody.Builder bb = new FormBody.Builder();

      addToPost(bb, "Z_ACTION", "UPDATE:SAVE");
      addToPost(bb, "A_ID", String.valueOf(transaction.getId()));
      addToPost(bb, "A_SITUACAO", status);
      // addToPost drops null values, so a transaction without an invoice number sends no
      // P_DOCUMENTO_ID field.
      addToPost(bb, "P_DOCUMENTO_ID", transaction.getInvoiceNumber());

      RequestBody formBody = bb.build();

      okhttp3.Request request = new okhttp3.Request.Builder().url(url + "WsTransacoesIntegracao")
        .addHeader("User-Agent", "OkHttp Bot")
        .addHeader("Cookie", "ELIGO.SID=" + session + ";")
        .post(formBody)
        .build();
      try {
        okhttp3.Response response = httpClient.newCall(request).execute();
        // The body is read in full before close. A reply that is not JSON makes the next
        // constructor throw an unchecked JSONException, which is not caught here.
        String stringResponse = response.body().string();
        response.close();
        JSONObject json = new JSONObject(stringResponse);
        // A missing "success" key counts as failure, and the raw reply becomes the message when
        // "message" is absent.
        if (!json.optBoolean("success", false)) {
          throw new ErpServiceException(json.optString("message", stringResponse));
        }
      } catch (IOException ex) {
        // The network error is logged under the Server class's logger, then rethrown as a checked
        // ErpServiceException carrying only its message.
        Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        throw new ErpServiceException(ex.getMessage());
      }
    }

  }

  /**
   * A fresh formatter per call, since SimpleDateFormat instances hold mutable state.
   */
  private SimpleDateFormat getSimpleDateFormat() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }

  private String nvl(String value) {
    return nvl(value, "");
  }

  private String nvl(String value, String defaultValue) {
    return value == null ? defaultValue : value;
  }

  /**
   * Null values are skipped rather than sent, while empty strings are still posted as empty
   * fields; nvl is used where a field must always appear.
   */
  private void addToPost(FormBody.Builder bb, String parameter, String value) {
    if (value != null) {
      bb.add(parameter, value);
    }
  }
  
  /**
   * Posts the given text as A_LOG under action LOGGER; the reply is discarded and a network error
   * is only logged, never thrown.
   */
  public void sendLogs(String flush) {
    if (url != null && session != null && !url.isEmpty() && !session.isEmpty()) {
      FormBody.Builder bb = new FormBody.Builder();
      addToPost(bb, "Z_ACTION", "LOGGER");
      addToPost(bb, "A_LOG", flush);
      
      RequestBody formBody = bb.build();

      okhttp3.Request request = new okhttp3.Request.Builder().url(url + "WsTransacoesIntegracao")
        .addHeader("User-Agent", "OkHttp Bot")
        .addHeader("Cookie", "ELIGO.SID=" + session + ";")
        .post(formBody)
        .build();
      try {
        okhttp3.Response response = httpClient.newCall(request).execute();
        response.close();
      } catch (IOException ex) {
        Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }
  
  /**
   * Same fire-and-forget pattern as sendLogs, posting the text as A_TEXT under action PRINT.
   */
  public void printText(String value) {
    if (url != null && session != null && !url.isEmpty() && !session.isEmpty()) {
      FormBody.Builder bb = new FormBody.Builder();
      addToPost(bb, "Z_ACTION", "PRINT");
      addToPost(bb, "A_TEXT", value);
      
      RequestBody formBody = bb.build();

      okhttp3.Request request = new okhttp3.Request.Builder().url(url + "WsTransacoesIntegracao")
        .addHeader("User-Agent", "OkHttp Bot")
        .addHeader("Cookie", "ELIGO.SID=" + session + ";")
        .post(formBody)
        .build();
      try {
        okhttp3.Response response = httpClient.newCall(request).execute();
        response.close();
      } catch (IOException ex) {
        Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Posts one transaction result under SAVE_TRANSACTION, taking card and receipt data from the
   * response and value and invoice number from its request, which must not be null.
   */
  public void save(Response resp) throws ErpServiceException {
    if (url != null && session != null && !url.isEmpty() && !session.isEmpty()) {
      SimpleDateFormat sdf = getSimpleDateFormat();

      String validade = nvl(resp.getValidade());
      if (!validade.isEmpty()) {
        // Moves the first two characters behind "/20": "2512" becomes "12" + "/20" + "25" =
        // "12/2025". A one-character value throws StringIndexOutOfBoundsException.
        validade = resp.getValidade().substring(2) + "/20" + resp.getValidade().substring(0, 2);
      }
      // Both the emission and the integration date carry this same value, empty when the response
      // has no date.
      String data = resp.getDate() != null ? sdf.format(resp.getDate()) : "";
      FormBody.Builder bb = new FormBody.Builder();
      addToPost(bb, "Z_ACTION", "SAVE_TRANSACTION");
      addToPost(bb, "A_DATA_EMISSAO", data);
      addToPost(bb, "A_DATA_INTEGRACAO", data);
      // Situacao, meio and modo de pagamento are not wrapped in nvl, so a null leaves the field
      // out.
      addToPost(bb, "A_SITUACAO", resp.getSituacao());
      addToPost(bb, "A_TID", "");
      addToPost(bb, "A_NUMERO_DOCUMENTO", nvl(resp.getNsuCompleto()));
      addToPost(bb, "A_CARTAO", nvl(resp.getCartao()));
      addToPost(bb, "A_VALIDADE_CARTAO", nvl(validade, ""));
      addToPost(bb, "A_BANDEIRA", nvl(resp.getBandeira(), ""));
      addToPost(bb, "A_FORMA_PAGAMENTO", "C");
      addToPost(bb, "A_MEIO_PAGAMENTO", resp.getMeioPagamento());
      addToPost(bb, "A_MODO_PAGAMENTO", resp.getModoPagamento());
      addToPost(bb, "A_PARCELAS", nvl(resp.getParcelas(), ""));
      // String.valueOf on the double gives "25.9" for 25.9 and "10.0" for 10.
      addToPost(bb, "A_VALOR", String.valueOf(resp.getRequest().getValue()));
      addToPost(bb, "A_NUMERO_PEDIDO", nvl(resp.getRequest().getInvoiceNumber()));
      addToPost(bb, "A_DESCRICAO", "...");
      addToPost(bb, "A_MODO_PAGAMENTO_ID", "");
      addToPost(bb, "A_DOCUMENTO_ID", nvl(resp.getRequest().getInvoiceNumber()));

      // Verificar se necessário enviar estes parâmetros
      addToPost(bb, "A_NUMERO_AUTORIZACAO", nvl(resp.getCodigoAutorizacao()));
      addToPost(bb, "A_MENSAGEM_RETORNO_INTEGRACAO", nvl(resp.getRespostaAutorizador()));
      addToPost(bb, "A_COMPROVANTE_CLIENTE", nvl(resp.getComprovanteCliente()));
      addToPost(bb, "A_COMPROVANTE_ESTABELECIMENTO", nvl(resp.getComprovanteEstabelecimento()));
      addToPost(bb, "A_MENSAGEM_COMPLETA", nvl(resp.getMensagemCompleta()));

      RequestBody formBody = bb.build();
      String base = url.split("/")[3];
      okhttp3.Request request = new okhttp3.Request.Builder().url(url + "WsTransacoesIntegracao")
        .addHeader("User-Agent", "OkHttp Bot")
        .addHeader("Cookie", base + ".SID=" + session + ";")
        .post(formBody)
        .build();
      try {
        okhttp3.Response httpResponse = httpClient.newCall(request).execute();
        String stringResponse = httpResponse.body().string();
        httpResponse.close();
        JSONObject json = new JSONObject(stringResponse);
        if (!json.optBoolean("success", false)) {
          throw new ErpServiceException(json.optString("message", stringResponse));
        }
      } catch (IOException ex) {
        Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        throw new ErpServiceException(ex.getMessage());
      }
    }
  }
}
