/*
 * Declares what a transfer engine offers. It has setters for the settings, registration for
 * transfer, split, compress, filter, protocol and checksum listeners, lookup of filters by id, and
 * the init, begin and cancel calls that drive the run. The order of calls and the meaning of
 * getStatus are left to the implementing class.
 */
package zalderex.transfer.client.core;

import java.awt.Container;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.util.Conf;

/**
 * A transfer: its settings, listeners and filters, and the calls that start and stop it.
 */
public interface TransferController {
	/**
	 * The only one of init, begin and cancel declared to throw ClientException, so a setup failure
	 * reaches the caller directly.
	 */
	public void init() throws ClientException;
	public void begin();
	public void cancel();
	public int getStatus();
	public void addTransferListener(TransferListener listener);
	public void addSplitListener(SplitListener listener);
	public void addCompressListener(CompressListener listener);
	public void addFilterListener(FilterListener listener);
	public void addProtocolListener(ProtocolListener listener);
	public void addChecksumListener(ChecksumListener listener);
	/**
	 * Raw List with no declared element type, so callers must cast what they take out.
	 */
	public List getFilterListeners();
	public TransferFilter getFilter();
	/**
	 * The id form picks one filter among several, matching setFilterImpl(String, String) and
	 * setFilterIDs. The form without arguments takes no id.
	 */
	public TransferFilter getFilter(String id);
	public TransferFilter getPreProcessingFilter();
	public void setPreProcessingFilterImpl(String filterimpl);
	public void setFilterImpl(String filterimpl);
	public void setFilterImpl(String filterimpl,String id);
	public void setFilterIDs(List ids);
	public void setFilterChain(String chain);
	public Conf getRawConf();
	public void setRawConf(Conf rawconf);
	public void setServerUrl(URL url);
	public void setSource(List src);
	public void setTarget(List tar);
	public void setExt(Object ext);
	public String getUsername();
	public void setUsername(String username);
	public String getPassword();
	public void setPassword(String password);
	public String getEncoding();
	public void setEncoding(String string);
	/**
	 * Raw HashMap chosen by section name; its key and value types are not declared.
	 */
	public HashMap getParameters(String section);
	public void setParameters(HashMap map);
	public HashMap getMetaProperties();
	public String getMetaScope();
	public void setMetaScope(String scope);
	public long getResumeOffset();
	public long getMaxDepth();
	public void setMaxDepth(long depth);
	public void setMaxFiles(long amount);
	public void setMaxSize(long size);
	public void setFullMaxSize(long size);
	public void setMinSize(long size);
	/**
	 * Sizes, counts, depths and time-outs are passed as long, while the retry count and retry
	 * delay are int. The interface states no units.
	 */
	public void setChunkSize(long l);
	public void setTimeOut(long timeout);
	public void setRetry(int c);
	public void setRetryDelay(int delay);
	public void setTmpDir(String string);
	public void setWhiteList(String string);
	public void setBlackList(String string);
	public void setHidden(String hidden);
	public void setZipOnFly(String zip);
	public void setZipFolder(String string);
	public void setZipIgnoreList(String string);
	public void setZipMaxSize(long size);
	public void setTemplate(String string);
	public void setTemplateScope(String string);
	/**
	 * Switches such as overwrite, resume, hidden and zip-on-the-fly arrive as strings rather than
	 * booleans, so reading them is left to the implementation.
	 */
	public void setOverwrite(String string);
	public void setResume(String string);
	public void setAuthentication(String authmode);
	public void setPolicy(String pol);
	public void setParamFile(String string);
	public void setParentContainer(Container frame);
	public void setThreaded(boolean threaded);
}
