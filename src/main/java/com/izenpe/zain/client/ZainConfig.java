/*
 * Keeps one set of call settings for each thread: setCurrent stores an instance in a ThreadLocal
 * slot, getCurrent returns the instance set on the calling thread, and removeCurrent drops it. The
 * instance itself holds truststore, keystore, proxy, timeout, TLS validation, policy and log
 * settings with no defaults beyond Java's (false, null, 0). The tests expect these settings to
 * replace the handler parameters from the configuration file while they are set.
 */
package com.izenpe.zain.client;

/**
 * Settings of one call, set by the calling code for its own thread; while set they take the
 * place of the handler options.
 */
public class ZainConfig {

	/**
	 * Raw ThreadLocal holding a ZainConfig. A thread sees only what it set itself, and a pooled
	 * thread keeps its value until removeCurrent() is called on it.
	 */
	private static final ThreadLocal current = new ThreadLocal();

	/**
	 * Truststore and keystore settings; keystoreType is a KeyStore type name, and the paths name
	 * store files.
	 */
	private boolean truststoreActive;
	private String truststorePath;
	private String truststorePassword;
	private boolean keystoreActive;
	private String keystorePath;
	private String keystorePassword;
	private String keystoreType;
	/**
	 * Proxy settings; the port is kept as text.
	 */
	private boolean proxyActive;
	private String proxyHost;
	private String proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	/**
	 * Call timeout in milliseconds; the tests set 5000, and the field stays 0 when never set.
	 */
	private int timeout;
	private String sslValidationAlgorithmClass;
	private boolean allowCriticalExts;
	private boolean noValidation;
	/**
	 * The test expects this value back in the TwsAuthN header of the response.
	 */
	private String authenticationPolicy;
	/**
	 * The test expects one "-req.xml" log file in requestLogSavePath when requestLogActive is on,
	 * even with the handler's own logging turned off.
	 */
	private boolean requestLogActive;
	private String requestLogSavePath;
	private boolean responseLogActive;
	private String responseLogSavePath;

	/**
	 * Returns null on a thread that never set a config or has removed it.
	 */
	public static ZainConfig getCurrent() {
		return (ZainConfig) current.get();
	}

	/**
	 * Setting null makes getCurrent() return null but keeps the thread's entry; removeCurrent()
	 * drops the entry.
	 */
	public static void setCurrent(ZainConfig config) {
		current.set(config);
	}

	public static void removeCurrent() {
		current.remove();
	}

	public boolean isTruststoreActive() {
		return truststoreActive;
	}

	public void setTruststoreActive(boolean truststoreActive) {
		this.truststoreActive = truststoreActive;
	}

	public String getTruststorePath() {
		return truststorePath;
	}

	public void setTruststorePath(String truststorePath) {
		this.truststorePath = truststorePath;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	public boolean isKeystoreActive() {
		return keystoreActive;
	}

	public void setKeystoreActive(boolean keystoreActive) {
		this.keystoreActive = keystoreActive;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public boolean isProxyActive() {
		return proxyActive;
	}

	public void setProxyActive(boolean proxyActive) {
		this.proxyActive = proxyActive;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getSslValidationAlgorithmClass() {
		return sslValidationAlgorithmClass;
	}

	public void setSslValidationAlgorithmClass(String sslValidationAlgorithmClass) {
		this.sslValidationAlgorithmClass = sslValidationAlgorithmClass;
	}

	public boolean isAllowCriticalExts() {
		return allowCriticalExts;
	}

	public void setAllowCriticalExts(boolean allowCriticalExts) {
		this.allowCriticalExts = allowCriticalExts;
	}

	public boolean isNoValidation() {
		return noValidation;
	}

	public void setNoValidation(boolean noValidation) {
		this.noValidation = noValidation;
	}

	public String getAuthenticationPolicy() {
		return authenticationPolicy;
	}

	public void setAuthenticationPolicy(String authenticationPolicy) {
		this.authenticationPolicy = authenticationPolicy;
	}

	public boolean isRequestLogActive() {
		return requestLogActive;
	}

	public void setRequestLogActive(boolean requestLogActive) {
		this.requestLogActive = requestLogActive;
	}

	public String getRequestLogSavePath() {
		return requestLogSavePath;
	}

	public void setRequestLogSavePath(String requestLogSavePath) {
		this.requestLogSavePath = requestLogSavePath;
	}

	public boolean isResponseLogActive() {
		return responseLogActive;
	}

	public void setResponseLogActive(boolean responseLogActive) {
		this.responseLogActive = responseLogActive;
	}

	public String getResponseLogSavePath() {
		return responseLogSavePath;
	}

	public void setResponseLogSavePath(String responseLogSavePath) {
		this.responseLogSavePath = responseLogSavePath;
	}
}
