/*
 * Holds a converted session string so that ConvertingMap rebuilds the object only when it is read.
 */
package com.opensymphony.messagework.jms.util;

class UnconvertedValue {
    private String stringValue;

    UnconvertedValue(String stringValue) {
        this.stringValue = stringValue;
    }

    String getStringValue() {
        return stringValue;
    }
}
