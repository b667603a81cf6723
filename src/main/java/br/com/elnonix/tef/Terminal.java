/*
 * Holds the state of one terminal screen (title, status line with icon, menu with options, a text
 * field with length bounds, a numeric value, a password prompt and buttons) and lets callers build
 * it with chained calls that each return this. Subclasses decide how send and close deliver that
 * state, and the public getters are what a bean-based conversion such as new JSONObject(this)
 * reads. State carries over between sends until clear, clearButtons or a specific setter
 * overwrites it.
 */
package br.com.elnonix.tef;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class Terminal {

    private String title;

    private String status;

    private String statusIcon;

    private String menuLabel;

    private List<Option> menuOptions;

    private String textLabel;

    private String text;

    private int textMinLength;

    private int textMaxLength;

    private String valueLabel;

    private Double value;

    private List<Button> buttons;

    private String passwordLabel;

    public int getTextMinLength() {
        return textMinLength;
    }

    public int getTextMaxLength() {
        return textMaxLength;
    }

    public String getPasswordLabel() {
        return passwordLabel;
    }

    public abstract void send();

    /**
     * Creates the list on first use and appends to it. Buttons pile up across calls until
     * clearButtons or clear sets the list back to null, so a new screen that adds buttons without
     * clearing also shows the earlier ones.
     */
    public Terminal button(String label, String function) {
        if (buttons == null) {
            buttons = new ArrayList<>();
        }
        buttons.add(new Button(label, function));
        return this;
    }

    /**
     * Sets all four text-field properties together. Min and max are stored as given, with no check
     * that min is at most max.
     */
    public Terminal text(String label, String value, int minLength, int maxLength) {
        setTextLabel(label);
        setText(value);
        setTextMinLength(minLength);
        setTextMaxLength(maxLength);
        return this;
    }

    /**
     * Delegates with both length bounds zero, the same values clear() stores.
     */
    public Terminal text(String label, String value) {
        return text(label, value, 0, 0);
    }

    /**
     * Only way to set the password label from outside, since its setter is private.
     */
    public Terminal password(String label) {
        setPasswordLabel(label);
        return this;
    }

    public Terminal value(String label, Double value) {
        setValueLabel(label);
        setValue(value);
        return this;
    }

    public Terminal title(String title) {
        setTitle(title);
        return this;
    }

    public Terminal status(String status, String icon) {
        setStatus(status);
        setStatusIcon(icon);
        return this;
    }

    /**
     * Resets the icon to an empty string, so an icon from an earlier status(status, icon) does not
     * linger.
     */
    public Terminal status(String status) {
        setStatus(status);
        setStatusIcon("");
        return this;
    }

    /**
     * Drops any existing options, so option() calls must come after menu() to belong to the new
     * menu.
     */
    public Terminal menu(String label) {
        setMenuLabel(label);
        setMenuOptions(null);
        return this;
    }

    /**
     * Creates the option list on first use and appends to it; a repeated value or label is added
     * again.
     */
    public Terminal option(String value, String label) {
        if (menuOptions == null) {
            menuOptions = new ArrayList<>();
        }
        menuOptions.add(new Option(value, label));
        return this;
    }

    /**
     * Stores the caller's list reference itself, so a later option() call appends to that same
     * list; passing null empties the menu.
     */
    public Terminal options(List<Option> options) {
        this.menuOptions = options;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(String statusIcon) {
        this.statusIcon = statusIcon;
    }

    public String getMenuLabel() {
        return menuLabel;
    }

    public void setMenuLabel(String menuLabel) {
        this.menuLabel = menuLabel;
    }

    public List<Option> getMenuOptions() {
        return menuOptions;
    }

    public void setMenuOptions(List<Option> menuOptions) {
        this.menuOptions = menuOptions;
    }

    public String getTextLabel() {
        return textLabel;
    }

    public void setTextLabel(String textLabel) {
        this.textLabel = textLabel;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValueLabel() {
        return valueLabel;
    }

    public void setValueLabel(String valueLabel) {
        this.valueLabel = valueLabel;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    /**
     * Returns this so a new set of buttons can be chained right after.
     */
    public Terminal clearButtons() {
        this.buttons = null;
        return this;
    }

    private void setPasswordLabel(String label) {
        this.passwordLabel = label;
    }

    private void setTextMinLength(int textMinLength) {
        this.textMinLength = textMinLength;
    }

    private void setTextMaxLength(int textMaxLength) {
        this.textMaxLength = textMaxLength;
    }

    /**
     * Resets the input parts of the screen but leaves title, status, status icon and value
     * untouched. Text and its label become empty strings rather than null.
     */
    public Terminal clear() {
        buttons = null;
        menuLabel = null;
        menuOptions = null;
        text = "";
        textLabel = "";
        textMaxLength = 0;
        textMinLength = 0;
        valueLabel = null;
        passwordLabel = null;
        return this;
    }

    public abstract void close();

    public abstract void send(JSONObject json);

}
