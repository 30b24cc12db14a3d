/*
 * Registers the /tc command tree and implements each command as a static handler that reads the
 * task, source and player-stage stores and reports through translatable chat messages. Brigadier
 * routes each literal path to one handler, and every top-level branch except open is gated to
 * gamemaster permission. Handlers that take several players loop over them, apply a per-player
 * action, then send one summary and return a count as the command result. The reload and doctor
 * handlers share two diagnostic passes, stageDiagnostics and prerequisiteDiagnostics, which fold
 * the loaded task list into small records of counts plus up to five sample ids.
 */
package com.gartafen.tidalcommission.server;

import com.gartafen.tidalcommission.api.CommissionAccess;
import com.gartafen.tidalcommission.config.CommissionConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.network.OpenTaskEditorPayload;
import com.gartafen.tidalcommission.network.OpenTaskManagerPayload;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.loader.TaskLineRepository;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskPrerequisiteRules;
import com.gartafen.tidalcommission.task.model.TaskStageRules;
import com.gartafen.tidalcommission.task.model.TaskUnlockMode;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static holder for command registration and handlers; the private constructor keeps it from being
 * instantiated.
 */
public final class TidalCommands {
    private TidalCommands() {
    }

    /**
     * Entry point for the command registration event; hands the event's dispatcher to the overload
     * that builds the tree.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the whole tree under one root literal and registers it once. Bare debug and debug
        // reset run the same handler, and bare doctor gives the server-wide report while doctor
        // with a player gives the per-player one. Argument names declared here (targets, target,
        // player, stage) must match the names read back in the executes lambdas, including the
        // read of targets inside giveItem, which only works because those literals sit under the
        // targets argument.
        var root = Commands.literal("tc")
                .then(Commands.literal("open")
                        .executes(ctx -> openBoard(ctx.getSource())))
                .then(Commands.literal("debug")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> resetSelf(ctx.getSource()))
                        .then(Commands.literal("reset")
                                .executes(ctx -> resetSelf(ctx.getSource()))))
                .then(Commands.literal("doctor")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> runDoctor(ctx.getSource()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> runDoctorForPlayer(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("reload")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> reloadConfig(ctx.getSource())))
                .then(Commands.literal("stage")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("add")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("stage", StringArgumentType.word())
                                                .executes(ctx -> addStage(
                                                        ctx.getSource(),
                                                        EntityArgument.getPlayers(ctx, "targets"),
                                                        StringArgumentType.getString(ctx, "stage"))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("stage", StringArgumentType.word())
                                                .executes(ctx -> removeStage(
                                                        ctx.getSource(),
                                                        EntityArgument.getPlayers(ctx, "targets"),
                                                        StringArgumentType.getString(ctx, "stage"))))))
                        .then(Commands.literal("list")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> listStages(ctx.getSource(), EntityArgument.getPlayer(ctx, "target")))))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> clearStages(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"))))))
                .then(Commands.literal("editor")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> openEditor(ctx.getSource()))
                        .then(Commands.literal("manage")
                                .executes(ctx -> openEditorManager(ctx.getSource()))))
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("reset")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> runOnTargets(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), "command.tidalcommission.admin_reset", ServerBoardManager::adminResetBoard))))
                        .then(Commands.literal("refresh")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> runOnTargets(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), "command.tidalcommission.admin_refresh", ServerBoardManager::adminRefreshBoard))))
                        .then(Commands.literal("clear_timers")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> runOnTargets(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), "command.tidalcommission.admin_clear_timers", ServerBoardManager::adminClearTimers))))
                        .then(Commands.literal("open")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> openForTargets(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"))))))
                .then(Commands.literal("give")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(giveItem("commission_board", ModItems.COMMISSION_BOARD::get))
                                .then(giveItem("commission_codex", ModItems.COMMISSION_CODEX::get))
                                .then(giveItem("dispatch_token", ModItems.DISPATCH_TOKEN::get))
                                .then(giveItem("guarantee_voucher", ModItems.GUARANTEE_VOUCHER::get))));
        dispatcher.register(root);
    }

    /**
     * Builds one give subcommand literal. The supplier is resolved with get() only when the
     * command runs, not while the tree is built. Each target gets its own new stack through give,
     * and the result is the number of targets, not the number of items that reached an inventory.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> giveItem(String id, Supplier<? extends Item> item) {
        return Commands.literal(id).executes(ctx -> {
            var targets = EntityArgument.getPlayers(ctx, "targets");
            for (ServerPlayer target : targets) {
                give(target, item.get());
            }
            // The true flag makes this feedback go to other operators and the log as well as the
            // sender; the editor and doctor messages pass false and reach only the sender.
            ctx.getSource().sendSuccess(() -> Component.translatable("command.tidalcommission.admin_give", targets.size(), id), true);
            return targets.size();
        });
    }

    private static int resetSelf(CommandSourceStack source) throws CommandSyntaxException {
        // Throws a command syntax exception when the source is not a player, so the console cannot
        // run this.
        ServerPlayer player = source.getPlayerOrException();
        ServerBoardManager.adminResetBoard(player);
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.debug_reset"), true);
        return 1;
    }

    /**
     * Reloads the two config stores and then the two task repositories, and only afterwards reads
     * all() and configDiagnostics(), so the reported count and warnings reflect the freshly loaded
     * data.
     */
    private static int reloadConfig(CommandSourceStack source) {
        CommissionConfig.reload();
        SourceConfig.reload();
        TaskDefinitionRepository.reload();
        TaskLineRepository.reload();
        var tasks = TaskDefinitionRepository.all();
        int count = tasks.size();
        TaskDefinitionRepository.ConfigDiagnostics diagnostics = TaskDefinitionRepository.configDiagnostics();
        // Passing an empty stage set here only matters for the available and blocked counts, which
        // this handler ignores; it uses only the impossible count and ids.
        StageDiagnostics stages = stageDiagnostics(tasks, Set.of());
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.reload", count), true);
        // Problems are reported as failure messages but do not change the result, so the reload
        // still returns the loaded task count even with skipped files, impossible rules or no
        // usable source.
        if (diagnostics.skipped() > 0) {
            source.sendFailure(Component.translatable("command.tidalcommission.reload_skipped", diagnostics.skipped()));
        }
        if (stages.impossible() > 0) {
            source.sendFailure(Component.translatable("command.tidalcommission.reload_stage_impossible", stages.impossibleIds()));
        }
        if (!hasUsableSource(tasks)) {
            source.sendFailure(Component.translatable("command.tidalcommission.reload_no_usable_source"));
        }
        return count;
    }

