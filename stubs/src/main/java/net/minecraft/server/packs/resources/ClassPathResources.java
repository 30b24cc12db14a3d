// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): scans class-path roots for pack files.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Lists <root>/<ns>/<folder>/** (root "data" or "assets") in every class-path directory and jar
 * that has a <root> folder. Keys are "ns:folder/rest"; the first root on the class path wins.
 */
public final class ClassPathResources {
	private ClassPathResources() {
	}

	public static Map<ResourceLocation, Resource> list(String root, String folder, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> found = new TreeMap<>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Enumeration<URL> roots = (loader != null ? loader : ClassPathResources.class.getClassLoader()).getResources(root);
			while (roots.hasMoreElements()) {
				URL url = roots.nextElement();
				if (url.getProtocol().equals("file")) {
					scanDirectory(Path.of(url.toURI()), folder, filter, found);
				} else if (url.openConnection() instanceof JarURLConnection jar) {
					scanJar(jar.getJarFileURL(), root, folder, filter, found);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return found;
	}

	private static void scanDirectory(Path root, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found) throws IOException {
		List<Path> namespaces;
		try (Stream<Path> children = Files.list(root)) {
			namespaces = children.filter(Files::isDirectory).toList();
		}
		for (Path namespace : namespaces) {
			Path base = namespace.resolve(folder);
			if (!Files.isDirectory(base)) {
				continue;
			}
			List<Path> files;
			try (Stream<Path> walk = Files.walk(base)) {
				files = walk.filter(Files::isRegularFile).toList();
			}
			for (Path file : files) {
				String path = namespace.relativize(file).toString().replace(File.separatorChar, '/');
				add(namespace.getFileName().toString(), path, file.toUri().toURL(), filter, found);
			}
		}
	}

	private static void scanJar(URL jarUrl, String root, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found) throws IOException, URISyntaxException {
		try (JarFile jar = new JarFile(new File(jarUrl.toURI()))) {
			for (JarEntry entry : jar.stream().toList()) {
				String[] parts = entry.getName().split("/", 3);
				if (!entry.isDirectory() && parts.length == 3 && parts[0].equals(root) && parts[2].startsWith(folder + "/")) {
					URL url = URI.create("jar:" + jarUrl.toURI() + "!/" + entry.getName()).toURL();
					add(parts[1], parts[2], url, filter, found);
				}
			}
		}
	}

	private static void add(String namespace, String path, URL url, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found) {
		ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + path);
		if (id != null && filter.test(id)) {
			// Unlike the game's data packs, where a file in a higher pack replaces the same id
			// from a lower one, the order here is the class path's, and a later root never
			// replaces a file an earlier root supplied.
			found.putIfAbsent(id, new Resource(url));
		}
	}
}
