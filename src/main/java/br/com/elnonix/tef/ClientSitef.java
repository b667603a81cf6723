/*
 * Connects a CliSiTef library instance to an operator terminal reached over a WebSocket. It
 * configures the library, starts transactions and answers the library's prompts by showing forms
 * on the terminal and blocking until a reply arrives. This object is passed to CliSiTef as its
 * listener, so clisitefEvent runs while startTransaction is in progress. The callbacks store
 * fields in fieldsReceived, and they build pending-transaction records in pendingTransactions.
 * After the call returns, fillResponseFields maps those fields into a Response, which commit or
 * abort later finish. init must run first because it creates clisitef and fieldsReceived, and the
 * UNSET, BUSY, WAITING and IDLE statuses decide whether a new transaction may start.
 */
package br.com.elnonix.tef;

import br.com.softwareexpress.sitef.CliSiTef;
import br.com.softwareexpress.sitef.ICliSiTefListener;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;

public class ClientSitef extends Client implements ICliSiTefListener {

    /**
     * Pending-transaction records built by receiveField. The list is replaced when field 210
     * arrives and by getPendingTransactions, and getPendingTransactionsList reads it.
     */
    private List<Transaction> pendingTransactions;
    /**
     * Field ids that make up one pending-transaction record. The last element ends a record, so
     * the order of this list matters.
     */
    private final List<Integer> transactionFields = Arrays.asList(160, 161, 163, 164, 211, 1319);
    /**
     * Holds 1319 here. When this field is received, currentTransaction is reset, so the next
     * record field starts a new Transaction.
     */
    private final Integer lastTransactionField = transactionFields.get(transactionFields.size() - 1);
    /**
     * Record being filled from consecutive callback fields. It is null between records.
     */
    private Transaction currentTransaction;
    /**
     * Set only for the duration of getPendingTransactions. While it is null, command 22 always
     * prompts the operator.
     */
    private List<AutoAnswer> autoAnswers;
    private CliSiTef clisitef;
    /**
     * Created in init and cleared at the start of every transaction. It is keyed by library field
     * id and holds the last value received for each id.
     */
    private Map<Integer, String> fieldsReceived;
    private PinPadSitef pinpad;
    private Request request;
    /**
     * Set by command 4 and used as the title of the next command 21 menu, then cleared.
     */
    private String menuTitle;
    /**
     * Built lazily on the first getManagerFunctions call and reused after that.
     */
    private List<Option> managerFunctions;

    public ClientSitef() {
        debug("created");
    }

