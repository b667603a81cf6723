/*
 * Carries a reply from the terminal: a text plus an integer type, where -1 marks a cancel and
 * toString reports type 1 as going back.
 */
package br.com.elnonix.tef;

import org.json.JSONObject;

public class TerminalResponse {
    
    /**
     * Shared instance with null text and type -1, so isCancel() is true for it.
     */
    public static TerminalResponse CANCELLED = new TerminalResponse(null, -1);
    
    private final int type;
    private final String text;
    
    public TerminalResponse(String text) {
        this.type = 0;
        this.text = text;
    }

    public TerminalResponse(String text, int type) {
        this.text = text;
        this.type = type;
    }
    
    /**
     * Missing keys give an empty text and type 0 through the optString and optInt defaults.
     */
    public TerminalResponse(JSONObject json) {
        this.text = json.optString("text");
        this.type = json.optInt("type", 0);
    }

    public int getType() {
        return type;
    }

    public boolean isCancel() {
        return getType() == -1;
    }
    
    public String getText() {
        return text;
    }
    
    @Override
    public String toString() {
        if (isCancel()) {
            return "Terminal response: CANCELLED"; 
        } else if (getType() == 1) {
            return "Terminal response: GO BACK";
        } else {
            return "Terminal response: \"" + getText() + "\"";
        }
    }
    
}
