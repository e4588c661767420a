package com.opensymphony.messagework.jms;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.util.XWorkConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Helper Class accepts the parameters on the request, transforms them into a
 * map and sends it to the MDB to be used by the another action class.
 */
public class SendMessageAction implements Action {
    private final static Log LOG = LogFactory.getLog(SendMessageAction.class);
    private XWorkConverter converter = XWorkConverter.getInstance();
    private ActionMessageSender actionMessageSender;
    private String namespace;
    private String actionName;
    private boolean waitForResponse = false;
    /**
     * -1 means wait for the reply with no timeout.
     */
    private int timeout = -1;

    /**
     * Tells the SendMessageAction whether to wait for the return message or not.
     * @param waitForResponse True for waiting for the return message from the
     * MDB or not.
     */
    public void setWaitForResponse(boolean waitForResponse) {
        this.waitForResponse = waitForResponse;
    }

    /**
     * Sets the JMS Message Sender
     * @param actionMessageSender The ActionMessageSender
     */
    public void setActionMessageSender(ActionMessageSender actionMessageSender) {
        this.actionMessageSender = actionMessageSender;
    }

    /**
     * Sets the namespace that the MDB uses.
     * @param namespace The namespace that the message driven bean should use.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Sets the action name that the MDB uses.
     * @param actionName The action name to execute on the message driven bean.
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * Sets the timeout value for when it listens for a return message
     * with the results of the MDB execution.
     * @param timeout The timeout value to wait for the message driven bean to return.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Executes the Send Message Action.
     */
    public String execute() throws Exception {
        LOG.debug("Sending a message to " + namespace + "/" + actionName);
        Map requestParams = ActionContext.getContext().getParameters();
        Map params = buildSingleValuedMap(requestParams);

        // The namespace is stored on the shared sender, so it stays for later sends from other
        // callers. A null namespace sends none.
        actionMessageSender.setNamespace(namespace);
        TextMessage message = null;
        try {
            if (waitForResponse) {
                LOG.debug("Sending Message and waiting for a response for " + timeout + "ms (-1 means no timeout).");
                // The reply must be a TextMessage. If the wait times out, the reply is null,
                // getText throws, and the catch below returns ERROR.
                message = (TextMessage) actionMessageSender.sendActionMessageAndGetResponse(actionName, params, timeout);
                // The reply's text becomes this action's result code.
                return message.getText();
            } else {
                LOG.debug("Sending Message and not waiting for a response.");
                actionMessageSender.sendActionMessage(actionName, params);
                return Action.SUCCESS;
            }
        } catch (Exception e) {
            LOG.error("Caught an error while sending message.", e);
            return Action.ERROR;
        }
    }

    /**
     * Converts all multi-valued parameters to singular ones.
     * @param requestParams The parameters to convert
     * @return The Map of parameters that only have a single value.
     */
    Map buildSingleValuedMap(Map requestParams) {
        // Each value is turned into one String by the XWork converter. Entries that convert to
        // null are dropped, so the map only ever holds non-null String values.
        Map params = new HashMap();
        Map context = ActionContext.getContext().getContextMap();
        Iterator iterator = requestParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // try to convert the value
            String val = (String) converter.convertValue(context, null, null, null, entry.getValue(), String.class);
            if (val != null) {
                params.put(entry.getKey(), val);
            }
        }
        return params;
    }

    public String doDefault() {
        return "input";
    }

}
