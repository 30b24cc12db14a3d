/*
 * Provides a scaled, tabbed client screen that edits one commission task held as an NBT compound
 * and hands the edited compound to ClientHooks.saveConfigTask. The constructor turns the incoming
 * compound into string fields and three draft lists: objectives, fixed rewards and reward options.
 * init then builds only the active tab's widgets each time rebuildWidgets or a resize runs. The
 * objective and reward form fields mirror one selected draft: loadObjectiveDraft and
 * loadRewardDraft copy a draft into them, and storeObjectiveDraft and storeRewardDraft copy them
 * back. syncFormValues must run before any rebuild or state change so that typed text reaches the
 * fields first. Validation runs every frame for the status line and again on save, where the first
 * issue found switches to its tab instead of sending.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;
import com.gartafen.tidalcommission.api.objective.CommissionObjectiveTypes;
import com.gartafen.tidalcommission.api.reward.CommissionRewardType;
import com.gartafen.tidalcommission.api.reward.CommissionRewardTypes;
import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.client.ClientSyncedConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.task.model.TaskObjectiveRules;
import com.gartafen.tidalcommission.task.model.TaskPrerequisiteRules;
import com.gartafen.tidalcommission.task.model.TaskRepeatRules;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskUnlockMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * 配置编辑页面
 *
 * <p>整理委托基础信息、多目标逻辑、固定与可选奖励、前置任务和解锁方式。</p>
 */
public final class TaskConfigEditorScreen extends Screen {
    /**
     * Size of the logical layout. Every widget position and every fill in renderLogical is written
     * in this 760x430 space and scaled onto the real screen by computeLayout and the sx/sy/sw/sh
     * helpers.
     */
    private static final int DESIGN_W = 760;
    private static final int DESIGN_H = 430;
    /**
     * Minimum gap kept between the scaled panel and the window edge; computeLayout subtracts it
     * twice from each dimension before choosing the scale.
     */
    private static final int MARGIN_X = 14;
    private static final int MARGIN_Y = 18;
    private static final int CONTENT_X = 28;
    private static final int CONTENT_Y = 82;
    private static final int CONTENT_W = 430;
    private static final int PREVIEW_X = 480;
    private static final int PREVIEW_W = 252;
    /**
     * ARGB text colours; the 0xFF alpha byte keeps them opaque when drawn with drawString.
     */
    private static final int TEXT = 0xFF2D2117;
    private static final int MUTED = 0xFF6A5440;
    private static final int ACCENT = 0xFF77552F;
    private static final int ERROR = 0xFF9A3328;
    private static final int OK = 0xFF357044;

    /**
     * Tabs of the editor, in the order their buttons are laid out left to right; init reads
     * activeTab to decide which widget set to build.
     */
    private enum EditorTab {
        BASIC("screen.tidalcommission.editor.tab.basic"),
        OBJECTIVE("screen.tidalcommission.editor.tab.objective"),
        REWARD("screen.tidalcommission.editor.tab.reward"),
        CONDITIONS("screen.tidalcommission.editor.tab.conditions");

        private final String translationKey;

        EditorTab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Pairs a validation message with the tab that holds the faulty input, so save can jump
     * straight to that tab.
     */
    private record ValidationIssue(EditorTab tab, Component message) {
    }

    /**
     * Screen shown again by onClose; the one-argument constructor passes null here.
     */
    private final Screen parent;
    /**
     * Scale and top-left origin recomputed by computeLayout on every init and used by all
     * coordinate helpers and by render's pose transform.
     */
    private float layoutScale = 1F;
    private int originX;
    private int originY;
    private EditorTab activeTab = EditorTab.BASIC;

    /**
     * References to the text boxes of the current build only; clearFieldReferences nulls them on
     * each init, so boxes from a tab that is no longer shown are never read by syncFormValues.
     */
    private EditBox weightBox;
    private EditBox durationBox;
    private EditBox briefBox;
    private EditBox fullBox;
    private EditBox requirementCountBox;
    private EditBox rewardMinBox;
    private EditBox rewardMaxBox;
    private EditBox requirementItemBox;
    private EditBox rewardItemBox;
    private EditBox objectiveRequiredBox;
    private EditBox rewardChoiceCountBox;
    private EditBox repeatCooldownBox;
    private EditBox repeatMaxBox;
    /**
     * Catalogue of other tasks used by the prerequisite picker and by
     * TaskPrerequisiteRules.validate: id to brief text, and id to that task's own prerequisite
     * ids. LinkedHashMap keeps the catalogue order of the incoming list.
     */
    private final Map<String, String> prerequisiteNames = new LinkedHashMap<>();
    private final Map<String, List<String>> prerequisiteGraph = new LinkedHashMap<>();
    private EditBox rewardOptionNameBox;

    /**
     * Working values for the form. The requirement* fields and deliveryMode mirror the objective
     * draft at objectiveIndex, and rewardType plus the reward* fields mirror the reward draft at
     * rewardIndex in the group chosen by rewardGroupIndex. Numbers are kept as raw strings and
     * parsed only on save.
     */
    private String editFile = "";
    private String taskId = "";
    private String requirementType = "item";
    private TaskRequirement.MatchMode requirementMatchMode = TaskRequirement.MatchMode.ITEM_ONLY;
    /**
     * Extra item-stack data stored with the current objective; it is copied into and out of drafts
     * so that a draft and the working field never share one compound.
     */
    private CompoundTag requirementStackData = new CompoundTag();
    private String weightValue = "10";
    private String durationValue = "0.8";
    private String briefValue = "";
    private String fullValue = "";
    private String requirementCountValue = "1";
    private String rewardMinValue = "8";
    private String rewardMaxValue = "12";
    private String requirementItemValue = "";
    private String rewardItemValue = "";
    private String rewardType = "item";
    private String rewardOptionNameValue = "";
    private String objectiveRequiredValue = "1";
    private String rewardChoiceCountValue = "1";
    private String repeatCooldownValue = "0";
    private String repeatMaxValue = "0";
    /**
     * Prerequisite ids as one comma- or newline-separated string; selectedPrerequisites and save
     * split it back into ids.
     */
    private String prerequisitesValue = "";
    private TaskRequirement.DeliveryMode deliveryMode = TaskRequirement.DeliveryMode.CONSUME;
    private TaskObjectiveRules.Mode objectiveMode = TaskObjectiveRules.Mode.ALL;
    private TaskRepeatRules.Mode repeatMode = TaskRepeatRules.Mode.UNLIMITED;
    private TaskUnlockMode unlockMode = TaskUnlockMode.RANDOM;
    /**
     * Draft lists that save serialises. After construction objectives holds at least one entry,
     * and removeObjective never takes the last one away.
     */
    private final List<ObjectiveDraft> objectives = new ArrayList<>();
    private final List<RewardDraft> baseRewards = new ArrayList<>();
    private final List<RewardOptionDraft> rewardOptions = new ArrayList<>();
    private RewardMode rewardMode = RewardMode.FIXED;
    /**
     * Index of the objective shown in the form; loadObjectiveDraft wraps it into range with
     * floorMod.
     */
    private int objectiveIndex;
    /**
     * Reward group being edited: -1 is the fixed baseRewards list and 0 or more is the index into
     * rewardOptions. loadRewardDraft clamps it per reward mode.
     */
    private int rewardGroupIndex = -1;
    private int rewardIndex;
    /**
     * Index into the enabled sources from ClientSyncedConfig; currentSource wraps it with
     * floorMod.
     */
    private int sourceIndex;
    private int tier = 1;
    private int stars = 1;
    /**
     * Hotbar slot recorded by useHeldRequirement; -1 means no slot was taken from the player.
     */
    private int requirementSlot = -1;
    /**
     * One-line message drawn next to the validation status; cleared on tab switch and on a failed
     * save.
     */
    private Component feedback = Component.empty();

    public TaskConfigEditorScreen(CompoundTag data) {
        this(data, null);
    }

    /**
     * Order matters here. load fills the drafts, and an empty objective list gets one blank draft
     * so that loadObjectiveDraft's floorMod divides by a non-zero size. ensureRewardModeData pads
     * the lists the chosen reward mode needs before loadRewardDraft picks a group: -1 for modes
     * with fixed rewards, otherwise the first option.
     */
    public TaskConfigEditorScreen(CompoundTag data, Screen parent) {
        super(Component.translatable("screen.tidalcommission.editor.title"));
        this.parent = parent;
        this.load(data);
        if (this.objectives.isEmpty()) {
            this.objectives.add(new ObjectiveDraft());
        }
        this.ensureRewardModeData();
        this.loadObjectiveDraft(0);
        this.loadRewardDraft(this.rewardMode.usesFixed() ? -1 : 0, 0);
    }

