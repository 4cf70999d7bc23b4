/*
 * Collects the settings for an ARMPClient through chained setters, then hands them all to the
 * ARMPClient constructor in build(). Each setter stores one value and returns the same builder, so
 * calls can be chained in any order, and a repeated call keeps the last value. Settings that are
 * never set keep their field defaults: false for the flags, null for the references and strings,
 * and RELEASE for the update type. Each build() call constructs a new client from the builder's
 * current state.
 */
package it.ralvanex.armpclient;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.update.ApplyUpdateGate;
import it.ralvanex.armpclient.update.DownloadUpdateGate;
import it.ralvanex.armpclient.update.EndUpdateNotifier;
import it.ralvanex.armpclient.update.ProgressIndicator;
import it.ralvanex.armpclient.update.bean.Classifier;
import it.ralvanex.armpclient.update.bean.UpdateType;

public class ARMPClientBuilder {

	
	private final String workingDir;
	
	private final String product;
	
	boolean isGraphometricSoftware = false;
	
	String voucher = null;
	
	boolean pingOnStart = false;
	boolean checkLicenseOnPing = false;

	String serverCrtPath = null;
	
	boolean checkRevocation = false;
	boolean strictRevocationCheck = false;
	boolean checkValidity = false;
	
	DownloadUpdateGate downloadUpdateGate = null;
	ApplyUpdateGate applyUpdateGate = null;
	
	EndUpdateNotifier endUpdateNotifier = null;
	
	String version = null;
	Classifier classifier = null;
	/**
	 * This is the only setting with a non-null default, and setUpadateType(null) replaces it with
	 * null.
	 */
	UpdateType upadateType = UpdateType.RELEASE;
	
	NetworkConfig networkConfig = null;
	
	/**
	 * The two progress indicators and registryFolder have no initializer, so they stay null unless
	 * their setters are called.
	 */
	ProgressIndicator totalProgressIndicator;
	ProgressIndicator currentProgressIndicator;

	private String registryFolder;

	/**
	 * workingDir and product are the only values build() cannot go without, so they are fixed
	 * here. They are stored as given, with no null or empty check.
	 */
	public ARMPClientBuilder(String workingDir, String product) {
		this.workingDir = workingDir;
		this.product = product;
	}

	public ARMPClientBuilder setGraphometricSoftware(boolean isGraphometricSoftware) {
		this.isGraphometricSoftware = isGraphometricSoftware;
		return this;
	}

	public ARMPClientBuilder setVoucher(String voucher) {
		this.voucher = voucher;
		return this;
	}

	public ARMPClientBuilder setPingOnStart(boolean pingOnStart) {
		this.pingOnStart = pingOnStart;
		return this;
	}

	public ARMPClientBuilder setCheckLicenseOnPing(boolean checkLicenseOnPing) {
		this.checkLicenseOnPing = checkLicenseOnPing;
		return this;
	}

	public ARMPClientBuilder setServerCrtPath(String serverCrtPath) {
		this.serverCrtPath = serverCrtPath;
		return this;
	}

	public ARMPClientBuilder setCheckRevocation(boolean checkRevocation) {
		this.checkRevocation = checkRevocation;
		return this;
	}

	public ARMPClientBuilder setStrictRevocationCheck(boolean strictRevocationCheck) {
		this.strictRevocationCheck = strictRevocationCheck;
		return this;
	}

	public ARMPClientBuilder setCheckValidity(boolean checkValidity) {
		this.checkValidity = checkValidity;
		return this;
	}

	  public ARMPClientBuilder setDownloadUpdateGate(DownloadUpdateGate downloadUpdateGate) {
		    this.downloadUpdateGate = downloadUpdateGate;
		    return this;
	  }
	  
	  
	  public ARMPClientBuilder setApplyUpdateGate(ApplyUpdateGate applyUpdateGate) {
			this.applyUpdateGate = applyUpdateGate;
			return this;
	  }
	  
	  public ARMPClientBuilder setEndUpdateNotifier(EndUpdateNotifier endUpdateNotifier) {
		  	this.endUpdateNotifier = endUpdateNotifier;
		  	return this;
	  }
	  
	  public ARMPClientBuilder setVersion(String version) {
			this.version = version;
			return this;
	  }
	  
	  
	  public ARMPClientBuilder setClassifier(Classifier classifier) {
			this.classifier = classifier;
			return this;
	  }
	  
	  
	  /**
	   * The misspelt name is part of the public builder API and matches the field it sets.
	   */
	  public ARMPClientBuilder setUpadateType(UpdateType upadateType) {
			this.upadateType = upadateType;
			return this;
	  }
	  
	  
	  public ARMPClientBuilder setNetworkConfig(NetworkConfig networkConfig) {
		  this.networkConfig = networkConfig;
		  return this;
	  }

	  public ARMPClientBuilder setTotalProgressIndicator(ProgressIndicator totalProgressIndicator) {
		  	this.totalProgressIndicator = totalProgressIndicator;
		  	return this;
	 }

	  public ARMPClientBuilder setCurrentProgressIndicator(ProgressIndicator currentProgressIndicator) {
		  	this.currentProgressIndicator = currentProgressIndicator;
		  	return this;
	 }

	  public ARMPClientBuilder setRegistryFolder(String registryFolder) {
		  	this.registryFolder = registryFolder;
		  	return this;
	 }
	  
	  

	  /**
	   * Arguments are positional, so their order must match the ARMPClient constructor exactly.
	   * For example, voucher comes before isGraphometricSoftware, unlike the field order above,
	   * and swapping two String or boolean arguments would still compile. Any
	   * ArubaLicensingException from the constructor reaches the caller unchanged.
	   */
	  public ARMPClient build() throws ArubaLicensingException {
		  return new ARMPClient(workingDir, product,  voucher, isGraphometricSoftware, pingOnStart, checkLicenseOnPing, 
				  serverCrtPath, checkRevocation, strictRevocationCheck, checkValidity, 
				  downloadUpdateGate, applyUpdateGate, 
				  version, classifier, upadateType, 
				  networkConfig, 
				  totalProgressIndicator, currentProgressIndicator, 
				  endUpdateNotifier, registryFolder);
	  }


}
