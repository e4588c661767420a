package com.opensymphony.messagework.jms;

import com.opensymphony.xwork.ActionContext;

import javax.jms.Message;

/**
 * This class provides static methods for an action to access the Message that is being processed.
 */
public class MessageActionContext
{
  public static final String MESSAGE = "com.opensymphony.messagework.jms.MessageActionContext.Message";

  private MessageActionContext(){
      // need to override the default constructor so that no one can instantiate the class.
  }

  /**
   * Returns the message the dispatcher put under MESSAGE in the current thread's ActionContext.
   * The result is null when that entry is absent.
   */
  public static Message getMessage(){
    return (Message)ActionContext.getContext().get(MESSAGE);    
  }
}
