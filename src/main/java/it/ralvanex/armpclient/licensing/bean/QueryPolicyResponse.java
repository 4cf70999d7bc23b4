package it.ralvanex.armpclient.licensing.bean;

/** 
 * @ClassName: QueryPolicyResponse 
 * @Description: WS response bean. 
 */
public class QueryPolicyResponse extends BasePolicyResponse {
}
