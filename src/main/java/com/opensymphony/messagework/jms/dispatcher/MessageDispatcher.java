package com.opensymphony.messagework.jms.dispatcher;

import com.opensymphony.messagework.jms.MessageActionContext;
import com.opensymphony.messagework.jms.util.MessageUtil;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionProxy;
import com.opensymphony.xwork.ActionProxyFactory;
import com.opensymphony.xwork.XworkException;
import com.opensymphony.xwork.interceptor.component.ComponentConfiguration;
import com.opensymphony.xwork.interceptor.component.ComponentInterceptor;
import com.opensymphony.xwork.interceptor.component.ComponentManager;
import com.opensymphony.xwork.interceptor.component.DefaultComponentManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * This MessageListener is the main part of the MessageWork framework.  It receives messages
 * and executes the mapped XWork Action, creating the approriate context(s) for the
 * XWork Action.  It also interprets certain message properties (namespace and actionName) and passes them
 * on to the XWork Action infrastructure.
 */
public class MessageDispatcher implements MessageListener {
    /**
    * Message Property Name that holds the namespace to execute the XWork Action in.  This
    * namespace must coorespond to the defined namespace within the xwork.xml.
    */
    public static final String PROPERTY_NAMESPACE = "messagework_namespace";

    /**
    * This property name is the name of the message property that holds the
    * name of the action to execute when the MDB receives a message. This action
    * must exist in the namespace specified by the PROPERTY_NAMESPACE property.
    */
    public static final String PROPERTY_ACTION_NAME = "messagework_action";

    /**
    * Message Property Name that holds the Locale to execute the XWork Action in.
    */
    public static final String PROPERTY_LOCALE = "messagework_locale";

    private static Log LOG = LogFactory.getLog(MessageDispatcher.class);

    /**
     * Built during class initialization. If components.xml is missing or cannot be parsed, a
     * RuntimeException is thrown here and the class fails to load.
     */
    private static Map applicationMap = buildApplicationMap();

    /**
     * This field has no initializer, so buildApplicationMap's assignment survives. An initializer
     * here would run after applicationMap's and overwrite the loaded configuration.
     */
    protected static ComponentConfiguration componentConfiguration;

    protected static Map buildApplicationMap() {
        Map map = new HashMap();

        // The configuration must be loaded first, because initializeScopeContext reads it.
        componentConfiguration = loadConfiguration();
        initializeScopeContext(map, null, "application");

        // One application map is shared by every message and thread, so it is wrapped as a
        // synchronized map.
        return Collections.synchronizedMap(map);
    }

    /**
     * Puts a new manager into context, configured for scopeName, that falls back to the parent
     * scope's manager when there is one.
     */
    private static void initializeScopeContext(Map context, Map fallbackScope, String scopeName) {
        ComponentManager componentManager = buildComponentManager(fallbackScope);
        componentConfiguration.configure(componentManager, scopeName);

        context.put(ComponentInterceptor.COMPONENT_MANAGER, componentManager);
    }

    private static ComponentManager buildComponentManager(Map fallbackScope) {
        ComponentManager componentManager = new DefaultComponentManager();

        // The fallback is linked only if the parent map already holds a manager. The application
        // scope passes null and has none.
        if ((fallbackScope != null) && fallbackScope.containsKey(ComponentInterceptor.COMPONENT_MANAGER)) {
            ComponentManager fallback = (ComponentManager) fallbackScope.get(ComponentInterceptor.COMPONENT_MANAGER);
            componentManager.setFallback(fallback);
        }

        return componentManager;
    }

    private static ComponentConfiguration loadConfiguration() {
        ComponentConfiguration config = new ComponentConfiguration();
        // The file is looked up through the thread's context class loader, not this class's
        // loader.
        InputStream configXml = Thread.currentThread().getContextClassLoader().getResourceAsStream("components.xml");

        if (configXml == null) {
            String message = "Unable to find the file components.xml in the classpath.";
            LOG.error(message);
            throw new RuntimeException(message);
        }

        try {
            config.loadFromXml(configXml);
        } catch (IOException ioe) {
            LOG.error(ioe);
            throw new RuntimeException("Unable to load component configuration");
        } catch (SAXException sae) {
            LOG.error(sae);
            throw new RuntimeException("Unable to load component configuration");
        }

        return config;
    }

    /**
     * This is the main message handler.  It will build the action context for the XWork action and then
     * run the XWork action with the appropriate namespace and action name.
     */
    public void onMessage(Message message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Processing Messsage " + message);
        }

