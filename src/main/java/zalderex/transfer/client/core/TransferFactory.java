package zalderex.transfer.client.core;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory class for creating the related component for the {@link TransferController} chain, that is the
 * transfer handler.
 *   
 */
public class TransferFactory {

    /** The log. */
    private static final Log log = LogFactory.getLog(TransferFactory.class);

    /** The singleton instance. */
    private static TransferFactory instance = null;

    /**
     * Default constructor, marked as private, which enforces the singleton behavior.
     */
    private TransferFactory() {
    }

    /**
     * Singleton method for returning the current instance of this singleton.
     * 
     * @return The current instance of this singleton.
     */
    public static synchronized TransferFactory getInstance() {
        // Created lazily. The method is synchronized, so concurrent callers share one instance.
        if (instance == null) {
            instance = new TransferFactory();
        }
        return instance;
    }

    /**
     * Builds a {@link TransferController}.
     * 
     * @param impl The {@link TransferController} implementation to instantiate.
     * @return The {@link TransferController}.
     */
    public TransferController getTransferController(String impl) {
        TransferController tc = null;

        if (impl != null) {
            try {
                // impl must name a TransferController class with a public no-argument constructor.
                // Any failure is logged and null is returned, the same as for a null impl.
                Class aClass = Class.forName(impl); 
                Class[] argsClass = new Class[0];

                Constructor c = aClass.getConstructor(argsClass);

                // A null argument array means the constructor is called with no arguments.
                tc = (TransferController) c.newInstance(null);
            }
            catch (Exception e) {
                log.error(e);
            }
        }

        return tc; 
    }
}
