/*
 * Pairs display text with a type that decides the click action. Both fields are final and set once
 * in the constructor.
 */
package com.solmetra.psomobile;

public class NotificationItem {

    public enum NotificationType { NT_EXPEDITE, NT_NEWADDRESS, NT_MESSAGE, NT_OPEN_ATTEMPTS };

    NotificationItem(String text, NotificationType type) {
        this.text = text;
        this.type = type;
    }

    final NotificationType type;
    final String text;
}
