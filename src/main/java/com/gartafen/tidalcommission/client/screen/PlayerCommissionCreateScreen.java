/*
 * Shows a form for a player commission on a 600 by 360 design canvas that computeLayout scales and
 * centers in the window. init builds every widget in window pixels through sx, sy, sw and sh.
 * Responders copy each text box into a field, so a rebuild on resize keeps the values. render
 * draws the panel and labels inside a scaled pose, and super.render then draws the widgets on top.
 * submit turns the strings into NBT, falling back on defaults where parsing fails, and passes it
 * to ClientHooks.createPlayerCommission.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.client.ClientSyncedConfig;
import com.gartafen.tidalcommission.config.PlayerCommissionConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Gathers a player commission request and sends it to the server, which checks it again, takes
 * the reward stacks out of the inventory and answers on the action bar. Slots are inventory
 * indices: 0-8 hotbar, 9-35 main inventory, 36-39 armor, 40 offhand.
 */
public final class PlayerCommissionCreateScreen extends Screen {
    /**
     * Every x, y and width passed to field, label or the bounds helpers is in these design units,
     * not window pixels.
     */
    private static final int DESIGN_W = 600, DESIGN_H = 360;
    private static final int MARGIN = 16;
    private static final int TEXT = 0xFF2D2117, MUTED = 0xFF6A5440;
    private static final int REWARD_COLUMNS = 3;
    private final PlayerTaskBoard board;
    /**
     * Limits come from the local copy of player_commissions.json; the server clamps every value to
     * its own limits anyway.
     */
    private final PlayerCommissionConfig.Rules rules = PlayerCommissionConfig.get();
    // Field values live here, kept current by responders, so a rebuild on resize keeps them.
    private int sourceIndex;
    /**
     * Only the tier button changes this, so it stays in the range 1 to 3.
     */
    private int tier = 1;
    private String briefValue = "";
    private String fullValue = "";
    private String requirementSlotValue = "";
    private String requirementItemValue = "";
    private String requirementCountValue = "1";
    private TaskRequirement.MatchMode matchMode = TaskRequirement.MatchMode.ITEM_ONLY;
    private String maxAcceptsValue;
    private final String[] rewardSlotValues;
    private final String[] rewardCountValues;
    /**
     * Stays empty until submit sets it, and render draws it only when its text is not blank.
     */
    private Component feedback = Component.empty();
    /**
     * computeLayout sets these, and sx, sy and render read them; init calls computeLayout before
     * building any widget.
     */
    private float scale = 1F;
    private int originX, originY;

    public PlayerCommissionCreateScreen(PlayerTaskBoard board) {
        super(Component.translatable("screen.tidalcommission.player_commission.create"));
        this.board = board;
        // A configured default of 0 or less still starts the box at "1".
        this.maxAcceptsValue = String.valueOf(Math.max(1, rules.defaultMaxAccepts()));
        // The row count is clamped to 1..9, so rewardSlots 12 gives 9 rows and 0 gives 1; with
        // three columns that is at most three rows.
        int rows = Math.max(1, Math.min(9, rules.rewardSlots()));
        this.rewardSlotValues = new String[rows];
        this.rewardCountValues = new String[rows];
        for (int i = 0; i < rows; i++) {
            rewardSlotValues[i] = "";
            rewardCountValues[i] = "1";
        }
    }

    @Override
    protected void init() {
        // This has to run first, because every bounds call below reads scale and origin, and a
        // resize calls init again with the new width and height.
        computeLayout();
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.player_commission.create_previous"), button -> cycleSource(-1))
                .bounds(sx(30), sy(48), sw(20), sh(20)).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.player_commission.create_next"), button -> cycleSource(1))
                .bounds(sx(196), sy(48), sw(20), sh(20)).build());
        addRenderableWidget(Button.builder(tierLabel(), button -> {
            // Cycles 1, 2, 3 and back to 1.
            tier = tier % 3 + 1;
            button.setMessage(tierLabel());
        }).bounds(sx(232), sy(48), sw(100), sh(20)).build());
        // With four digits and the digit filter, the box only holds values from 0 to 9999.
        field(350, 48, 70, maxAcceptsValue, maxAcceptsLabel(), 4, true)
                .setResponder(value -> maxAcceptsValue = value);

