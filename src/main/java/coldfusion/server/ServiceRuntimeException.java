/*
 * Application exception whose message joins optional text with the cause's class and message.
 */
package coldfusion.server;

import coldfusion.runtime.ApplicationException;

public class ServiceRuntimeException extends ApplicationException
{
  public ServiceRuntimeException(String msg)
  {
    this.msg = msg;
  }

  public ServiceRuntimeException(Throwable t)
  {
    super(t);
  }

  public ServiceRuntimeException(String msg, Throwable t)
  {
    super(t);
    this.msg = msg;
  }
  
  private String msg="";

  public String getMessage()
  {
    Throwable rootCause = getCause();
    if(rootCause == null)
      return msg;
    String prefix = msg.length() > 0 ? "[" + msg + "]" : "";
    // For msg "load" and cause IOException("x") the result is "[load]java.io.IOException: x"; an
    // empty msg drops the brackets.
    return prefix + rootCause.getClass().getName() + ": " + rootCause.getMessage();
  }

}
