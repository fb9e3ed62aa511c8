// Small working replacement for the map SDK's GetFeaturesResult (the SDK is not served here): the
// features that a POI query of the map server returns, decoded from its JSON by field name.
package com.torrerio.android.data;

import com.torrerio.services.components.commontypes.Feature;

public class GetFeaturesResult {

	public Feature[] features;
}
