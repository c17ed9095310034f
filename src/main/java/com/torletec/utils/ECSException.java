package com.torletec.utils;

/**
 * <p>
 * A more meaningful exception class than plain old "Exception". Can be used to
 * create application specific errors.
 */

public class ECSException extends Exception {
   /**
    * A value of -1 is used when no code is given.
    */
   int errorCode ;
   
   public ECSException() {
      super();
      setErrorCode(-1);
   }
   
   public ECSException(String errorMsg) {
      super(errorMsg);
      setErrorCode(-1);
   }

   public ECSException(String errorMsg, int errorCode) {
      super(errorMsg);
      setErrorCode(errorCode);
   }
   
   /**
    * Only the message is kept; the exception itself is not attached as a cause.
    */
   public ECSException(Exception ex, int errorCode) {
	   super(ex.getMessage());
	   setErrorCode(errorCode);
   }
   
   /**
    * Exception arguments match the overload above; this one takes other Throwables, such as
    * Errors.
    */
   public ECSException(Throwable tr, int errorCode) {
	   super(tr.getMessage());
	   setErrorCode(errorCode);
   }
   
   /**
    * The code is taken from e itself, not from the errorCode argument.
    */
   public ECSException(ECSException e, int errorCode) {
      super(e.getMessage());
      setErrorCode(e.getErrorCode());
   }
   
   /**
    * set error code for the exception
    * @param errorCode
    */
   public void setErrorCode(int  errorCode) {
      this.errorCode = errorCode;
 
   }
   
   /** 
    * get the current error code
    * @return errorCode
    */
   public int getErrorCode() {
      return errorCode;
   }

}
