/*
 * Stores one item definition read from a binary stream and registers it by id in a static table of
 * 80 slots so that byId can look it up later. read must have run for an id before byId returns a
 * non-null entry. The instance methods answer questions from the stored fields: which item
 * categories the template accepts, which flag bits are set, which icon frame it uses, and a
 * display text. getImage needs the static game to be set.
 */
import java.io.DataInputStream;

public final class ItemTemplate {
    
    public static BattleScreen game;
    public byte id;
    private byte imageIndex;
    public String name;
    public String description;
    public byte apCost;
    public byte weight;
    public byte power;
    public byte defense;
    public byte speed;
    public byte range;
    public byte durability;
    public byte value;
    public byte healPower;
    public byte rank;
    public byte rarity;
    public byte tier;
    private byte[] allowedTypes;
    private int flags;
    /**
     * Indexed by the id byte read from the stream; an id outside 0 to 79 makes the store in read
     * throw, and read then returns null.
     */
    private static ItemTemplate[] templates = new ItemTemplate[80];
    
    public ItemTemplate() {
        super();
        this.name = "";
        this.description = "";
    }
    
    /**
     * True only when the target's template category appears in allowedTypes; a null target or a
     * missing list gives false.
     */
    public final boolean isAllowedFor(final Weapon target) {
        if (target == null) {
            return false;
        }
        if (this.allowedTypes == null) {
            return false;
        }
        for (int i = 0; i < this.allowedTypes.length; ++i) {
            if (this.allowedTypes[i] == target.template.category) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean hasFlag(final int bit) {
        // For example, flags 5 (binary 101) has bits 0 and 2 set.
        return (this.flags & 1 << bit) != 0x0;
    }
    
    public final Sprite2 getImage() {
        if (ItemTemplate.game.skillIcons == null) {
            return null;
        }
        // A negative index or one past the last icon frame gives no image instead of throwing.
        if (this.imageIndex < 0 || this.imageIndex >= ItemTemplate.game.skillIcons.frames.length) {
            return null;
        }
        return ItemTemplate.game.skillIcons.frames[this.imageIndex];
    }
    
    public static ItemTemplate byId(final int id) {
        return ItemTemplate.templates[id];
    }
    
    /**
     * The fields must be read in exactly this order, with power before weight, then an int of
     * flags, a count byte and that many allowed types. Any exception returns null, and because the
     * table is written last, a failed read leaves it unchanged.
     */
    public static ItemTemplate read(final DataInputStream dis) {
        try {
            final ItemTemplate item = new ItemTemplate();
            item.id = dis.readByte();
            item.imageIndex = dis.readByte();
            item.name = GameUtils.readString(dis);
            item.description = GameUtils.readString(dis);
            item.apCost = dis.readByte();
            item.power = dis.readByte();
            item.weight = dis.readByte();
            item.defense = dis.readByte();
            item.speed = dis.readByte();
            item.range = dis.readByte();
            item.durability = dis.readByte();
            item.value = dis.readByte();
            item.healPower = dis.readByte();
            item.rank = dis.readByte();
            item.tier = dis.readByte();
            item.rarity = dis.readByte();
            item.flags = dis.readInt();
            // The count is a signed byte, so a negative value makes the array creation throw, and
            // read returns null.
            final int allowedCount = dis.readByte();
            item.allowedTypes = new byte[allowedCount];
            dis.readFully(item.allowedTypes);
            ItemTemplate.templates[item.id] = item;
            return item;
        }
        catch (final Exception ex) {
            return null;
        }
    }
    
    /**
     * Returns the AP cost wrapped in a color tag by Screen.wrapTag, followed by a newline and the
     * description.
     */
    public final String describe() {
        String info = "";
        info += "AP-расход ";
        info += Screen.wrapTag(new StringBuffer().append("").append(this.apCost).toString(), 6816541);
        info = info + "\n" + this.description;
        return info;
    }
}