    private static int openBoard(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Both the config switch for the player command and the per-player board access check must
        // pass; if either fails the player gets the denial message and the command returns 0.
        if (!CommissionConfig.get().access().playerCommand() || !ServerBoardManager.hasBoardAccess(player)) {
            source.sendFailure(Component.translatable("command.tidalcommission.open_denied"));
            return 0;
        }
        CommissionAccess.open(player);
        return 1;
    }

    /**
     * Opens the board for each target through CommissionAccess without the config switch or
     * hasBoardAccess check that openBoard applies.
     */
    private static int openForTargets(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer target : targets) {
            CommissionAccess.open(target);
        }
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.open_targets", targets.size()), true);
        return targets.size();
    }

    /**
     * Counts a target as changed only when the store's add returns true for it, and returns that
     * count, which can be lower than the number of targets.
     */
    private static int addStage(CommandSourceStack source, Collection<ServerPlayer> targets, String stage) {
        PlayerStageSavedData stages = PlayerStageSavedData.get(source.getServer());
        int changed = 0;
        for (ServerPlayer target : targets) {
            if (stages.add(target, stage)) {
                changed++;
            }
        }
        // The lambda given to sendSuccess can only capture effectively final locals, so the
        // mutated counter is copied first; the same pattern appears in removeStage and
        // clearStages.
        int finalChanged = changed;
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.stage_add", finalChanged, stage), true);
        return changed;
    }

    private static int removeStage(CommandSourceStack source, Collection<ServerPlayer> targets, String stage) {
        PlayerStageSavedData stages = PlayerStageSavedData.get(source.getServer());
        int changed = 0;
        for (ServerPlayer target : targets) {
            if (stages.remove(target, stage)) {
                changed++;
            }
        }
        int finalChanged = changed;
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.stage_remove", finalChanged, stage), true);
        return changed;
    }

    /**
     * Sums the values that clear returns across all targets for the message, but the command
     * result is the target count, not that sum.
     */
    private static int clearStages(CommandSourceStack source, Collection<ServerPlayer> targets) {
        PlayerStageSavedData stages = PlayerStageSavedData.get(source.getServer());
        int removed = 0;
        for (ServerPlayer target : targets) {
            removed += stages.clear(target);
        }
        int finalRemoved = removed;
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.stage_clear", finalRemoved, targets.size()), true);
        return targets.size();
    }

    private static int listStages(CommandSourceStack source, ServerPlayer target) {
        Set<String> stages = PlayerStageSavedData.get(source.getServer()).stages(target);
        // Sorting gives a stable order in chat; an empty stage set is shown as a dash rather than
        // an empty string.
        String value = stages.isEmpty() ? "-" : String.join(", ", stages.stream().sorted().toList());
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.stage_list", target.getGameProfile().getName(), value), false);
        return stages.size();
    }

    private static int openEditor(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Sends the client a payload carrying the tag from newEditorTaskDataTag, so the screen
        // opens on the player's client; the sender must be a player.
        PacketDistributor.sendToPlayer(player, new OpenTaskEditorPayload(TaskDefinitionRepository.newEditorTaskDataTag()));
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.editor_opened"), false);
        return 1;
    }

    private static int openEditorManager(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Same flow as openEditor, but the payload carries the summaries tag for the manager
        // screen.
        PacketDistributor.sendToPlayer(player, new OpenTaskManagerPayload(TaskDefinitionRepository.editorTaskSummariesTag()));
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.editor_manager_opened"), false);
        return 1;
    }

    /**
     * Shared body of the admin reset, refresh and clear_timers commands: applies the action to
     * every target in selection order, then sends one message whose single argument is the target
     * count.
     */
    private static int runOnTargets(CommandSourceStack source, Collection<ServerPlayer> targets, String key, TargetAction action) {
        for (ServerPlayer target : targets) {
            action.apply(target);
        }
        source.sendSuccess(() -> Component.translatable(key, targets.size()), true);
        return targets.size();
    }

    /**
     * Lets runOnTargets accept method references such as ServerBoardManager::adminResetBoard
     * without depending on a particular board manager method.
     */
    @FunctionalInterface
    private interface TargetAction {
        void apply(ServerPlayer player);
    }

    private static void give(ServerPlayer target, Item item) {
        var stack = new ItemStack(item);
        // Inventory add returns false when the stack did not fit; the item is then dropped at the
        // player so it is not lost.
        if (!target.getInventory().add(stack)) {
            target.drop(stack, false);
        }
    }

    /**
     * Prints a read-only report of the data already loaded, without reloading anything. It returns
     * 0 only when there are no tasks, no source is usable, or some prerequisite chain is invalid;
     * impossible stage rules are reported but do not make the result 0. Otherwise it returns the
     * task count.
     */
    private static int runDoctor(CommandSourceStack source) {
        var tasks = TaskDefinitionRepository.all();
        var diagnostics = TaskDefinitionRepository.configDiagnostics();
        SourceConfig.SourceSet sources = SourceConfig.get();
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.doctor_header", tasks.size()), false);
        source.sendSuccess(() -> Component.translatable(
                        "command.tidalcommission.doctor_config",
                        diagnostics.files(),
                        diagnostics.loaded(),
                        diagnostics.skipped()),
                false);
        // Only the rule-shaped counts are shown here, so evaluating against an empty stage set
        // leaves the player-dependent counts unused.
        StageDiagnostics stages = stageDiagnostics(tasks, Set.of());
        source.sendSuccess(() -> Component.translatable(
                        "command.tidalcommission.doctor_stage_summary",
                        stages.withRules(),
                        stages.gatedFromEmpty(),
                        stages.impossible()),
                false);
        if (stages.impossible() > 0) {
            source.sendFailure(Component.translatable("command.tidalcommission.doctor_stage_impossible", stages.impossibleIds()));
        }
        PrerequisiteDiagnostics prerequisites = prerequisiteDiagnostics(tasks);
        source.sendSuccess(() -> Component.translatable(
                        "command.tidalcommission.doctor_prerequisite_summary",
                        prerequisites.withRules(),
                        prerequisites.immediate(),
                        prerequisites.invalid()),
                false);
        if (prerequisites.invalid() > 0) {
            source.sendFailure(Component.translatable("command.tidalcommission.doctor_prerequisite_invalid", prerequisites.invalidIds()));
        }

        // LinkedHashMap keeps first-seen order, though the report below reads tiers by key, not by
        // iterating the map.
        Map<Integer, Integer> tierTotals = new LinkedHashMap<>();
        for (var task : tasks) {
            tierTotals.merge(task.tier(), 1, Integer::sum);
        }
        // Only tiers 1 through 3 are printed, each with 0 when no task has that tier; counts for
        // any other tier value are collected but not shown.
        for (int tier = 1; tier <= 3; tier++) {
            int tierValue = tier;
            int count = tierTotals.getOrDefault(tier, 0);
            source.sendSuccess(() -> Component.translatable("command.tidalcommission.doctor_tier", tierValue, count), false);
        }

        boolean usableSource = false;
        for (SourceConfig.SourceDefinition definition : sources.sources()) {
            // A source counts as usable with the same rule as hasUsableSource: enabled, weight
            // above zero, and at least one loaded task whose source id equals its id. For example,
            // an enabled source with weight 5 and no matching tasks prints count 0 and is not
            // usable.
            long count = tasks.stream().filter(task -> task.source().id().equals(definition.id())).count();
            boolean usable = definition.enabled() && definition.weight() > 0 && count > 0;
            // The OR accumulates across sources, so one usable source is enough for the final
            // check; every source is still printed.
            usableSource |= usable;
            source.sendSuccess(() -> Component.translatable(
                            "command.tidalcommission.doctor_source",
                            definition.id(),
                            definition.enabled(),
                            definition.weight(),
                            count),
                    false);
        }

        if (tasks.isEmpty() || !usableSource || prerequisites.invalid() > 0) {
            source.sendFailure(Component.translatable("command.tidalcommission.doctor_problem"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.tidalcommission.doctor_ok"), false);
        return tasks.size();
    }

    /**
     * Reports how the loaded tasks look for one player's current stages. Unlike runDoctor it sends
     * no failure messages and returns the number of tasks that player can draw from.
     */
    private static int runDoctorForPlayer(CommandSourceStack source, ServerPlayer player) {
        var tasks = TaskDefinitionRepository.all();
        Set<String> stages = PlayerStageSavedData.get(source.getServer()).stages(player);
        String stageList = stages.isEmpty() ? "-" : String.join(", ", stages.stream().sorted().toList());
        source.sendSuccess(() -> Component.translatable(
                        "command.tidalcommission.doctor_player_header",
                        player.getGameProfile().getName(),
                        stageList),
                false);

        // Here the stage set matters: available and blocked split all tasks by whether stageUsable
        // holds for this player's stages, so the two always sum to the task count shown beside
        // them.
        StageDiagnostics stageDiagnostics = stageDiagnostics(tasks, stages);
        source.sendSuccess(() -> Component.translatable(
                        "command.tidalcommission.doctor_player_stage_summary",
                        stageDiagnostics.available(),
                        stageDiagnostics.blocked(),
                        tasks.size()),
                false);

        Map<Integer, Integer> tierTotals = new LinkedHashMap<>();
        for (var task : tasks) {
            // Only tasks usable for this player enter the tier totals, so these numbers can be
            // lower than in the server-wide report.
            if (stageUsable(task, stages)) {
                tierTotals.merge(task.tier(), 1, Integer::sum);
            }
        }
        for (int tier = 1; tier <= 3; tier++) {
            int tierValue = tier;
            int count = tierTotals.getOrDefault(tier, 0);
            source.sendSuccess(() -> Component.translatable("command.tidalcommission.doctor_player_tier", tierValue, count), false);
        }

        SourceConfig.SourceSet sourceSet = SourceConfig.get();
        for (SourceConfig.SourceDefinition definition : sourceSet.sources()) {
            // Counts per source only the tasks both tied to that source and usable with the
            // player's stages; enabled and weight are printed as configured and not folded into
            // this count.
            long usable = tasks.stream()
                    .filter(task -> task.source().id().equals(definition.id()))
                    .filter(task -> stageUsable(task, stages))
                    .count();
            source.sendSuccess(() -> Component.translatable(
                            "command.tidalcommission.doctor_player_source",
                            definition.id(),
                            definition.enabled(),
                            definition.weight(),
                            usable),
                    false);
        }

        return stageDiagnostics.available();
    }

    /**
     * Counts from one stage pass: tasks with non-empty rules, tasks whose rules reject an empty
     * stage set, tasks usable or not for the given stages, and tasks whose rules can never be met,
     * plus up to five of their ids joined with commas or a dash when there are none.
     */
    private record StageDiagnostics(
            int withRules,
            int gatedFromEmpty,
            int available,
            int blocked,
            int impossible,
            String impossibleIds
    ) {
    }

    /**
     * Counts from the prerequisite pass: tasks listing any prerequisite, those among them with
     * immediate unlock mode, and those failing validation, plus up to five entries of the form
     * task -> reported task or a dash.
     */
    private record PrerequisiteDiagnostics(
            int withRules,
            int immediate,
            int invalid,
            String invalidIds
    ) {
    }

    /**
     * Walks the tasks once. Rule-shape counts consider only tasks with non-empty rules, while
     * every task, with or without rules, lands in exactly one of available or blocked.
     */
    private static StageDiagnostics stageDiagnostics(List<TaskDefinition> tasks, Set<String> playerStages) {
        int withRules = 0;
        int gatedFromEmpty = 0;
        int available = 0;
        int blocked = 0;
        int impossible = 0;
        List<String> impossibleIds = new ArrayList<>();
        for (TaskDefinition task : tasks) {
            TaskStageRules rules = rules(task);
            if (!rules.isEmpty()) {
                withRules++;
                // A task is gated from empty when its rules refuse a player holding no stages, so
                // a brand-new player could not get it.
                if (!rules.permits(Set.of())) {
                    gatedFromEmpty++;
                }
                if (isImpossible(rules)) {
                    impossible++;
                    // The impossible count keeps rising past five while the id sample stops, so
                    // the message can name fewer ids than the count.
                    if (impossibleIds.size() < 5) {
                        impossibleIds.add(task.id());
                    }
                }
            }
            // Evaluated for every task, including those with empty rules, since weight alone can
            // decide usability.
            if (stageUsable(task, playerStages)) {
                available++;
            } else {
                blocked++;
            }
        }
        String ids = impossibleIds.isEmpty() ? "-" : String.join(", ", impossibleIds);
        return new StageDiagnostics(withRules, gatedFromEmpty, available, blocked, impossible, ids);
    }

    /**
     * A task is usable only when the rules give it a positive effective weight for the given
     * stages, starting from the task's own weight; the rules decide how stages change that weight.
     */
    private static boolean stageUsable(TaskDefinition task, Set<String> playerStages) {
        return rules(task).effectiveWeight(task.weight(), playerStages) > 0;
    }

    private static PrerequisiteDiagnostics prerequisiteDiagnostics(List<TaskDefinition> tasks) {
        // The id-to-prerequisites graph is filled from all tasks before any check, so validation
        // can follow links to tasks that appear later in the list. If two tasks share an id, the
        // later one's list replaces the earlier.
        Map<String, List<String>> graph = new LinkedHashMap<>();
        for (TaskDefinition task : tasks) {
            graph.put(task.id(), task.prerequisites());
        }
        int withRules = 0;
        int immediate = 0;
        int invalid = 0;
        List<String> invalidIds = new ArrayList<>();
        for (TaskDefinition task : tasks) {
            // Tasks without prerequisites add to no count here, so withRules counts only tasks
            // that list at least one prerequisite.
            if (task.prerequisites().isEmpty()) {
                continue;
            }
            withRules++;
            if (task.unlockMode() == TaskUnlockMode.IMMEDIATE) {
                immediate++;
            }
            // A null issue means the chain passed validation; otherwise the issue's task id is the
            // one reported next to the checked task.
            TaskPrerequisiteRules.Issue issue = TaskPrerequisiteRules.validate(task.id(), task.prerequisites(), graph);
            if (issue != null) {
                invalid++;
                if (invalidIds.size() < 5) {
                    invalidIds.add(task.id() + " -> " + issue.taskId());
                }
            }
        }
        return new PrerequisiteDiagnostics(withRules, immediate, invalid, invalidIds.isEmpty() ? "-" : String.join(", ", invalidIds));
    }

    /**
     * Normalises a missing rule set to the empty one so every caller can query rules without null
     * checks.
     */
    private static TaskStageRules rules(TaskDefinition task) {
        return task.stageRules() == null ? TaskStageRules.EMPTY : task.stageRules();
    }

    // A rule set is impossible when a required stage is also excluded, or every "any" stage is excluded.
    private static boolean isImpossible(TaskStageRules rules) {
        // Copied into a HashSet so the membership checks below are set lookups. Example:
        // requiresAll {a} with excludes {a} is impossible.
        Set<String> excludes = new HashSet<>(rules.excludes());
        for (String required : rules.requiresAll()) {
            if (excludes.contains(required)) {
                return true;
            }
        }
        // The emptiness guard matters because containsAll on an empty collection is always true,
        // which would flag every task with no any-list. Example: requiresAny {b, c} with excludes
        // {b, c} is impossible, but with excludes {b} it is not, since c can still be met.
        return !rules.requiresAny().isEmpty() && excludes.containsAll(rules.requiresAny());
    }

    /**
     * Returns at the first source that is enabled, has positive weight and owns at least one task;
     * with no sources configured, or none meeting all three, it returns false.
     */
    private static boolean hasUsableSource(List<TaskDefinition> tasks) {
        SourceConfig.SourceSet sources = SourceConfig.get();
        for (SourceConfig.SourceDefinition definition : sources.sources()) {
            boolean hasTask = tasks.stream().anyMatch(task -> task.source().id().equals(definition.id()));
            if (definition.enabled() && definition.weight() > 0 && hasTask) {
                return true;
            }
        }
        return false;
    }
}
