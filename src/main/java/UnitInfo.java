/*
 * Parses unit records from a binary stream into a static table of 120 slots indexed by each
 * record's own id, for lookup with get. A second static table keeps raw byte arrays keyed by id,
 * filled by cacheBytes and read by getCachedBytes. Both tables are filled only by the reading
 * methods, so any lookup before reading returns null.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

public final class UnitInfo {
    public byte[] primaryBytes;
    public byte[] secondaryBytes;
    private static UnitInfo[] units = new UnitInfo[120];
    public byte id;
    public byte category;
    public String name = "";
    public String description = "";
    public byte level;
    public byte apCost;
    public short price;
    public byte power;
    public byte defense;
    public byte requiredLevel;
    private byte flags;
    private static Hashtable cachedBytes = new Hashtable();

    public static UnitInfo get(byte id) {
        return units[id];
    }

    /**
     * Tests one bit of the flags byte; for example, bit 2 checks the mask 4.
     */
    public final boolean hasFlag(int bit) {
        return (this.flags & 1 << bit) != 0;
    }

    public final boolean hasPrimaryBytes() {
        return this.primaryBytes != null;
    }

    public static UnitInfo read(DataInputStream in) {
        try {
            UnitInfo u = new UnitInfo();
            u.id = in.readByte();
            u.category = in.readByte();
            u.name = GameUtils.readString(in);
            u.description = GameUtils.readString(in);
            u.level = in.readByte();
            u.apCost = in.readByte();
            u.requiredLevel = in.readByte();
            u.price = in.readShort();
            u.power = in.readByte();
            u.defense = in.readByte();
            // A type byte of 0 stores 12 bytes in primaryBytes, and any other value stores 6 in
            // secondaryBytes, so each unit has exactly one of the two arrays.
            byte type = in.readByte();
            if (type == 0) {
                u.primaryBytes = new byte[12];
                in.readFully(u.primaryBytes);
            } else {
                u.secondaryBytes = new byte[6];
                in.readFully(u.secondaryBytes);
            }
            u.flags = in.readByte();
            // A later record with the same id replaces the earlier one. An id below 0 or above 119
            // throws here and the unit is not stored.
            units[u.id] = u;
            return u;
        } catch (Exception e) {
            // Any stream or range error yields null and leaves the table as it was.
            return null;
        }
    }

    /**
     * Returns null for an id that was never cached.
     */
    public static byte[] getCachedBytes(byte id) {
        Byte key = new Byte(id);
        byte[] bytes = (byte[])cachedBytes.get(key);
        return bytes;
    }

    public static void cacheBytes(DataInputStream in) {
        try {
            byte id = in.readByte();
            // The length is a signed byte, so a stored array holds at most 127 bytes; a negative
            // length throws and that entry is skipped.
            byte[] data = new byte[in.readByte()];
            in.readFully(data);
            // Caching the same id again replaces the previous array.
            cachedBytes.put(new Byte(id), data);
        } catch (Exception e) {}
    }
}
