/*
 * Shows a toast on the advancement background with a yellow title and one line of plain
 * description text, either for a completed commission or for a newly available offer. The two
 * factories differ only in the title key, and both hand the toast to the game's toast queue.
 * render then draws it on each frame and hides it once its display time has passed.
 */
package com.gartafen.tidalcommission.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class CommissionCompletedToast implements Toast {
    private static final ResourceLocation BACKGROUND = ResourceLocation.parse("toast/advancement");
    private static final long DISPLAY_TIME_MILLIS = 5000L;

    private final Component title;
    private final Component briefDescription;

    private CommissionCompletedToast(Component title, String briefDescription) {
        this.title = title;
        // A null description becomes an empty line, so render never splits null.
        this.briefDescription = Component.literal(briefDescription == null ? "" : briefDescription);
    }

    public static void show(String briefDescription) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getToasts().addToast(new CommissionCompletedToast(
                Component.translatable("toast.tidalcommission.completed"),
                briefDescription));
    }

    public static void showOfferAvailable(String briefDescription) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getToasts().addToast(new CommissionCompletedToast(
                Component.translatable("toast.tidalcommission.offer_available"),
                briefDescription));
    }

    @Override
    public Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceVisible) {
        Minecraft minecraft = toastComponent.getMinecraft();
        Font font = minecraft.font;
        graphics.blitSprite(BACKGROUND, 0, 0, this.width(), this.height());
        graphics.drawString(font, this.title, 8, 7, 0xFFFFFF00, true);
        // Wraps to the toast width less 8 px of padding on each side but draws only the first
        // line, so anything past the first wrapped line is dropped.
        List<FormattedCharSequence> lines = font.split(this.briefDescription, this.width() - 16);
        if (!lines.isEmpty()) {
            graphics.drawString(font, lines.getFirst(), 8, 18, -1, true);
        }
        // The base 5000 ms is scaled by the client's notification time multiplier, so a multiplier
        // of 2 keeps the toast up for 10 seconds.
        double displayTime = DISPLAY_TIME_MILLIS * toastComponent.getNotificationDisplayTimeMultiplier();
        return timeSinceVisible >= displayTime ? Visibility.HIDE : Visibility.SHOW;
    }
}
