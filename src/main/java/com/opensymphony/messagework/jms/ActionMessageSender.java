package com.opensymphony.messagework.jms;

import com.opensymphony.messagework.jms.messagefactory.MapMessageFactory;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.SessionCallback;
import org.springframework.jms.support.JmsUtils;

/**
 * Generic JMS Service that sends messages to be processed by the
 * {@link com.opensymphony.messagework.jms.dispatcher.MessageDispatcherMDB}.
 */
public class ActionMessageSender implements JmsTemplateAware
{
  private JmsTemplate jmsTemplate;
  private Destination destination;
  /**
   * The reply-to that sendActionMessage's messages name. Each send builds its message with a factory
   * of its own, so concurrent sends don't share one.
   */
  private Destination replyTo;
  private String namespace;

  public ActionMessageSender(JmsTemplate jmsTemplate, Destination destination)
  {
    this.jmsTemplate = jmsTemplate;
    this.destination = destination;
  }

  public void setJmsTemplate(JmsTemplate jmsTemplate)
  {
    this.jmsTemplate = jmsTemplate;
  }

  public JmsTemplate getJmsTemplate()
  {
    return jmsTemplate;
  }

  public void setDestination(Destination destination)
  {
    this.destination = destination;
  }

  public void setReplyTo(Destination replyTo)
  {
    this.replyTo = replyTo;
  }

  public void setNamespace(String namespace) {
      this.namespace = namespace; 
  }

  public void sendActionMessage(String actionName, Map params)
  {
    MapMessageFactory messageFactory = new MapMessageFactory();
    messageFactory.setReplyTo(replyTo);
    messageFactory.setActionName(actionName);
    messageFactory.setMessageValue(params);
      // The namespace is passed on only when it is non-null. A null sends none.
      if (namespace != null) messageFactory.setNamespace(namespace);
      jmsTemplate.send(destination, messageFactory);
  }

  /**
   * Don't specify a timeout for the receiving of the mssage and just do a blocking call
   * on the response queue.
   * @param actionName The name of the action to execute.
   * @param params The map of parameters to use for the action invocation.
   * @return the results of the action.
   */
  public Message sendActionMessageAndGetResponse(String actionName, Map params)
  {
    // A timeout of -1 picks the blocking receive() branch in the overload below.
    return sendActionMessageAndGetResponse(actionName, params, -1);
  }

  /**
   * Send Message to specified Action and wait for response.
   * @param actionName The name of the action, from the point of view of the JMS MDB.
   * @param params The parameters to pass to the action, wrapped up in a Map.
   * @param receiveTimeout The timeout value in milliseconds.
   * @return The Message with the response.
   */
  public Message sendActionMessageAndGetResponse(String actionName, final Map params, int receiveTimeout)
  {
    final MapMessageFactory messageFactory = new MapMessageFactory();
    messageFactory.setActionName(actionName);
    messageFactory.setMessageValue(params);
      if (namespace != null) messageFactory.setNamespace(namespace);

      // The true flag has JmsTemplate start the connection, which the receive inside the callback
      // needs.
      return (Message) jmsTemplate.execute(new SessionCallback()
    {
      public Object doInJms(Session session)
              throws JMSException
      {
        // The session must be a QueueSession and the destination a Queue (see the send below), or
        // these casts throw ClassCastException.
        QueueSession queueSession = (QueueSession) session;
        Message message = messageFactory.createMessage(queueSession);

        // Each call gets its own temporary queue, so the only replies read here are those sent to
        // this message's JMSReplyTo.
        Queue responseQueue = queueSession.createTemporaryQueue();
        message.setJMSReplyTo(responseQueue);

        QueueReceiver consumer = queueSession.createReceiver(responseQueue);

        QueueSender producer = null;
        try
        {
          producer = queueSession.createSender((Queue) destination);
          // With explicit QoS the template's delivery mode, priority and time-to-live apply.
          // Otherwise the producer's defaults apply.
          if (jmsTemplate.isExplicitQosEnabled())
          {
            producer.send(message, jmsTemplate.getDeliveryMode(), jmsTemplate.getPriority(), jmsTemplate.getTimeToLive());
          }
          else
          {
            producer.send(message);
          }
          // A transacted session commits the request first, or it is not delivered before the wait.
          if (session.getTransacted())
          {
            session.commit();
          }

          // 5000 waits up to five seconds and returns null when the time runs out. In JMS, 0 never
          // expires and blocks like receive(). Negative values block.
          message = (receiveTimeout >= 0) ? consumer.receive(receiveTimeout) : consumer.receive();

          // A transacted session is committed again after the receive. Otherwise a non-null reply is
          // acknowledged only in client-acknowledge mode, and a null reply is returned as it is.
          if (session.getTransacted())
          {
            session.commit();
          }
          else if (message != null)
          {
            if (session.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE)
            {
              message.acknowledge();
            }
          }

          return message;
        }
        finally
        {
          // The receiver and the sender are closed even when the send or the receive throws.
          JmsUtils.closeMessageConsumer(consumer);
          JmsUtils.closeMessageProducer(producer);
        }
      }
    }
      , true);

  }
}
