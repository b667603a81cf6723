package br.com.elnonix.tef;

/**
 * Botão do terminal; function é o comando que a página executa ao clicar.
 */
public class Button {

    private final String label;
    private final String function;

    public Button(String label, String function) {
        this.label = label;
        this.function = function;
    }

    public String getLabel() {
        return label;
    }

    public String getFunction() {
        return function;
    }
}
