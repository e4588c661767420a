package com.opensymphony.messagework.jms.messagefactory;

import com.opensymphony.messagework.jms.util.MessageUtil;

import java.util.Iterator;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.MessageCreator;

/**
 * Creates the <code>MapMessage</code> that runs an XWork action through the
 * {@link com.opensymphony.messagework.jms.dispatcher.MessageDispatcher}: the map holds the action's
 * parameters and the message properties hold the action name and namespace.
 */
public class MapMessageFactory implements MessageCreator {
    private String actionName;
    private String namespace;
    private Map messageValue;
    private Destination replyTo;

    /**
     * Sets the name of the action to run.
     * @param actionName The action name.
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * Sets the namespace of the action to run. Without one, the action runs in the default namespace.
     * @param namespace The action namespace.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Sets the action's parameters, each of which becomes an entry of the MapMessage.
     * @param messageValue The map of parameters.
     */
    public void setMessageValue(Map messageValue) {
        this.messageValue = messageValue;
    }

    /**
     * Sets the destination that the message names as its JMSReplyTo.
     * @param replyTo The destination for the reply.
     */
    public void setReplyTo(Destination replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * Builds the MapMessage.
     * @param session The JMS session to create the message with.
     * @return The message to send.
     * @throws JMSException In the case of some JMS error.
     */
    public Message createMessage(Session session) throws JMSException {
        MapMessage message = session.createMapMessage();
        if (messageValue != null) {
            Iterator iterator = messageValue.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                message.setObject(entry.getKey().toString(), entry.getValue());
            }
        }
        MessageUtil.setActionName(message, actionName);
        if (namespace != null) {
            MessageUtil.setNamespace(message, namespace);
        }
        if (replyTo != null) {
            message.setJMSReplyTo(replyTo);
        }
        return message;
    }
}
