package it.ralvanex.armpclient.bean;

/**
 * Error codes the licensing server answers with.
 */
public enum ErrorCode {
    VOUCHER_NOT_VALID,
    LICENSE_NOT_ACTIVE,
    LICENSE_EXPIRED,
    MACHINE_NOT_FOUND,
    POLICY_NOT_FOUND,
    POLICY_LIMIT_EXCEEDED,
    INTERNAL_ERROR
}
