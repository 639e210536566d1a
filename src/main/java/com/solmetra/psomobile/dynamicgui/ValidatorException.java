/*
 * Checked exception carrying a validation message and the form field it concerns.
 */
package com.solmetra.psomobile.dynamicgui;

public class ValidatorException extends Exception {

    private final FormField field;

    public ValidatorException(String message, FormField field) {
        super(message);
        this.field = field;
    }

    public FormField getField() {
        return field;
    }
}