    /**
     * Answers each library callback. Returning 0 lets the library continue, and returning -1
     * happens only when the operator cancels or an abort was requested. Answers for prompts are
     * appended to output.
     */
    public int clisitefEvent(int command, int fieldId, int minLength,
            int maxLength, byte[] input, StringBuffer output) {

        // Decodes the bytes with the platform default charset.
        String message = new String(input);
        debug("Cmd: " + command
                + "; TipoCampo: " + fieldId
                + "; min: " + minLength
                + "; max: " + maxLength
                + "; input: [" + message + "]");

        switch (command) {
            case 0:
                // Command 0 delivers a data field. It is stored and may feed a pending-transaction
                // record.
                receiveField(fieldId, message);
                break;
            case 1:
            case 2:
            case 3:
                // Commands 1, 2 and 3 only show the message as status. Nothing is appended to
                // output.
                status(message);
                break;
            case 4:
                // No reply is given here. The title waits for the menu that comes next.
                menuTitle = message;
                break;
            case 20: {
                // Yes and No buttons are shown, and the callback blocks until the reply is stored
                // by another thread.
                TerminalResponse response = readTerminalConfirmation(message);
                if (response.isCancel()) {
                    return -1;
                }
                output.append(response.getText());
                // Drops the reply it has just used, so nothing else picks it up.
                terminalResponse = null;
                break;
            }
            case 21: {
                // The menu text is parsed into options by getMenuOptions.
                TerminalResponse response = readMenuOption(menuTitle, message);
                if (response.isCancel()) {
                    return -1;
                }
                output.append(response.getText());
                menuTitle = null;
                break;
            }
            case 22: {
                // A matching automatic answer replies without showing anything. Otherwise the
                // operator has to press Continuar.
                TerminalResponse response = getAutoAnswer(command, fieldId, message);
                if (response == null) {
                    response = readTerminalAnykey(message);
                }
                if (response.isCancel()) {
                    return -1;
                }
                output.append(response.getText());
                terminalResponse = null;
                break;
            }
            case 23:
                // verifica interrupção de usuário
                if (isAbortRequested()) {
                    // The flag is reset so the abort ends only the current run and does not affect
                    // the next transaction.
                    setAbortRequested(false);
                    return -1;
                }
                break;
            case 30: {
                TerminalResponse response = readTerminalText(message);
                if (response.isCancel()) {
                    return -1;
                }
                // Typed text is also kept under its field id, so fillResponseFields can read it
                // like a received field.
                fieldsReceived.put(fieldId, response.getText());
                output.append(response.getText());
                terminalResponse = null;
                break;
            }
            case 34:
                // For field 504 nothing is prompted or appended, and the callback returns 0.
                if (fieldId != 504) {
                    TerminalResponse response = readTerminalValue(message);
                    if (response.isCancel()) {
                        return -1;
                    }
                    String text = response.getText();
                    String value;
                    // An empty entry is sent as "0,00". Input that cannot be parsed is sent as "?"
                    // rather than raising an error.
                    if (text.isEmpty()) {
                        value = "0,00";
                    } else {
                        DecimalFormat df = getDecimalFormat();
                        try {
                            // The dot becomes a comma so the German symbols parse it. For example,
                            // "12.5" becomes "12,5", parses to 12.5 and is sent as "12,50", while
                            // "abc" gives "?".
                            value = df.format(df.parse(text.replace(".", ",")));
                        } catch (ParseException ex) {
                            value = "?";
                        }
                    }
                    output.append(value);
                    terminalResponse = null;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Also used for a retry from the terminal's "configure" button, so it can run while a callback
     * is waiting.
     */
    @Override
    public void init(Terminal terminal) throws ClientInitException {
        // WAITING means a callback is parked in waitTerminalResponse. Storing CANCELLED ends that
        // loop, and the read method's caller then returns -1 to the library before the client is
        // reconfigured.
        if (getStatus() == WAITING) {
            terminalResponse = TerminalResponse.CANCELLED;
        }
        // BUSY while configuring. It becomes UNSET if configure or construction fails, and IDLE
        // once configure succeeds, even when the pin pad is missing or errors.
        setStatus(BUSY);
        progress(terminal, "Configurando...", "time");
        try {
            // A new library instance is made on every init, with this object as its listener. Any
            // previous fieldsReceived map is replaced as well.
            clisitef = new CliSiTef(this);
            fieldsReceived = new HashMap<>();
            // The server address and the store and terminal ids come from configuration. A
            // non-zero result is shown using descricaoRetornoConfig.
            int result = clisitef.configure(config("server-ip"), config("store-id"), config("terminal-id"));
            if (result != 0) {
                String message = descricaoRetornoConfig(result);
                setStatus(UNSET);
                terminal.status(message, "warning-sign")
                        .button("Tentar novamente", "configure")
                        .send();
            } else {
                try {
                    terminal.status("Localizando pin pad...", "time").send();
                    // A missing pin pad is only reported. The client still ends up IDLE.
                    if (clisitef.pinpad.isPresent()) {
                        clisitef.pinpad.setDisplayMessage("   ELIGO TEF         v19.40", true);
                    } else {
                        terminal.status("Pinpad não localizado!", "info-sign").send();
                    }
                } catch (Exception e) {
                    terminal.status(e.getMessage(), "warning-sign")
                            .button("Tentar novamente", "configure")
                            .send();
                } finally {
                    setStatus(IDLE);
                    setProgress("Idle!");
                }
            }
        } catch (Exception e) {
            setStatus(UNSET);
            terminal.status(e.getMessage(), "warning-sign")
                    .button("Tentar novamente", "configure")
                    .send();
        }
    }

    @Override
    public void authorize(Terminal terminal, Request req) {
        try {
            // Payment type 1 becomes function "3" and type 2 becomes "2". Other types, and payment
            // modes outside 1 to 3, throw here, so the transaction never starts.
            req.setFunctionId(String.valueOf(getFunctionId(req.getPaymentType())));
            debug("authorize: modo de pagamento " + getPaymentMode(req.getPaymentMode()));
        } catch (UnsupportedOperationException ex) {
            terminal.clearButtons()
                    .status(message(ex), "warning-sign")
                    .button("Continuar", "start")
                    .send();
            return;
        }
        transaction(terminal, req);
    }

    @Override
    public String getVersion() {
        // Calling this before init fails instead of returning a version.
        if (clisitef == null) {
            throw new NullPointerException("Cliente TEF ainda não foi inicializado!");
        }
        try {
            return clisitef.getVersion();
        } catch (Exception ex) {
            throw new RuntimeException("Erro não esperado ao acessar o cliente Sitef", ex);
        }
    }

    public void display(String message) {
        try {
            // The default-charset bytes are decoded again as IBM-850 before they reach the pin
            // pad. If that charset is missing, the error is logged and nothing is displayed.
            clisitef.pinpad.setDisplayMessage(new String(message.getBytes(), "IBM-850"), false);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ClientSitef.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public PinPad getPinPad() {
        // Built on the first call around the current clisitef and reused by later calls.
        if (pinpad == null) {
            pinpad = new PinPadSitef(clisitef);
        }
        return pinpad;
    }

    private int getFunctionId(int paymentType) {
        if (paymentType == 1) {
            return 3;
        } else if (paymentType == 2) {
            return 2;
        } else {
            throw new UnsupportedOperationException(
                    "Operação do tipo " + paymentType + " não suportada pelo SITEF!");
        }
    }

    private String getPaymentMode(int paymentMode) {
        switch (paymentMode) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            default:
                throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    @Override
    public void close() {
        // Requires init to have run, because it uses clisitef directly.
        clisitef.submitPendingMessages();
    }

    @Override
    public Response commit(Terminal terminal) {
        debug("commit");
        // Uses the request saved by the last transaction call.
        Response response = new Response();
        response.setRequest(request);
        try {
            // Situacao becomes "6" whatever r is. Only ok and the authorizer reply show the
            // result, and if an exception occurs only situacao "5" is set.
            int r = clisitef.finishTransaction(true);
            response.setOk(r == 0);
            response.setSituacao("6");
            response.setRespostaAutorizador(String.valueOf(r));
        } catch (Exception ex) {
            response.setSituacao("5");
        }
        return response;
    }

    @Override
    public Response abort(Terminal terminal) {
        debug("abort");
        Response response = new Response();
        response.setRequest(request);
        try {
            // The flag is set first, so a callback blocked in waitTerminalResponse, or the next
            // command 23, returns -1 to the library.
            setAbortRequested(true);
            clisitef.submitPendingMessages();
            int r = clisitef.finishTransaction(false);
            response.setOk(r == 0);
            response.setSituacao("5");
            response.setRespostaAutorizador(String.valueOf(r));
        } catch (Exception ex) {
            response.setSituacao("5");
        }
        return response;
    }

    @Override
    public void cancel(Request req) {
        try {
            // Starts function 40 with every other argument empty. Any failure is only logged.
            clisitef.startTransaction(40, "", "", "", "", "", "");
        } catch (Exception ex) {
            Logger.getLogger(ClientSitef.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private TerminalResponse readMenuOption(String title, String menu) {
        WebSocket ws = getWebSocket();
        // Without a socket nothing is shown, and the current terminalResponse is returned as it
        // is.
        if (ws != null) {
            Terminal terminal = new TerminalWebSocket(ws);
            terminal.status("Selecionar opção", "keyboard")
                    .menu(title)
                    .options(getMenuOptions(menu))
                    .button("Continuar", "sendMenuToServer")
                    .button("Cancelar", "sendCancelToServer")
                    .send();
            waitTerminalResponse("waiting menu option...");
        }
        return terminalResponse;
    }

    private TerminalResponse readTerminalText(String message) {
        // Like the readers below, it sends one form and then blocks until a reply or a
        // cancellation is stored in terminalResponse.
        Terminal terminal = new TerminalWebSocket(getWebSocket());
        terminal.text(message, "")
                .button("Continuar", "sendTextToServer")
                .button("Cancelar", "sendCancelToServer")
                .send();
        waitTerminalResponse("waiting text field...");
        debug("received terminal response " + terminalResponse);
        return terminalResponse;
    }

    private TerminalResponse readTerminalValue(String message) {
        Terminal terminal = new TerminalWebSocket(getWebSocket());
        // Shows a value entry form. clisitefEvent normalizes the returned text into the comma
        // money format.
        terminal.value(message, null)
                .button("Continuar", "sendValueToServer")
                .button("Cancelar", "sendCancelToServer")
                .send();
        waitTerminalResponse("waiting text field...");
        debug("received terminal response " + terminalResponse);
        return terminalResponse;
    }

    private TerminalResponse readTerminalConfirmation(String message) {
        Terminal terminal = new TerminalWebSocket(getWebSocket());
        terminal.status(message, "legal")
                .button("Sim", "sendYesToServer")
                .button("Não", "sendNoToServer")
                .send();
        waitTerminalResponse("waiting text field...");
        debug("received terminal response " + terminalResponse);
        return terminalResponse;
    }

    private TerminalResponse readTerminalAnykey(String message) {
        Terminal terminal = new TerminalWebSocket(getWebSocket());
        // Only a single button is offered, so the operator can acknowledge but cannot cancel from
        // this form.
        terminal.status(message, "")
                .button("Continuar", "sendYesToServer")
                .send();
        waitTerminalResponse("waiting text field...");
        debug("received terminal response " + terminalResponse);
        return terminalResponse;
    }

    @Override
    public Response transaction(Terminal terminal, Request req) {
        debug("Start transaction");
        Response response = new Response();
        response.setRequest(req);
        // Only IDLE accepts a new transaction. Status is BUSY while it runs, and the finally
        // block always restores IDLE, even after an exception.
        if (isIdle()) {
            // Clears any abort left over from an earlier run before this one starts.
            setAbortRequested(false);
            // Kept so that a later commit or abort reports this request.
            request = req;
            terminal.button("Cancelar", "abort").send();
            // Stores the socket so that callbacks running during startTransaction can reach this
            // terminal.
            setWebSocket(getWebSocket(terminal));
            DecimalFormat df = getDecimalFormat();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
            try {
                // Parsed before BUSY is set. A non-numeric id goes to the catch block, and the
                // finally block still sets IDLE.
                int functionId = Integer.parseInt(req.getFunctionId());
                setStatus(BUSY);
                // Each transaction starts with no fields, so none is left from the previous one.
                fieldsReceived.clear();
                progress(terminal, "Iniciando transação...", "time");
                // German symbols and the pattern give a comma and two decimals with no grouping.
                // For example, 1234.5 becomes "1234,50".
                String amount = df.format(req.getValue());
                String invoiceNumber = req.getInvoiceNumber();
                // The invoice date and time are sent as separate yyyyMMdd and HHmmss strings taken
                // from the same Date.
                String invoiceDate = sdf.format(req.getInvoiceDate());
                String invoiceTime = stf.format(req.getInvoiceDate());
                String operator = req.getCashierOperator();
                String additionalParameters = null;
                // The library calls clisitefEvent during this call, so by the time it returns,
                // fieldsReceived and the pending list hold this run's data.
                int result = clisitef.startTransaction(functionId, amount, invoiceNumber, invoiceDate, invoiceTime, operator, additionalParameters);
                fillResponseFields(response, result);
                String icon = (result == 0) ? "check" : "warning-sign";
                terminal.status(transactionResult(result), icon);
                terminal.clearButtons();
                if (result == 0) {
                    // Function 130 with operation 0 lists the records that receiveField collected,
                    // so the operator can pick one to cancel.
                    if (functionId == 130 && req.getOperation() == 0) {
                        List<Option> opts = getPendingTransactionsList();
                        if (opts.size() > 0) {
                            terminal.menu("Pendentes:")
                                    .options(opts)
                                    .button("Cancelar transação", "cancelTransaction");
                        } else {
                            terminal.status("Não existem transações pendentes!", "");
                        }
                    }
                    terminal.button("Continuar", "continue");
                } else {
                    // Any non-zero result offers only an undo button, which runs abort.
                    terminal.button("Desfazer", "abort");
                }
                terminal.send();
            } catch (Exception ex) {
                terminal.clearButtons()
                        .status(message(ex), "warning-sign")
                        .button("Continuar", "start")
                        .send();
            } finally {
                setStatus(IDLE);
            }
        } else {
            // Rejected without touching the library. The response gets situacao "5" and the reason
            // as its native result.
            response.setSituacao("5");
            response.setNativeResult("TEF em transação!");
            terminal.status("TEF está em transação", "warning-sign")
                    .button("Retentar", "transaction")
                    .button("Reiniciar TEF", "reset")
                    .send();
        }
        return response;
    }

    @Override
    public List<Option> getManagerFunctions() {
        // The first call fills a fixed list of code and label pairs. Later calls return the same
        // list object.
        if (managerFunctions == null) {
            managerFunctions = new ArrayList<>();
            managerFunctions.add(new Option("0", "Pagamento genérico"));
            managerFunctions.add(new Option("1", "Cheque"));
            managerFunctions.add(new Option("2", "Débito"));
            managerFunctions.add(new Option("3", "Crédito"));
            managerFunctions.add(new Option("4", "Fininvest"));
            managerFunctions.add(new Option("5", "Cartão Benefício"));
            managerFunctions.add(new Option("6", "Crédito centralizado"));
            managerFunctions.add(new Option("7", "Cartão combustível"));
            managerFunctions.add(new Option("8", "Parcele Mais Redecard"));
            managerFunctions.add(new Option("100", "Cartão de crédito digitado"));
            managerFunctions.add(new Option("110", "Abrir o menu de transações gerenciais"));
            managerFunctions.add(new Option("130", "Consulta de transações pendentes no terminal"));
            managerFunctions.add(new Option("200", "Cancelamento de uma transação específica"));
        }
        return managerFunctions;
    }

    private void debug(String string) {
        Debug.log("sitef", string);
    }

    private String transactionResult(int status) {
        // Codes 0 to -6 have fixed texts. Any other code, positive or negative, reads as denied,
        // for example 5 gives "Transação negada! Código 5".
        switch (status) {
            case 0:
                return "Transação APROVADA!";
            case -1:
                return "TEF não inicializado!";
            case -2:
                return "Transação abortada pelo operador!";
            case -3:
                return "Função inválida!";
            case -4:
                return "Memória insuficiente para o processo!";
            case -5:
                return "Sem comunicação com o servidor SiTef!";
            case -6:
                return "Operação abortada pelo usuário!";
            default:
                return "Transação negada! Código " + status;
        }
    }

    private boolean isIdle() {
        return getStatus() == IDLE;
    }

    @Override
    public Response capture(Terminal terminal, Request request) {
        // Capture is not offered by this client, so every call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private String config(String key) {
        return config().getString(key);
    }

    private String descricaoRetornoConfig(int result) {
        // Codes without a case, such as 4 or 5, fall to the default text that includes the raw
        // code.
        switch (result) {
            case 0:
                return "OK";
            case 1:
                return "Endereço IP inválido ou não resolvido";
            case 2:
                return "Código da loja inválido";
            case 3:
                return "Código de terminal inválido";
            case 6:
                return "Erro na inicialização do Tcp/Ip";
            case 7:
                return "Falta de memória";
            case 8:
                return "Não encontrou a CliSiTef ou ela está com problemas";
            case 9:
                return "Configuração de servidores SiTef foi excedida";
            case 10:
                return "Erro de acesso na pasta CliSiTef (possível falta de permissão para escrita)";
            case 11:
                return "Dados inválidos passados pela automação";
            case 12:
                return "Modo seguro não ativo (possível falta de configuração no servidor SiTef do arquivo .cha).";
            case 13:
                return "Caminho DLL inválido (o caminho completo das bibliotecas está muito grande).";
            default:
                return "Configuração SITEF retornou código " + result + "!";
        }
    }

    private void progress(Terminal terminal, String message, String icon) {
        // The same text is stored as progress and pushed to the terminal.
        setProgress(message);
        terminal.status(message, icon).send();
    }

    private List<Option> getMenuOptions(String menu) {
        List<Option> options = new ArrayList<>();
        // Entries are separated by ";" and an id is separated from its label by ":". For example,
        // "1:A;2:B" gives two options, while "3:a:b" or a text with no colon is skipped.
        for (String line : menu.split("\\;")) {
            String[] parts = line.split(":");
            if (parts.length == 2) {
                options.add(new Option(parts[0], parts[1]));
            }
        }
        return options;
    }

    private DecimalFormat getDecimalFormat() {
        // The German symbols make the comma the decimal separator, and the pattern always shows
        // two decimals. A new instance is built on each call.
        return new DecimalFormat("########0.00", DecimalFormatSymbols.getInstance(Locale.GERMAN));
    }

    private void fillResponseFields(Response response, int status) {
        // Field 105 is parsed with this yyyyMMddHHmmss pattern. If it cannot be parsed, the error
        // is logged and the date stays unset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        response.setNativeResult(String.valueOf(status));
        response.setOk(status == 0);
        // Situacao is "4" on success and "5" on any other status.
        response.setSituacao((status == 0) ? "4" : "5");
        response.setCartao(fieldsReceived.get(2021));
        response.setRespostaAutorizador(fieldsReceived.get(2010));
        response.setNsu(fieldsReceived.get(133));
        response.setNsuCompleto(fieldsReceived.get(134));
        response.setCodigoAutorizacao(fieldsReceived.get(135));
        response.setValidade(fieldsReceived.get(1002));
        response.setName(fieldsReceived.get(1003));
        try {
            String d = fieldsReceived.get(105);
            if (d != null) {
                response.setDate(sdf.parse(d));
            }
        } catch (ParseException ex) {
            Logger.getLogger(ClientSitef.class.getName()).log(Level.SEVERE, null, ex);
        }
        response.setCodigoRedeAutorizadora(fieldsReceived.get(158));
        response.setInstituicao(fieldsReceived.get(156));
        response.setCodigoEstabelecimento(fieldsReceived.get(157));
        response.setComprovanteCliente(fieldsReceived.get(121));
        response.setComprovanteEstabelecimento(fieldsReceived.get(122));
        // The brand is chosen from field 132, with field 156 as the fallback name.
        response.setBandeira(buscarBandeira(fieldsReceived.get(132), fieldsReceived.get(156)));
        response.setParcelas(fieldsReceived.get(505));
        String modalidade = fieldsReceived.get(100);
        if (modalidade != null) {
            // The first two characters of field 100 give the payment group and the rest gives the
            // subgroup. For example, "0200" becomes "CREDITO" and "A VISTA".
            response.setMeioPagamento(meioPagamento(modalidade.substring(0, 2)));
            response.setModoPagamento(modoPagamento(modalidade.substring(2)));
        }
    }

    private String buscarBandeira(String codigo, String nome) {
        // A null code gives an empty string and "00000" gives null. A listed code gives its fixed
        // name. Otherwise the result is the non-empty nome or, failing that, the code itself, so
        // "00099" with nome "X" gives "X".
        if (codigo == null) {
            return "";
        }
        switch (codigo) {
            case "00000":
                return null;
            case "00001":
                return "VISA";
            case "00002":
                return "MASTERCARD";
            case "00003":
                return "DINERS";
            case "00004":
                return "AMERICAN EXPRESS";
            case "00005":
                return "SOLLO";
            case "00006":
                return "SIDECARD (REDECARD)";
            case "00007":
                return "PRIVATE LABEL (REDECARD)";
            case "00008":
                return "REDESHOP";
            case "00009":
                return "PÃO DE AÇUCAR";
            case "00010":
                return "FININVEST";
            case "00011":
                return "JCB";
            case "00012":
                return "HIPERCARD";
            case "00013":
                return "AURA";
            case "00014":
                return "LOSANGO";
            case "00015":
                return "SOROCRED";
            case "10014":
                return "DISCOVERY";
        }
        return nome != null && !nome.isEmpty() ? nome : codigo;
    }

    /**
     * Blocks the CliSiTef callback thread, polling every 250 ms until another thread stores a
     * terminalResponse, with status WAITING for the whole wait. The previous response is cleared
     * first so an old answer cannot end the wait. An abort request ends it as CANCELLED. An interrupt
     * ends the loop early and leaves terminalResponse null.
     */
    private void waitTerminalResponse(String message) {
        terminalResponse = null;
        debug(message);
        setStatus(WAITING);
        while (terminalResponse == null) {
            try {
                // aguarda 0.25 segundo
                Thread.sleep(250L);
            } catch (InterruptedException ignore) {
                break;
            }
            // The abort flag is checked after every sleep, so an abort ends the wait within about
            // 250 ms.
            if (isAbortRequested()) {
                terminalResponse = TerminalResponse.CANCELLED;
            }
        }
        // Goes back to BUSY because the library callback carries on inside the running
        // transaction.
        setStatus(BUSY);
    }

    @Override
    public Integer getPendingTransactionsQuantity() {
        // Returns null before init and 0 if the library throws, so callers can tell an
        // uninitialized client from a failed query.
        if (clisitef == null) {
            return null;
        } else {
            try {
                return clisitef.getQttPendingTransactions();
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    private String meioPagamento(String grupo) {
        // Codes without a case, such as "04", are returned unchanged.
        switch (grupo) {
            case "00":
                return "CHEQUE";
            case "01":
                return "DEBITO";
            case "02":
                return "CREDITO";
            case "03":
                return "VOUCHER";
            case "05":
                return "CARTAO FIDELIDADE";
            case "98":
                return "DINHEIRO";
            case "99":
                return "OUTRO";
        }
        return grupo;
    }

    private String modoPagamento(String subgrupo) {
        // Codes without a case are returned unchanged, as in meioPagamento.
        switch (subgrupo) {
            case "00":
                return "A VISTA";
            case "01":
                return "PRE-DATADO";
            case "02":
                return "PARCELADO ESTABELECIMENTO";
            case "03":
                return "PARCELADO ADMINISTRADORA";
            case "04":
                return "A VISTA COM JUROS";
            case "05":
                return "CREDIARIO";
            case "99":
                return "OUTRO";
        }
        return subgrupo;
    }

    private void receiveField(int fieldId, String value) {
        // The field is stored before the socket check, so fillResponseFields sees it even when no
        // terminal is attached.
        fieldsReceived.put(fieldId, value);
        WebSocket ws = getWebSocket();
        if (ws != null) {
            Terminal terminal = new TerminalWebSocket(ws);
            if (fieldId == 210) {
                // Field 210 starts a new pending list and shows its value as a count.
                pendingTransactions = new ArrayList<>();
                terminal.status(value + " transações pendentes...", "").send();
            } else if (transactionFields.contains(fieldId)) {
                // The first record field that arrives after a record was closed starts a new
                // Transaction and adds it to the list at once.
                if (currentTransaction == null) {
                    currentTransaction = new Transaction();
                    if (pendingTransactions == null) {
                        pendingTransactions = new ArrayList<>();
                    }
                    pendingTransactions.add(currentTransaction);
                }
                if (fieldId == 160) {
                    currentTransaction.setInvoiceNumber(value);
                } else if (fieldId == 161) {
                    currentTransaction.setSequence(value);
                } else if (fieldId == 164) {
                    try {
                        // Field 164 is appended to the stored field 163 and parsed as
                        // yyyyMMddHHmmss, so field 163 must already have arrived. A failed parse
                        // is logged and leaves the date unset.
                        currentTransaction.setInvoiceDate(getDateFormat().parse(
                                fieldsReceived.get(163) + value));
                    } catch (ParseException ex) {
                        Logger.getLogger(ClientSitef.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (fieldId == 1319) {
                    // The value arrives in hundredths, so "12345" becomes 123.45.
                    currentTransaction.setValue(Double.parseDouble(value) / 100.0);
                }
                // Fields 163 and 211 set nothing on the record. They are kept only in
                // fieldsReceived.
                if (fieldId == lastTransactionField) {
                    currentTransaction = null;
                }
            }
        }
    }

    private SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss");
    }

    private List<Option> getPendingTransactionsList() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");
        // This pattern uses the default locale's symbols, unlike the German comma format used for
        // the library.
        DecimalFormat df = new DecimalFormat("######0.00");
        List<Option> options = new ArrayList<>();
        for (Transaction trans : pendingTransactions) {
            // Each option's id is the Transaction's toString, and its label reads "dd/MM HH:mm
            // invoice value".
            options.add(new Option(trans.toString(), sdf.format(trans.getInvoiceDate()) + " " + trans.getInvoiceNumber() + " " + df.format(trans.getValue())));
        }
        return options;
    }

    @Override
    public void commitTransaction(Transaction transaction, Terminal terminal) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
        // The time goes as HHmmss, as the transaction was started with.
        int result = clisitef.finishTransaction(true, transaction.getInvoiceNumber(),
                sdf.format(transaction.getInvoiceDate()),
                sdf2.format(transaction.getInvoiceDate()));
        // The library result is only logged and is not returned to the caller.
        debug("Commit Transaction " + transaction + " = " + result);
    }

    @Override
    public void cancelTransaction(Transaction trans) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The date and time are formatted together, then split into the first 8 characters
        // (yyyyMMdd) and the remaining 6 (HHmmss).
        String dh = sdf.format(trans.getInvoiceDate());
        clisitef.finishTransaction(false, trans.getInvoiceNumber(), dh.substring(0, 8), dh.substring(8));
    }

    @Override
    public List<Transaction> getPendingTransactions() {
        // Adds an automatic answer for command 22 so the any-key prompts during the query run
        // without the operator; it is removed once the query ends. The list is reset before
        // transaction() runs function 130 synchronously. The callbacks fill it through
        // receiveField, and it is returned afterwards.
        List<AutoAnswer> list = new ArrayList<>();
        list.add(new AutoAnswer(22, -1, null, "ok", 0));
        setAutoAnswers(list);
        Terminal terminal = new TerminalWebSocket(getWebSocket());
        Request req = new Request();
        req.setFunctionId("130");
        // A zero-amount request with invoice "0" and the current time, used only to drive function
        // 130.
        req.setValue(0.00);
        req.setCashierOperator("");
        req.setInvoiceNumber("0");
        req.setInvoiceDate(new Date());
        req.setPaymentMode(0);
        req.setPaymentType(0);
        req.setTerminal(terminal);
        pendingTransactions = new ArrayList<>();
        transaction(terminal, req);
        setAutoAnswers(null);
        return pendingTransactions;
    }

    private void setAutoAnswers(List<AutoAnswer> list) {
        autoAnswers = list;
    }

    private TerminalResponse getAutoAnswer(int command, int fieldId, String message) {
        if (autoAnswers == null) {
            return null;
        } else {
            // The list is scanned in order, so the first matching entry wins.
            for (AutoAnswer aa : autoAnswers) {
                if (aa.match(command, fieldId, message)) {
                    return aa.getResponse();
                }
            }
            return null;
        }
    }

    private String message(Exception ex) {
        ex.printStackTrace();
        String out = ex.getMessage();
        // Falls back to toString when the message is null or blank. For example, a
        // NullPointerException with no message gives "java.lang.NullPointerException".
        if (out == null || out.trim().isEmpty()) {
            out = ex.toString();
        }
        return out;
    }
}
