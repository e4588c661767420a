package com.opensymphony.messagework.jms.dispatcher;

import com.opensymphony.xwork.ObjectFactory;
import com.opensymphony.xwork.config.ConfigurationManager;
import com.opensymphony.xwork.spring.SpringObjectFactory;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This message driven bean implementation, simply pulls most of what it needs to
 * do from the parent class,
 * {@link com.opensymphony.messagework.jms.dispatcher.MessageDispatcher}.  This allows
 * for the majority of the processing to be in shared code and the amount of code
 * in an MDB implementation to be minimized.
 * <p>
 * The MDB creates an invocation context that works with the
 * ActionProxyFactory.  A Map of extra information is created to provide the context of
 * the message to all the interceptors to use in executing the mapped XWork Action.
 */
public class MessageDispatcherMDB extends MessageDispatcher implements MessageDrivenBean {
    protected MessageDrivenContext messageDrivenContext;
    /**
     * The logger is named after the runtime class, so subclasses log under their own name.
     */
    private Log log = LogFactory.getLog(this.getClass());

    public MessageDispatcherMDB() {
        log.debug("Instantiating MDB");
    }

    /**
     * Called by the ejb container to initialize the MDB.  Loads and sets up the
     * Spring Application context as the XWork ObjectFactory if it is not set up yet.
     *
     * @throws javax.ejb.CreateException
     */
    public void ejbCreate() throws CreateException {
        log.info("ejbCreate() called");

        // Locking on the class lets concurrent ejbCreate calls on different bean instances install
        // only one Spring object factory. The check therefore happens inside the lock.
        synchronized (MessageDispatcherMDB.class) {
            // Any SpringObjectFactory already installed is kept, whichever application context it
            // holds.
            if (!(ObjectFactory.getObjectFactory() instanceof SpringObjectFactory)) {
                log.info("Setting up the app context for this server");
                // The context is loaded from the classpath. A failure to load it throws out of
                // ejbCreate, and no factory is installed.
                ApplicationContext appContext = new ClassPathXmlApplicationContext(new String[]{"com/opensymphony/messagework/messagework-spring.xml"});
                SpringObjectFactory objFactory = new SpringObjectFactory();
                objFactory.setApplicationContext(appContext);
                ObjectFactory.setObjectFactory(objFactory);
            }
        }
        // Preload the configuration, so it does not happen for the first message.
        ConfigurationManager.getConfiguration().getRuntimeConfiguration();

    }

    public void ejbRemove() throws EJBException {
        log.info("ejbRemove() called");
    }

    public void setMessageDrivenContext(MessageDrivenContext messageDrivenContext) throws EJBException {
        // A null context throws NullPointerException here before it is stored.
        log.info("setMessageDrivenContext() called. messageDrivenContext = " + messageDrivenContext.toString());
        this.messageDrivenContext = messageDrivenContext;
    }

    public MessageDrivenContext getMessageDrivenContext() {
        return messageDrivenContext;
    }
}
