/*
 * Reply to signing a contract; it carries no data and a null next-step token.
 */
package co.dalvevel.ekyc.network.model;

public final class SignContractResponse extends ProcessResponse {
    public SignContractResponse() {
        super(null);
    }
}
