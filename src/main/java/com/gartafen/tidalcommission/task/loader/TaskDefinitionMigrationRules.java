/*
 * Returns the bundled task definition when the stored one lacks prerequisites and unlock_mode and
 * otherwise equals the bundled JSON without them; every other case returns null.
 */
package com.gartafen.tidalcommission.task.loader;

import com.google.gson.JsonObject;

final class TaskDefinitionMigrationRules {
	private TaskDefinitionMigrationRules() {
	}

	static JsonObject addBundledPrerequisiteFields(JsonObject existing, JsonObject bundled) {
		if (existing == null || bundled == null || existing.has("prerequisites") || existing.has("unlock_mode")) {
			return null;
		}
		JsonObject legacyBundled = bundled.deepCopy();
		legacyBundled.remove("prerequisites");
		legacyBundled.remove("unlock_mode");
		return legacyBundled.equals(existing) ? bundled.deepCopy() : null;
	}
}
