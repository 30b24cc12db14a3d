// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): namespaced id "namespace:path".
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
	public static final String DEFAULT_NAMESPACE = "minecraft";

	private final String namespace;
	private final String path;

	private ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** Throws IllegalArgumentException on characters outside [a-z0-9_.-] (and '/' in the path). */
	public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
		if (!validNamespace(namespace) || !validPath(path)) {
			// The host throws ResourceLocationException here, which is a RuntimeException but not
			// an IllegalArgumentException, so catch blocks written against this stub behave
			// differently on the host.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
		}
		return new ResourceLocation(namespace, path);
	}

	public static ResourceLocation withDefaultNamespace(String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	/** "x" reads as minecraft:x; throws IllegalArgumentException on a bad id. */
	public static ResourceLocation parse(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? withDefaultNamespace(id)
				: fromNamespaceAndPath(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
	}

	/** Like parse, but null (also for null input) instead of throwing. */
	public static ResourceLocation tryParse(String id) {
		if (id == null) {
			return null;
		}
		try {
			return parse(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean validNamespace(String namespace) {
		return namespace != null && namespace.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-');
	}

	private static boolean validPath(String path) {
		return path != null && path.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/');
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceLocation id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(ResourceLocation other) {
		int byPath = path.compareTo(other.path);
		return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
	}
}
