// Small working replacement for the map SDK's JsonDecoderResolver (the SDK is not served here): a
// decoder for the classes it claims, consulted by JsonConverter wherever such a class is decoded.
package com.torrerio.services.rest.util;

import org.json.JSONException;

public interface JsonDecoderResolver {

	/** Whether this resolver decodes values of the given class. */
	boolean canDecode(Class<?> type);

	/** Decodes one JSON value (given as its text) into an instance of the given class. */
	Object decode(String json, Class<?> type) throws JSONException;
}
