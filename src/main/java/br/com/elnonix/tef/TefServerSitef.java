/*
 * Drives card payments through the CliSiTef library for a web terminal page. It serves the calls
 * the page makes, and it is also the listener that CliSiTef calls back during a transaction. A
 * capture or a manager function runs startTransaction on its own thread, and CliSiTef then calls
 * clisitefEvent for each field and prompt. clisitefEvent either stores the field in fieldsReceived
 * or draws a screen on the terminal and blocks until response or abort supplies terminalResponse.
 * When the transaction returns, the collected fields are mapped into a Response and saved to the
 * ERP, while the volatile status (IDLE, BUSY, WAITING) gates new captures and confirmations.
 */
package br.com.elnonix.tef;

import br.com.softwareexpress.sitef.CliSiTef;
import br.com.softwareexpress.sitef.ICliSiTefListener;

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

import org.json.JSONObject;

/**
 * Instance state is shared between the page's request threads and the transaction thread; status,
 * terminalResponse and the abort flag are where the two sides meet, and capture and confirm read
 * status before starting work.
 */
public class TefServerSitef extends TefServer implements ICliSiTefListener {

    // Fields that describe a pending transaction; the last one closes the current transaction
    private final List<Integer> transactionFields = Arrays.asList(160, 161, 163, 164, 211, 1319);
    private final Integer lastTransactionField = transactionFields.get(transactionFields.size() - 1);
    /**
     * The transaction being filled while its describing fields arrive; receiveField creates it on
     * the first such field and drops it after field 1319, so fields of the next pending
     * transaction start a new one.
     */
    private Transaction currentTransaction;
    /**
     * Filled by receiveField as the function 130 query reports pending transactions; replaced by a
     * new list both in getPendingTransactions and when field 210 arrives.
     */
    private List<Transaction> pendingTransactions;
    
    // AutoAnswers
    private List<AutoAnswer> autoAnswers;

    // INSTANCE
    private CliSiTef clisitef;
    /**
     * Fields reported through command 0 or typed at a command 30 prompt (other than field 500),
     * keyed by field id; replaced by a fresh map by clearFields before each capture or function
     * and on connect.
     */
    private Map<Integer, String> fieldsReceived;
    private PinPadSitef pinpad;
    private Request request;
    private String menuTitle;
    private List<Option> managerFunctions;
    /**
     * Answer from the page that a blocked prompt waits for; written by response and stopWaiting on
     * request threads and polled by waitTerminalResponse on the transaction thread, hence
     * volatile. It is cleared after each prompt is consumed so the next wait does not see an old
     * answer.
     */
    private volatile TerminalResponse terminalResponse;
    /**
     * Set when field 4100 arrives; reconnect then builds a new CliSiTef before the next capture,
     * function or admin screen.
     */
    private boolean needReconnect;
    /**
     * IDLE, BUSY or WAITING; read by isIdle and stopWaiting from threads other than the one that
     * set it.
     */
    private volatile int status = Client.IDLE;
    /**
     * Lets a run of command 23 callbacks send the Cancel button only once; any other command
     * clears it.
     */
    private boolean abortActionSent;
    /**
     * True while executeFunction's thread runs startTransaction; while set, receipt fields 121 and
     * 122 are sent to the ERP printer.
     */
    private boolean genericFunction = false;
    private ErpService erp;


    ////////////////////////////////////////////////////////////////////////////////////////////
    ///// PUBLIC METHODS                                                                   /////
    ///////////

    @Override
    public void init() {
        // Runs first and outside the try, so a missing or malformed store CNPJ stops init with its
        // RuntimeException before anything is reset.
        additionalParameters();
        // Releases any prompt still blocked in waitTerminalResponse from an earlier run, then the
        // flag is cleared so the next transaction is not cancelled at once.
        abort(null);
        setAbortRequested(false);
        setStatus(Client.BUSY);
        debug("init", "Configurando TEF...");
        // Default answer for code that reads terminalResponse before any prompt has set it.
        terminalResponse = TerminalResponse.CANCELLED;

        // setup...
        try {
            // A nonzero configure code is only logged through its description; the pinpad is
            // looked up only after configure returned 0.
            int result = connect();
            if (result != 0) {
                debug("init", descricaoRetornoConfig(result));
            } else {
                try {
                    debug("init", "Localizando pinpad...");
                    if (clisitef.pinpad.isPresent()) {
                        String v = getClass().getPackage().getImplementationVersion();
                        if (v != null) {
                            v = v.replace("Build ", "");
                        }
                        // Two 16-character centered halves are written; the version text comes
                        // from the package manifest and loses its "Build " prefix.
                        clisitef.pinpad.setDisplayMessage(center("ACME TEF", 16) + center("v" + v, 16), true);
                        debug("init", "Pinpad localizado!");
                    } else {
                        debug("init", "Pinpad não localizado!");
                    }
                    debug("sitef", clisitef.getVersion());
                } catch (Exception e) {
                    debug("init", message(e));
                }
            }
        } catch (RuntimeException e) {
            // RuntimeExceptions, including the CNPJ check inside connect, reach the caller; other
            // exceptions are only logged, and finally returns to IDLE either way.
            throw e;
        } catch (Exception e) {
            debug("init", message(e));
        } finally {
            setStatus(Client.IDLE);
        }
    }

