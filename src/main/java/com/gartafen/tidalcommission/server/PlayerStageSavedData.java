/*
 * Keeps a world-level set of stage names for each player UUID. It is stored through the
 * overworld's data storage and written as a "players" compound that maps each UUID string to a
 * list of stages. Every stage passes through cleanStage on load, add and remove, so stored names
 * are lowercase, at most 80 characters, and made only of letters, digits and _ - . : /. Mutators
 * call setDirty only when something changed, and a player whose set becomes empty is dropped from
 * the map.
 */
package com.gartafen.tidalcommission.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PlayerStageSavedData extends SavedData
{
    private static final String DATA_NAME = "tidalcommission_player_stages";
    private static final Factory<PlayerStageSavedData> FACTORY = new Factory<>(
        PlayerStageSavedData::new,
        PlayerStageSavedData::load
    );

    /**
     * The map and sets keep insertion order, so save writes players and stages in the order they
     * were first added.
     */
    private final Map<UUID, LinkedHashSet<String>> stagesByPlayer = new LinkedHashMap<>();

    public static PlayerStageSavedData get(MinecraftServer server)
    {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // The first call loads the saved instance or creates an empty one, and later calls return
        // that same instance.
        return storage.computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static PlayerStageSavedData get()
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server this returns a new instance that no storage holds, so changes
        // made to it are not saved.
        return server == null ? new PlayerStageSavedData() : get(server);
    }

    private static PlayerStageSavedData load(CompoundTag tag, HolderLookup.Provider registries)
    {
        PlayerStageSavedData data = new PlayerStageSavedData();
        CompoundTag players = tag.getCompound("players");
        // A key that is not a valid UUID makes UUID.fromString throw IllegalArgumentException;
        // that player is skipped and the rest still load.
        for(String uuidText : players.getAllKeys())
        {
            try
            {
                UUID uuid = UUID.fromString(uuidText);
                ListTag stageTags = players.getList(uuidText, Tag.TAG_STRING);
                LinkedHashSet<String> stages = new LinkedHashSet<>();
                for(int i = 0; i < stageTags.size(); i++)
                {
                    // Stored names are cleaned again on load. Names that clean to nothing are
                    // dropped, and so are players left with no stages.
                    String stage = cleanStage(stageTags.getString(i));
                    if(!stage.isBlank())
                    {
                        stages.add(stage);
                    }
                }
                if(!stages.isEmpty())
                {
                    data.stagesByPlayer.put(uuid, stages);
                }
            }
            catch(IllegalArgumentException ignored)
            {
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries)
    {
        CompoundTag players = new CompoundTag();
        for(Map.Entry<UUID, LinkedHashSet<String>> entry : stagesByPlayer.entrySet())
        {
            ListTag stages = new ListTag();
            for(String stage : entry.getValue())
            {
                stages.add(StringTag.valueOf(stage));
            }
            players.put(entry.getKey().toString(), stages);
        }
        tag.put("players", players);
        return tag;
    }

    public Set<String> stages(ServerPlayer player)
    {
        // Returns an unmodifiable copy, so callers cannot change the stored set, and the copy does
        // not keep insertion order.
        return Set.copyOf(stagesByPlayer.getOrDefault(player.getUUID(), new LinkedHashSet<>()));
    }

    public boolean add(ServerPlayer player, String stage)
    {
        String cleaned = cleanStage(stage);
        if(cleaned.isBlank())
        {
            return false;
        }

        // computeIfAbsent creates the player's set on the first add, and the flag is false when
        // the stage was already present.
        boolean changed = stagesByPlayer
            .computeIfAbsent(player.getUUID(), ignored -> new LinkedHashSet<>())
            .add(cleaned);
        if(changed)
        {
            setDirty();
        }
        return changed;
    }

    public boolean remove(ServerPlayer player, String stage)
    {
        String cleaned = cleanStage(stage);
        LinkedHashSet<String> stages = stagesByPlayer.get(player.getUUID());
        if(stages == null || cleaned.isBlank())
        {
            return false;
        }

        boolean changed = stages.remove(cleaned);
        // The player's entry is removed once its last stage is gone, matching load, which never
        // keeps an empty set.
        if(stages.isEmpty())
        {
            stagesByPlayer.remove(player.getUUID());
        }
        if(changed)
        {
            setDirty();
        }
        return changed;
    }

    public int clear(ServerPlayer player)
    {
        LinkedHashSet<String> removed = stagesByPlayer.remove(player.getUUID());
        // Returns how many stages were removed. It returns 0 when the player had none, and no save
        // is requested in that case.
        if(removed == null || removed.isEmpty())
        {
            return 0;
        }
        setDirty();
        return removed.size();
    }

    private static String cleanStage(String stage)
    {
        if(stage == null)
        {
            return "";
        }

        // Truncation happens before filtering, so the result can be shorter than 80 characters.
        // Example: "  Gold Tier!" becomes "gold tier!" and then "goldtier".
        String cleaned = stage.trim().toLowerCase(Locale.ROOT);
        if(cleaned.length() > 80)
        {
            cleaned = cleaned.substring(0, 80);
        }

        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < cleaned.length(); i++)
        {
            char c = cleaned.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ':' || c == '/')
            {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
