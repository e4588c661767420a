/*
 * Acts as the action that the dispatcher runs in the example application and tests. Each run logs
 * its context, then adds that context to a static queue that waiting tests poll. When the
 * dispatched JMS message names a reply-to, the action sends its result code there through the
 * injected JmsTemplate.
 */
package com.opensymphony.messagework.jms.example;

import com.opensymphony.messagework.jms.JmsTemplateAware;
import com.opensymphony.messagework.jms.MessageActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * The example application's action: prints what it got and, when its message names a JMSReplyTo,
 * replies to it with its result code.
 */
public class PrintAction implements Action, JmsTemplateAware {
    /** The ActionContext of each run, for whoever waits for the action. */
    public static final BlockingQueue RECEIVED = new LinkedBlockingQueue();

    /**
     * Must be set before execute handles a message that has a JMSReplyTo.
     */
    private JmsTemplate jmsTemplate;

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public String execute() throws Exception {
        ActionContext context = ActionContext.getContext();
        System.out.println("Action '" + context.getActionInvocation().getProxy().getNamespace() + "/" + context.getName()
                + "' got parameters " + context.getParameters() + ", session " + context.getSession()
                + ", locale " + context.getLocale());
        // The context is queued before the reply is sent, so a test can read it even if sending
        // the reply fails.
        RECEIVED.add(context);
        Message message = MessageActionContext.getMessage();
        if (message.getJMSReplyTo() != null) {
            // The reply is a TextMessage whose text is NONE, the same code that execute returns.
            jmsTemplate.send(message.getJMSReplyTo(), new MessageCreator() {
                public Message createMessage(Session session) throws JMSException {
                    return session.createTextMessage(NONE);
                }
            });
        }
        return NONE;
    }
}
