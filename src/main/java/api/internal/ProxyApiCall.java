/*
 * An ApiCallBase whose protected constructor passes null to the base constructor.
 */
package api.internal;

public class ProxyApiCall extends ApiCallBase {
  protected ProxyApiCall() {
    super(null);
  }
}