        field(30, 88, 540, briefValue, Component.translatable("screen.tidalcommission.player_commission.create_brief"), 80, false)
                .setResponder(value -> briefValue = value);
        field(30, 126, 540, fullValue, Component.translatable("screen.tidalcommission.player_commission.create_full"), 420, false)
                .setResponder(value -> fullValue = value);

        field(30, 164, 50, requirementSlotValue, Component.translatable("screen.tidalcommission.player_commission.create_slot"), 2, true)
                .setResponder(value -> requirementSlotValue = value);
        field(92, 164, 200, requirementItemValue, Component.translatable("screen.tidalcommission.player_commission.create_requirement_item"), 160, false)
                .setResponder(value -> requirementItemValue = value);
        field(304, 164, 70, requirementCountValue, requirementCountLabel(), 6, true)
                .setResponder(value -> requirementCountValue = value);
        addRenderableWidget(Button.builder(matchLabel(), button -> {
            matchMode = matchMode.next();
            button.setMessage(matchLabel());
        }).bounds(sx(386), sy(164), sw(184), sh(20)).build());

        for (int i = 0; i < rewardSlotValues.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int index = i;
            int x = rewardX(i), y = rewardY(i);
            field(x, y, 40, rewardSlotValues[i], Component.translatable("screen.tidalcommission.player_commission.create_slot"), 2, true)
                    .setResponder(value -> rewardSlotValues[index] = value);
            field(x + 46, y, 40, rewardCountValues[i], Component.translatable("screen.tidalcommission.player_commission.create_count"), 4, true)
                    .setResponder(value -> rewardCountValues[index] = value);
        }

        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.player_commission.create_submit"), button -> submit())
                .bounds(sx(382), sy(326), sw(90), sh(22)).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), button -> onClose())
                .bounds(sx(480), sy(326), sw(90), sh(22)).build());
    }

    private EditBox field(int x, int y, int width, String value, Component message, int maxLength, boolean digits) {
        // EditBox takes window pixels, so the design coordinates are mapped here, unlike the
        // labels drawn inside the scaled pose.
        EditBox box = new EditBox(font, sx(x), sy(y), sw(width), sh(20), message);
        // The length limit is set before the value, so a longer value is cut to maxLength.
        box.setMaxLength(maxLength);
        box.setValue(value);
        // The filter rejects any text with a non-digit, so signs cannot be typed, while an empty
        // box is still allowed.
        if (digits) box.setFilter(text -> text.matches("[0-9]*"));
        addRenderableWidget(box);
        return box;
    }

    private void cycleSource(int delta) {
        // With no enabled sources the index is left as it is.
        int size = sources().size();
        // floorMod wraps in both directions: index 0 with delta -1 over 4 sources gives 3.
        if (size > 0) sourceIndex = Math.floorMod(sourceIndex + delta, size);
    }

    /**
     * Sends what was gathered, with "" for an absent source. The server checks it and answers
     * with a board state and an action-bar message.
     */
    private void submit() {
        SourceConfig.SourceDefinition source = currentSource();
        ListTag rewards = new ListTag();
        for (int i = 0; i < rewardSlotValues.length; i++) {
            // A blank row parses to -1 and is left out of the list, so rewards holds only the rows
            // that have a slot.
            int slot = parse(rewardSlotValues[i], -1);
            if (slot < 0) continue;
            CompoundTag reward = new CompoundTag();
            reward.putInt("slot", slot);
            // A typed "0" or a blank count is sent as 1.
            reward.putInt("count", Math.max(1, parse(rewardCountValues[i], 1)));
            rewards.add(reward);
        }
        CompoundTag data = new CompoundTag();
        data.putString("source", source == null ? "" : source.id());
        data.putInt("tier", tier);
        data.putString("brief", briefValue.trim());
        data.putString("full", fullValue.trim());
        // -1 means no slot, so the item id alone names the requirement. With a slot, a non-blank
        // id must name the item in that slot.
        data.putInt("requirementSlot", parse(requirementSlotValue, -1));
        data.putString("requirementItem", requirementItemValue.trim());
        data.putInt("requirementCount", Math.max(1, parse(requirementCountValue, 1)));
        data.putString("requirementMatchMode", matchMode.id());
        // A blank box falls back to the configured default, and the result is then raised to at
        // least 1.
        data.putInt("maxAccepts", Math.max(1, parse(maxAcceptsValue, rules.defaultMaxAccepts())));
        data.put("rewards", rewards);
        ClientHooks.createPlayerCommission(data);
        // This is set as soon as the request is sent, before the server answers.
        feedback = Component.translatable("screen.tidalcommission.player_commission.create_sent");
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Filled in screen space before the pose is pushed, so it covers the whole window.
        graphics.fill(0, 0, width, height, 0xCC000000);
        // Translate comes before scale, so a design point (x, y) lands at originX + x·scale, the
        // same mapping sx and sy use, up to rounding.
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFAD8657);
        graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE9D8B5);
        graphics.drawString(font, title, 30, 18, TEXT, false);

        label(graphics, Component.translatable("screen.tidalcommission.player_commission.create_source"), 30, 36);
        SourceConfig.SourceDefinition source = currentSource();
        Component sourceName = source == null ? Component.translatable("screen.tidalcommission.none") : source.displayComponent();
        // 123 is the middle of the gap between the previous button's right edge (50) and the next
        // button's left edge (196), so the name sits centered between them.
        graphics.drawString(font, sourceName, 123 - font.width(sourceName) / 2, 54, TEXT, false);
        label(graphics, Component.translatable("screen.tidalcommission.player_commission.create_tier_label"), 232, 36);
        label(graphics, maxAcceptsLabel(), 350, 36);
        label(graphics, Component.translatable("screen.tidalcommission.player_commission.create_brief"), 30, 76);
        label(graphics, Component.translatable("screen.tidalcommission.player_commission.create_full"), 30, 114);

        label(graphics, Component.translatable("screen.tidalcommission.player_commission.create_slot"), 30, 152);
        label(graphics, Component.translatable("screen.tidalcommission.player_commission.create_requirement_item"), 92, 152);
        label(graphics, requirementCountLabel(), 304, 152);
        int requirementSlot = parse(requirementSlotValue, -1);
        // The preview sits at y 190, between the requirement row (164 to 184) and the rewards
        // label at 206.
        if (requirementSlot >= 0) graphics.drawString(font, slotPreview(requirementSlot), 30, 190, MUTED, false);

        label(graphics, Component.translatable("screen.tidalcommission.player_commission.create_rewards", rewardSlotValues.length), 30, 206);
        for (int i = 0; i < rewardSlotValues.length; i++) {
            int slot = parse(rewardSlotValues[i], -1);
            if (slot < 0) continue;
            // The preview is cut to the 84 units left of the row's cell.
            String preview = slotPreview(slot).getString();
            // The slot box spans 0..40 and the count box 46..86 in each cell, so the preview
            // starts at 92; 92 + 84 = 176 stays inside the column width of 184.
            if (font.width(preview) > 84) preview = font.plainSubstrByWidth(preview, 84);
            graphics.drawString(font, preview, rewardX(i) + 92, rewardY(i) + 6, MUTED, false);
        }
        graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.create_slot_help"), 30, 298, MUTED, false);
        if (!feedback.getString().isBlank()) graphics.drawString(font, feedback, 30, 332, MUTED, false);
        graphics.pose().popPose();
        // This draws the widgets after popPose, in window pixels, so they land at the positions
        // init gave them.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void label(GuiGraphics graphics, Component text, int x, int y) {
        graphics.drawString(font, text, x, y, TEXT, false);
    }

    /**
     * Names what the local inventory holds in the slot, so the player can check an index before
     * sending.
     */
    private Component slotPreview(int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no local player, for example before joining a world, nothing is previewed.
        if (minecraft.player == null) return Component.empty();
        Inventory inventory = minecraft.player.getInventory();
        // An index at or past the container size, such as 99, is shown as empty instead of being
        // read from the inventory.
        ItemStack stack = slot < inventory.getContainerSize() ? inventory.getItem(slot) : ItemStack.EMPTY;
        return stack.isEmpty()
                ? Component.translatable("screen.tidalcommission.player_commission.create_slot_empty")
                : Component.translatable("screen.tidalcommission.player_commission.create_slot_preview", stack.getHoverName(), stack.getCount());
    }

    private Component tierLabel() {
        return TaskUiHelper.tierDisplay(tier);
    }

    private Component maxAcceptsLabel() {
        return Component.translatable("screen.tidalcommission.player_commission.create_max_accepts", rules.maxAcceptsLimit());
    }

    private Component requirementCountLabel() {
        return Component.translatable("screen.tidalcommission.player_commission.create_requirement_count", rules.maxRequirementCount());
    }

    private Component matchLabel() {
        return Component.translatable("screen.tidalcommission.player_commission.create_match",
                Component.translatable("screen.tidalcommission.match_mode." + matchMode.id()));
    }

    private List<SourceConfig.SourceDefinition> sources() {
        return ClientSyncedConfig.sources().enabledSources();
    }

    private SourceConfig.SourceDefinition currentSource() {
        List<SourceConfig.SourceDefinition> sources = sources();
        // floorMod is applied again here, because the synced list can shrink after the index was
        // chosen.
        return sources.isEmpty() ? null : sources.get(Math.floorMod(sourceIndex, sources.size()));
    }

    private static int parse(String value, int fallback) {
        try {
            // Both a blank value and one that does not parse give the fallback, so callers never
            // see an exception.
            return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Cells fill left to right, three per row: index 4 is column 1, row 1, so x = 30 + 184 = 214
     * and y = 218 + 26 = 244.
     */
    private static int rewardX(int index) { return 30 + (index % REWARD_COLUMNS) * 184; }
    private static int rewardY(int index) { return 218 + (index / REWARD_COLUMNS) * 26; }

    @Override
    public void onClose() {
        // Closing returns to the board instead of leaving the GUI.
        Minecraft.getInstance().setScreen(new TidalCommissionScreen(board));
    }

    @Override
    public boolean isPauseScreen() { return false; }
    /**
     * Both background hooks are left empty because render paints its own dimming fill.
     */
    @Override
    protected void renderBlurredBackground(float partialTick) { }
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    private void computeLayout() {
        // Each available size is kept at 1 or more, so a window smaller than the two margins still
        // gives a positive ratio.
        float availableW = Math.max(1F, width - MARGIN * 2F), availableH = Math.max(1F, height - MARGIN * 2F);
        // The smaller ratio is used so the canvas fits both ways. A 1280x720 window leaves
        // 1248x688, which gives min(2.08, 1.911) = 1.911. Then originX = (1280 − 1147) / 2 = 66
        // and originY = (720 − 688) / 2 = 16.
        scale = Math.max(.1F, Math.min(availableW / DESIGN_W, availableH / DESIGN_H));
        originX = (width - Math.round(DESIGN_W * scale)) / 2;
        originY = (height - Math.round(DESIGN_H * scale)) / 2;
    }

    private int sx(int x) { return originX + Math.round(x * scale); }
    private int sy(int y) { return originY + Math.round(y * scale); }
    /**
     * Widths and heights are kept at 1 pixel or more, even at the 0.1 minimum scale.
     */
    private int sw(int value) { return Math.max(1, Math.round(value * scale)); }
    private int sh(int value) { return Math.max(1, Math.round(value * scale)); }
}
