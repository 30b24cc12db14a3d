/*
 * Edits one source entry, either a new one or an existing one. The entry has an id, display name,
 * weight, colour, icon and enabled flag, and the form sends them as a CompoundTag through
 * ClientHooks.saveSourceConfig. A null or empty input tag means create mode with defaults, and
 * otherwise the fields are read from the tag and the id box is locked. Toggling enabled, returning
 * from the icon picker and resizing all recreate the edit boxes. For that reason sync copies the
 * current box text into the *Value fields beforehand, and init refills the boxes from them.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;
import com.gartafen.tidalcommission.client.ClientHooks;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class SourceConfigEditorScreen extends Screen {
    private static final int DESIGN_W = 600;
    private static final int DESIGN_H = 360;
    private static final int MARGIN = 16;
    private static final int TEXT = 0xFF2D2117;
    private static final int MUTED = 0xFF6A5440;

    private final Screen parent;
    private final boolean creating;
    /**
     * Copied unchanged from the input tag into the saved tag. It is empty in create mode.
     */
    private final String originalId;

    private String idValue;
    private String nameValue;
    private String weightValue;
    private String colorValue;
    private String iconValue;
    private boolean enabled;

    private EditBox idBox;
    private EditBox nameBox;
    private EditBox weightBox;
    private EditBox colorBox;
    private EditBox iconBox;

    private float layoutScale = 1.0F;
    private int originX;
    private int originY;

    public SourceConfigEditorScreen(Screen parent, CompoundTag sourceData) {
        super(Component.translatable("screen.tidalcommission.editor.source_editor_title"));
        this.parent = parent;
        // A null or empty tag both mean create mode. The later getters are reached only when a tag
        // with data is present.
        this.creating = sourceData == null || sourceData.isEmpty();
        this.originalId = this.creating ? "" : sourceData.getString("originalId");
        this.idValue = this.creating ? "" : sourceData.getString("id");
        this.nameValue = this.creating ? "" : sourceData.getString("displayName");
        // A negative stored weight is shown as 0.
        this.weightValue = this.creating ? "10" : String.valueOf(Math.max(0, sourceData.getInt("weight")));
        this.colorValue = this.creating ? "#D4A06E" : sourceData.getString("color");
        this.iconValue = this.creating ? "minecraft:paper" : sourceData.getString("icon");
        // New sources start enabled. Existing ones take the flag from the tag.
        this.enabled = this.creating || sourceData.getBoolean("enabled");
    }

    @Override
    protected void init() {
        this.computeLayout();

        this.idBox = this.field(40, 82, 230, idValue, "screen.tidalcommission.editor.source_id.hint", 64);
        // Any edit that would add characters outside this set or pass 64 characters is rejected.
        // Uppercase is accepted here and lowercased later by sync.
        this.idBox.setFilter(value -> value.matches("[a-zA-Z0-9_.-]{0,64}"));
        // The id can be edited only while creating.
        this.idBox.active = this.creating;
        this.nameBox = this.field(310, 82, 250, nameValue, "screen.tidalcommission.editor.source_name.hint", 64);
        this.weightBox = this.field(40, 142, 100, weightValue, "screen.tidalcommission.editor.source_weight.hint", 5);
        // Digits only, at most five, so the value always fits in an int. An empty box is allowed
        // and saves as 0.
        this.weightBox.setFilter(value -> value.matches("[0-9]{0,5}"));
        this.colorBox = this.field(172, 142, 128, colorValue, "screen.tidalcommission.editor.source_color.hint", 7);
        // Partial hex such as "#D4" passes, so the input can hold anything from an empty string up
        // to "#" plus six hex digits.
        this.colorBox.setFilter(value -> value.isEmpty() || value.matches("#[0-9a-fA-F]{0,6}"));

        this.addRenderableWidget(Button.builder(this.enabledLabel(), button -> {
            // Box text is saved before flipping the flag, because the rebuild below recreates the
            // boxes from the *Value fields.
            this.sync();
            this.enabled = !this.enabled;
            this.rebuildWidgets();
        }).bounds(this.sx(332), this.sy(142), this.sw(228), this.sh(20)).build());

        this.iconBox = this.field(40, 202, 390, iconValue, "screen.tidalcommission.editor.source_icon.hint", 180);
        this.iconBox.setFilter(value -> value.isBlank() || value.matches("[a-zA-Z0-9_.:/-]{0,180}"));
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.choose"), button -> {
            this.sync();
            // The picker writes iconValue and then returns by setting this screen again, which
            // reruns init and puts the chosen id into the new icon box. The sync beforehand keeps
            // the other fields' edits.
            Minecraft.getInstance().setScreen(new RegistryIdPickerScreen(this, CommissionObjectiveType.TargetKind.ITEM,
                    selected -> iconValue = selected));
        }).bounds(this.sx(440), this.sy(202), this.sw(120), this.sh(20)).build());

        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.save"), button ->
                this.save()).bounds(this.sx(382), this.sy(314), this.sw(82), this.sh(22)).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), button ->
                Minecraft.getInstance().setScreen(parent)).bounds(this.sx(478), this.sy(314), this.sw(82), this.sh(22)).build());
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Text is captured before super.resize, which recreates the widgets through init.
        this.sync();
        super.resize(minecraft, width, height);
    }

    /**
     * Takes design coordinates and a fixed 20-unit height. The hint key also serves as the box's
     * narration message.
     */
    private EditBox field(int x, int y, int width, String value, String hintKey, int maxLength) {
        EditBox box = new EditBox(this.font, this.sx(x), this.sy(y), this.sw(width), this.sh(20), Component.translatable(hintKey));
        box.setMaxLength(maxLength);
        box.setHint(Component.translatable(hintKey));
        box.setValue(value);
        this.addRenderableWidget(box);
        return box;
    }

    private Component enabledLabel() {
        return Component.translatable(enabled ? "screen.tidalcommission.editor.source_enabled"
                : "screen.tidalcommission.editor.source_disabled");
    }

    private void sync() {
        // Null checks allow sync to run safely before init has created the boxes. The id is stored
        // trimmed and lowercased with Locale.ROOT, so the result does not depend on the user's
        // locale.
        if (idBox != null) idValue = idBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (nameBox != null) nameValue = nameBox.getValue().trim();
        if (weightBox != null) weightValue = weightBox.getValue();
        if (colorBox != null) colorValue = colorBox.getValue().trim();
        if (iconBox != null) iconValue = iconBox.getValue().trim();
    }

    private void save() {
        // The tag is built from synced values and handed off, and the screen stays open
        // afterwards.
        this.sync();
        CompoundTag data = new CompoundTag();
        data.putBoolean("creating", creating);
        data.putString("originalId", originalId);
        data.putString("id", idValue);
        data.putString("displayName", nameValue);
        data.putInt("weight", parseWeight());
        data.putBoolean("enabled", enabled);
        data.putString("color", colorValue);
        data.putString("icon", iconValue);
        ClientHooks.saveSourceConfig(data);
    }

    private int parseWeight() {
        try {
            // Example: "00042" parses to 42, and an empty box throws NumberFormatException and
            // yields 0.
            return Math.max(0, Integer.parseInt(weightValue));
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xCC000000);
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFAD8657);
        graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE9D8B5);
        graphics.drawString(this.font, this.title, 40, 26, TEXT, false);
        // Each label sits 16 design units above the field it names.
        this.label(graphics, "screen.tidalcommission.editor.source_id", 40, 66);
        this.label(graphics, "screen.tidalcommission.editor.source_name", 310, 66);
        this.label(graphics, "screen.tidalcommission.editor.source_weight", 40, 126);
        this.label(graphics, "screen.tidalcommission.editor.source_color", 172, 126);
        this.label(graphics, "screen.tidalcommission.editor.source_enabled_label", 332, 126);
        this.label(graphics, "screen.tidalcommission.editor.source_icon", 40, 186);
        graphics.drawWordWrap(this.font, Component.translatable("screen.tidalcommission.editor.source_editor_help"),
                40, 244, 520, MUTED);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.drawString(this.font, Component.translatable(key), x, y, TEXT, false);
    }

    /**
     * Uses the same fit-and-centre rule as the picker screen, with a 16-unit margin and a 600x360
     * design.
     */
    private void computeLayout() {
        float availableWidth = Math.max(1, width - MARGIN * 2);
        float availableHeight = Math.max(1, height - MARGIN * 2);
        layoutScale = Math.max(0.1F, Math.min(availableWidth / DESIGN_W, availableHeight / DESIGN_H));
        originX = (width - Math.round(DESIGN_W * layoutScale)) / 2;
        originY = (height - Math.round(DESIGN_H * layoutScale)) / 2;
    }

    private int sx(int x) { return originX + Math.round(x * layoutScale); }
    private int sy(int y) { return originY + Math.round(y * layoutScale); }
    private int sw(int value) { return Math.max(1, Math.round(value * layoutScale)); }
    private int sh(int value) { return Math.max(1, Math.round(value * layoutScale)); }

    @Override
    protected void renderBlurredBackground(float partialTick) {}

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean isPauseScreen() { return false; }
}