    /**
     * Reads the compound in two stages. The prerequisite catalogue is read whenever the compound
     * is non-empty, but the task fields are read only when a "source" key exists; without it the
     * defaults declared on the fields stay, which is how a new task starts. The list type ids are
     * NBT's 10 for compound and 8 for string.
     */
    private void load(CompoundTag data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        ListTag prerequisites = data.getList("prerequisiteCatalog", 10);
        for (int i = 0; i < prerequisites.size(); i++) {
            CompoundTag prerequisite = prerequisites.getCompound(i);
            String id = prerequisite.getString("id");
            this.prerequisiteNames.put(id, prerequisite.getString("brief"));
            ListTag edges = prerequisite.getList("prerequisites", 8);
            List<String> ids = new ArrayList<>();
            for (int j = 0; j < edges.size(); j++) {
                ids.add(edges.getString(j));
            }
            this.prerequisiteGraph.put(id, ids);
        }
        if (!data.contains("source")) {
            return;
        }
        this.editFile = data.getString("editFile");
        this.taskId = data.getString("id");
        this.sourceIndex = this.sourceIndex(data.getString("source"));
        // getInt returns 0 for a missing key, so Math.max(1, ...) turns a missing tier, stars,
        // weight or count into 1 instead of 0.
        this.tier = Math.max(1, data.getInt("tier"));
        this.stars = Math.max(1, data.getInt("stars"));
        this.weightValue = String.valueOf(Math.max(1, data.getInt("weight")));
        // Without a "duration" key the field keeps its "0.8" default rather than becoming "0.0".
        this.durationValue = data.contains("duration") ? String.valueOf(data.getDouble("duration")) : this.durationValue;
        this.briefValue = data.getString("brief");
        this.fullValue = data.getString("full");
        String loadedRequirementType = CommissionObjectiveTypes.normalize(data.getString("requirementType"));
        this.requirementType = loadedRequirementType.isBlank() ? "item" : loadedRequirementType;
        this.requirementMatchMode = TaskRequirement.MatchMode.fromId(data.getString("requirementMatchMode"));
        this.requirementStackData = data.contains("requirementStackData")
            ? data.getCompound("requirementStackData").copy()
            : new CompoundTag();
        this.requirementItemValue = data.getString("requirementItem");
        this.requirementCountValue = String.valueOf(Math.max(1, data.getInt("requirementCount")));
        this.rewardItemValue = data.getString("rewardItem");
        this.rewardMinValue = String.valueOf(Math.max(1, data.getInt("rewardMin")));
        this.rewardMaxValue = String.valueOf(Math.max(1, data.getInt("rewardMax")));

        // Type 9 is a list tag. When a "requirements" list exists, it replaces the objectives;
        // otherwise the flat requirement fields read above become a single objective, so compounds
        // that store only one requirement still load.
        if (data.contains("requirements", 9)) {
            this.objectives.clear();
            ListTag requirements = data.getList("requirements", 10);
            for (int i = 0; i < requirements.size(); i++) {
                this.objectives.add(ObjectiveDraft.fromTag(requirements.getCompound(i)));
            }
            this.objectiveMode = TaskObjectiveRules.Mode.fromId(data.getString("objectiveMode"));
            this.objectiveRequiredValue = String.valueOf(Math.max(1, data.getInt("objectiveRequired")));
        } else {
            ObjectiveDraft legacy = new ObjectiveDraft();
            legacy.type = this.requirementType;
            legacy.target = this.requirementItemValue;
            legacy.count = this.requirementCountValue;
            legacy.matchMode = this.requirementMatchMode;
            legacy.stackData = this.requirementStackData.copy();
            this.objectives.add(legacy);
        }

        // Same fallback for rewards: without a "baseRewards" list the flat rewardItem, rewardMin
        // and rewardMax values become one fixed reward.
        if (data.contains("baseRewards", 9)) {
            this.baseRewards.clear();
            ListTag baseRewards = data.getList("baseRewards", 10);
            for (int i = 0; i < baseRewards.size(); i++) {
                this.baseRewards.add(RewardDraft.fromTag(baseRewards.getCompound(i)));
            }
        } else {
            RewardDraft legacy = new RewardDraft();
            legacy.target = this.rewardItemValue;
            legacy.min = this.rewardMinValue;
            legacy.max = this.rewardMaxValue;
            this.baseRewards.add(legacy);
        }
        ListTag options = data.getList("rewardOptions", 10);
        for (int i = 0; i < options.size(); i++) {
            this.rewardOptions.add(RewardOptionDraft.fromTag(options.getCompound(i)));
        }
        // The reward mode is inferred from which lists are filled: fixed and option rewards give
        // HYBRID, only options give CHOICE, anything else FIXED. Because the legacy branch always
        // adds one base reward, a compound with options but no baseRewards list still becomes
        // HYBRID.
        this.rewardMode = !this.baseRewards.isEmpty() && !this.rewardOptions.isEmpty() ? RewardMode.HYBRID
            : !this.rewardOptions.isEmpty() ? RewardMode.CHOICE : RewardMode.FIXED;
        this.rewardChoiceCountValue = String.valueOf(Math.max(1, data.getInt("rewardChoiceCount")));
        this.repeatMode = TaskRepeatRules.Mode.fromId(data.getString("repeatMode"));
        this.unlockMode = TaskUnlockMode.fromId(data.getString("unlockMode"));
        // Negative stored cooldowns or completion limits are raised to 0; 0 is also what a missing
        // key yields.
        this.repeatCooldownValue = String.valueOf(Math.max(0L, data.getLong("repeatCooldownSeconds")));
        this.repeatMaxValue = String.valueOf(Math.max(0, data.getInt("repeatMaxCompletions")));
        ListTag prerequisiteRefs = data.getList("prerequisites", 8);
        List<String> refs = new ArrayList<>();
        for (int i = 0; i < prerequisiteRefs.size(); i++) {
            refs.add(prerequisiteRefs.getString(i));
        }
        // Joined with ", " so that selectedPrerequisites and save can split the ids again on
        // commas.
        this.prerequisitesValue = String.join(", ", refs);
    }