        // Anything other than a MapMessage fails here with ClassCastException before any context
        // is built.
        MapMessage mapMessage = (MapMessage) message;
        Map extraContext;
        try {
            extraContext = buildExtraContext(mapMessage);
        } catch (JMSException e) {
            throw new XworkException("Caught JMSException while setting up the context map.", e);
        }
        // Both values come from the copied message properties. They are null when the message
        // lacks those properties.
        String namespace = (String) extraContext.get(PROPERTY_NAMESPACE);
        String actionName = (String) extraContext.get(PROPERTY_ACTION_NAME);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Executing Action for '" + namespace + actionName + "'");
        }
        ActionProxy proxy = null;
        try {
            proxy = ActionProxyFactory.getFactory().createActionProxy(namespace, actionName, extraContext);
            proxy.execute();
        } catch (XworkException e) {
            LOG.error("Could not find action", e);
            throw e;
        } catch (Exception e) {
            LOG.error("Could not execute action", e);
            throw new XworkException(e);
        }
    }

    /**
     * Builds up the context for the XWork Action to run in. This creates a map just like the actionContext
     * for the web request.  The context will have the message properties (including the namespace and
     * actionName), the Map of parameters (which are the MapMessage), the session context, the application
     * context, the locale, the Message object itself and the ComponentManager.
     */
    protected Map buildExtraContext(Message message) throws JMSException {
        // The message properties are copied first, so the fixed keys put below override any
        // property with the same name.
        Map messageProperties = buildMessageProperties(message);
        HashMap extraContext = new HashMap(messageProperties);
        // getSession must run before the request manager is built, because it puts the session
        // manager that the request manager falls back to.
        Map session = getSession(message);
        Map params = buildParams(message);

        extraContext.put(ActionContext.PARAMETERS, params);
        extraContext.put(ActionContext.SESSION, session);
        extraContext.put(ActionContext.APPLICATION, applicationMap);

        extraContext.put(ActionContext.LOCALE, getLocale(message));

        ComponentManager componentManager = buildComponentManager(session);
        extraContext.put(ComponentInterceptor.COMPONENT_MANAGER, componentManager);

        // also expose the request-scoped ComponentManager through the parameters
        params.put("DefaultComponentManager", componentManager);
        extraContext.put(MessageActionContext.MESSAGE, message);

        // This stores a newly configured request-scoped manager under the same key, replacing the
        // one put above. The parameters entry keeps the earlier manager.
        initializeScopeContext(extraContext, session, "request");

        return extraContext;
    }

    /**
     * This method pulls out the message properties from the Message into a Map for the use within
     * the XWork Action.
     * @param message The message from the JMS Source.
     * @return The Map of all message properties to make available to the action.
     * @throws javax.jms.JMSException If there is a problem retrieving the message properties.
     */
    private Map buildMessageProperties(Message message) throws JMSException {
        Map properties = new HashMap();
        Enumeration propertiesEnum = message.getPropertyNames();
        while (propertiesEnum.hasMoreElements()) {
            String propertyName = (String) propertiesEnum.nextElement();
            // session properties are prefixed with "SESSION_" and are left out
            if (!propertyName.startsWith(MessageUtil.SESSION_PROPERTY_PREFIX))
                properties.put(propertyName, message.getObjectProperty(propertyName));
        }
        return properties;
    }

    /**
     * This method looks for a property on the message that gives the locale to use for
     * this message, defaulting to the default locale for the server if one is not found.
     * This method can be overridden if the locale should be retrieved in some other way.
     */
    protected Locale getLocale(Message message) throws JMSException {
        // No locale on the message falls back to the server's default locale.
        Locale locale = MessageUtil.getLocale(message);
        if (locale == null) {
            return Locale.getDefault();
        } else {
            return locale;
        }
    }

    /**
     * The session is looked up in the message using
     * MessageUtil.getSession().
     *
     * The session Map will be initialized with a component manager that contains the session-scoped
     * components.
     */
    protected Map getSession(Message message) throws JMSException {
        Map session = MessageUtil.getSession(message);

        // This runs for every message and puts a newly configured session manager, backed by the
        // application manager, into the returned map each time.
        initializeScopeContext(session, applicationMap, "session");

        return session;
    }

    /**
     * This method builds up the Parameters to use for the XWork Action from the Message's
     * MapMessage implementation. It iterates through the map message and adds all name value
     * pairs to the Parameters Map for the action.
     * @param message The JMS Message from the MDB.
     * @return The Map of all Parameters to add to the Action.
     * @throws JMSException If there is a problem retrieving the Parameters from the message.
     */
    protected Map buildParams(Message message) throws JMSException {
        // Non-MapMessage input throws ClassCastException.
        MapMessage mapMessage = (MapMessage) message;

        Map params = new HashMap();
        Enumeration keys = mapMessage.getMapNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Values are kept as the objects getObject returns and are not converted to strings.
            params.put(key, mapMessage.getObject(key));
        }
        return params;
    }
}
