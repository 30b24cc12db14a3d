/*
 * Keeps every player-posted commission in one world save and runs each one from posting to close.
 * create checks a client request against the config, takes the reward items out of the poster's
 * inventory and stores them in an OPEN Entry. Other players see open entries as TaskDefinitions
 * through openDefinitionsFor. They claim a place with accept and finish with validateCompletion
 * followed by complete, which moves the stored rewards to them. An entry leaves OPEN by
 * completion, by the owner's cancel, or by expiry; cancel and expiry give the rewards back to the
 * owner. Each call that changes state marks the data dirty so the storage writes it back through
 * save.
 */
package com.gartafen.tidalcommission.server;

import com.gartafen.tidalcommission.config.PlayerCommissionConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.task.TaskItemData;
import com.gartafen.tidalcommission.task.model.TaskCost;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskSource;
import com.gartafen.tidalcommission.task.model.TaskStageRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PlayerCommissionSavedData extends SavedData {
    /**
     * Entry ids get this prefix when shown as tasks; byTaskId strips it, so an id without it never
     * matches an entry.
     */
    public static final String TASK_ID_PREFIX = "player_commission:";
    private static final String DATA_NAME = "tidalcommission_player_commissions";
    /**
     * Storage calls the constructor when no save exists yet and load when it reads one back.
     */
    private static final Factory<PlayerCommissionSavedData> FACTORY = new Factory<>(PlayerCommissionSavedData::new, PlayerCommissionSavedData::load);
    /**
     * Entries stay in insertion order. Nothing here removes one: closed commissions keep their
     * final status and stay in the list and in the save.
     */
    private final List<Entry> entries = new ArrayList<>();

    public static PlayerCommissionSavedData get(MinecraftServer server) {
        // Storage is always the overworld's, so every dimension shares one instance.
        DimensionDataStorage storage = server.overworld().getDataStorage();
        return storage.computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static PlayerCommissionSavedData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, a new empty instance is returned. It is not held by any storage,
        // so changes to it are never saved.
        if (server == null) {
            return new PlayerCommissionSavedData();
        }
        return get(server);
    }

    /**
     * Reads the "commissions" list back into Entries. An element that Entry.read cannot parse
     * comes back null and is dropped, so one bad record does not stop the rest from loading.
     */
    private static PlayerCommissionSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerCommissionSavedData data = new PlayerCommissionSavedData();
        ListTag commissions = tag.getList("commissions", Tag.TAG_COMPOUND);
        for (int i = 0; i < commissions.size(); i++) {
            Entry entry = Entry.read(commissions.getCompound(i), registries);
            if (entry != null) {
                data.entries.add(entry);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag commissions = new ListTag();
        for (Entry entry : entries) {
            commissions.add(entry.write(registries));
        }
        tag.put("commissions", commissions);
        return tag;
    }

    /**
     * Runs every check before touching the inventory, so a failed request leaves the player's
     * items as they were. Each failure returns a translation key, not text.
     */
    public CreateResult create(ServerPlayer player, CompoundTag request) {
        PlayerCommissionConfig.Rules rules = PlayerCommissionConfig.get();
        if (!rules.enabled()) {
            return CreateResult.fail("screen.tidalcommission.player_commission.disabled");
        }
        // Counts only OPEN entries. Completed, expired and cancelled ones do not count toward the
        // cap.
        if (openCount(player.getUUID()) >= rules.maxOpenPerPlayer()) {
            return CreateResult.fail("screen.tidalcommission.player_commission.too_many");
        }

        SourceConfig.SourceDefinition source = SourceConfig.get().byId(request.getString("source"));
        if (source == null || !source.enabled()) {
            return CreateResult.fail("screen.tidalcommission.player_commission.bad_source");
        }

        // The tier is clamped to 1..3; for example, 0 becomes 1 and 7 becomes 3.
        int tier = Math.max(1, Math.min(3, request.getInt("tier")));
        String brief = cleanSingleLineText(request.getString("brief"), 80);
        // The full text may be blank here. The Entry then reuses the brief as its full text.
        String full = cleanMultilineText(request.getString("full"), 420);
        if (brief.isBlank()) {
            return CreateResult.fail("screen.tidalcommission.player_commission.missing_text");
        }
        int requirementSlot = request.getInt("requirementSlot");
        // The count is clamped to at least 1 and at most the configured maximum. With a maximum of
        // 64, a request of 0 gives 1 and a request of 500 gives 64.
        int requirementCount = Math.max(1, Math.min(rules.maxRequirementCount(), request.getInt("requirementCount")));
        TaskRequirement.MatchMode requirementMatchMode = TaskRequirement.MatchMode.fromId(request.getString("requirementMatchMode"));
        Inventory inventory = player.getInventory();
        // The requested item id is cleaned to one line of at most 160 characters before
        // resolveRequirement compares it with the slot's item or parses it.
        RequirementSelection requirement = resolveRequirement(cleanSingleLineText(request.getString("requirementItem"), 160), requirementSlot, requirementCount, requirementMatchMode, inventory, player.registryAccess());
        if (requirement == null) {
            return CreateResult.fail("screen.tidalcommission.player_commission.bad_requirement");
        }
        int maxAccepts = Math.max(1, Math.min(rules.maxAcceptsLimit(), request.getInt("maxAccepts")));

        // Rows outside the inventory range are dropped and rows for the same slot are merged, so
        // each slot appears at most once below.
        List<RewardRequest> rewardRequests = readRewardRequests(request.getList("rewards", Tag.TAG_COMPOUND), rules.rewardSlots(), inventory.getContainerSize());
        if (rewardRequests.isEmpty()) {
            return CreateResult.fail("screen.tidalcommission.player_commission.missing_reward");
        }

        for (RewardRequest reward : rewardRequests) {
            // The reward slot cannot be the requirement slot, so the item shown as the requirement
            // is not also taken as payment.
            if (reward.slot() == requirementSlot) {
                return CreateResult.fail("screen.tidalcommission.player_commission.bad_reward");
            }
            ItemStack stack = inventory.getItem(reward.slot());
            // This checks the merged total for the slot. A slot holding 32 with rows of 20 and 20
            // fails here instead of splitting twice.
            if (stack.isEmpty() || stack.getCount() < reward.count()) {
                return CreateResult.fail("screen.tidalcommission.player_commission.bad_reward");
            }
        }

        List<ItemStack> rewards = new ArrayList<>();
        // split removes the items from each inventory stack and returns them. Slots are handled
        // from highest to lowest, so the stored reward list follows that order.
        rewardRequests.stream()
                .sorted(Comparator.comparingInt(RewardRequest::slot).reversed())
                .forEach(reward -> rewards.add(inventory.getItem(reward.slot()).split(reward.count())));
        inventory.setChanged();
        // Syncs the open menu so the client sees the removed items at once.
        player.containerMenu.broadcastChanges();

        // A random UUID string is the entry id; taskId adds the prefix when it is shown as a task.
        String id = UUID.randomUUID().toString();
        Entry entry = new Entry(
                id,
                player.getUUID(),
                player.getGameProfile().getName(),
                source.id(),
                tier,
                tier,
                brief,
                full.isBlank() ? brief : full,
                requirement.itemId(),
                requirementCount,
                requirement.display(),
                requirement.matchMode(),
                requirement.itemStackData(),
                rewards,
                maxAccepts,
                new ArrayList<>(),
                System.currentTimeMillis(),
                System.currentTimeMillis() + rules.expireMillis(),
                Status.OPEN,
                null,
                ""
        );
        entries.add(entry);
        setDirty();
        return CreateResult.success("screen.tidalcommission.player_commission.created");
    }

    /**
     * Expires due entries first, so a commission past its time is never offered. A null source
     * matches every source. excludedIds holds prefixed task ids.
     */
    public List<TaskDefinition> openDefinitionsFor(ServerPlayer player, int tier, TaskSource source, Set<String> excludedIds) {
        expireOpenCommissions(player.server);
        List<TaskDefinition> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.status != Status.OPEN || entry.tier != tier) {
                continue;
            }
            // Full entries stay OPEN but are hidden until a place frees up through
            // releaseAcceptance.
            if (entry.acceptedBy.size() >= entry.maxAccepts) {
                continue;
            }
            if (entry.owner.equals(player.getUUID())) {
                continue;
            }
            if (source != null && !entry.source.equals(source.id())) {
                continue;
            }
            String taskId = taskId(entry.id);
            if (excludedIds.contains(taskId)) {
                continue;
            }
            result.add(entry.toDefinition());
        }
        return result;
    }

    /**
     * Ids that do not belong to this store return notPlayerCommission, with the flag false, and
     * not an error.
     */
    public AcceptResult accept(ServerPlayer player, String taskId) {
        Entry entry = byTaskId(taskId);
        if (entry == null) {
            return AcceptResult.notPlayerCommission();
        }
        if (entry.status != Status.OPEN) {
            return AcceptResult.invalid("screen.tidalcommission.player_commission.already_completed");
        }
        if (entry.owner.equals(player.getUUID())) {
            return AcceptResult.invalid("screen.tidalcommission.player_commission.owner_cannot_complete");
        }
        // A player already on the list succeeds again without being added twice. This check comes
        // before the full check, so a player holding the last place still gets success.
        if (entry.acceptedBy.contains(player.getUUID())) {
            return AcceptResult.success();
        }
        if (entry.acceptedBy.size() >= entry.maxAccepts) {
            return AcceptResult.invalid("screen.tidalcommission.player_commission.accepts_full");
        }
        entry.acceptedBy.add(player.getUUID());
        setDirty();
        return AcceptResult.success();
    }

    public void releaseAcceptance(ServerPlayer player, String taskId) {
        Entry entry = byTaskId(taskId);
        // remove returns false when the player was not on the list; only a real removal marks the
        // data dirty.
        if (entry != null && entry.acceptedBy.remove(player.getUUID())) {
            setDirty();
        }
    }

    /**
     * Runs the same checks as validateCompletion, which also expires due entries. A
     * player-commission id that fails returns that failure. An id that is not a player commission
     * passes the first test and is then caught by the null check.
     */
    public CompleteResult complete(ServerPlayer player, String taskId) {
        Entry entry = byTaskId(taskId);
        CompleteResult validation = validateCompletion(player, taskId);
        if (validation.playerCommission() && !validation.completed()) {
            return validation;
        }
        if (entry == null) {
            return CompleteResult.notPlayerCommission();
        }
        // maxAccepts only limits how many can accept. The first accepted player to complete closes
        // the entry for everyone.
        entry.status = Status.COMPLETED;
        entry.completedBy = player.getUUID();
        entry.completedByName = player.getGameProfile().getName();

        // Copies go to the completer, and anything that does not fit is dropped at their feet.
        // Clearing the list after this means the same items cannot be paid out again by a later
        // cancel or expiry.
        for (ItemStack reward : entry.rewards) {
            ItemStack copy = reward.copy();
            if (!player.getInventory().add(copy)) {
                player.drop(copy, false);
            }
        }
        entry.rewards.clear();
        setDirty();
        return CompleteResult.completed(entry.brief);
    }

    /**
     * Checks the same things as complete but changes only expiry state. It returns completed with
     * the brief when this player may finish the task now.
     */
    public CompleteResult validateCompletion(ServerPlayer player, String taskId) {
        expireOpenCommissions(player.server);
        Entry entry = byTaskId(taskId);
        if (entry == null) {
            return CompleteResult.notPlayerCommission();
        }
        if (entry.status != Status.OPEN) {
            return CompleteResult.invalid("screen.tidalcommission.player_commission.already_completed");
        }
        if (entry.owner.equals(player.getUUID())) {
            return CompleteResult.invalid("screen.tidalcommission.player_commission.owner_cannot_complete");
        }
        if (!entry.acceptedBy.contains(player.getUUID())) {
            return CompleteResult.invalid("screen.tidalcommission.player_commission.not_accepted");
        }
        return CompleteResult.completed(entry.brief);
    }

    /**
     * Builds the owner's view of their OPEN commissions as NBT. Each row carries display data, the
     * accepted count and the time left.
     */
    public CompoundTag listOpenForOwner(ServerPlayer player) {
        expireOpenCommissions(player.server);
        CompoundTag root = new CompoundTag();
        ListTag tasks = new ListTag();
        long now = System.currentTimeMillis();
        for (Entry entry : entries) {
            if (!entry.owner.equals(player.getUUID()) || entry.status != Status.OPEN) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            tag.putString("id", entry.id);
            tag.putString("source", entry.source);
            tag.putInt("tier", entry.tier);
            tag.putString("brief", entry.brief);
            tag.putString("full", entry.full);
            tag.putString("requirement", entry.requirementDisplay);
            tag.put("rewards", entry.rewardTags());
            tag.putInt("accepted", entry.acceptedBy.size());
            tag.putInt("maxAccepts", entry.maxAccepts);
            // Clamped at 0, so a passed deadline shows 0 rather than a negative number. An entry
            // with no deadline (0) also shows 0.
            tag.putLong("remainingMillis", Math.max(0L, entry.expireAtMillis - now));
            // Matches the rule in cancelIfUnaccepted: only a commission no one has accepted can be
            // cancelled.
            tag.putBoolean("canCancel", entry.acceptedBy.isEmpty());
            tasks.add(tag);
        }
        root.put("tasks", tasks);
        return root;
    }

    /**
     * Takes the bare entry id, without the task prefix. The owner check comes before the status
     * check, so a non-owner gets forbidden even for a closed entry.
     */
    public CancelResult cancelIfUnaccepted(ServerPlayer player, String id) {
        if (id == null || id.isBlank()) {
            return CancelResult.fail("screen.tidalcommission.player_commission.cancel_missing");
        }
        for (Entry entry : entries) {
            if (!entry.id.equals(id)) {
                continue;
            }
            if (!entry.owner.equals(player.getUUID())) {
                return CancelResult.fail("screen.tidalcommission.player_commission.cancel_forbidden");
            }
            if (entry.status != Status.OPEN) {
                return CancelResult.fail("screen.tidalcommission.player_commission.cancel_missing");
            }
            if (!entry.acceptedBy.isEmpty()) {
                return CancelResult.fail("screen.tidalcommission.player_commission.cancel_has_accepts");
            }
            entry.status = Status.CANCELLED;
            // The owner is the caller here, so rewards can be handed over directly without looking
            // the player up.
            giveRewards(player, entry.rewards);
            entry.rewards.clear();
            setDirty();
            return CancelResult.success("screen.tidalcommission.player_commission.cancelled");
        }
        return CancelResult.fail("screen.tidalcommission.player_commission.cancel_missing");
    }

    public boolean isPlayerCommission(String taskId) {
        return byTaskId(taskId) != null;
    }

    /**
     * True only for an id that belongs to this store and whose entry is no longer OPEN. Unknown
     * ids give false.
     */
    public boolean isClosedPlayerCommission(String taskId) {
        Entry entry = byTaskId(taskId);
        return entry != null && entry.status != Status.OPEN;
    }

    public boolean isAcceptsFull(String taskId) {
        Entry entry = byTaskId(taskId);
        return entry != null && entry.status == Status.OPEN && entry.acceptedBy.size() >= entry.maxAccepts;
    }

    /**
     * An expireAtMillis of 0 or less means the entry never expires. Entries read without that
     * field load as 0 and so never expire.
     */
    public void expireOpenCommissions(MinecraftServer server) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Entry entry : entries) {
            if (entry.status == Status.OPEN && entry.expireAtMillis > 0L && now >= entry.expireAtMillis) {
                entry.status = Status.EXPIRED;
                returnRewards(server, entry);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Returns rewards only if the owner is online. Otherwise the items stay on the EXPIRED entry
     * until returnExpiredRewardsTo runs for that owner.
     */
    private void returnRewards(MinecraftServer server, Entry entry) {
        if (entry.rewards.isEmpty()) {
            return;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(entry.owner);
        if (owner == null) {
            return;
        }
        for (ItemStack reward : entry.rewards) {
            ItemStack copy = reward.copy();
            if (!owner.getInventory().add(copy)) {
                owner.drop(copy, false);
            }
        }
        entry.rewards.clear();
    }

    /**
     * Hands over rewards still held on this owner's EXPIRED entries, which are those that expired
     * while they were offline. Clearing each list means a second call gives nothing.
     */
    public void returnExpiredRewardsTo(ServerPlayer owner) {
        expireOpenCommissions(owner.server);
        boolean changed = false;
        for (Entry entry : entries) {
            if (entry.status != Status.EXPIRED || !entry.owner.equals(owner.getUUID()) || entry.rewards.isEmpty()) {
                continue;
            }
            giveRewards(owner, entry.rewards);
            entry.rewards.clear();
            changed = true;
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Copies are added to the inventory; whatever add cannot place is dropped at the player's
     * position.
     */
    private static void giveRewards(ServerPlayer player, List<ItemStack> rewards) {
        for (ItemStack reward : rewards) {
            ItemStack copy = reward.copy();
            if (!player.getInventory().add(copy)) {
                player.drop(copy, false);
            }
        }
    }

    /**
     * Accepts only prefixed ids. "player_commission:abc" looks up entry "abc" with a linear scan.
     */
    private Entry byTaskId(String taskId) {
        if (taskId == null || !taskId.startsWith(TASK_ID_PREFIX)) {
            return null;
        }
        String id = taskId.substring(TASK_ID_PREFIX.length());
        for (Entry entry : entries) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private int openCount(UUID owner) {
        int count = 0;
        for (Entry entry : entries) {
            if (entry.owner.equals(owner) && entry.status == Status.OPEN) {
                count++;
            }
        }
        return count;
    }

    /**
     * Merges rows by slot and keeps the order in which slots first appear. Reading stops once
     * limit distinct slots are collected, so even a later row for a slot already taken is ignored.
     * Counts below 1 become 1.
     */
    private static List<RewardRequest> readRewardRequests(ListTag rewards, int limit, int inventorySize) {
        Map<Integer, Integer> merged = new LinkedHashMap<>();
        for (int i = 0; i < rewards.size() && merged.size() < limit; i++) {
            CompoundTag tag = rewards.getCompound(i);
            int slot = tag.getInt("slot");
            int count = Math.max(1, tag.getInt("count"));
            if (slot < 0 || slot >= inventorySize) {
                continue;
            }
            // Repeated rows for one slot add up with a capped sum, e.g. slot 5 with 40 and 30
            // gives 70, and MAX_VALUE plus 1 stays MAX_VALUE. create then checks the total
            // against the stack, so split rows cannot jointly take more than the slot holds.
            merged.merge(slot, count, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        }
        List<RewardRequest> result = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : merged.entrySet()) {
            result.add(new RewardRequest(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * There are two ways to pick the item. An in-range slot uses that stack's item; if an item id
     * was also sent, it must name the same item. With no usable slot, only ITEM_ONLY mode is
     * allowed, and the item comes from the sent id alone.
     */
    private static RequirementSelection resolveRequirement(
            String requestedItem,
            int slot,
            int count,
            TaskRequirement.MatchMode matchMode,
            Inventory inventory,
            HolderLookup.Provider registries
    ) {
        if (slot >= 0 && slot < inventory.getContainerSize()) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || stack.getItem() == Items.AIR) {
                return null;
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null || !requestedItem.isBlank() && !id.toString().equals(requestedItem)) {
                return null;
            }
            // ITEM_ONLY keeps no stack data. Other modes save a template of the stack's data for
            // later matching.
            CompoundTag stackData = matchMode == TaskRequirement.MatchMode.ITEM_ONLY ? new CompoundTag() : TaskItemData.saveTemplate(stack, registries);
            // The display is the item's name plus " x" and the count, for example "Iron Ingot
            // x12".
            return new RequirementSelection(id.toString(), stack.getHoverName().getString() + " x" + count, matchMode, stackData);
        }

        if (matchMode != TaskRequirement.MatchMode.ITEM_ONLY) {
            return null;
        }
        if (requestedItem.isBlank()) {
            return null;
        }
        try {
            ResourceLocation id = ResourceLocation.parse(requestedItem);
            // An id the registry does not know resolves to air here, and the next check rejects
            // it.
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item == Items.AIR) {
                return null;
            }
            return new RequirementSelection(id.toString(), new ItemStack(item).getHoverName().getString() + " x" + count, TaskRequirement.MatchMode.ITEM_ONLY, new CompoundTag());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Line breaks become spaces before trimming, then the text is cut to maxLength; for example,
     * "a\nb " becomes "a b".
     */
    private static String cleanSingleLineText(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }

    private static String cleanMultilineText(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // A literal backslash followed by n, as typed in a text field, becomes a real newline.
        // Every line ending is then normalised to "\n".
        String clean = value.replace("\\n", "\n").replace("\r\n", "\n").replace('\r', '\n').trim();
        // Collapses long blank runs to one blank line. Four newlines become three on the first
        // pass and two on the second.
        while (clean.contains("\n\n\n")) {
            clean = clean.replace("\n\n\n", "\n\n");
        }
        // Truncation runs after the cleanup, so the cap counts the final characters.
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }

    public static String taskId(String id) {
        return TASK_ID_PREFIX + id;
    }

    /**
     * Only OPEN entries can be accepted, completed, cancelled or expired; the other three states
     * are final in this code.
     */
    private enum Status {
        OPEN,
        COMPLETED,
        EXPIRED,
        CANCELLED
    }

    public record CreateResult(boolean success, String messageKey) {
        static CreateResult success(String key) {
            return new CreateResult(true, key);
        }

        static CreateResult fail(String key) {
            return new CreateResult(false, key);
        }
    }

    /**
     * playerCommission false means the id is not one of these entries. When it is true, completed
     * tells whether the checks passed; if not, messageKey gives the reason.
     */
    public record CompleteResult(boolean playerCommission, boolean completed, String messageKey, String brief) {
        static CompleteResult notPlayerCommission() {
            return new CompleteResult(false, false, "", "");
        }

        static CompleteResult invalid(String key) {
            return new CompleteResult(true, false, key, "");
        }

        static CompleteResult completed(String brief) {
            return new CompleteResult(true, true, "", brief);
        }
    }

    public record AcceptResult(boolean playerCommission, boolean accepted, String messageKey) {
        static AcceptResult notPlayerCommission() {
            return new AcceptResult(false, false, "");
        }

        static AcceptResult invalid(String key) {
            return new AcceptResult(true, false, key);
        }

        static AcceptResult success() {
            return new AcceptResult(true, true, "");
        }
    }

    public record CancelResult(boolean success, String messageKey) {
        static CancelResult success(String key) {
            return new CancelResult(true, key);
        }

        static CancelResult fail(String key) {
            return new CancelResult(false, key);
        }
    }

    private record RewardRequest(int slot, int count) {
    }

    private record RequirementSelection(String itemId, String display, TaskRequirement.MatchMode matchMode, CompoundTag itemStackData) {
    }

    /**
     * One commission. Its rewards hold the escrowed items and are emptied when the entry
     * completes, is cancelled or expires with its owner online. acceptedBy holds each claiming
     * player once.
     */
    private static final class Entry {
        private final String id;
        private final UUID owner;
        private final String ownerName;
        private final String source;
        private final int tier;
        /**
         * Set to the tier at creation and written and read as its own field.
         */
        private final int stars;
        private final String brief;
        private final String full;
        private final String requirementItem;
        private final int requirementCount;
        private final String requirementDisplay;
        private final TaskRequirement.MatchMode requirementMatchMode;
        private final CompoundTag requirementStackData;
        private final List<ItemStack> rewards;
        private final int maxAccepts;
        private final List<UUID> acceptedBy;
        private final long createdAtMillis;
        private final long expireAtMillis;
        private Status status;
        private UUID completedBy;
        private String completedByName;

        private Entry(
                String id,
                UUID owner,
                String ownerName,
                String source,
                int tier,
                int stars,
                String brief,
                String full,
                String requirementItem,
                int requirementCount,
                String requirementDisplay,
                TaskRequirement.MatchMode requirementMatchMode,
                CompoundTag requirementStackData,
                List<ItemStack> rewards,
                int maxAccepts,
                List<UUID> acceptedBy,
                long createdAtMillis,
                long expireAtMillis,
                Status status,
                UUID completedBy,
                String completedByName
        ) {
            this.id = id;
            this.owner = owner;
            this.ownerName = ownerName;
            this.source = source;
            this.tier = tier;
            this.stars = stars;
            this.brief = brief;
            this.full = full;
            this.requirementItem = requirementItem;
            this.requirementCount = requirementCount;
            this.requirementDisplay = requirementDisplay;
            // Null inputs get defaults, so write can call id() and isEmpty() on these without null
            // checks.
            this.requirementMatchMode = requirementMatchMode == null ? TaskRequirement.MatchMode.ITEM_ONLY : requirementMatchMode;
            // The stack data is copied, so later changes to the caller's tag do not reach the
            // entry.
            this.requirementStackData = requirementStackData == null ? new CompoundTag() : requirementStackData.copy();
            // The rewards and acceptedBy lists are kept as given and changed in place by accept,
            // complete, cancel and expiry.
            this.rewards = rewards;
            this.maxAccepts = maxAccepts;
            this.acceptedBy = acceptedBy;
            this.createdAtMillis = createdAtMillis;
            this.expireAtMillis = expireAtMillis;
            this.status = status;
            this.completedBy = completedBy;
            this.completedByName = completedByName;
        }

        private TaskDefinition toDefinition() {
            // With no rewards left, a single paper stands in as the reward. Otherwise the first
            // stack's item and count fill both count fields, and rewardDisplay gives the label.
            TaskReward displayReward = rewards.isEmpty()
                    ? new TaskReward("minecraft:paper", 1, 1, "")
                    : new TaskReward(BuiltInRegistries.ITEM.getKey(rewards.getFirst().getItem()).toString(), rewards.getFirst().getCount(), rewards.getFirst().getCount(), rewardDisplay());
            return new TaskDefinition(
                    taskId(id),
                    tier,
                    TaskSource.fromId(source),
                    stars,
                    brief,
                    full + "\n\u9359\u621d\u7af7\u9470\u5483\u7d30" + ownerName + "\n\u5bb8\u53c9\u5e34\u9359\u6835\u7d30" + acceptedBy.size() + "/" + maxAccepts,
                    10,
                    1.0D,
                    new TaskRequirement("item", requirementItem, requirementCount, requirementDisplay, requirementMatchMode, requirementStackData),
                    new TaskCost("minecraft:air", 0, ""),
                    null,
                    displayReward,
                    List.of(),
                    TaskStageRules.EMPTY
            );
        }

        private String rewardDisplay() {
            if (rewards.isEmpty()) {
                return "";
            }
            if (rewards.size() == 1) {
                return rewards.getFirst().getHoverName().getString() + " x" + rewards.getFirst().getCount();
            }
            // Several rewards show the first stack plus how many others; for example, "Diamond x3
            // +2" means three stacks in all.
            return rewards.getFirst().getHoverName().getString() + " x" + rewards.getFirst().getCount() + " +" + (rewards.size() - 1);
        }

        /**
         * A light form for the owner's list holding only item id, shown name and count; write uses
         * full stack saves instead.
         */
        private ListTag rewardTags() {
            ListTag tags = new ListTag();
            for (ItemStack reward : rewards) {
                CompoundTag tag = new CompoundTag();
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(reward.getItem());
                tag.putString("item", id == null ? "minecraft:air" : id.toString());
                tag.putString("name", reward.getHoverName().getString());
                tag.putInt("count", reward.getCount());
                tags.add(tag);
            }
            return tags;
        }

        private CompoundTag write(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id);
            tag.putUUID("owner", owner);
            tag.putString("ownerName", ownerName);
            tag.putString("source", source);
            tag.putInt("tier", tier);
            tag.putInt("stars", stars);
            tag.putString("brief", brief);
            tag.putString("full", full);
            tag.putString("requirementItem", requirementItem);
            tag.putInt("requirementCount", requirementCount);
            tag.putString("requirementDisplay", requirementDisplay);
            tag.putString("requirementMatchMode", requirementMatchMode.id());
            // Empty stack data is left out; read puts an empty tag back when the key is missing.
            if (!requirementStackData.isEmpty()) {
                tag.put("requirementStackData", requirementStackData.copy());
            }
            tag.putInt("maxAccepts", maxAccepts);
            ListTag acceptedTags = new ListTag();
            for (UUID accepted : acceptedBy) {
                CompoundTag acceptedTag = new CompoundTag();
                acceptedTag.putUUID("player", accepted);
                acceptedTags.add(acceptedTag);
            }
            tag.put("acceptedBy", acceptedTags);
            ListTag rewardTags = new ListTag();
            for (ItemStack reward : rewards) {
                // Each stack is saved with the registry lookup so its components survive a reload.
                rewardTags.add(reward.save(registries));
            }
            tag.put("rewards", rewardTags);
            tag.putLong("createdAtMillis", createdAtMillis);
            tag.putLong("expireAtMillis", expireAtMillis);
            tag.putString("status", status.name());
            if (completedBy != null) {
                tag.putUUID("completedBy", completedBy);
            }
            // An empty string stands for no completer, since a null string cannot be stored.
            tag.putString("completedByName", completedByName == null ? "" : completedByName);
            return tag;
        }

        /**
         * Any exception while building the entry returns null and load skips that record. Empty
         * reward stacks are dropped. Tier, stars, requirement count and maxAccepts are raised to
         * at least 1.
         */
        private static Entry read(CompoundTag tag, HolderLookup.Provider registries) {
            try {
                List<ItemStack> rewards = new ArrayList<>();
                ListTag rewardTags = tag.getList("rewards", Tag.TAG_COMPOUND);
                for (int i = 0; i < rewardTags.size(); i++) {
                    ItemStack stack = ItemStack.parseOptional(registries, rewardTags.getCompound(i));
                    if (!stack.isEmpty()) {
                        rewards.add(stack);
                    }
                }
                UUID completedBy = tag.hasUUID("completedBy") ? tag.getUUID("completedBy") : null;
                List<UUID> acceptedBy = new ArrayList<>();
                ListTag acceptedTags = tag.getList("acceptedBy", Tag.TAG_COMPOUND);
                for (int i = 0; i < acceptedTags.size(); i++) {
                    CompoundTag acceptedTag = acceptedTags.getCompound(i);
                    if (acceptedTag.hasUUID("player")) {
                        acceptedBy.add(acceptedTag.getUUID("player"));
                    }
                }
                return new Entry(
                        tag.getString("id"),
                        tag.getUUID("owner"),
                        tag.getString("ownerName"),
                        tag.getString("source"),
                        Math.max(1, tag.getInt("tier")),
                        Math.max(1, tag.getInt("stars")),
                        tag.getString("brief"),
                        tag.getString("full"),
                        tag.getString("requirementItem"),
                        Math.max(1, tag.getInt("requirementCount")),
                        tag.getString("requirementDisplay"),
                        TaskRequirement.MatchMode.fromId(tag.getString("requirementMatchMode")),
                        tag.contains("requirementStackData") ? tag.getCompound("requirementStackData") : new CompoundTag(),
                        rewards,
                        Math.max(1, tag.getInt("maxAccepts")),
                        acceptedBy,
                        tag.getLong("createdAtMillis"),
                        tag.getLong("expireAtMillis"),
                        readStatus(tag.getString("status")),
                        completedBy,
                        tag.getString("completedByName")
                );
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * A missing or unknown status name reads back as OPEN.
         */
        private static Status readStatus(String value) {
            try {
                return Status.valueOf(value);
            } catch (Exception ignored) {
                return Status.OPEN;
            }
        }
    }
}