    /**
     * Runs on every rebuildWidgets and resize. The layout is computed first because every widget
     * bound below uses the new scale, and the field references are cleared before any box is
     * created for the active tab. The save and return buttons are added on every tab.
     */
    @Override
    protected void init() {
        this.computeLayout();
        this.clearFieldReferences();
        this.addTabs();
        switch (this.activeTab) {
            case BASIC -> this.addBasicWidgets();
            case OBJECTIVE -> this.addObjectiveWidgets();
            case REWARD -> this.addRewardWidgets();
            case CONDITIONS -> this.addConditionWidgets();
            default -> {
            }
        }
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.save"), button -> this.save())
            .bounds(this.sx(558), this.sy(394), this.sw(82), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), button -> this.onClose())
            .bounds(this.sx(650), this.sy(394), this.sw(82), this.sh(22)).build());
    }

    private void addTabs() {
        EditorTab[] tabs = EditorTab.values();
        for (int i = 0; i < tabs.length; i++) {
            EditorTab tab = tabs[i];
            Button button = Button.builder(Component.translatable(tab.translationKey), ignored -> this.switchTab(tab))
                .bounds(this.sx(CONTENT_X + i * 112), this.sy(46), this.sw(102), this.sh(24)).build();
            // The button of the tab already shown is disabled, so it also serves as the
            // current-tab marker.
            button.active = tab != this.activeTab;
            this.addRenderableWidget(button);
        }
    }

    /**
     * The source arrows change only sourceIndex without a rebuild; the source name is drawn by
     * renderActiveTab each frame, so it still updates at once.
     */
    private void addBasicWidgets() {
        this.addRenderableWidget(Button.builder(Component.literal("<"), button -> this.cycleSource(-1))
            .bounds(this.sx(CONTENT_X), this.sy(112), this.sw(28), this.sh(20)).build());
        this.addRenderableWidget(Button.builder(Component.literal(">"), button -> this.cycleSource(1))
            .bounds(this.sx(CONTENT_X + CONTENT_W - 28), this.sy(112), this.sw(28), this.sh(20)).build());
        // Three tier buttons; picking one sets both tier and stars to that value, and the button
        // of the current tier is disabled.
        for (int value = 1; value <= 3; value++) {
            int selectedTier = value;
            Button button = Button.builder(Component.literal(String.valueOf(value)), ignored -> {
                this.syncFormValues();
                this.tier = selectedTier;
                this.stars = selectedTier;
                this.rebuildWidgets();
            }).bounds(this.sx(CONTENT_X + (value - 1) * 54), this.sy(158), this.sw(46), this.sh(22)).build();
            button.active = this.tier != value;
            this.addRenderableWidget(button);
        }

        // The brief is limited to 140 characters and the full description to 600.
        this.briefBox = this.textBox(CONTENT_X, 210, CONTENT_W, 140,
            this.briefValue, "screen.tidalcommission.editor.brief");
        this.fullBox = this.textBox(CONTENT_X, 260, CONTENT_W, 600,
            this.fullValue, "screen.tidalcommission.editor.full");
        this.weightBox = this.numberBox(CONTENT_X, 314, 86, this.weightValue);
        this.durationBox = this.decimalBox(150, 314, 96, this.durationValue);
        this.durationBox.setHint(Component.translatable("screen.tidalcommission.editor.duration_hint"));
    }

    /**
     * Builds the objective form for the draft at objectiveIndex. Which rows appear depends on the
     * registered objective type: an unknown type keeps the count box but hides delivery and
     * component matching.
     */
    private void addObjectiveWidgets() {
        this.addRenderableWidget(Button.builder(this.objectiveModeLabel(), button -> {
            this.syncFormValues();
            this.objectiveMode = this.objectiveMode.next();
            this.rebuildWidgets();
        }).bounds(this.sx(CONTENT_X), this.sy(92), this.sw(170), this.sh(22)).build());
        // The required-count box exists only in AT_LEAST mode; in other modes objectiveRequiredBox
        // stays null and the stored value is left as it was.
        if (this.objectiveMode == TaskObjectiveRules.Mode.AT_LEAST) {
            this.objectiveRequiredBox = this.numberBox(212, 92, 70, this.objectiveRequiredValue);
        }
        this.addRenderableWidget(Button.builder(Component.literal("<"), button -> this.selectObjective(this.objectiveIndex - 1))
            .bounds(this.sx(298), this.sy(92), this.sw(28), this.sh(22)).build());
        // A button with an empty action used as a position label, for example "2 / 3" for the
        // second of three objectives.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.objective_index",
            this.objectiveIndex + 1, this.objectives.size()), button -> {
        }).bounds(this.sx(330), this.sy(92), this.sw(68), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(Component.literal(">"), button -> this.selectObjective(this.objectiveIndex + 1))
            .bounds(this.sx(402), this.sy(92), this.sw(28), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(this.objectiveTypeLabel(), button -> {
            this.syncFormValues();
            Minecraft.getInstance().setScreen(new ObjectiveTypePickerScreen(this, this::setObjectiveType));
        }).bounds(this.sx(CONTENT_X), this.sy(134), this.sw(254), this.sh(24)).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.add_objective"),
            button -> this.addObjective()).bounds(this.sx(292), this.sy(134), this.sw(78), this.sh(24)).build());
        Button removeObjective = Button.builder(Component.translatable("screen.tidalcommission.editor.remove_objective"),
            button -> this.removeObjective()).bounds(this.sx(378), this.sy(134), this.sw(80), this.sh(24)).build();
        removeObjective.active = this.objectives.size() > 1;
        this.addRenderableWidget(removeObjective);
        this.requirementItemBox = this.idBox(CONTENT_X, 190, 318, this.requirementItemValue,
            "screen.tidalcommission.editor.requirement_item_id");
        Optional<CommissionObjectiveType> type = this.objectiveType();
        Button picker = Button.builder(Component.translatable("screen.tidalcommission.editor.choose"), button -> this.openTargetPicker())
            .bounds(this.sx(356), this.sy(190), this.sw(102), this.sh(20)).build();
        // The registry picker is enabled only for a known type whose target is not a free resource
        // id; the id box beside it stays editable in every case.
        picker.active = type.map(value -> value.targetKind() != CommissionObjectiveType.TargetKind.RESOURCE_ID).orElse(false);
        this.addRenderableWidget(picker);
        // orElse(true) keeps the count box for unknown types, so a stored count is not lost while
        // the type's addon is missing.
        if (type.map(CommissionObjectiveType::supportsCount).orElse(true)) {
            this.requirementCountBox = this.numberBox(CONTENT_X, 258, 86, this.requirementCountValue);
        }
        // The consume/keep delivery toggle is offered only for item and item-tag targets.
        if (type.map(value -> value.targetKind() == CommissionObjectiveType.TargetKind.ITEM
            || value.targetKind() == CommissionObjectiveType.TargetKind.ITEM_TAG).orElse(false)) {
            this.addRenderableWidget(Button.builder(this.deliveryModeLabel(), button -> {
                this.syncFormValues();
                this.deliveryMode = this.deliveryMode.next();
                this.rebuildWidgets();
            }).bounds(this.sx(130), this.sy(258), this.sw(146), this.sh(22)).build());
        }
        // Component matching types also get the button that copies the main-hand item into the
        // form.
        if (type.map(CommissionObjectiveType::supportsComponentMatching).orElse(false)) {
            this.addRenderableWidget(Button.builder(this.matchModeLabel(), button -> {
                this.syncFormValues();
                this.requirementMatchMode = this.requirementMatchMode.next();
                this.rebuildWidgets();
            }).bounds(this.sx(292), this.sy(258), this.sw(166), this.sh(22)).build());
            this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.use_held_item"),
                    button -> this.useHeldRequirement())
                .bounds(this.sx(CONTENT_X), this.sy(302), this.sw(176), this.sh(22)).build());
        }
    }

    /**
     * Builds the reward form for the reward at rewardIndex inside the group chosen by
     * rewardGroupIndex. Group navigation appears only in modes with options; FIXED shows a
     * disabled label in its place.
     */
    private void addRewardWidgets() {
        this.addRenderableWidget(Button.builder(this.rewardModeLabel(), button -> this.cycleRewardMode())
            .bounds(this.sx(CONTENT_X), this.sy(92), this.sw(132), this.sh(22)).build());
        if (this.rewardMode.usesChoices()) {
            this.addRenderableWidget(Button.builder(Component.literal("<"), button -> this.switchRewardGroup(-1))
                .bounds(this.sx(168), this.sy(92), this.sw(24), this.sh(22)).build());
            Button groupLabel = Button.builder(this.rewardGroupLabel(), button -> {
            }).bounds(this.sx(196), this.sy(92), this.sw(88), this.sh(22)).build();
            groupLabel.active = false;
            this.addRenderableWidget(groupLabel);
            this.addRenderableWidget(Button.builder(Component.literal(">"), button -> this.switchRewardGroup(1))
                .bounds(this.sx(288), this.sy(92), this.sw(24), this.sh(22)).build());
            this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.add_reward_option"),
                    button -> this.addRewardOption())
                .bounds(this.sx(318), this.sy(92), this.sw(66), this.sh(22)).build());
            Button removeOption = Button.builder(Component.translatable("screen.tidalcommission.editor.remove_reward_option"),
                    button -> this.removeRewardOption())
                .bounds(this.sx(390), this.sy(92), this.sw(68), this.sh(22)).build();
            // Enabled only while an option group is selected and more than two options exist,
            // matching the guard in removeRewardOption and the two-option minimum in
            // validationIssue.
            removeOption.active = this.rewardGroupIndex >= 0 && this.rewardOptions.size() > 2;
            this.addRenderableWidget(removeOption);
        } else {
            Button groupLabel = Button.builder(this.rewardGroupLabel(), button -> {
            }).bounds(this.sx(168), this.sy(92), this.sw(290), this.sh(22)).build();
            groupLabel.active = false;
            this.addRenderableWidget(groupLabel);
        }
        // Option groups get an editable display name; the fixed group shows a disabled hint
        // instead, and rewardOptionNameBox stays null.
        if (this.rewardGroupIndex >= 0) {
            this.rewardOptionNameBox = this.textBox(CONTENT_X, 132, CONTENT_W, 80,
                this.rewardOptionNameValue, "screen.tidalcommission.editor.reward_option_name");
        } else {
            Button fixedHint = Button.builder(Component.translatable("screen.tidalcommission.editor.fixed_reward_hint"), button -> {
            }).bounds(this.sx(CONTENT_X), this.sy(132), this.sw(CONTENT_W), this.sh(20)).build();
            fixedHint.active = false;
            this.addRenderableWidget(fixedHint);
        }
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.previous_reward"),
                button -> this.selectReward(this.rewardIndex - 1))
            .bounds(this.sx(CONTENT_X), this.sy(166), this.sw(78), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.reward_index",
            this.rewardIndex + 1, this.currentRewards().size()), button -> {
        }).bounds(this.sx(114), this.sy(166), this.sw(70), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.next_reward"),
                button -> this.selectReward(this.rewardIndex + 1))
            .bounds(this.sx(192), this.sy(166), this.sw(78), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.add_reward"),
            button -> this.addReward()).bounds(this.sx(278), this.sy(166), this.sw(84), this.sh(22)).build());
        Button removeReward = Button.builder(Component.translatable("screen.tidalcommission.editor.remove_reward"),
            button -> this.removeReward()).bounds(this.sx(370), this.sy(166), this.sw(88), this.sh(22)).build();
        removeReward.active = this.currentRewards().size() > 1;
        this.addRenderableWidget(removeReward);
        this.addRenderableWidget(Button.builder(this.rewardTypeLabel(), button -> {
            this.syncFormValues();
            Minecraft.getInstance().setScreen(new RewardTypePickerScreen(this, this::setRewardType));
        }).bounds(this.sx(CONTENT_X), this.sy(204), this.sw(CONTENT_W), this.sh(22)).build());
        // An unregistered reward type is treated as TEXT, so its target stays editable as free
        // text.
        CommissionRewardType.TargetKind targetKind = this.rewardType()
            .map(CommissionRewardType::targetKind).orElse(CommissionRewardType.TargetKind.TEXT);
        // ITEM targets get a restricted id box and a picker, TEXT targets a 500-character text
        // box, and any other kind a disabled notice. In that last case rewardItemBox stays null,
        // so syncFormValues leaves rewardItemValue untouched.
        if (targetKind == CommissionRewardType.TargetKind.ITEM) {
            this.rewardItemBox = this.idBox(CONTENT_X, 258, 318, this.rewardItemValue,
                "screen.tidalcommission.editor.reward_item_id");
            this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.choose"),
                    button -> this.openRewardPicker())
                .bounds(this.sx(356), this.sy(258), this.sw(102), this.sh(20)).build());
        } else if (targetKind == CommissionRewardType.TargetKind.TEXT) {
            this.rewardItemBox = this.textBox(CONTENT_X, 258, CONTENT_W, 500,
                this.rewardItemValue, "screen.tidalcommission.editor.reward_command");
        } else {
            Button noTarget = Button.builder(Component.translatable("screen.tidalcommission.editor.reward_no_target"), button -> {
            }).bounds(this.sx(CONTENT_X), this.sy(258), this.sw(CONTENT_W), this.sh(20)).build();
            noTarget.active = false;
            this.addRenderableWidget(noTarget);
        }
        this.rewardMinBox = this.numberBox(CONTENT_X, 312, 96, this.rewardMinValue);
        this.rewardMaxBox = this.numberBox(152, 312, 96, this.rewardMaxValue);
        // The choice-count box appears only in modes that offer options.
        if (this.rewardMode.usesChoices()) {
            this.rewardChoiceCountBox = this.numberBox(300, 312, 96, this.rewardChoiceCountValue);
        }
    }

    private void addConditionWidgets() {
        this.addRenderableWidget(Button.builder(this.repeatModeLabel(), button -> {
            this.syncFormValues();
            this.repeatMode = this.repeatMode.next();
            this.rebuildWidgets();
        }).bounds(this.sx(CONTENT_X), this.sy(124), this.sw(200), this.sh(22)).build());
        this.repeatCooldownBox = this.numberBox(CONTENT_X, 184, 126, this.repeatCooldownValue);
        this.repeatMaxBox = this.numberBox(180, 184, 126, this.repeatMaxValue);
        // The picker receives the current selection and the catalogue and writes its result
        // straight into prerequisitesValue; syncFormValues runs first so the repeat boxes' text is
        // not lost when this screen is left.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.prerequisite_select",
                this.selectedPrerequisites().size()), button -> {
                this.syncFormValues();
                Minecraft.getInstance().setScreen(new TaskPrerequisitePickerScreen(this, this.taskId,
                    this.prerequisiteNames, this.prerequisiteGraph, this.selectedPrerequisites(),
                    selected -> this.prerequisitesValue = String.join(", ", selected)));
            })
            .bounds(this.sx(CONTENT_X), this.sy(246), this.sw(CONTENT_W), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(this.unlockModeLabel(), button -> {
            this.syncFormValues();
            this.unlockMode = this.unlockMode.next();
            this.rebuildWidgets();
        }).bounds(this.sx(CONTENT_X), this.sy(306), this.sw(CONTENT_W), this.sh(22)).build());
    }

    /**
     * Splits on commas and newlines, trims, drops empty parts and keeps the first copy of each id
     * in order. Example: "a, b,\nb, " gives [a, b].
     */
    private List<String> selectedPrerequisites() {
        return Arrays.stream(this.prerequisitesValue.split("[,\\n]"))
            .map(String::trim)
            .filter(id -> !id.isEmpty())
            .distinct()
            .toList();
    }

    /**
     * Syncing first saves the typed text of the tab being left, because the rebuild replaces all
     * of its boxes.
     */
    private void switchTab(EditorTab tab) {
        this.syncFormValues();
        this.feedback = Component.empty();
        this.activeTab = tab;
        this.rebuildWidgets();
    }

    /**
     * Callback from the objective type picker. A type without component matching drops the match
     * mode, held-slot and stack data; a type without counts resets the count to "1". The draft is
     * stored at once so the new type survives even if the objective tab is not synced again.
     */
    private void setObjectiveType(String type) {
        this.syncFormValues();
        this.requirementType = CommissionObjectiveTypes.normalize(type);
        CommissionObjectiveType definition = this.objectiveType().orElse(null);
        if (definition == null || !definition.supportsComponentMatching()) {
            this.requirementMatchMode = TaskRequirement.MatchMode.ITEM_ONLY;
            this.requirementSlot = -1;
            this.requirementStackData = new CompoundTag();
        }
        if (definition != null && !definition.supportsCount()) {
            this.requirementCountValue = "1";
        }
        this.storeObjectiveDraft();
        this.rebuildWidgets();
    }

    /**
     * The picker writes only the working field requirementItemValue; it reaches the draft through
     * storeObjectiveDraft on a later sync, preview or save.
     */
    private void openTargetPicker() {
        this.syncFormValues();
        this.objectiveType().ifPresent(type ->
            Minecraft.getInstance().setScreen(new RegistryIdPickerScreen(this, type.targetKind(),
                selected -> this.requirementItemValue = selected)));
    }

    /**
     * Reward item ids reuse the objective picker with its ITEM target kind. For any other reward
     * target kind nothing opens.
     */
    private void openRewardPicker() {
        this.syncFormValues();
        if (this.rewardType()
            .map(value -> value.targetKind() == CommissionRewardType.TargetKind.ITEM)
            .orElse(false)) {
            Minecraft.getInstance().setScreen(new RegistryIdPickerScreen(this,
                CommissionObjectiveType.TargetKind.ITEM,
                selected -> this.rewardItemValue = selected));
        }
    }

    /**
     * Copies the main-hand item's id and stack count (at least 1) and the selected hotbar slot
     * into the form, switches to CONTAINS_COMPONENTS matching and clears stored stack data. With
     * no player it does nothing; with an empty hand it only sets feedback. The sync comes first so
     * that other typed values are kept before these fields are overwritten.
     */
    private void useHeldRequirement() {
        if (Minecraft.getInstance().player == null) {
            return;
        }
        this.syncFormValues();
        ItemStack stack = Minecraft.getInstance().player.getMainHandItem();
        ResourceLocation id = stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            this.feedback = Component.translatable("screen.tidalcommission.editor.hold_item_first");
            return;
        }
        this.requirementItemValue = id.toString();
        this.requirementCountValue = String.valueOf(Math.max(1, stack.getCount()));
        this.requirementSlot = Minecraft.getInstance().player.getInventory().selected;
        this.requirementStackData = new CompoundTag();
        this.requirementMatchMode = TaskRequirement.MatchMode.CONTAINS_COMPONENTS;
        this.rebuildWidgets();
    }

    /**
     * Free-text box; its hint uses the label key plus ".hint", for example
     * "screen.tidalcommission.editor.brief.hint".
     */
    private EditBox textBox(int x, int y, int width, int maxLength, String value, String key) {
        EditBox box = new EditBox(this.font, this.sx(x), this.sy(y), this.sw(width), this.sh(20),
            Component.translatable(key));
        box.setMaxLength(maxLength);
        box.setHint(Component.translatable(key + ".hint"));
        box.setValue(value);
        this.addRenderableWidget(box);
        return box;
    }

    /**
     * Digits only, up to six of them, so values stay below 1,000,000 and there is no minus sign; a
     * blank box is allowed and parsing turns it into the fallback on save.
     */
    private EditBox numberBox(int x, int y, int width, String value) {
        EditBox box = new EditBox(this.font, this.sx(x), this.sy(y), this.sw(width), this.sh(20), Component.empty());
        box.setValue(value);
        box.setFilter(text -> text.isBlank() || text.matches("\\d{0,6}"));
        this.addRenderableWidget(box);
        return box;
    }

    /**
     * Accepts digits and dots up to eight characters; a string such as "1.2.3" passes the filter
     * but fails parseDouble and is saved as the 0.8 fallback.
     */
    private EditBox decimalBox(int x, int y, int width, String value) {
        EditBox box = new EditBox(this.font, this.sx(x), this.sy(y), this.sw(width), this.sh(20), Component.empty());
        box.setValue(value);
        box.setFilter(text -> text.isBlank() || text.matches("[0-9.]{0,8}"));
        this.addRenderableWidget(box);
        return box;
    }

    /**
     * Id box limited to 180 characters drawn from letters, digits and "#_.:/-", which covers
     * namespaced ids such as "minecraft:oak_log" and tag forms such as "#minecraft:logs".
     */
    private EditBox idBox(int x, int y, int width, String value, String key) {
        EditBox box = new EditBox(this.font, this.sx(x), this.sy(y), this.sw(width), this.sh(20),
            Component.translatable(key));
        box.setMaxLength(180);
        box.setHint(Component.translatable(key + ".hint"));
        box.setFilter(text -> text.isBlank() || text.matches("[#a-zA-Z0-9_.:/-]{0,180}"));
        box.setValue(value);
        this.addRenderableWidget(box);
        return box;
    }

    /**
     * Syncs the form and stores both current drafts, whatever the active tab, so the drafts hold
     * the latest edits. The first validation issue switches to its tab and nothing is sent; the
     * message itself is drawn by renderLogical. Otherwise the compound is rebuilt from the fields
     * and drafts and handed to ClientHooks.saveConfigTask, and feedback only reports that it was
     * sent.
     */
    private void save() {
        this.syncFormValues();
        this.storeObjectiveDraft();
        this.storeRewardDraft();
        ValidationIssue issue = this.validationIssue();
        if (issue != null) {
            this.activeTab = issue.tab();
            this.feedback = Component.empty();
            this.rebuildWidgets();
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("editFile", this.editFile);
        tag.putString("id", this.taskId);
        tag.putString("source", this.currentSource().id());
        tag.putInt("tier", this.tier);
        tag.putInt("stars", this.stars);
        // parseInt raises the value to at least 1 and falls back on bad text: a blank weight saves
        // as 10 and "0" saves as 1.
        tag.putInt("weight", this.parseInt(this.weightValue, 10));
        tag.putDouble("duration", this.parseDouble(this.durationValue, 0.8D));
        tag.putString("brief", this.briefValue);
        // A blank full description is saved as a copy of the brief.
        tag.putString("full", this.fullValue.isBlank() ? this.briefValue : this.fullValue);
        ListTag objectiveTags = new ListTag();
        for (ObjectiveDraft objective : this.objectives) {
            objectiveTags.add(objective.toTag());
        }
        tag.put("requirements", objectiveTags);
        tag.putString("objectiveMode", this.objectiveMode.id());
        tag.putInt("objectiveRequired", this.parseInt(this.objectiveRequiredValue, 1));
        ListTag baseRewardTags = new ListTag();
        // Only the lists the current mode uses are written; drafts of the other mode stay in
        // memory but are saved as empty lists.
        if (this.rewardMode.usesFixed()) {
            for (RewardDraft reward : this.baseRewards) {
                baseRewardTags.add(reward.toTag());
            }
        }
        tag.put("baseRewards", baseRewardTags);
        ListTag optionTags = new ListTag();
        if (this.rewardMode.usesChoices()) {
            for (int i = 0; i < this.rewardOptions.size(); i++) {
                optionTags.add(this.rewardOptions.get(i).toTag(i));
            }
        }
        tag.put("rewardOptions", optionTags);
        // The choice count is capped by the number of options and is 0 when there are no options.
        // Example: 3 options and an input of "5" save 3; FIXED saves 0.
        tag.putInt("rewardChoiceCount", this.rewardMode.usesChoices()
            ? Math.min(Math.max(1, this.rewardOptions.size()), this.parseInt(this.rewardChoiceCountValue, 1))
            : 0);
        tag.putString("repeatMode", this.repeatMode.id());
        tag.putLong("repeatCooldownSeconds", this.parseNonNegativeLong(this.repeatCooldownValue));
        tag.putInt("repeatMaxCompletions", this.parseNonNegativeInt(this.repeatMaxValue));
        tag.putString("unlockMode", this.unlockMode.id());
        ListTag prerequisites = new ListTag();
        // Uses the same comma/newline split as selectedPrerequisites, dropping blank parts after
        // trimming.
        for (String value : this.prerequisitesValue.split("[,\\n]")) {
            String cleaned = value.trim();
            if (!cleaned.isBlank()) {
                prerequisites.add(StringTag.valueOf(cleaned));
            }
        }
        tag.put("prerequisites", prerequisites);
        ClientHooks.saveConfigTask(tag);
        this.feedback = Component.translatable("screen.tidalcommission.editor.sent");
    }

    /**
     * For the "tag" objective type (case ignored) a leading "#" is stripped: "#minecraft:logs"
     * becomes "minecraft:logs". Other types keep the trimmed text as it is.
     */
    private String cleanRequirementTarget(String value) {
        String cleaned = value == null ? "" : value.trim();
        return "tag".equalsIgnoreCase(this.requirementType) && cleaned.startsWith("#")
            ? cleaned.substring(1) : cleaned;
    }

    /**
     * Copies every box that exists in the current build into its field; the null checks skip boxes
     * of tabs that are not shown. Drafts are stored only from the tab that owns them, since only
     * that tab's widgets could have changed the working values.
     */
    private void syncFormValues() {
        if (this.weightBox != null) this.weightValue = this.weightBox.getValue();
        if (this.durationBox != null) this.durationValue = this.durationBox.getValue();
        if (this.briefBox != null) this.briefValue = this.briefBox.getValue();
        if (this.fullBox != null) this.fullValue = this.fullBox.getValue();
        if (this.requirementCountBox != null) this.requirementCountValue = this.requirementCountBox.getValue();
        if (this.rewardMinBox != null) this.rewardMinValue = this.rewardMinBox.getValue();
        if (this.rewardMaxBox != null) this.rewardMaxValue = this.rewardMaxBox.getValue();
        if (this.requirementItemBox != null) this.requirementItemValue = this.requirementItemBox.getValue();
        if (this.rewardItemBox != null) this.rewardItemValue = this.rewardItemBox.getValue();
        if (this.objectiveRequiredBox != null) this.objectiveRequiredValue = this.objectiveRequiredBox.getValue();
        if (this.rewardChoiceCountBox != null) this.rewardChoiceCountValue = this.rewardChoiceCountBox.getValue();
        if (this.repeatCooldownBox != null) this.repeatCooldownValue = this.repeatCooldownBox.getValue();
        if (this.repeatMaxBox != null) this.repeatMaxValue = this.repeatMaxBox.getValue();
        if (this.rewardOptionNameBox != null) this.rewardOptionNameValue = this.rewardOptionNameBox.getValue();
        if (this.activeTab == EditorTab.OBJECTIVE && !this.objectives.isEmpty()) {
            this.storeObjectiveDraft();
        }
        if (this.activeTab == EditorTab.REWARD && !this.currentRewards().isEmpty()) {
            this.storeRewardDraft();
        }
    }

    /**
     * Must run before the new widgets are built; otherwise syncFormValues would read boxes from an
     * earlier build that are no longer on screen.
     */
    private void clearFieldReferences() {
        this.weightBox = null;
        this.durationBox = null;
        this.briefBox = null;
        this.fullBox = null;
        this.requirementCountBox = null;
        this.rewardMinBox = null;
        this.rewardMaxBox = null;
        this.requirementItemBox = null;
        this.rewardItemBox = null;
        this.objectiveRequiredBox = null;
        this.rewardChoiceCountBox = null;
        this.repeatCooldownBox = null;
        this.repeatMaxBox = null;
        this.rewardOptionNameBox = null;
    }

    /**
     * Wraps the index with floorMod, so -1 on three objectives selects the last one (index 2); the
     * objective list must not be empty. The stack data is copied so edits do not alter the draft
     * until it is stored.
     */
    private void loadObjectiveDraft(int index) {
        this.objectiveIndex = Math.floorMod(index, this.objectives.size());
        ObjectiveDraft draft = this.objectives.get(this.objectiveIndex);
        this.requirementType = draft.type;
        this.requirementItemValue = draft.target;
        this.requirementCountValue = draft.count;
        this.requirementMatchMode = draft.matchMode;
        this.deliveryMode = draft.deliveryMode;
        this.requirementStackData = draft.stackData.copy();
        this.requirementSlot = draft.slot;
    }

    /**
     * Clamps the index to the last element in case the list shrank; the target goes through
     * cleanRequirementTarget on the way in.
     */
    private void storeObjectiveDraft() {
        if (this.objectives.isEmpty()) {
            return;
        }
        ObjectiveDraft draft = this.objectives.get(Math.min(this.objectiveIndex, this.objectives.size() - 1));
        draft.type = this.requirementType;
        draft.target = this.cleanRequirementTarget(this.requirementItemValue);
        draft.count = this.requirementCountValue;
        draft.matchMode = this.requirementMatchMode;
        draft.deliveryMode = this.deliveryMode;
        draft.stackData = this.requirementStackData.copy();
        draft.slot = this.requirementSlot;
    }

    /**
     * Selecting through floorMod makes the arrows wrap around in both directions.
     */
    private void selectObjective(int index) {
        this.syncFormValues();
        this.loadObjectiveDraft(index);
        this.rebuildWidgets();
    }

    private void addObjective() {
        this.syncFormValues();
        this.objectives.add(new ObjectiveDraft());
        this.loadObjectiveDraft(this.objectives.size() - 1);
        this.rebuildWidgets();
    }

    /**
     * The last objective is never removed. After a removal the index is clamped: removing the
     * third of three leaves two and selects index 1.
     */
    private void removeObjective() {
        this.syncFormValues();
        if (this.objectives.size() > 1) {
            this.objectives.remove(this.objectiveIndex);
        }
        this.loadObjectiveDraft(Math.min(this.objectiveIndex, this.objectives.size() - 1));
        this.rebuildWidgets();
    }

    /**
     * Returns the live list, not a copy; addReward, removeReward and loadRewardDraft change it in
     * place.
     */
    private List<RewardDraft> currentRewards() {
        return this.rewardGroupIndex < 0 ? this.baseRewards : this.rewardOptions.get(this.rewardGroupIndex).rewards;
    }

    /**
     * Clamps the group to what the mode allows: FIXED uses only -1, CHOICE uses 0 to the last
     * option, HYBRID uses -1 to the last option. An empty group gets one blank reward so that
     * floorMod has a non-zero size, and the option's display name is loaded only for option
     * groups.
     */
    private void loadRewardDraft(int groupIndex, int index) {
        this.ensureRewardModeData();
        if (this.rewardMode == RewardMode.FIXED) {
            this.rewardGroupIndex = -1;
        } else if (this.rewardMode == RewardMode.CHOICE) {
            this.rewardGroupIndex = Math.max(0, Math.min(groupIndex, this.rewardOptions.size() - 1));
        } else {
            this.rewardGroupIndex = Math.max(-1, Math.min(groupIndex, this.rewardOptions.size() - 1));
        }
        List<RewardDraft> rewards = this.currentRewards();
        if (rewards.isEmpty()) {
            rewards.add(new RewardDraft());
        }
        this.rewardIndex = Math.floorMod(index, rewards.size());
        RewardDraft draft = rewards.get(this.rewardIndex);
        this.rewardType = draft.type;
        this.rewardItemValue = draft.target;
        this.rewardMinValue = draft.min;
        this.rewardMaxValue = draft.max;
        this.rewardOptionNameValue = this.rewardGroupIndex < 0
            ? "" : this.rewardOptions.get(this.rewardGroupIndex).display;
    }

    /**
     * Writes the form back into the reward at rewardIndex, clamped to the list, and the option
     * name into the current option group; the fixed group has no name.
     */
    private void storeRewardDraft() {
        List<RewardDraft> rewards = this.currentRewards();
        if (rewards.isEmpty()) {
            return;
        }
        RewardDraft draft = rewards.get(Math.min(this.rewardIndex, rewards.size() - 1));
        draft.type = this.rewardType;
        draft.target = this.rewardItemValue.trim();
        draft.min = this.rewardMinValue;
        draft.max = this.rewardMaxValue;
        if (this.rewardGroupIndex >= 0) {
            this.rewardOptions.get(this.rewardGroupIndex).display = this.rewardOptionNameValue.trim();
        }
    }

    /**
     * Does nothing in FIXED mode. CHOICE wraps over option indexes only. Example for HYBRID with
     * two options: groups is 3, so moving back from -1 gives floorMod(-1, 3) - 1 = 1 (the last
     * option), and moving forward from 1 gives floorMod(3, 3) - 1 = -1.
     */
    private void switchRewardGroup(int delta) {
        this.syncFormValues();
        if (!this.rewardMode.usesChoices()) {
            return;
        }
        final int next;
        if (this.rewardMode == RewardMode.CHOICE) {
            next = Math.floorMod(this.rewardGroupIndex + delta, this.rewardOptions.size());
        } else {
            // Hybrid mode cycles through the fixed group (-1) followed by every option group.
            int groups = this.rewardOptions.size() + 1;
            next = Math.floorMod(this.rewardGroupIndex + 1 + delta, groups) - 1;
        }
        this.loadRewardDraft(next, 0);
        this.rebuildWidgets();
    }

    /**
     * Cycles FIXED, CHOICE, HYBRID and back, then fills the lists the new mode needs and starts at
     * the fixed group if the mode has one, otherwise at the first option.
     */
    private void cycleRewardMode() {
        this.syncFormValues();
        this.rewardMode = this.rewardMode.next();
        this.ensureRewardModeData();
        this.loadRewardDraft(this.rewardMode.usesFixed() ? -1 : 0, 0);
        this.rebuildWidgets();
    }

    /**
     * Gives fixed-reward modes at least one base reward and option modes at least two options,
     * each with one blank reward; existing drafts are kept.
     */
    private void ensureRewardModeData() {
        if (this.rewardMode.usesFixed() && this.baseRewards.isEmpty()) {
            this.baseRewards.add(new RewardDraft());
        }
        if (this.rewardMode.usesChoices()) {
            while (this.rewardOptions.size() < 2) {
                RewardOptionDraft option = new RewardOptionDraft();
                option.rewards.add(new RewardDraft());
                this.rewardOptions.add(option);
            }
        }
    }

    /**
     * A new option starts with one blank reward and becomes the selected group.
     */
    private void addRewardOption() {
        this.syncFormValues();
        RewardOptionDraft option = new RewardOptionDraft();
        option.rewards.add(new RewardDraft());
        this.rewardOptions.add(option);
        this.loadRewardDraft(this.rewardOptions.size() - 1, 0);
        this.rebuildWidgets();
    }

    /**
     * Refuses to remove the fixed group or to drop below two options. The next selection is the
     * option that slid into the removed position, or the new last option when the last one was
     * removed.
     */
    private void removeRewardOption() {
        this.syncFormValues();
        if (this.rewardGroupIndex < 0 || this.rewardOptions.size() <= 2) {
            return;
        }
        int removedIndex = this.rewardGroupIndex;
        this.rewardOptions.remove(removedIndex);
        int nextGroup = Math.min(removedIndex, this.rewardOptions.size() - 1);
        this.loadRewardDraft(nextGroup, 0);
        this.rebuildWidgets();
    }

    private void selectReward(int index) {
        this.syncFormValues();
        this.loadRewardDraft(this.rewardGroupIndex, index);
        this.rebuildWidgets();
    }

    /**
     * Appends a blank reward to the current group and selects it.
     */
    private void addReward() {
        this.syncFormValues();
        this.currentRewards().add(new RewardDraft());
        this.loadRewardDraft(this.rewardGroupIndex, this.currentRewards().size() - 1);
        this.rebuildWidgets();
    }

    /**
     * Keeps at least one reward in the group and clamps the selection after a removal.
     */
    private void removeReward() {
        this.syncFormValues();
        List<RewardDraft> rewards = this.currentRewards();
        if (rewards.size() > 1) {
            rewards.remove(this.rewardIndex);
        }
        this.loadRewardDraft(this.rewardGroupIndex, Math.min(this.rewardIndex, rewards.size() - 1));
        this.rebuildWidgets();
    }

    /**
     * Callback from the reward type picker. Picking "experience" clears the target text, and the
     * draft is stored at once.
     */
    private void setRewardType(String selectedType) {
        this.syncFormValues();
        this.rewardType = CommissionRewardTypes.normalize(selectedType);
        if ("experience".equals(this.rewardType)) {
            this.rewardItemValue = "";
        }
        this.storeRewardDraft();
        this.rebuildWidgets();
    }

    private Optional<CommissionObjectiveType> objectiveType() {
        return CommissionObjectiveTypes.find(this.requirementType);
    }

    /**
     * Unknown objective types get a label naming the missing addon with the raw stored id, so they
     * are still shown and kept.
     */
    private Component objectiveTypeLabel() {
        return this.objectiveType()
            .map(type -> Component.translatable("screen.tidalcommission.editor.objective_type_value",
                Component.translatable(type.category().translationKey()),
                Component.translatable(type.translationKey()),
                type.serializedId()))
            .orElseGet(() -> Component.translatable("screen.tidalcommission.editor.missing_objective_addon",
                this.requirementType));
    }

    private Component matchModeLabel() {
        return Component.translatable("screen.tidalcommission.match_mode." + this.requirementMatchMode.id());
    }

    private Component deliveryModeLabel() {
        return Component.translatable("screen.tidalcommission.delivery_mode." + this.deliveryMode.id());
    }

    private Component objectiveModeLabel() {
        return Component.translatable("screen.tidalcommission.editor.objective_mode_value",
            Component.translatable("screen.tidalcommission.objective_mode." + this.objectiveMode.id()));
    }

    private Optional<CommissionRewardType> rewardType() {
        return CommissionRewardTypes.find(this.rewardType);
    }

    /**
     * An unregistered reward type is shown by its raw id.
     */
    private Component rewardTypeLabel() {
        return this.rewardType()
            .map(type -> Component.translatable("screen.tidalcommission.editor.reward_type_value",
                Component.translatable(type.translationKey())))
            .orElseGet(() -> Component.literal(this.rewardType));
    }

    private Component rewardGroupLabel() {
        return this.rewardGroupIndex < 0
            ? Component.translatable("screen.tidalcommission.editor.reward_group_fixed")
            : Component.translatable("screen.tidalcommission.editor.reward_group_option",
            this.rewardGroupIndex + 1, this.rewardOptions.size());
    }

    private Component rewardModeLabel() {
        return Component.translatable("screen.tidalcommission.editor.reward_mode_value",
            Component.translatable("screen.tidalcommission.reward_mode." + this.rewardMode.id));
    }

    private Component repeatModeLabel() {
        return Component.translatable("screen.tidalcommission.editor.repeat_mode_value",
            Component.translatable("screen.tidalcommission.repeat_mode." + this.repeatMode.id()));
    }

    private Component unlockModeLabel() {
        return Component.translatable("screen.tidalcommission.editor.unlock_mode_value",
            Component.translatable("screen.tidalcommission.unlock_mode." + this.unlockMode.id()));
    }

    /**
     * Wraps over the enabled sources in both directions.
     */
    private void cycleSource(int delta) {
        this.sourceIndex = Math.floorMod(this.sourceIndex + delta, this.sources().size());
    }

    private SourceConfig.SourceDefinition currentSource() {
        List<SourceConfig.SourceDefinition> sources = this.sources();
        return sources.get(Math.floorMod(this.sourceIndex, sources.size()));
    }

    private List<SourceConfig.SourceDefinition> sources() {
        return ClientSyncedConfig.sources().enabledSources();
    }

    /**
     * A blank or unknown source id selects the first enabled source.
     */
    private int sourceIndex(String sourceId) {
        if (sourceId == null || sourceId.isBlank()) {
            return 0;
        }
        List<SourceConfig.SourceDefinition> definitions = this.sources();
        for (int i = 0; i < definitions.size(); i++) {
            if (sourceId.equals(definitions.get(i).id())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Integer parsing with a floor of 1; any parse failure, including blank text or a value past
     * int range, returns the fallback.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Floor of 0, and 0 on parse failure; used for the completion limit.
     */
    private int parseNonNegativeInt(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private long parseNonNegativeLong(String value) {
        try {
            return Math.max(0L, Long.parseLong(value));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Clamps negative results to 0 and returns the fallback when the text is not a number.
     */
    private double parseDouble(String value, double fallback) {
        try {
            return Math.max(0.0D, Double.parseDouble(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Picks the largest scale at which the design fits inside the margins, never below 0.10, and
     * centres the result. Example: a 854x480 window gives 826/760 = 1.087 and 444/430 = 1.033, so
     * the scale is 1.033; originX = (854 - 785) / 2 = 34 and originY = max(18, (480 - 444) / 2) =
     * 18.
     */
    private void computeLayout() {
        float availableWidth = Math.max(1, this.width - MARGIN_X * 2);
        float availableHeight = Math.max(1, this.height - MARGIN_Y * 2);
        this.layoutScale = Math.max(0.10F,
            Math.min(availableWidth / DESIGN_W, availableHeight / DESIGN_H));
        this.originX = Math.max(MARGIN_X,
            (this.width - Math.round(DESIGN_W * this.layoutScale)) / 2);
        this.originY = Math.max(MARGIN_Y,
            (this.height - Math.round(DESIGN_H * this.layoutScale)) / 2);
    }

    /**
     * Maps a design x coordinate to screen pixels, rounding after scaling.
     */
    private int sx(int x) {
        return this.originX + Math.round(x * this.layoutScale);
    }

    private int sy(int y) {
        return this.originY + Math.round(y * this.layoutScale);
    }

    /**
     * Widths and heights never scale to less than one pixel.
     */
    private int sw(int width) {
        return Math.max(1, Math.round(width * this.layoutScale));
    }

    private int sh(int height) {
        return Math.max(1, Math.round(height * this.layoutScale));
    }

    /**
     * The base resize rebuilds the widgets, so the current box text is copied into the fields
     * first or it would be lost.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        this.syncFormValues();
        super.resize(minecraft, width, height);
    }

    /**
     * Left empty, like renderBackground below, so that the base render, which runs after the
     * custom panel is drawn, paints no background or blur over it.
     */
    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Dims the whole window, then draws the panel in design coordinates under a translate and
     * scale transform; the widgets are drawn afterwards by the base render in real screen
     * coordinates, since their bounds were already scaled by sx/sy/sw/sh.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xCC000000);
        graphics.pose().pushPose();
        graphics.pose().translate(this.originX, this.originY, 0F);
        graphics.pose().scale(this.layoutScale, this.layoutScale, 1F);
        this.renderLogical(graphics);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the three nested frame fills, the title, the two content panels, the active tab's
     * labels and the preview. The status line at the bottom shows the first validation issue in
     * the error colour, or the ready message in green.
     */
    private void renderLogical(GuiGraphics graphics) {
        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFAD8657);
        graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE9D8B5);
        graphics.drawString(this.font, this.title, CONTENT_X, 24, TEXT, false);
        if (!this.editFile.isBlank()) {
            graphics.drawString(this.font, Component.translatable("screen.tidalcommission.editor.editing_file", this.editFile),
                242, 24, MUTED, false);
        }
        graphics.fill(CONTENT_X - 10, 76, CONTENT_X + CONTENT_W + 10, DESIGN_H - 48, 0xFFD9C39A);
        graphics.fill(PREVIEW_X, 76, PREVIEW_X + PREVIEW_W, DESIGN_H - 48, 0xFFD1B989);
        graphics.fill(PREVIEW_X + 12, 92, PREVIEW_X + PREVIEW_W - 12, DESIGN_H - 88, 0xFFF4E9D1);
        this.renderActiveTab(graphics);
        this.renderPreview(graphics);
        Component validation = this.validationMessage();
        int validationColor = this.isFormReady() ? OK : ERROR;
        graphics.drawString(this.font, validation, CONTENT_X, 400, validationColor, false);
        if (!this.feedback.getString().isBlank()) {
            graphics.drawString(this.font, this.feedback, 286, 400, ERROR, false);
        }
    }

    /**
     * Only labels and help text are drawn here; each label sits a little above the widget it
     * names, which init places at the matching design coordinates.
     */
    private void renderActiveTab(GuiGraphics graphics) {
        switch (this.activeTab) {
            case BASIC -> {
                this.label(graphics, "screen.tidalcommission.editor.source", CONTENT_X, 94);
                graphics.drawCenteredString(this.font, this.currentSource().displayComponent(),
                    CONTENT_X + CONTENT_W / 2, 118, TEXT);
                this.label(graphics, "screen.tidalcommission.editor.tier", CONTENT_X, 144);
                this.label(graphics, "screen.tidalcommission.editor.brief", CONTENT_X, 194);
                this.label(graphics, "screen.tidalcommission.editor.full", CONTENT_X, 244);
                this.label(graphics, "screen.tidalcommission.editor.weight", CONTENT_X, 298);
                this.label(graphics, "screen.tidalcommission.editor.duration", 150, 298);
            }
            case OBJECTIVE -> {
                this.label(graphics, "screen.tidalcommission.editor.objective_logic", CONTENT_X, 78);
                if (this.objectiveMode == TaskObjectiveRules.Mode.AT_LEAST) {
                    this.label(graphics, "screen.tidalcommission.editor.objective_required_count", 212, 78);
                }
                this.label(graphics, "screen.tidalcommission.editor.requirement_type", CONTENT_X, 120);
                this.label(graphics, this.targetLabelKey(), CONTENT_X, 174);
                // Mirrors addObjectiveWidgets: the count label follows the count box, which
                // unknown types keep.
                if (this.objectiveType().map(CommissionObjectiveType::supportsCount).orElse(true)) {
                    this.label(graphics, "screen.tidalcommission.editor.requirement_count", CONTENT_X, 242);
                }
                if (this.objectiveType().map(CommissionObjectiveType::supportsComponentMatching).orElse(false)) {
                    this.label(graphics, "screen.tidalcommission.editor.match_mode", 292, 242);
                    graphics.drawString(this.font, Component.translatable("screen.tidalcommission.editor.held_item_hint"),
                        CONTENT_X, 330, MUTED, false);
                }
                // Warns that an unregistered objective type is kept as it is rather than dropped.
                if (this.objectiveType().isEmpty()) {
                    graphics.drawString(this.font, Component.translatable("screen.tidalcommission.editor.unknown_preserved"),
                        CONTENT_X, 286, ERROR, false);
                }
                graphics.drawWordWrap(this.font, Component.translatable("screen.tidalcommission.editor.objective_help"),
                    CONTENT_X, 346, CONTENT_W, MUTED);
            }
            case REWARD -> {
                this.label(graphics, "screen.tidalcommission.editor.reward_mode", CONTENT_X, 78);
                if (this.rewardGroupIndex >= 0) {
                    this.label(graphics, "screen.tidalcommission.editor.reward_option_name", CONTENT_X, 118);
                }
                this.label(graphics, "screen.tidalcommission.editor.current_reward", CONTENT_X, 152);
                this.label(graphics, "screen.tidalcommission.editor.reward_type", CONTENT_X, 190);
                this.label(graphics, "screen.tidalcommission.editor.reward_target", CONTENT_X, 242);
                this.label(graphics, "screen.tidalcommission.editor.reward_min", CONTENT_X, 296);
                this.label(graphics, "screen.tidalcommission.editor.reward_max", 152, 296);
                if (this.rewardMode.usesChoices()) {
                    this.label(graphics, "screen.tidalcommission.editor.reward_choice_count", 300, 296);
                }
                graphics.drawWordWrap(this.font, Component.translatable("screen.tidalcommission.editor.reward_help"),
                    CONTENT_X, 346, CONTENT_W, MUTED);
            }
            case CONDITIONS -> {
                this.label(graphics, "screen.tidalcommission.editor.repeat_mode", CONTENT_X, 104);
                this.label(graphics, "screen.tidalcommission.editor.repeat_cooldown", CONTENT_X, 164);
                this.label(graphics, "screen.tidalcommission.editor.repeat_max", 180, 164);
                this.label(graphics, "screen.tidalcommission.editor.prerequisite_title", CONTENT_X, 226);
                this.label(graphics, "screen.tidalcommission.editor.unlock_mode", CONTENT_X, 286);
                graphics.drawWordWrap(this.font,
                    Component.translatable("screen.tidalcommission.editor.unlock_mode_help"),
                    CONTENT_X, 340, CONTENT_W, MUTED);
            }
            default -> {
            }
        }
    }

    /**
     * Right-hand summary of the task as it stands: source, tier, brief (or a placeholder when
     * blank), objective logic and a reward summary.
     */
    private void renderPreview(GuiGraphics graphics) {
        graphics.drawCenteredString(this.font,
            Component.translatable("screen.tidalcommission.editor.preview"),
            PREVIEW_X + PREVIEW_W / 2, 104, ACCENT);
        graphics.drawCenteredString(this.font, this.currentSource().displayComponent(),
            PREVIEW_X + PREVIEW_W / 2, 126, MUTED);
        graphics.drawCenteredString(this.font,
            Component.translatable("screen.tidalcommission.editor.preview_tier", this.tier),
            PREVIEW_X + PREVIEW_W / 2, 142, MUTED);
        String brief = this.briefValue.isBlank()
            ? Component.translatable("screen.tidalcommission.editor.preview_empty_brief").getString()
            : this.briefValue;
        graphics.drawWordWrap(this.font, Component.literal(brief),
            PREVIEW_X + 26, 170, PREVIEW_W - 56, TEXT);
        graphics.fill(PREVIEW_X + 24, 226, PREVIEW_X + PREVIEW_W - 24, 227, 0xFFB79B6C);
        graphics.drawString(this.font,
            Component.translatable("screen.tidalcommission.editor.preview_objective"),
            PREVIEW_X + 26, 240, ACCENT, false);
        graphics.drawWordWrap(this.font, Component.literal(this.previewObjective()),
            PREVIEW_X + 26, 258, PREVIEW_W - 56, TEXT);
        graphics.drawString(this.font,
            Component.translatable("screen.tidalcommission.editor.preview_reward"),
            PREVIEW_X + 26, 304, ACCENT, false);
        graphics.drawWordWrap(this.font, Component.literal(this.previewReward()),
            PREVIEW_X + 26, 322, PREVIEW_W - 56, TEXT);
    }

    /**
     * Stores the current objective draft every frame, so the summary, which shows the logic mode
     * and the number of objectives, always reflects the latest working values.
     */
    private String previewObjective() {
        this.storeObjectiveDraft();
        String logic = Component.translatable("screen.tidalcommission.objective_mode." + this.objectiveMode.id()).getString();
        return Component.translatable("screen.tidalcommission.editor.preview_objective_summary",
            logic, this.objectives.size()).getString();
    }

    /**
     * Builds the summary for the current mode: fixed gives "<count> <suffix>", choice gives "pick
     * N of M" with N capped at the number of options, and hybrid joins both with " + ".
     */
    private String previewReward() {
        this.storeRewardDraft();
        String fixed = this.baseRewards.size() + " "
            + Component.translatable("screen.tidalcommission.editor.reward_count_suffix").getString();
        String choices = Component.translatable("screen.tidalcommission.editor.reward_choice_preview",
            Math.min(this.rewardOptions.size(), this.parseInt(this.rewardChoiceCountValue, 1)),
            this.rewardOptions.size()).getString();
        return switch (this.rewardMode) {
            case FIXED -> fixed;
            case CHOICE -> choices;
            case HYBRID -> fixed + " + " + choices;
        };
    }

    private String localizedItemName(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value == null ? "" : value.trim());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return value == null || value.isBlank() ? "-" : value;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        return stack.getHoverName().getString() + " / " + id.getPath();
    }

    /**
     * Picks the label for the target box from the type's target kind; unknown types use the
     * generic resource label.
     */
    private String targetLabelKey() {
        return this.objectiveType().map(type -> switch (type.targetKind()) {
            case ITEM -> "screen.tidalcommission.editor.target_item";
            case ITEM_TAG -> "screen.tidalcommission.editor.target_item_tag";
            case ENTITY -> "screen.tidalcommission.editor.target_entity";
            case BIOME -> "screen.tidalcommission.editor.target_biome";
            case RESOURCE_ID -> "screen.tidalcommission.editor.target_resource";
        }).orElse("screen.tidalcommission.editor.target_resource");
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.drawString(this.font, Component.translatable(key), x, y, TEXT, false);
    }

    private boolean isFormReady() {
        return this.validationIssue() == null;
    }

    /**
     * Checks in a fixed order and returns only the first problem: prerequisite rules first, then a
     * blank brief, then each objective's type and target, then the fixed rewards and the options
     * the mode uses. Called every frame by render and again by save.
     */
    private ValidationIssue validationIssue() {
        TaskPrerequisiteRules.Issue dependencyIssue = TaskPrerequisiteRules.validate(
            this.taskId, this.selectedPrerequisites(), this.prerequisiteGraph);
        if (dependencyIssue != null) {
            return new ValidationIssue(EditorTab.CONDITIONS,
                Component.translatable(dependencyIssue.messageKey(), dependencyIssue.taskId()));
        }
        if (this.briefValue.isBlank()) {
            return new ValidationIssue(EditorTab.BASIC,
                Component.translatable("screen.tidalcommission.editor.validation_missing_brief"));
        }
        if (this.objectives.isEmpty()) {
            return new ValidationIssue(EditorTab.OBJECTIVE,
                Component.translatable("screen.tidalcommission.editor.validation_missing_objective"));
        }
        for (int i = 0; i < this.objectives.size(); i++) {
            ObjectiveDraft objective = this.objectives.get(i);
            // An objective whose type is not registered blocks saving even though it was loaded
            // and is shown.
            if (CommissionObjectiveTypes.find(objective.type).isEmpty()) {
                return new ValidationIssue(EditorTab.OBJECTIVE, Component.translatable(
                    "screen.tidalcommission.editor.validation_unknown_objective", i + 1, objective.type));
            }
            if (objective.target.isBlank()) {
                return new ValidationIssue(EditorTab.OBJECTIVE, Component.translatable(
                    "screen.tidalcommission.editor.validation_missing_objective_target", i + 1));
            }
        }
        if (this.rewardMode.usesFixed()) {
            if (this.baseRewards.isEmpty()) {
                return new ValidationIssue(EditorTab.REWARD,
                    Component.translatable("screen.tidalcommission.editor.validation_missing_fixed_reward"));
            }
            for (int i = 0; i < this.baseRewards.size(); i++) {
                ValidationIssue issue = this.rewardValidation(this.baseRewards.get(i), i + 1, false);
                if (issue != null) {
                    return issue;
                }
            }
        }
        // At least two options are needed and every option needs at least one reward; the reward
        // position in a message counts from 1 within its own option.
        if (this.rewardMode.usesChoices()) {
            if (this.rewardOptions.size() < 2) {
                return new ValidationIssue(EditorTab.REWARD,
                    Component.translatable("screen.tidalcommission.editor.validation_need_two_options"));
            }
            for (int optionIndex = 0; optionIndex < this.rewardOptions.size(); optionIndex++) {
                RewardOptionDraft option = this.rewardOptions.get(optionIndex);
                if (option.rewards.isEmpty()) {
                    return new ValidationIssue(EditorTab.REWARD, Component.translatable(
                        "screen.tidalcommission.editor.validation_empty_option", optionIndex + 1));
                }
                for (int rewardIndex = 0; rewardIndex < option.rewards.size(); rewardIndex++) {
                    ValidationIssue issue = this.rewardValidation(option.rewards.get(rewardIndex), rewardIndex + 1, true);
                    if (issue != null) {
                        return issue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A reward is valid when its type is registered and, unless the type takes no target, its
     * target is not blank; choice selects the message key for option rewards.
     */
    private ValidationIssue rewardValidation(RewardDraft reward, int index, boolean choice) {
        CommissionRewardType type = CommissionRewardTypes.find(reward.type).orElse(null);
        if (type == null) {
            return new ValidationIssue(EditorTab.REWARD, Component.translatable(
                "screen.tidalcommission.editor.validation_unknown_reward", index, reward.type));
        }
        if (type.targetKind() != CommissionRewardType.TargetKind.NONE && reward.target.isBlank()) {
            return new ValidationIssue(EditorTab.REWARD, Component.translatable(
                choice ? "screen.tidalcommission.editor.validation_missing_choice_target"
                    : "screen.tidalcommission.editor.validation_missing_reward_target",
                index));
        }
        return null;
    }

    private Component validationMessage() {
        ValidationIssue issue = this.validationIssue();
        return issue == null ? Component.translatable("screen.tidalcommission.editor.validation_ready")
            : issue.message();
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Floors parsed counts at 1 and returns 1 for bad text; static so the nested draft classes can
     * use it when serialising.
     */
    private static int positive(String value) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * How rewards are granted; id is the suffix of the translation key in rewardModeLabel.
     */
    private enum RewardMode {
        FIXED("fixed"),
        CHOICE("choice"),
        HYBRID("hybrid");

        private final String id;

        RewardMode(String id) {
            this.id = id;
        }

        /**
         * True for FIXED and HYBRID, which both use baseRewards.
         */
        private boolean usesFixed() {
            return this != CHOICE;
        }

        /**
         * True for CHOICE and HYBRID, which both use rewardOptions.
         */
        private boolean usesChoices() {
            return this != FIXED;
        }

        private RewardMode next() {
            return switch (this) {
                case FIXED -> CHOICE;
                case CHOICE -> HYBRID;
                case HYBRID -> FIXED;
            };
        }
    }

    /**
     * One objective as edited, with the count kept as typed text until toTag parses it.
     */
    private static final class ObjectiveDraft {
        private String type = "item";
        private String target = "";
        private String count = "1";
        private TaskRequirement.MatchMode matchMode = TaskRequirement.MatchMode.ITEM_ONLY;
        private TaskRequirement.DeliveryMode deliveryMode = TaskRequirement.DeliveryMode.CONSUME;
        private CompoundTag stackData = new CompoundTag();
        private int slot = -1;

        /**
         * Count is written through positive, so blank or "0" becomes 1; itemStackData is written
         * only when non-empty, and slot is always written, -1 included.
         */
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("type", this.type);
            tag.putString("target", this.target);
            tag.putInt("count", positive(this.count));
            tag.putString("matchMode", this.matchMode.id());
            tag.putString("deliveryMode", this.deliveryMode.id());
            tag.putInt("slot", this.slot);
            if (!this.stackData.isEmpty()) {
                tag.put("itemStackData", this.stackData.copy());
            }
            return tag;
        }

        /**
         * A blank type becomes "item", a count below 1 becomes 1, and a missing slot becomes -1.
         */
        private static ObjectiveDraft fromTag(CompoundTag tag) {
            ObjectiveDraft draft = new ObjectiveDraft();
            draft.type = CommissionObjectiveTypes.normalize(tag.getString("type"));
            if (draft.type.isBlank()) {
                draft.type = "item";
            }
            draft.target = tag.getString("target");
            draft.count = String.valueOf(Math.max(1, tag.getInt("count")));
            draft.matchMode = TaskRequirement.MatchMode.fromId(tag.getString("matchMode"));
            draft.deliveryMode = TaskRequirement.DeliveryMode.fromId(tag.getString("deliveryMode"));
            draft.slot = tag.contains("slot") ? tag.getInt("slot") : -1;
            draft.stackData = tag.contains("itemStackData") ? tag.getCompound("itemStackData").copy() : new CompoundTag();
            return draft;
        }
    }

    /**
     * One reward as edited, with min and max kept as typed text.
     */
    private static final class RewardDraft {
        private String type = "item";
        private String target = "";
        private String min = "1";
        private String max = "1";

        private boolean isReady() {
            return CommissionRewardTypes.find(this.type)
                .map(value -> value.targetKind() == CommissionRewardType.TargetKind.NONE || !this.target.isBlank())
                .orElse(false);
        }

        /**
         * max is raised to min: min "12" and max "8" save as 12 and 12; blank values count as 1.
         */
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("type", this.type);
            tag.putString("target", this.target);
            int minimum = positive(this.min);
            tag.putInt("min", minimum);
            tag.putInt("max", Math.max(minimum, positive(this.max)));
            return tag;
        }

        /**
         * Applies the same rule when loading, so the stored strings always parse and max is never
         * below min.
         */
        private static RewardDraft fromTag(CompoundTag tag) {
            RewardDraft draft = new RewardDraft();
            draft.type = CommissionRewardTypes.normalize(tag.getString("type"));
            if (draft.type.isBlank()) {
                draft.type = "item";
            }
            draft.target = tag.getString("target");
            draft.min = String.valueOf(Math.max(1, tag.getInt("min")));
            draft.max = String.valueOf(Math.max(Integer.parseInt(draft.min), tag.getInt("max")));
            return draft;
        }
    }

    /**
     * A selectable reward option: a display name and the rewards granted together when it is
     * chosen.
     */
    private static final class RewardOptionDraft {
        private String display = "";
        private final List<RewardDraft> rewards = new ArrayList<>();

        /**
         * Ids come from the list position, "option_1", "option_2" and so on, so removing an option
         * renumbers those after it.
         */
        private CompoundTag toTag(int index) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", "option_" + (index + 1));
            tag.putString("display", this.display);
            ListTag rewardTags = new ListTag();
            for (RewardDraft reward : this.rewards) {
                rewardTags.add(reward.toTag());
            }
            tag.put("rewards", rewardTags);
            return tag;
        }

        /**
         * An option stored without rewards gets one blank reward so that the editor always has an
         * entry to show.
         */
        private static RewardOptionDraft fromTag(CompoundTag tag) {
            RewardOptionDraft option = new RewardOptionDraft();
            option.display = tag.getString("display");
            ListTag tags = tag.getList("rewards", 10);
            for (int i = 0; i < tags.size(); i++) {
                option.rewards.add(RewardDraft.fromTag(tags.getCompound(i)));
            }
            if (option.rewards.isEmpty()) {
                option.rewards.add(new RewardDraft());
            }
            return option;
        }
    }
}
