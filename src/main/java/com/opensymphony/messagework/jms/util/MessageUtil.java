package com.opensymphony.messagework.jms.util;

import com.opensymphony.util.TextUtils;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.interceptor.component.ComponentInterceptor;
import com.opensymphony.xwork.util.XWorkConverter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for JMS message extraction and re-creation.
 */
public class MessageUtil {

    public static final String SESSION_PROPERTY_PREFIX = "SESSION_";

    /** JMS message property name used to store a list of message session property names which have been converted. */
    public static final String CONVERTED_SESSION_PROPERTIES = "CONVERTED_SESSION_PROPS";

    public static final Log LOG = LogFactory.getLog(MessageUtil.class);

    private static final String STRING_CLASS_DELIMETER = "||:||";

    private static final XWorkConverter CONVERTER = XWorkConverter.getInstance();

    private MessageUtil() {
    }

    /**
     * Sets the <code>Locale</code> into the Message.
     * Stores it in a String property named "messagework_locale" in the Message.
     *
     * @param message The Message to store this locale in.
     * @param locale The locale to store.
     * @throws JMSException In the case of some JMS error.
     */
    public static void setLocale(Message message, Locale locale) throws JMSException {
        message.setStringProperty("messagework_locale", locale.toString());
    }

    /**
     * Stores the provide action name in the specified JMS Message.
     *
     * @param message    The Message to store this action name in.
     * @param actionName The action name to store.
     * @throws JMSException In the case of some JMS error.
     */
    public static void setActionName(Message message, String actionName) throws JMSException {
        message.setStringProperty("messagework_action", actionName);
    }

    /**
     * Gets the namespace stored in the specified JMS Message.
     *
     * @param message The Message to get the namespace from.
     * @return The action namespace.
     * @throws JMSException In the case of some JMS error.
     */
    public static String getNamespace(Message message) throws JMSException {
        return message.getStringProperty("messagework_namespace");
    }

    /**
     * Stores the provide action namespace in the specified JMS Message.
     *
     * @param message   The Message to store this action namespace in.
     * @param namespace The namespace to store.
     * @throws JMSException In the case of some JMS error.
     */
    public static void setNamespace(Message message, String namespace) throws JMSException {
        message.setStringProperty("messagework_namespace", namespace);
    }

    /**
     * Reads and returns the session values which were last stored in the Message.  Values are stored under a modified
     * key which will be the same key as those stored in the actual session, except for that they have been prefixed
     * with the value of SESSION_PROPERTY_PREFIX.  The prefix will be stripped off of each name prior to being returned
     * from this method, so the key names in the returned map will match those in the session at the time it was stored
     * in the Message.
     */
    public static Map getSession(Message message) throws JMSException {
        String convertedProps = message.getStringProperty(CONVERTED_SESSION_PROPERTIES);
        Set convertedPropNames = convertedProps == null ? Collections.EMPTY_SET : buildConvertedPropertyNames(convertedProps);

        Map map = new ConvertingMap();
        Enumeration propertyNames = message.getPropertyNames();
        while (propertyNames.hasMoreElements()) {
            String propertyName = (String) propertyNames.nextElement();
            if (propertyName.startsWith(SESSION_PROPERTY_PREFIX)) {
                String sessionKey = propertyName.substring(SESSION_PROPERTY_PREFIX.length());
                Object value;
                if (convertedPropNames.contains(propertyName)) {
                    String convertedString = message.getStringProperty(propertyName);
                    value = new UnconvertedValue(convertedString);
                } else {
                    value = message.getObjectProperty(propertyName);
                }

                map.put(sessionKey, value);
            }
        }

        return map;
    }

    static Object rebuildConvertedObject(String convertedString) {
        // extract the string value and the class name
        int delimIndex = convertedString.indexOf(STRING_CLASS_DELIMETER);

        if (delimIndex < 0) {
            LOG.warn("Got a converted session object string without a class name: " + convertedString);
            return convertedString;
        }
        else if (delimIndex == 0) {
            return null;
        }

        String stringValue = convertedString.substring(0, delimIndex);

        int classStartIndex = delimIndex + STRING_CLASS_DELIMETER.length();

        if (classStartIndex >= convertedString.length()) {
            LOG.warn("Got a converted session object string with an empty class name: " + convertedString);
            return stringValue;
        }

        String className = convertedString.substring(classStartIndex);
        Class clazz;
        try {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            LOG.error("Got a converted session object with a class name which could not be found: " + convertedString, e);
            return null;
        }

        // now get the type converter to convert the string value into an object
        try {
            Map context = ActionContext.getContext().getContextMap();
            return CONVERTER.convertValue(context, null, null, null, stringValue, clazz);
        }
        catch (Exception e) {
            LOG.error("Caught an exception while converting session string value '" + stringValue +
                    "' to class " + className, e);
            return null;
        }
    }

