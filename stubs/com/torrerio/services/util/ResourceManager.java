// Small working replacement for the map SDK's ResourceManager (the SDK is not served here): the
// messages of one ResourceBundle; a key with no message gives the key itself.
package com.torrerio.services.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager {

	private ResourceBundle bundle;

	public ResourceManager(String baseName) {
		try {
			bundle = ResourceBundle.getBundle(baseName);
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public String getMessage(String key) {
		if (bundle != null && key != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		return key;
	}
}
