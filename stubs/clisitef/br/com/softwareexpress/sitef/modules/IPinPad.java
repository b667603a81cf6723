/*
 * STAND-IN for the CliSiTef library's pin pad interface (a device, not served by any registry).
 * Written from this project's callers; not the real library.
 */
package br.com.softwareexpress.sitef.modules;

public interface IPinPad {

    boolean isPresent();

    int setDisplayMessage(String message, boolean persistent);

    int getInformation(StringBuffer information);

    int readYesNo(String message);

    int readDigit(String message);
}
