/*
 * Empty base type that the request body classes here extend.
 */
package co.dalvevel.ekyc.network.model;

public abstract class BaseRequest {
}
