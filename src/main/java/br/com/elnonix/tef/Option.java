/*
 * Holds one menu entry as an immutable pair: the value a choice returns and the label shown for
 * it.
 */
package br.com.elnonix.tef;

/**
 * Opção de um menu do terminal.
 */
public class Option {

    private final String value;
    private final String label;

    public Option(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
