// Small working replacement for Restlet's org.restlet.data.MediaType (the library is not served
// here): a media type known by its name, equal to another of the same name.
package org.restlet.data;

public class MediaType {

	public static final MediaType APPLICATION_JSON = new MediaType("application/json");

	private final String name;

	public MediaType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MediaType)) {
			return false;
		}
		String other = ((MediaType) obj).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
