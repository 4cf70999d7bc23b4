/*
 * Adds a success flag, an error description and an ErrorCode to the base policy response, held as
 * independent properties. Nothing ties them together, and success is false until set.
 */
package it.ralvanex.armpclient.licensing.bean;

import it.ralvanex.armpclient.bean.ErrorCode;

/** 
 * @ClassName: UpdatePolicyResponse 
 * @Description: WS response object. 
 */
public class UpdatePolicyResponse extends BasePolicyResponse {
	
	/**
	 * Primitive, so a response whose flag was never set reads as failed.
	 */
	private boolean success;
	
	private String errorDescrition;
	
	private ErrorCode errorCode;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorDescrition() {
		return errorDescrition;
	}

	public void setErrorDescrition(String errorDescrition) {
		this.errorDescrition = errorDescrition;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	
}