    @Override
    public void open(Terminal terminal) {
        debug("open", "");
    }


    @Override
    public void admin(Terminal terminal, ErpService erp) {
        // Reconnects first when a previous transaction asked for it, then shows the function menu
        // whose Executar button comes back through execute as "executeFunction".
        reconnect();
        setTerminal(terminal);
        setErpService(erp);
        terminal
                .status("Modo interativo", "reorder")
                .menu("Transação")
                .options(getManagerFunctions())
                .value("Valor", null)
                .button("Executar", "executeFunction")
                .send();
    }

    /**
     * True from the start of a capture until startTransaction returns; while set, receiveField may
     * save a partial response to the ERP as soon as the key fields arrive.
     */
    private boolean capture;

    /**
     * Response of the running capture, shared between capture's thread and receiveField.
     */
    private Response response;

    @Override
    public void capture(Terminal terminal, Request req, ErpService erp) {
        setTerminal(terminal);

        // Only IDLE may start. Otherwise the refused response is marked situacao 5 and the
        // busy screen is shown, and the running capture keeps its request, response and fields.
        if (isIdle()) {
            // State for the new capture is set before the thread starts, since clisitefEvent reads
            // request, erp and the field map from the transaction thread.
            genericFunction = false;
            capture = true;
            request = req;
            this.erp = erp;
            reconnect();
            clearFields();
            response = new Response();
            response.setRequest(req);
            setAbortRequested(false);
            terminal
                    .clearButtons()
                    .button("Cancelar", "abort")
                    .send();

            // All request values become strings here on the caller thread, so a bad function id, a
            // format failure or the CNPJ check lands in the outer catch and status returns to
            // IDLE. E.g. value 12.5 becomes amount "12,50".
            DecimalFormat df = getDecimalFormat();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
            try {
                int functionId = Integer.parseInt(req.getFunctionId());
                setStatus(Client.BUSY);
                String amount = df.format(req.getValue());
                String invoiceNumber = req.getInvoiceNumber();
                String invoiceDate = sdf.format(req.getInvoiceDate());
                String invoiceTime = stf.format(req.getInvoiceDate());
                String operator = req.getCashierOperator();
                String additionalParameters = additionalParameters();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        terminal.clearButtons().button("Cancelar", "abort").send();
                        try {
                            // Blocks for the whole transaction while CliSiTef calls clisitefEvent
                            // on this same thread for every field and prompt.
                            int result = clisitef.startTransaction(functionId, amount, invoiceNumber, invoiceDate, invoiceTime, operator, additionalParameters);
                            debug("sitef", "transaction result = " + result);
                            // Stores the final code in nativeResult and ok and maps fieldsReceived
                            // again, so a response saved earlier by receiveField is refreshed with
                            // any later fields.
                            fillResponseFields(response, result);
                            // Cleared here so receiveField's early save no longer runs for this
                            // capture.
                            capture = false;
                            if (result == 0) {
                                response.setSituacao("4"); // APROVADA = 4
                                if (req.isAutoFinish()) {
                                    // With autoFinish the approved transaction is confirmed at
                                    // once and marked 6 only if finishing returns 0; otherwise it
                                    // stays 4 and waits for confirm.
                                    int finishResult = clisitef.finishTransaction(true);
                                    if (finishResult == 0) {
                                        response.setSituacao("6"); // CONFIRMADA = 6
                                    }
                                }
                                // Only payment functions are saved; e.g. function 110 shows its
                                // result without touching the ERP.
                                if (needSendToErp(response)) {
                                    try {
                                        erp.save(response);
                                        debug("sitef", "Response sent to ERP");
                                    } catch (ErpServiceException exe) {
                                        // If the ERP refuses the save, the approved transaction is
                                        // finished with false so it is not confirmed, and the
                                        // thread returns early; the finally still puts the status
                                        // back to IDLE.
                                        clisitef.finishTransaction(false);
                                        terminal
                                                .clear()
                                                .status("Erro ao atualizar ERP: " + exe.getMessage())
                                                .button("Continuar", "continue")
                                                .send();
                                        return;
                                    }
                                }
                            }
                            // E.g. code -2 shows "Operação cancelada pelo operador!" with the
                            // warning icon, while 0 shows the approval text with a check.
                            String icon = result == 0 ? "check" : "warning-sign";
                            // IDLE before the result goes out, so that the page may confirm or
                            // capture as soon as it sees it.
                            setStatus(Client.IDLE);
                            terminal
                                    .clear()
                                    .status(captureResult(result), icon)
                                    .button("Continuar", "continue")
                                    .send();
                        } catch (Exception ex) {
                            // Exceptions from CliSiTef or from mapping the response show their
                            // message, with a button that restarts the page flow.
                            terminal
                                    .clearButtons()
                                    .status(message(ex), "warning-sign")
                                    .button("Continuar", "start")
                                    .send();
                        } finally {
                            // BUSY (WAITING during prompts) until the transaction ends
                            setStatus(Client.IDLE);
                        }
                    }
                };
                new Thread(r).start();
            } catch (Exception ex) {
                // Reached when the function id is not numeric or a request value cannot be
                // formatted, before any thread starts.
                terminal
                        .clearButtons()
                        .status(message(ex), "warning-sign")
                        .button("Continuar", "start")
                        .send();
                setStatus(Client.IDLE);
            }
        } else {
            Response response = new Response();
            response.setRequest(req);
            response.setOk(false);
            response.setSituacao("5"); // PROCESSANDO = 5
            response.setNativeResult("TEF em transação!");
            showInTransaction(terminal);
        }


    }

    @Override
    public void confirm(Terminal terminal, Transaction transaction, ErpService erp) {
        setTerminal(terminal);
        // Only an idle TEF is set BUSY here and IDLE again; a busy one keeps its status.
        boolean idle = isIdle();
        try {
            if (idle) {
                setStatus(Client.BUSY);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
                // Finishing uses the invoice date and time (HHmmss), as starting does.
                int result = clisitef.finishTransaction(true, transaction.getInvoiceNumber(), sdf.format(transaction.getInvoiceDate()), sdf2.format(transaction.getInvoiceDate()));
                try {
                    // The ERP gets "6" when finishing returned 0 and "9" otherwise; an ERP failure
                    // is shown and logged, but finishTransaction has already run.
                    erp.update(transaction, result == 0 ? "6" : "9");
                } catch (ErpServiceException ex) {
                    terminal.clear()
                            .status("Não foi possível atualizar informações no ERP: " + ex.getMessage())
                            .send();
                    Logger.getLogger(TefServerSitef.class.getName()).log(Level.SEVERE, null, ex);
                }
                debug("confirm", "Confirm Transaction " + transaction + " = " + result);
            } else {
                // A busy TEF shows the in-transaction screen instead and leaves the given
                // transaction untouched.
                showInTransaction(terminal);
            }
        } finally {
            if (idle) {
                setStatus(Client.IDLE);
            }
        }
    }

    @Override
    public void cancel(Terminal terminal, ErpService erp) {
        setTerminal(terminal);
        // setTerminal comes first because receiveField builds Transactions only when a terminal is
        // set; the function 130 query then runs synchronously, so the whole list is known before
        // each one is finished without confirmation.
        for (Transaction transaction : getPendingTransactions()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
            clisitef.finishTransaction(false, transaction.getInvoiceNumber(), sdf.format(transaction.getInvoiceDate()), sdf2.format(transaction.getInvoiceDate()));
        }
        terminal.clearButtons().button("Continuar", "continue").send();
    }

    @Override
    public void cancel(Terminal terminal, Transaction transaction, ErpService erp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
        // Finishes one transaction without confirmation, by its invoice number and invoice date
        // and time; it neither checks nor changes status.
        clisitef.finishTransaction(false, transaction.getInvoiceNumber(), sdf.format(transaction.getInvoiceDate()), sdf2.format(transaction.getInvoiceDate()));
    }

    @Override
    public void response(Terminal terminal, TerminalResponse response) {
        setTerminal(terminal);
        // Wakes the prompt blocked in waitTerminalResponse, which polls this field.
        terminalResponse = response;
    }

    @Override
    public void reset(Terminal terminal) {
        setTerminal(terminal);
        // Reset runs the full init, so it also releases a blocked prompt and configures a new
        // CliSiTef.
        init();
    }

    /**
     * ICliSiTefListener callback, run on the thread that called startTransaction. Prompts block in
     * waitTerminalResponse until another call sets terminalResponse. The code returns -1 when the
     * operator cancels and 1 when the answer has type 1 (the go-back path), and 0 otherwise.
     */
    public int clisitefEvent(int command, int fieldId, int minLength, int maxLength, byte[] input, StringBuffer output) {
        // The input bytes are decoded with the platform default charset.
        String message = new String(input);
        debug("sitef", "Cmd: " + command + "; TipoCampo: " + fieldId + "; min: " + minLength + "; max: " + maxLength + "; input: [" + message + "]");
        TerminalResponse response;
        // Any command other than 23 ends a run of 23 callbacks, so the next run sends its Cancel
        // button again.
        if (command != 23) {
            abortActionSent = false;
        }
        switch (command) {
            case 0:
                receiveField(fieldId, message);
                break;
            case 1:
            case 2:
            case 3:
                // Commands 1 to 3 show the message as the status line and remove the page's
                // buttons.
                status(message, terminal);
                break;
            case 4:
                // The title is kept until the menu itself arrives as command 21.
                menuTitle = message;
                break;
            case 11:
            case 12:
            case 13:
                // Commands 11 to 13 blank the status line the same way.
                status("", terminal);
                break;
            case 14:
                menuTitle = "";
                break;
            case 20:
                // CAMPO DE CONFIRMACAO
                response = readTerminalConfirmation(message);
                if (response.isCancel()) {
                    return -1;
                }
                // The answer text goes back to CliSiTef through output; clearing terminalResponse
                // keeps it from answering the next prompt.
                output.append(response.getText());
                terminalResponse = null;
                break;
            case 22:
                // When an auto answer matches, the reply goes out without showing anything on the
                // terminal.
                response = getAutoAnswer(command, fieldId, message);
                if (response == null) {
                    response = readTerminalAnykey(message);
                }
                if (response.isCancel()) {
                    return -1;
                }
                output.append(response.getText());
                terminalResponse = null;
                break;
            case 21:
                // CAMPO DE MENU
                response = readMenuOption(menuTitle, message);
                // Any nonzero type, such as go-back (1), is returned to CliSiTef as is and nothing
                // is written to output.
                if (response.getType() != 0) {
                    return response.getType();
                }
                output.append(response.getText());
                menuTitle = null;
                break;
            case 34:
                response = readTerminalValue(message);
                if (response.isCancel()) {
                    return -1;
                }
                String text = response.getText();
                String value;
                // An empty entry goes out as "0,00". Other entries pass through the German format:
                // "12.5" becomes "12,5", parses to 12.5 and is sent as "12,50".
                if (text.isEmpty()) {
                    value = "0,00";
                } else {
                    DecimalFormat df = getDecimalFormat();
                    try {
                        value = df.format(df.parse(text.replace(".", ",")));
                    } catch (ParseException ex) {
                        // Text the German format cannot parse, such as "abc", is sent as "?".
                        value = "?";
                    }
                }
                // The go-back check reads terminalResponse itself after the value has been
                // formatted; on go-back the formatted value is not sent.
                if (terminalResponse.getType() == 1) {
                    return 1;
                }
                output.append(value);
                terminalResponse = null;
                break;
            case 30:
                // field 500 asks for the supervisor password
                if (fieldId == 500) {
                    response = readTerminalSupervisor(message);
                } else {
                    response = readTerminalText(message, minLength, maxLength);
                }
                if (response.isCancel()) {
                    return -1;
                }
                // The supervisor password is not kept among the fields saved to the ERP.
                if (fieldId != 500) {
                    // Typed text is stored before the go-back check, so a go-back still leaves it
                    // in the field map.
                    fieldsReceived.put(fieldId, response.getText());
                }

                if (terminalResponse.getType() == 1) {
                    return 1;
                }
                output.append(response.getText());
                terminalResponse = null;
                break;
            case 23:
                // CliSiTef sends command 23 repeatedly while it works; an abort requested through
                // abort is consumed once here and cancels with -1.
                if (isAbortRequested()) {
                    setAbortRequested(false);
                    return -1;
                }
                // A go-back answer that came in while no prompt was waiting is turned into a
                // go-back here and then cleared.
                if (terminalResponse != null && terminalResponse.getType() == 1) {
                    terminalResponse = null;
                    debug("sitef", "GO BACK (from abort request)");
                    return 1;
                }
                if (!abortActionSent) {
                    terminal.clearButtons().button("Cancelar", "abort").send();
                }
                abortActionSent = true;
                break;
            default:
                break;
        }
        // Every command not returned early above answers 0, which lets CliSiTef go on.
        return 0;
    }

    /**
     * Maps a configure return code to a message for the log; codes not listed are reported with
     * their number.
     */
    private String descricaoRetornoConfig(int result) {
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

    private void receiveField(int fieldId, String value) {
        // Each field is stored first, whatever else happens, so fillResponseFields sees it.
        fieldsReceived.put(fieldId, value);
        // Pending-transaction tracking happens only when a terminal is set; cancel sets one before
        // querying.
        if (terminal != null) {
            if (fieldId == 210) {
                // Field 210 starts a new list, replacing any transactions gathered so far; the
                // value "1" selects the singular message.
                pendingTransactions = new ArrayList<>();
                String msg = "1".equals(value) ? " transação pendente!" : " transação pendentes...";
                terminal.status(value + msg, "").send();
            } else if (fieldId == 4100) {
                needReconnect = true;
            } else if (transactionFields.contains(fieldId)) {
                // The first describing field after a close creates the next Transaction and adds
                // it to the list at once, so later fields fill an object that is already listed.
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
                        // Field 164 is appended to the stored field 163 to form one yyyyMMddHHmmss
                        // string, so 163 must arrive first; an eight-digit 163 and a six-digit 164
                        // give the 14 characters. If parsing fails, the error is only logged and
                        // the date stays unset.
                        currentTransaction.setInvoiceDate(getDateFormat().parse(fieldsReceived.get(163) + value));
                    } catch (ParseException ex) {
                        Logger.getLogger(ClientSitef.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (fieldId == 1319) {
                    // Field 1319 holds cents; e.g. "12345" becomes 123.45.
                    currentTransaction.setValue(Double.parseDouble(value) / 100);
                }

                // 1319 is the last listed field, so after it the next describing field starts a
                // new transaction.
                if (fieldId == lastTransactionField) {
                    currentTransaction = null;
                }
            }
        }

        // Receipt fields go to the ERP printer only during manager functions; captures keep them
        // in the response instead.
        if (erp != null && genericFunction
                && (fieldId == 121
                || fieldId == 122)) {
            erp.printText(value);
        }
        // Once fields 121, 122, 133 and 135 are all present, the arrival of any of them fills the
        // response with the fields so far and saves it as approved before startTransaction
        // returns; ERP errors here are ignored. Each later arrival of one of these four saves
        // again.
        if (capture && hasAllImportantFields(fieldId)) {
            fillResponseFields(response, null);
            response.setSituacao("4"); // APROVADA = 4
            try {
                erp.save(response);
            } catch (ErpServiceException e) {
            }
        }
    }

    /**
     * Shows a status line and removes the buttons; does nothing without a terminal.
     */
    public void status(String status, Terminal terminal) {
        if (terminal != null) {
            terminal.status(status, "").clearButtons().send();
        }
    }

    private TerminalResponse readMenuOption(String title, String menu) {
        if (terminal != null) {
            terminal
                    .status("Selecionar opção", "keyboard")
                    .menu(title)
                    .options(getMenuOptions(menu))
                    .clearButtons()
                    .button("Continuar", "sendMenuToServer")
                    .button("Cancelar", "sendCancelToServer")
                    .button("Voltar", "sendGoBackToServer")
                    .send();
            // Blocks the CliSiTef thread until the page or an abort sets terminalResponse; without
            // a terminal the current terminalResponse is returned as it is.
            waitTerminalResponse("waiting menu option...");
        }
        return terminalResponse;
    }

    /**
     * Same blocking pattern as readMenuOption, for an amount entry; the caller reformats the
     * returned text.
     */
    private TerminalResponse readTerminalValue(String message) {
        if (terminal != null) {
            terminal
                    .value(message, null)
                    .clearButtons()
                    .button("Continuar", "sendValueToServer")
                    .button("Cancelar", "sendCancelToServer")
                    .button("Voltar", "sendGoBackToServer")
                    .send();
            waitTerminalResponse("waiting text field...");
            debug("sitef", "received terminal response " + terminalResponse);
        }
        return terminalResponse;
    }

    /**
     * The pattern always writes two decimals and a comma separator with no grouping, e.g. 1234.5
     * becomes "1234,50" and 0.0 becomes "0,00". A new instance is made on each call because
     * DecimalFormat is not thread-safe and the capture and request threads both use it.
     */
    private DecimalFormat getDecimalFormat() {
        return new DecimalFormat("########0.00", DecimalFormatSymbols.getInstance(Locale.GERMAN));
    }

    /**
     * Format of the 14-character date and time built from fields 163 and 164.
     */
    private SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss");
    }

    /**
     * Text prompt bounded by the minimum and maximum lengths CliSiTef passed; the answer is
     * returned as typed.
     */
    private TerminalResponse readTerminalText(String message, Integer minLength, Integer maxLength) {
        terminal.text(message, "", minLength, maxLength)
                .clearButtons()
                .button("Continuar", "sendTextToServer")
                .button("Cancelar", "sendCancelToServer")
                .button("Voltar", "sendGoBackToServer")
                .send();
        waitTerminalResponse("waiting text field...");
        debug("sitef", "received terminal response " + terminalResponse);
        return terminalResponse;
    }

    /**
     * Password prompt for field 500; its Continuar action is verifySupervisor rather than a plain
     * send.
     */
    private TerminalResponse readTerminalSupervisor(String message) {
        terminal.password(message)
                .clearButtons()
                .button("Continuar", "verifySupervisor")
                .button("Cancelar", "sendCancelToServer")
                .button("Voltar", "sendGoBackToServer")
                .send();
        waitTerminalResponse("waiting password field...");
        debug("sitef", "received terminal response " + terminalResponse);
        return terminalResponse;
    }

    /**
     * Yes/No prompt for command 20; the returned text is whatever the page sent with its answer.
     */
    private TerminalResponse readTerminalConfirmation(String message) {
        terminal.status(message, "legal")
                .clearButtons()
                .button("Sim", "sendYesToServer")
                .button("Não", "sendNoToServer")
                .button("Voltar", "sendGoBackToServer")
                .send();
        waitTerminalResponse("waiting text field...");
        debug("sitef", "received terminal response " + terminalResponse);
        return terminalResponse;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    ///// AutoAnswers                                                                      /////
    ///////////
    
    private void setAutoAnswers(List<AutoAnswer> list){
        // Setting a list turns auto answers on and null turns them off.
        autoAnswers = list;
    }
    
    /**
     * The first match in list order wins, as decided by AutoAnswer.match; null means no match, and
     * the caller then prompts the terminal.
     */
    private TerminalResponse getAutoAnswer(int command, int fieldId, String message){
        if (autoAnswers == null){
            return null;
        }
        for (AutoAnswer aa: autoAnswers){
            if (aa.match(command, fieldId, message)){
                return aa.getResponse();
            }
        }
        return null;
    }
    
    /**
     * Shows the message with a single Continuar button and waits, for command 22 prompts that no
     * auto answer covered.
     */
    private TerminalResponse readTerminalAnykey(String message) {
        if (terminal != null) {
            terminal
                    .status(message, "")
                    .clearButtons()
                    .button("Continuar", "sendYesToServer")
                    .send();
            waitTerminalResponse("waiting text field...");
            debug("sitef", "received terminal response " + terminalResponse);
        }
        return terminalResponse;
    }

    private List<Option> getMenuOptions(String menu) {
        List<Option> options = new ArrayList<>();
        // Menu text is "key:label" entries joined by ";"; e.g. "1:Debito;2:Credito;" gives two
        // options, and an entry with no colon or more than one colon is left out.
        for (String line : menu.split("\\;")) {
            String[] parts = line.split(":");
            if (parts.length == 2) {
                options.add(new Option(parts[0], parts[1]));
            }
        }
        return options;
    }

    private void waitTerminalResponse(String message) {
        // An answer set before this point is discarded, so only answers given while this prompt
        // waits count.
        terminalResponse = null;
        debug("sitef", message);
        // The earlier status, normally BUSY, is restored when the wait ends, so callers keep their
        // own status.
        int currentStatus = status;
        setStatus(Client.WAITING);
        long millis = 250;
        int debug = 0;
        int timeout = 0;
        try {
            while (terminalResponse == null) {
                Thread.sleep(millis);
                debug += millis;
                timeout += millis;
                // Polls every 250 ms; after 3 * 60 * 1000 = 180000 ms (three minutes) without an
                // answer, or once abort is requested, the prompt resolves as CANCELLED.
                if (timeout > 3 * 60 * 1000 || isAbortRequested()) {
                    terminalResponse = TerminalResponse.CANCELLED;
                }
                // A "Still waiting..." line is logged about every 20 seconds of waiting.
                if (debug > 20000) {
                    debug("", "Still waiting...");
                    debug = 0;
                }
            }
        } catch (InterruptedException e) {
        } finally {
            setStatus(currentStatus);
        }
        debug("sitef", terminalResponse.toString());
    }

    private void setStatus(int status) {
        // Every status change is logged by name.
        debug("STATUS", statusString(status));
        this.status = status;
    }

    @Override
    public void execute(Terminal terminal, JSONObject json) {
        // Only "executeFunction" is acted on and other commands are ignored; getString throws when
        // "command" is absent.
        String cmd = json.getString("command");
        switch (cmd) {
            case "executeFunction":
                executeFunction(terminal, json);
                break;
            default: // ignore
                break;
        }
    }

    /**
     * Built once on first use and cached; keys are numeric function ids in text form next to their
     * labels.
     */
    public List<Option> getManagerFunctions() {
        if (managerFunctions == null) {
            managerFunctions = new ArrayList<Option>();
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

    private void executeFunction(Terminal terminal, JSONObject json) {
        // This path neither checks nor sets status; only capture and confirm do.
        reconnect();
        clearFields();
        setTerminal(terminal);
        DecimalFormat df = getDecimalFormat();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
        int functionId = json.getInt("function-id");
        // Missing JSON values fall back to the defaults given here; an invoiceDate that does not
        // match yyyy-MM-dd HH:mm:ss makes both date and time null.
        Date date = parseDate(json.optString("invoiceDate", "2019-10-01 10:11:12"));
        String invoiceDate;
        String invoiceTime;
        if (date != null) {
            invoiceDate = sdf.format(date);
            invoiceTime = stf.format(date);
        } else {
            invoiceDate = null;
            invoiceTime = null;
        }
        // E.g. an absent value gives amount "0,00".
        String amount = df.format(json.optDouble("value", 0.00));
        String invoiceNumber = json.optString("invoiceNumber", "123456");
        String operator = json.optString("operator", "user");
        String additionalParameters = null;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                terminal.button("Cancelar", "abort").send();
                try {
                    // Set inside the thread so receipts reported during this transaction go to the
                    // ERP printer; the finally clears it even when startTransaction throws.
                    genericFunction = true;
                    int result = clisitef.startTransaction(functionId, amount, invoiceNumber, invoiceDate, invoiceTime, operator, additionalParameters);
                    // Shows the text for the return code and clears the menu; Continuar restarts
                    // the page flow.
                    terminal.clear()
                            .status(transactionResult(result))
                            .menu(null)
                            .button("Continuar", "start")
                            .send();
                } catch (Exception e) {
                    terminal.clearButtons()
                            .status(message(e), "warning-sign")
                            .button("Continuar", "start")
                            .send();
                } finally {
                    genericFunction = false;
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Returns null for null, empty or unparseable text; e.g. a date without its time part fails
     * and yields null.
     */
    private Date parseDate(String iso) {
        if (iso != null && !iso.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return sdf.parse(iso);
            } catch (ParseException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only success reads differently from transactionResult, which reports a generic completion
     * text for 0.
     */
    private String captureResult(int status) {
        if (status == 0) {
            return "Transação APROVADA!";
        }
        return transactionResult(status);
    }

    /**
     * Maps a startTransaction return code to an operator message; codes not listed read "Transação
     * negada! Código" followed by the number.
     */
    private String transactionResult(int status) {
        switch (status) {
            case 0:
                return "Operação concluída com sucesso!!";
            case -1:
                return "TEF não inicializado!";
            case -2:
                return "Operação cancelada pelo operador!";
            case -3:
                return "Função inválida!";
            case -4:
                return "Memória insuficiente para o processo!";
            case -5:
                return "Sem comunicação com o servidor SiTef!";
            case -6:
                return "Operação cancelada pelo usuário!";
            case -12:
                return "Processo anterior em execução!";
            case -13:
                return "Documento fiscal não encontrado nos registros da CliSiTef!";
            case -15:
                return "Operação cancelada pela automação comercial!";
            case -40:
                return "Transação negada pelo servidor SiTef!";
            case -43:
                return "Problema na execução de alguma das rotinas do pinpad!";
            default:
                return "Transação negada! Código " + status;
        }
    }

    /**
     * True only for IDLE; BUSY and WAITING both count as busy.
     */
    private boolean isIdle() {
        return status == Client.IDLE;
    }

    /**
     * A null status (from receiveField) leaves nativeResult and ok as they are and only maps
     * fields; missing fields give null values except where a fallback is noted below.
     */
    private void fillResponseFields(Response response, Integer status) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        if (status != null) {
            response.setNativeResult(String.valueOf(status));
            response.setOk(status == 0);
        }
        response.setCartao(fieldsReceived.get(2021));
        response.setRespostaAutorizador(fieldsReceived.get(2010));
        response.setCodigoRedeAutorizadora(fieldsReceived.get(131));
        String nsu = fieldsReceived.get(133);
        // The NSU falls back from field 133 to field 952, then to "0".
        if (nsu == null) {
            nsu = fieldsReceived.get(952);
            if (nsu == null) {
                nsu = "0";
            }
        }
        response.setCodigoAutorizacao(nsu);
        response.setNsu(nsu);
        response.setNsuCompleto(fieldsReceived.get(134));
        // This overwrites the authorization code set above: field 135 when present, otherwise the
        // NSU. E.g. with only 952 = "777", the NSU and authorization code are both "777".
        String codAut = fieldsReceived.get(135);
        if (codAut == null) {
            codAut = nsu;
        }
        response.setCodigoAutorizacao(codAut);
        response.setValidade(fieldsReceived.get(1002));
        response.setName(fieldsReceived.get(1003));
        try {
            String d = fieldsReceived.get(105);
            if (d != null) {
                // Field 105 is parsed as yyyyMMddHHmmss; a failure is only logged and the date
                // stays unset.
                response.setDate(sdf.parse(d));
            }
        } catch (ParseException ex) {
            Logger.getLogger(ClientSitef.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Field 158 replaces the value taken from 131 when it is present.
        response.setCodigoRedeAutorizadora(fieldsReceived.getOrDefault(158, fieldsReceived.get(131)));
        response.setInstituicao(fieldsReceived.get(156));
        response.setCodigoEstabelecimento(fieldsReceived.get(157));
        response.setComprovanteCliente(fieldsReceived.get(121));
        response.setComprovanteEstabelecimento(fieldsReceived.get(122));
        // The brand comes from the code in field 132, with field 156 as the fallback name.
        response.setBandeira(buscarBandeira(fieldsReceived.get(132), fieldsReceived.get(156)));
        response.setParcelas(fieldsReceived.get(505));
        String modalidade = fieldsReceived.get(100);
        if (modalidade != null) {
            // Field 100 splits into a two-character group and the rest; e.g. "0200" gives CREDITO
            // and A VISTA.
            response.setMeioPagamento(meioPagamento(modalidade.substring(0, 2)));
            response.setModoPagamento(modoPagamento(modalidade.substring(2)));
        }
        StringBuilder out = new StringBuilder();
        // Dumps every field as id=value lines, in HashMap iteration order rather than sorted.
        for (Integer fieldNumber : fieldsReceived.keySet()) {
            out.append(fieldNumber).append("=").append(fieldsReceived.get(fieldNumber)).append("\n");
        }
        response.setMensagemCompleta(out.toString());
    }

    /**
     * A null code gives an empty string and "00000" gives null; an unknown code gives the name
     * when it is not empty, else the code itself.
     */
    private String buscarBandeira(String codigo, String nome) {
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
                return "PÃO DE AÇÚCAR";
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
            default:
                return (nome != null && !nome.isEmpty()) ? nome : codigo;
        }
    }

    /**
     * Unknown group codes pass through unchanged.
     */
    private String meioPagamento(String grupo) {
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
            default:
                return grupo;
        }
    }

    /**
     * Unknown subgroup codes pass through unchanged.
     */
    private String modoPagamento(String subgrupo) {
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
            default:
                return subgrupo;
        }
    }

    private int connect() {
        // Passing this registers clisitefEvent as the callback of the new instance; the field map
        // is cleared with it.
        clisitef = new CliSiTef(this);
        clearFields();
        // Returns the configure code, which descricaoRetornoConfig describes with 0 as OK;
        // additionalParameters may throw before configure runs.
        return clisitef.configure(getProperty("server-ip"), getProperty("store-id"), getProperty("terminal-id"), additionalParameters());
    }

    private void reconnect() {
        // Clears the abort flag even when no reconnect is needed, so an abort from a finished run
        // does not cancel the next one.
        setAbortRequested(false);
        if (needReconnect) {
            connect();
        }
    }

    private String getAdditionalParametersString() {
        return "1=" + getProperty("cnpj-estabelecimento") + ";2=<SOFTWARE_HOUSE_CNPJ>";
    }

    /**
     * Runs function 130 on the caller thread with a zero amount, invoice "0" and the current date;
     * receiveField fills pendingTransactions from the reported fields. The returned list may be
     * the one started when field 210 arrived, and auto answers are switched off again even when
     * startTransaction throws.
     */
    public List<Transaction> getPendingTransactions() {
        // While the function 130 query runs, command 22 prompts get the answer "ok" without
        // waiting on the terminal; the list is cleared when the query ends.
        List<AutoAnswer> list = new ArrayList<>();
        list.add(new AutoAnswer(22, -1, null, "ok", 0));
        setAutoAnswers(list);
        currentTransaction = null;
        pendingTransactions = new ArrayList<Transaction>();
        DecimalFormat df = getDecimalFormat();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
        int functionId = 130;
        Date date = new Date();
        String invoiceDate = sdf.format(date);
        String invoiceTime = stf.format(date);
        String amount = df.format(0.0);
        String invoiceNumber = "0";
        String operator = "user";
        String additionalParameters = null;
        try {
            clisitef.startTransaction(functionId, amount, invoiceNumber, invoiceDate, invoiceTime, operator, additionalParameters);
        } catch (Exception ex) {
            Logger.getLogger(TefServerSitef.class.getName()).log(Level.SEVERE, null, ex);
        }
        setAutoAnswers(null);
        return pendingTransactions;
    }
    
    private static final List<String> erpTransactions = Arrays.asList("0");
    
    /**
     * The function id is parsed as an int and ids up to 100 qualify, with "0" also named in
     * erpTransactions; e.g. "3" is sent and "130" is not.
     */
    private boolean needSendToErp(Response response) {
        String function = response.getRequest().getFunctionId();
        int i = Integer.parseInt(function);
        return i <= 100 // pagamentos e transacoes com cartao digitado
                || erpTransactions.contains(function);
    }

    /**
     * Offers closing the notice, or buttons whose actions are abort and reset.
     */
    private void showInTransaction(Terminal terminal) {
        setTerminal(terminal);
        terminal.status("Processo anterior em execução!", "warning-sign")
                .button("OK", "closePane")
                .button("Cancelar", "abort")
                .button("Reiniciar TEF", "reset")
                .send();
    }

    /**
     * Name used only in status logs; unknown values show their number.
     */
    private String statusString(int status) {
        switch (status) {
            case Client.UNSET:
                return "UNSET";
            case Client.IDLE:
                return "IDLE";
            case Client.BUSY:
                return "BUSY";
            case Client.WAITING:
                return "WAITING";
            default:
                return "Código " + status;
        }
    }

    @Override
    public void abort(Terminal terminal) {
        setTerminal(terminal);
        // The flag is seen by command 23 callbacks and by waitTerminalResponse; stopWaiting then
        // releases a prompt that is already waiting.
        setAbortRequested(true);
        stopWaiting();
    }

    private void stopWaiting() {
        // Keeps writing a cancel answer (type -1) every 300 ms until the waiting prompt restores
        // its earlier status, which covers the answer reset at the start of waitTerminalResponse;
        // returns at once when no prompt is waiting.
        while (this.status == Client.WAITING) {
            terminalResponse = new TerminalResponse(null, -1);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ///// PRIVATE STUFF                                                                    /////
    ///////////
    private void clearFields() {
        // Starts an empty map, so fields from an earlier transaction are no longer seen by
        // fillResponseFields or hasAllImportantFields.
        fieldsReceived = new HashMap<Integer, String>();
    }

    private String additionalParameters() {
        // Dots, slash and hyphen are stripped, and the result must be exactly 14 characters and
        // not all zeros, otherwise a RuntimeException stops the caller; a formatted 18-character
        // value with two dots, one slash and one hyphen reduces to 14.
        String storeCnpj = getProperty("cnpj-estabelecimento")
                .replace(".", "")
                .replace("/", "")
                .replace("-", "");
        if (storeCnpj.equals("00000000000000") || storeCnpj.length() != 14) {
            throw new RuntimeException("CNPJ do estabelecimento não foi configurado!\n"
                    + "Edite o arquivo tef.properties e informe o parâmetro cnpj-estabelecimento!");
        } else {
            String softwareHouseCnpj = "<SOFTWARE_HOUSE_CNPJ>";
            return "1=" + storeCnpj + ";2=" + softwareHouseCnpj;
        }
    }

    private void setErpService(ErpService erp) {
        this.erp = erp;
    }
    
    /**
     * Fields whose joint presence lets receiveField save a capture before it finishes.
     */
    private static final List<Integer> IMPORTANT_FIELDS = Arrays.asList(121, 122, 133, 135);
    
    /**
     * True only when the field just received is one of the four and all four are present, so other
     * fields never trigger the save.
     */
    private boolean hasAllImportantFields(int fieldId){
        if (IMPORTANT_FIELDS.contains(fieldId)){
            for (int i : IMPORTANT_FIELDS) {
                if (!fieldsReceived.containsKey(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * 37 spaces, enough padding for center widths up to 37.
     */
    private static String SPACES = "                                     ";
    /**
     * Text longer than max is cut; otherwise the spare room is split with the odd space on the
     * right, e.g. "v1.10" (5 characters) in 16 gets 5 spaces left and 6 right.
     */
    private String center(String text, int max) {
        int len = text.length();

        if (len > max) {
            return text.substring(0, max);
        }

        int left = (max - len) / 2;
        int right = max - len - left;
        return SPACES.substring(0, left) + text + SPACES.substring(0, right);
    }

    @Override
    public void sendProperties(Terminal terminal) {
        // Sends all configured properties to the page as one JSON object tagged with command
        // setProperties.
        JSONObject j = new JSONObject(getProperties());
        j.put("command", "setProperties");
        terminal.send(j);
    }
    
}
