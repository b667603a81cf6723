/*
 * STAND-IN for the CliSiTef library's listener interface (payment library, not served by any
 * registry). Written from this project's callers; not the real library.
 */
package br.com.softwareexpress.sitef;

public interface ICliSiTefListener {

    /**
     * Called by CliSiTef for each step of a transaction: a field received (0), a message (3), a
     * menu (21), a question (20), a text or value to collect (30, 34), "still working" (23)...
     * fieldId is -1 for a command that carries no field. The answer goes into output; anything but
     * 0 ends the transaction.
     */
    int clisitefEvent(int command, int fieldId, int minLength, int maxLength, byte[] input, StringBuffer output);
}
