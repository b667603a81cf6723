/*
 * Holds one canned terminal reply, keyed by a command, an optional field id and an optional
 * message text. A null field id or message acts as a wildcard in match, and getResponse returns
 * the reply built in the constructor.
 */
package br.com.elnonix.tef;

public class AutoAnswer {
    private final int command;
    private final String message;
    private final Integer fieldId;
    private final TerminalResponse response;

    public AutoAnswer(int command, Integer fieldId, String message, String answer, int type) {
        this.command = command;
        this.fieldId = fieldId;
        this.message = message;
        this.response = new TerminalResponse(answer, type);
    }

    public int getCommand() {
        return command;
    }

    public String getMessage() {
        return message;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    /**
     * For example, an entry built with command 5, a null field id and the message "X" gives true
     * for match(5, 9, "X") and false for match(5, 9, "Y").
     */
    public boolean match(int command, int fieldId, String message) {
        return this.command == command
                &&
                (this.fieldId == null || fieldId == this.fieldId)
                &&
                (this.message == null || this.message.equals(message));
    }

    public TerminalResponse getResponse() {
        return response;
    }
}
