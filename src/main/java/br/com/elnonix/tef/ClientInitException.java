/*
 * Signals that a TEF client failed to initialise. It carries a numeric reason code and a
 * Portuguese user-facing text looked up from a static table. The exception message joins that text
 * with the Setup's string form, so callers can show which configuration failed.
 */
package br.com.elnonix.tef;

import java.util.HashMap;
import java.util.Map;

public class ClientInitException extends Exception {
    public static int INVALID_SERVER_IP = 1;
    public static int INVALID_STORE_ID = 2;
    public static int INVALID_TERMINAL_ID = 3;
    public static int CONNECTION_ERROR = 4;
    public static int OUT_OF_MEMORY = 5;
    public static int LIBRARY_ERROR = 6;
    public static int INVALID_DATA = 7;
    public static int SECURITY_ERROR = 8;

    public static int SPECIFIC_TEF_MANUFACTURER_ERROR = 99;

    /**
     * Filled once in the static block and read only by the constructor.
     */
    private static Map<Integer,String> messages = new HashMap<>();

    static {
        messages.put(INVALID_SERVER_IP, "O IP do servidor TEF é inválido!");
        messages.put(INVALID_STORE_ID, "A identificação da loja do servidor TEF é inválida!");
        messages.put(INVALID_TERMINAL_ID, "A identificação do terminal do servidor TEF é inválida!");
        messages.put(CONNECTION_ERROR, "Nao foi possível se conectar ao servidor TEF!");
        messages.put(OUT_OF_MEMORY, "Não existe memória suficiente para inicializar o TEF!");
        messages.put(LIBRARY_ERROR, "Ocorreu um erro não esperado com as bibliotecas de dependência do TEF!");
        messages.put(INVALID_DATA, "Dados inválidos na inicialização do TEF!");
        messages.put(SECURITY_ERROR, "Modo seguro não ativo duranta a inicialização do TEF!");
        messages.put(SPECIFIC_TEF_MANUFACTURER_ERROR, "Ocorreu um erro com o Cliente TEF!");
    }

    public ClientInitException(int code, Setup setup, Throwable cause) {
        // For example, code 4 yields the connection-error text followed by a space and
        // setup.toString(). A code missing from the table gives a message starting with "null". A
        // null setup throws NullPointerException here.
        super(messages.get(code)+" "+setup.toString(), cause);
    }

}