    static Set buildConvertedPropertyNames(String convertedProps) {
        Set names = new HashSet();
        StringTokenizer splitter = new StringTokenizer(convertedProps, ",");
        while (splitter.hasMoreTokens()) {
            String propertyName = splitter.nextToken();
            if (propertyName != null && propertyName.length() > 0) {
                names.add(propertyName);
            }
        }

        return names;
    }

    /**
     * Stores the specified session information in the specified JMS Message.
     * This essentially gets a snapshot of the current session and stores it
     * into the Message using SESSION_ + each key as the Message property name and
     * the session object as the value. Values which are not numbers, characters,
     * booleans or strings are stored as converted strings.
     *
     * @param message    The Message to store the session in.
     * @param sessionMap The map of session data to store.
     * @throws JMSException In the case of some JMS error.
     */
    public static void setSession(Message message, Map sessionMap) throws JMSException {
        if (sessionMap == null) {
            return;
        }

        StringBuffer convertedProps = new StringBuffer();
        Iterator iterator = sessionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            // Skip ComponentManager, which is a property that should never be serialized with messages
            Object key = entry.getKey();
            if (!key.equals(ComponentInterceptor.COMPONENT_MANAGER)) {
                Object value = entry.getValue();
                String sessionKey = SESSION_PROPERTY_PREFIX + key.toString();

                if (value instanceof Number || value instanceof Character || value instanceof Boolean || value instanceof String) {
                    message.setObjectProperty(sessionKey, value);
                }
                else {
                    String stringRepresentation = buildSessionStringRepresentation(value);
                    message.setObjectProperty(sessionKey, stringRepresentation);
                    convertedProps.append(sessionKey).append(",");
                }
            }
        }

        if (convertedProps.length() > 0) {
            message.setStringProperty(CONVERTED_SESSION_PROPERTIES, convertedProps.toString());
        }
    }

    static String buildSessionStringRepresentation(Object value) {
        // A null value is the delimiter alone, which rebuildConvertedObject reads back as null.
        if (value == null) {
            return STRING_CLASS_DELIMETER;
        }
        Map context = ActionContext.getContext().getContextMap();
        String stringVersion = (String) CONVERTER.convertValue(context, null, null, null, value, String.class);

        return stringVersion + STRING_CLASS_DELIMETER + value.getClass().getName();
    }

    /**
     * Returns the <code>Locale</code>which is stored within the supplied message. The locale is stored as a string and
     * then parsed into <code>new Locale(language, country, variant)</code>
     *
     * @param message The Message to get the Locale from.
     * @return The parsed locale, or null if none was found.
     * @throws JMSException In the case of some JMS error.
     */
    public static Locale getLocale(Message message) throws JMSException {
        Locale locale = null;
        String localeStr = message.getStringProperty("messagework_locale");

        if (TextUtils.stringSet(localeStr)) {
            locale = localeFromString(localeStr);
        }

        return locale;
    }

    private static Locale localeFromString(String localeStr) {
        if ((localeStr == null) || (localeStr.trim().length() == 0) || localeStr.equals("_"))
            return Locale.getDefault();

        //assume full syntax: xx_xx_xx
        int index = localeStr.indexOf('_');

        if (index < 0) {
            //only lang
            return new Locale(localeStr);
        }

        String language = localeStr.substring(0, index);

        if (index == localeStr.length())
            return new Locale(language);

        //now get country and variant
        localeStr = localeStr.substring(index + 1);
        index = localeStr.indexOf('_');

        if (index < 0) {
            return new Locale(language, localeStr);
        }

        String country = localeStr.substring(0, index);

        if (index == localeStr.length())
            return new Locale(language, country);

        localeStr = localeStr.substring(index + 1);

        return new Locale(language, country, localeStr);
    }
}
