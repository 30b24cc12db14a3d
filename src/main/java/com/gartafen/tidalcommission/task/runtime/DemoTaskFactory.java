/*
 * Picks a random task definition for the given tier from the definition repository, passing null
 * as the second argument.
 */
package com.gartafen.tidalcommission.task.runtime;

import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.model.TaskDefinition;

public final class DemoTaskFactory {
    private DemoTaskFactory() {
    }

    public static TaskDefinition createForTier(int tier) {
        return TaskDefinitionRepository.randomForTier(tier, null);
    }
}
