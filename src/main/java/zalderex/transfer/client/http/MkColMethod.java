package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpMethodBase;

/**
* Overload HttpMethodBase changing name value to MKCOL
*/
public class MkColMethod extends HttpMethodBase {

   /**
    * HttpMethodBase constructor
    *
    */
   public MkColMethod() {
      // Only the method name differs from HttpMethodBase, so requests are sent with the WebDAV
      // MKCOL verb.
      super();
   }
   
   /**
    * HttpMethodBase constructor given uri value
    *
    * @param uri the method URI
    */
   public MkColMethod(final String uri) {
      super(uri);
   }
   
   /**
    * Returns the HTTP method the name "MKCOL"
    *
    * @return "MKCOL"
    */
   @Override
   public String getName() {
      return "MKCOL";
   }
}
