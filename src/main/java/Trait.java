/*
 * Reads trait records from a data stream into a 100-slot static table keyed by id; getById looks
 * them up, and hasFlag tests one bit of the 16-bit flags.
 */
import java.io.DataInputStream;

public final class Trait {
    public byte id;

    public String name = "";
    public byte kind;
    public byte[] data;
    private short flags;

    private static Trait[] table = new Trait[100];


    public final boolean hasFlag(int bit) {
        return (this.flags & 1 << bit) != 0;
    }

    public static Trait getById(byte id) {
        Trait rankLevel;

        return (rankLevel = table[id]);
    }

    public static Trait readEntry(DataInputStream ds) {
        try {
            Trait trait = new Trait();

            // Layout: id, one skipped byte, flags, kind, length-prefixed data, then name; an id
            // outside 0 to 99 throws, and null is returned.
            trait.id = ds.readByte();

            ds.readByte();
            trait.flags = ds.readShort();

            trait.kind = ds.readByte();

            trait.data = new byte[ds.readByte()];
            ds.readFully(trait.data);
            trait.name = GameUtils.readString(ds);
            Trait.table[trait.id] = trait;
            return trait;
        } catch (Exception ex) {
            return null;
        }
    }
}
