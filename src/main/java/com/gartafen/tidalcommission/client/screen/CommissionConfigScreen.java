/*
 * Shows a paged settings screen that edits local HUD preferences directly and edits a snapshot of
 * the server config held as an NBT compound. Server data arrives through the data constructor or
 * updateServerSettings and is copied. Text typed into fields is kept in a drafts map keyed by
 * config key, so rebuilding widgets on a tab switch or reset keeps unsaved input. Saving copies
 * the snapshot, parses every draft into int, double or string entries and sends the result in one
 * payload. Widgets and labels are laid out on a fixed 620x380 design canvas that is mapped to the
 * window by a uniform scale and origin.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientUiSettings;
import com.gartafen.tidalcommission.config.CommissionConfig;
import com.gartafen.tidalcommission.network.SaveConfigSettingsPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CommissionConfigScreen extends Screen {
    /**
     * Size of the design canvas; every x, y, width and height passed to the build helpers is in
     * this space, not in screen pixels.
     */
    private static final int DESIGN_W = 620;
    private static final int DESIGN_H = 380;
    /**
     * Minimum gaps kept between the scaled canvas and the window edges, used both when computing
     * the scale and as lower bounds for the origin.
     */
    private static final int MARGIN_X = 14;
    private static final int MARGIN_Y = 18;
    private static final int OPTION_W = 250;
    private static final int OPTION_H = 20;

    private final Screen parent;
    /**
     * Labels are collected while widgets are built and drawn by render in design coordinates;
     * rebuildPageWidgets clears them so they do not pile up across tab switches.
     */
    private final List<FieldLabel> labels = new ArrayList<>();
    /**
     * Raw text per config key as typed, taking precedence over serverData when fields are rebuilt
     * and when saving; updateData clears it so stale input cannot override freshly received server
     * values.
     */
    private final Map<String, String> drafts = new HashMap<>();

    /**
     * Boolean and cycle buttons write straight into this tag, so their changes survive rebuilds
     * and are included in the saved copy without going through drafts.
     */
    private CompoundTag serverData = new CompoundTag();
    private Component status = Component.translatable("screen.tidalcommission.config.loading");
    private Page page = Page.CLIENT;
    /**
     * True only when the received tag has at least one entry; it gates the server tabs and feeds
     * editable().
     */
    private boolean serverLoaded;
    private float scale = 1f;
    private int originX;
    private int originY;

    public CommissionConfigScreen(Screen parent) {
        super(Component.translatable("screen.tidalcommission.config.title"));
        this.parent = parent;
    }

    /**
     * Runs before init, so no widgets exist yet; init builds them from the data stored here.
     */
    public CommissionConfigScreen(Screen parent, CompoundTag data, Component message) {
        this(parent);
        updateData(data, message);
    }

    /**
     * The minecraft field is only set once the screen has been initialised, so widgets are rebuilt
     * only when they already exist; otherwise init will build them with the new data.
     */
    public void updateServerSettings(CompoundTag data, Component message) {
        updateData(data, message);
        if (minecraft != null) {
            rebuildPageWidgets();
        }
    }

    /**
     * The incoming tag is copied so that toggles on this screen change only the copy; a null tag
     * becomes empty, which leaves serverLoaded false. A blank or null message is replaced by the
     * read-only hint when loaded but not editable, and by the server hint in every other case,
     * including when nothing is loaded.
     */
    private void updateData(CompoundTag data, Component message) {
        this.serverData = data == null ? new CompoundTag() : data.copy();
        this.serverLoaded = !this.serverData.isEmpty();
        this.drafts.clear();
        this.status = message == null || message.getString().isBlank()
                ? Component.translatable(serverLoaded && !editable()
                ? "screen.tidalcommission.config.read_only"
                : "screen.tidalcommission.config.server_hint")
                : message;
    }

    @Override
    protected void init() {
        // Layout must be computed first, because every widget bound passes through sx, sy, sw and
        // sh, which read scale and origin.
        computeLayout();
        buildWidgets();
    }

    private void rebuildPageWidgets() {
        // Both widgets and labels are cleared; dropping labels.clear() would draw the previous
        // page's labels under the new page.
        clearWidgets();
        labels.clear();
        buildWidgets();
    }

    private void buildWidgets() {
        // Tabs start at design x 31, are 92 wide and step by 94, so the six tabs span 31 to 593
        // inside the 18 to 602 panel.
        int tabX = 31;
        for (Page candidate : Page.values()) {
            Button tab = Button.builder(Component.translatable(candidate.key), button -> {
                page = candidate;
                rebuildPageWidgets();
            }).bounds(sx(tabX), sy(38), sw(92), sh(OPTION_H)).build();
            // The current page's tab is disabled to mark it, and server tabs stay disabled until
            // server data has loaded.
            tab.active = candidate != page && (candidate == Page.CLIENT || serverLoaded);
            addRenderableWidget(tab);
            tabX += 94;
        }

        switch (page) {
            case CLIENT -> buildClientPage();
            case OFFERS -> buildOffersPage();
            case TIMING -> buildTimingPage();
            case COSTS -> buildCostsPage();
            case ACCESS -> buildAccessPage();
            case PLAYER -> buildPlayerPage();
        }

        // The client page gets a reset button instead of save because its options take effect
        // immediately; both sit at the same spot, and save is disabled when the server data is not
        // editable.
        if (page == Page.CLIENT) {
            addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.config.reset"), button -> {
                ClientUiSettings.resetDefaults();
                rebuildPageWidgets();
            }).bounds(sx(204), sy(338), sw(100), sh(OPTION_H)).build());
        } else {
            Button save = Button.builder(Component.translatable("screen.tidalcommission.config.save"), button -> saveServerSettings())
                    .bounds(sx(204), sy(338), sw(100), sh(OPTION_H)).build();
            save.active = editable();
            addRenderableWidget(save);
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(sx(316), sy(338), sw(100), sh(OPTION_H)).build());
    }

    private void buildClientPage() {
        addLocalOption(48, 82, () -> optionLabel("screen.tidalcommission.config.tracker", ClientUiSettings.trackerEnabled()),
                () -> ClientUiSettings.setTrackerEnabled(!ClientUiSettings.trackerEnabled()));
        addLocalOption(322, 82, () -> Component.translatable("screen.tidalcommission.config.position",
                Component.translatable(ClientUiSettings.hudAnchor().translationKey())), ClientUiSettings::cycleHudAnchor);
        addLocalOption(48, 112, () -> Component.translatable("screen.tidalcommission.config.scale", ClientUiSettings.hudScalePercent() + "%"),
                ClientUiSettings::cycleHudScale);
        addLocalOption(322, 112, () -> Component.translatable("screen.tidalcommission.config.opacity", ClientUiSettings.hudOpacityPercent() + "%"),
                ClientUiSettings::cycleHudOpacity);
        addLocalOption(48, 142, () -> Component.translatable("screen.tidalcommission.config.max_tracked", ClientUiSettings.maxTrackedTasks()),
                ClientUiSettings::cycleMaxTrackedTasks);
        addLocalOption(322, 142, () -> Component.translatable("screen.tidalcommission.config.objective_lines", ClientUiSettings.expandedObjectiveLines()),
                ClientUiSettings::cycleExpandedObjectiveLines);
        addLocalOption(48, 172, () -> Component.translatable("screen.tidalcommission.config.horizontal_margin", ClientUiSettings.hudHorizontalMargin()),
                ClientUiSettings::cycleHudHorizontalMargin);
        addLocalOption(322, 172, () -> Component.translatable("screen.tidalcommission.config.vertical_margin", ClientUiSettings.hudVerticalMargin()),
                ClientUiSettings::cycleHudVerticalMargin);
        addLocalOption(48, 214, () -> optionLabel("screen.tidalcommission.config.completion_toast", ClientUiSettings.completionToasts()),
                () -> ClientUiSettings.setCompletionToasts(!ClientUiSettings.completionToasts()));
        addLocalOption(322, 214, () -> optionLabel("screen.tidalcommission.config.offer_toast", ClientUiSettings.offerToasts()),
                () -> ClientUiSettings.setOfferToasts(!ClientUiSettings.offerToasts()));
    }

    private void buildOffersPage() {
        addServerBoolean(48, 82, "screen.tidalcommission.config.rotation_enabled", "rotationEnabled");
        addNumberField(48, 124, "screen.tidalcommission.config.auto_reveal_interval", "autoRevealIntervalDays", false);
        addNumberField(322, 124, "screen.tidalcommission.config.auto_reveal_count", "autoRevealCount", true);
        addNumberField(48, 178, "screen.tidalcommission.config.accept_deadline", "acceptDeadlineDays", false);
        addNumberField(322, 178, "screen.tidalcommission.config.offer_expired_cooldown", "expiredOfferCooldownDays", false);
    }

    private void buildTimingPage() {
        // One design x column per tier; tier n uses columns[n - 1] for both its header and its
        // boxes.
        int[] columns = {238, 350, 462};
        for (int tier = 1; tier <= 3; tier++) {
            labels.add(new FieldLabel(columns[tier - 1], 72,
                    Component.translatable("screen.tidalcommission.config.tier", tier)));
        }
        addTimingRow(94, "screen.tidalcommission.config.task_duration", "taskDuration", columns);
        addTimingRow(146, "screen.tidalcommission.config.abandon_penalty", "abandonPenalty", columns);
        addTimingRow(198, "screen.tidalcommission.config.expired_penalty", "expiredPenalty", columns);
        addTimingRow(250, "screen.tidalcommission.config.completion_cooldown", "completionCooldown", columns);
    }

    /**
     * Builds keys as prefix plus tier, for example taskDuration1 to taskDuration3; these must
     * match the entries in doubleKeys or the values would never be saved.
     */
    private void addTimingRow(int y, String labelKey, String prefix, int[] columns) {
        labels.add(new FieldLabel(48, y + 7, Component.translatable(labelKey)));
        for (int tier = 1; tier <= 3; tier++) {
            addNumberBox(columns[tier - 1], y, 86, prefix + tier, false);
        }
    }

    private void buildCostsPage() {
        for (int tier = 1; tier <= 3; tier++) {
            // Rows are 58 apart, giving y = 78, 136 and 194 for tiers 1 to 3.
            int y = 78 + (tier - 1) * 58;
            labels.add(new FieldLabel(48, y + 18, Component.translatable("screen.tidalcommission.config.tier", tier)));
            addTextField(130, y, 280, "screen.tidalcommission.config.open_cost_item", "openCostItem" + tier);
            addNumberField(430, y, "screen.tidalcommission.config.open_cost_count", "openCostCount" + tier, true, 142);
        }
        Button manager = Button.builder(Component.translatable("screen.tidalcommission.config.open_task_manager"), button -> {
            if (minecraft != null && minecraft.player != null) {
                // Sends a chat command rather than opening a screen directly; the button is only
                // enabled when editable.
                minecraft.player.connection.sendCommand("tc editor manage");
            }
        }).bounds(sx(185), sy(270), sw(250), sh(OPTION_H)).build();
        manager.active = editable();
        addRenderableWidget(manager);
    }

    private void buildAccessPage() {
        // The label reads the mode back from serverData, and the action stores the next mode's id
        // string, so repeated clicks walk through every access mode in enum order.
        addServerCycle(48, 82, () -> Component.translatable("screen.tidalcommission.config.access_mode",
                        Component.translatable("screen.tidalcommission.config.access." + accessMode().id())),
                () -> serverData.putString("accessMode", nextAccessMode().id()));
        addServerBoolean(322, 82, "screen.tidalcommission.config.inventory_button", "inventoryButton");
        addServerBoolean(48, 122, "screen.tidalcommission.config.hotkey", "hotkeyEnabled");
        addServerBoolean(322, 122, "screen.tidalcommission.config.player_command", "playerCommandEnabled");
        addNumberField(48, 176, "screen.tidalcommission.config.dispatch_cooldown", "dispatchCooldownSeconds", true);
        addServerBoolean(322, 176, "screen.tidalcommission.config.give_board", "giveBoardOnFirstJoin");
    }

    private void buildPlayerPage() {
        addServerBoolean(48, 76, "screen.tidalcommission.config.player_enabled", "playerCommissionsEnabled");
        addServerBoolean(322, 76, "screen.tidalcommission.config.player_broadcast", "playerBroadcastCompletion");
        addNumberField(48, 116, "screen.tidalcommission.config.player_max_open", "playerMaxOpen", true);
        addNumberField(322, 116, "screen.tidalcommission.config.player_expire", "playerExpireDays", false);
        addNumberField(48, 166, "screen.tidalcommission.config.player_reward_slots", "playerRewardSlots", true);
        addNumberField(322, 166, "screen.tidalcommission.config.player_requirement_limit", "playerMaxRequirementCount", true);
        addNumberField(48, 216, "screen.tidalcommission.config.player_default_accepts", "playerDefaultMaxAccepts", true);
        addNumberField(322, 216, "screen.tidalcommission.config.player_accept_limit", "playerMaxAcceptsLimit", true);
        addNumberField(48, 266, "screen.tidalcommission.config.player_pick_weight", "playerPickWeight", true);
    }

    /**
     * The label supplier is evaluated again after the action so the button text reflects the new
     * value; client settings change at once and never pass through save.
     */
    private void addLocalOption(int x, int y, Supplier<Component> label, Runnable action) {
        addRenderableWidget(Button.builder(label.get(), button -> {
            action.run();
            button.setMessage(label.get());
        }).bounds(sx(x), sy(y), sw(OPTION_W), sh(OPTION_H)).build());
    }

    private void addServerBoolean(int x, int y, String labelKey, String key) {
        // A missing key reads as false, so the first click on an absent flag stores true.
        addServerCycle(x, y, () -> optionLabel(labelKey, serverData.getBoolean(key)),
                () -> serverData.putBoolean(key, !serverData.getBoolean(key)));
    }

    private void addServerCycle(int x, int y, Supplier<Component> label, Runnable action) {
        Button button = Button.builder(label.get(), widget -> {
            action.run();
            widget.setMessage(label.get());
        }).bounds(sx(x), sy(y), sw(OPTION_W), sh(OPTION_H)).build();
        // Server-backed buttons stay visible but inert when the player may not edit, so serverData
        // is not changed.
        button.active = editable();
        addRenderableWidget(button);
    }

    private void addNumberField(int x, int y, String labelKey, String key, boolean integer) {
        addNumberField(x, y, labelKey, key, integer, OPTION_W);
    }

    private void addNumberField(int x, int y, String labelKey, String key, boolean integer, int width) {
        labels.add(new FieldLabel(x, y, Component.translatable(labelKey)));
        // The input box sits 13 design units below its label.
        addNumberBox(x, y + 13, width, key, integer);
    }

    private void addTextField(int x, int y, int width, String labelKey, String key) {
        labels.add(new FieldLabel(x, y, Component.translatable(labelKey)));
        EditBox field = new EditBox(font, sx(x), sy(y + 13), sw(width), sh(OPTION_H), Component.translatable(labelKey));
        field.setMaxLength(128);
        // A pending draft wins over the server value; a missing key shows as empty text.
        field.setValue(drafts.getOrDefault(key, serverData.getString(key)));
        field.setResponder(value -> drafts.put(key, value));
        field.setEditable(editable());
        addRenderableWidget(field);
    }

    private void addNumberBox(int x, int y, int width, String key, boolean integer) {
        EditBox field = new EditBox(font, sx(x), sy(y), sw(width), sh(OPTION_H), Component.literal(key));
        field.setMaxLength(16);
        // The filter admits partial input such as "-" or "." so typing can continue; such text
        // passes here but fails parsing at save time, which then reports an invalid number.
        field.setFilter(value -> value.isEmpty() || value.matches(integer ? "-?[0-9]*" : "-?[0-9]*\\.?[0-9]*"));
        field.setValue(drafts.getOrDefault(key, numericText(key, integer)));
        field.setResponder(value -> drafts.put(key, value));
        field.setEditable(editable());
        addRenderableWidget(field);
    }

    /**
     * Every numeric key is parsed on each save, whatever page is open, and one bad value aborts
     * the whole save before any packet is sent.
     */
    private void saveServerSettings() {
        // Starting from a copy keeps toggled booleans and the access mode, and leaves serverData
        // untouched if parsing fails.
        CompoundTag outgoing = serverData.copy();
        try {
            for (String key : integerKeys()) {
                // Keys without a draft fall back to the server value formatted by numericText,
                // which parses back to the same number.
                outgoing.putInt(key, Integer.parseInt(valueFor(key, true)));
            }
            for (String key : doubleKeys()) {
                outgoing.putDouble(key, Double.parseDouble(valueFor(key, false)));
            }
            for (int tier = 1; tier <= 3; tier++) {
                String key = "openCostItem" + tier;
                // Item ids are only trimmed here; no check is made on their content.
                outgoing.putString(key, drafts.getOrDefault(key, serverData.getString(key)).trim());
            }
        } catch (NumberFormatException exception) {
            status = Component.translatable("screen.tidalcommission.config.invalid_number");
            return;
        }
        status = Component.translatable("screen.tidalcommission.config.saving");
        PacketDistributor.sendToServer(new SaveConfigSettingsPayload(outgoing));
    }

    private String valueFor(String key, boolean integer) {
        // Trimming lets " 5 " parse, since Integer.parseInt and Double.parseDouble reject
        // surrounding spaces.
        return drafts.getOrDefault(key, numericText(key, integer)).trim();
    }

    private String numericText(String key, boolean integer) {
        // Whole doubles are shown without a fraction, so 3.0 appears as "3" while 2.5 stays "2.5";
        // missing keys show as 0.
        return integer ? Integer.toString(serverData.getInt(key)) : trimDouble(serverData.getDouble(key));
    }

    /**
     * Must list exactly the keys built with integer set to true, or their drafts would be ignored
     * on save or parsed with the wrong type.
     */
    private static List<String> integerKeys() {
        return List.of("autoRevealCount", "openCostCount1", "openCostCount2", "openCostCount3",
                "dispatchCooldownSeconds", "playerMaxOpen", "playerRewardSlots", "playerMaxRequirementCount",
                "playerDefaultMaxAccepts", "playerMaxAcceptsLimit", "playerPickWeight");
    }

    /**
     * Covers the fields built with integer set to false, including all twelve tiered timing keys
     * produced by addTimingRow.
     */
    private static List<String> doubleKeys() {
        return List.of("autoRevealIntervalDays", "acceptDeadlineDays", "expiredOfferCooldownDays",
                "taskDuration1", "taskDuration2", "taskDuration3",
                "abandonPenalty1", "abandonPenalty2", "abandonPenalty3",
                "expiredPenalty1", "expiredPenalty2", "expiredPenalty3",
                "completionCooldown1", "completionCooldown2", "completionCooldown3", "playerExpireDays");
    }

    private CommissionConfig.AccessMode accessMode() {
        return CommissionConfig.AccessMode.fromId(serverData.getString("accessMode"));
    }

    /**
     * Wraps with modulo, so the last mode's successor is ordinal 0.
     */
    private CommissionConfig.AccessMode nextAccessMode() {
        CommissionConfig.AccessMode[] values = CommissionConfig.AccessMode.values();
        return values[(accessMode().ordinal() + 1) % values.length];
    }

    /**
     * Requires both loaded data and the server's own "editable" flag; an empty tag is never
     * editable.
     */
    private boolean editable() {
        return serverLoaded && serverData.getBoolean("editable");
    }

    private Component optionLabel(String key, boolean enabled) {
        return Component.translatable(key, Component.translatable(enabled
                ? "screen.tidalcommission.config.enabled"
                : "screen.tidalcommission.config.disabled"));
    }

    // The backdrop is drawn in render instead.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window here because renderBackground is left empty.
        graphics.fill(0, 0, width, height, 0xD0101010);
        // Translating and scaling the pose lets labels and the panel use design coordinates,
        // matching how sx and sy place the widgets.
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0f);
        graphics.pose().scale(scale, scale, 1f);
        // The panel spans 18 to 602 by 8 to 368, the same box as the outline of width DESIGN_W -
        // 36 and height DESIGN_H - 20.
        graphics.fill(18, 8, 602, 368, 0xCC202020);
        graphics.renderOutline(18, 8, DESIGN_W - 36, DESIGN_H - 20, 0xFF777777);
        graphics.drawCenteredString(font, title, 310, 16, 0xFFFFFFFF);
        for (FieldLabel label : labels) {
            graphics.drawString(font, label.text, label.x, label.y, 0xFFC8C8C8, false);
        }
        graphics.drawCenteredString(font, status, 310, 313, 0xFFAAAAAA);
        // The pose is popped before super.render because widgets already carry scaled screen
        // bounds and would otherwise be scaled twice.
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Example for a 427x240 window: available space is 399x204, the ratios are 0.6435 and 0.5368,
     * so scale is 0.5368. The canvas becomes 333x204 and the origin is (47, 18). Scale is capped
     * at 1 so the canvas never grows past design size, and floored at 0.10.
     */
    private void computeLayout() {
        float availableW = Math.max(1, width - MARGIN_X * 2);
        float availableH = Math.max(1, height - MARGIN_Y * 2);
        scale = Math.min(1f, Math.max(0.10f, Math.min(availableW / DESIGN_W, availableH / DESIGN_H)));
        int scaledW = Math.round(DESIGN_W * scale);
        int scaledH = Math.round(DESIGN_H * scale);
        originX = Math.max(MARGIN_X, (width - scaledW) / 2);
        originY = Math.max(MARGIN_Y, (height - scaledH) / 2);
    }

    /**
     * Maps design units to screen pixels; widths and heights never drop below 1, so tiny scales
     * still give clickable widgets.
     */
    private int sx(int x) { return originX + Math.round(x * scale); }
    private int sy(int y) { return originY + Math.round(y * scale); }
    private int sw(int width) { return Math.max(1, Math.round(width * scale)); }
    private int sh(int height) { return Math.max(1, Math.round(height * scale)); }

    private static String trimDouble(double value) {
        return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(value);
    }

    /**
     * Position is in design coordinates and is only transformed by the pose in render.
     */
    private record FieldLabel(int x, int y, Component text) {
    }

    /**
     * Declaration order sets the tab order and each tab's x position in buildWidgets.
     */
    private enum Page {
        CLIENT("screen.tidalcommission.config.page.client"),
        OFFERS("screen.tidalcommission.config.page.offers"),
        TIMING("screen.tidalcommission.config.page.timing"),
        COSTS("screen.tidalcommission.config.page.costs"),
        ACCESS("screen.tidalcommission.config.page.access"),
        PLAYER("screen.tidalcommission.config.page.player");

        private final String key;

        Page(String key) {
            this.key = key;
        }
    }
}
