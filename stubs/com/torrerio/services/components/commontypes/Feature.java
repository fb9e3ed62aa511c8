// Small working replacement for the map SDK's Feature (the SDK is not served here): one record of
// a query result, its field names and the values in the same order.
package com.torrerio.services.components.commontypes;

public class Feature {

	public String[] fieldNames;
	public String[] fieldValues;
}
