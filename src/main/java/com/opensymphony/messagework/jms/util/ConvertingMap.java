package com.opensymphony.messagework.jms.util;

import java.util.HashMap;

/**
 * A Map specialised for message session transfer which will perform conversion on string values for string
 * representations of objects when they are retrieved from the map.
 */
class ConvertingMap extends HashMap {
    public Object get(Object key) {
        Object value = super.get(key);
        if (value instanceof UnconvertedValue) {
            return MessageUtil.rebuildConvertedObject(((UnconvertedValue) value).getStringValue());
        }

        return value;
    }
}
