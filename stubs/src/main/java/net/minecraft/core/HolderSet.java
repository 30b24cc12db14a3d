// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a set of holders, e.g. a tag's contents.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
	int size();

	boolean contains(Holder<T> holder);

	/** The contents of one tag. */
	class Named<T> implements HolderSet<T> {
		private final TagKey<T> key;
		private final List<Holder<T>> contents;

		public Named(TagKey<T> key, List<Holder<T>> contents) {
			this.key = key;
			this.contents = List.copyOf(contents);
		}

		public TagKey<T> key() {
			return key;
		}

		@Override
		public int size() {
			return contents.size();
		}

		@Override
		public boolean contains(Holder<T> holder) {
			return contents.contains(holder);
		}

		@Override
		public Iterator<Holder<T>> iterator() {
			return contents.iterator();
		}
	}
}
