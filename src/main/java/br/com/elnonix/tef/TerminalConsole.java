/*
 * Prints the terminal state to standard output as JSON indented four spaces. send() and close()
 * print the same bean snapshot, and send(json) prints the given object as is.
 */
package br.com.elnonix.tef;

import org.json.JSONObject;

public class TerminalConsole extends Terminal  {

    @Override
    public void send() {
        JSONObject json = new JSONObject(this);
        json.remove("webSocket");
        String message = json.toString(4);
        System.out.println(message);
    }
    
    @Override
    public void close() {
        JSONObject json = new JSONObject(this);
        json.remove("webSocket");
        String message = json.toString(4);
        System.out.println(message);
    }
    
    @Override
    public void send(JSONObject json) {
        String message = json.toString(4);
        System.out.println(message);
    }

}
