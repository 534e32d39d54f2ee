/*
 * Keeps up to 15 item categories in a static table that readEntry fills from a data stream, each
 * with a name and a list of weapon ids that getItems turns into Weapon objects. The active byte
 * marks the categories findNextSelectable may stop on in a five-slot menu, and clearActive resets
 * it on all of them. getValue reads pairs from a fixed table of shorts.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ItemType {
    public static final String[] NAMES = new String[]{"Командный центр", "Покупка, модернизация и склад оружия", "Боевые учения и поединки за деньги", "Сохранение (загрузка) игры", ""};
    private static short[] VALUES = new short[]{6, 2, 6, 28, 6, 54, 6, 80, 111, 80, 84, 44, 54, 94, 110, 24, 80, 23, 150, 50, 21, 73, 95, 69, 20, 44, 20, 23, 16, 13};
    public static ItemType[] TYPES = new ItemType[15];
    private String name;
    private byte id;
    byte active;
    private byte[] itemIds;
    public static Vector cache;


    public static boolean isSpecialId(byte id) {
        return id >= 50 && id < 80;
    }

    public static String getName(byte xb) {
        ItemType itemByteType;
        return (itemByteType = getById(xb)) != null ? itemByteType.name : "";
    }

    /**
     * Reads pair d at index 2d + e, with e being 0 or 1; for example d = 3 and e = 1 give index 7,
     * which holds 80.
     */
    public static int getValue(int d, byte e) {
        return Short.valueOf(VALUES[(d << 1) + e]).intValue();
    }

    public static ItemType getById(byte id) {
        try {
            // Masking turns a negative id into 128 to 255, which lies past the table and yields
            // null, as any id above 14 does.
            return TYPES[id & 255];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Steps by direction, wrapping from 4 to 0 and from below 0 to 4, until it meets an active
     * slot; if none is active it returns startPos. A negative startPos that steps forward returns
     * -1 after passing slot 4.
     */
    public static int findNextSelectable(int direction, int startPos) {
        int pos = startPos;

        int firstValid = startPos;
        // Step through the five slots, wrapping around, until an active one or the start is reached.
        do {
            if ((pos += direction) < 0) {
                pos = 4;
            } else if (pos >= 5) {
                if (firstValid < 0) {
                    return -1;
                }

                pos = 0;
            }
        } while (pos != startPos && (TYPES[pos] == null || TYPES[pos].active == 0));

        return pos;
    }

    public static void clearActive() {
        for (int i = 0; i < 15; ++i) {
            if (TYPES[i] != null) {
                TYPES[i].active = 0;
            }
        }

    }

    public static Vector getItems(byte itemType) {
        Vector items = new Vector();
        ItemType type;
        if ((type = getById(itemType)) == null) {
            return items;
        }
        if (type.itemIds != null) {
            for (int i1 = 0; i1 < type.itemIds.length; ++i1) {
                Weapon weapon;
                if ((weapon = Weapon.create(type.itemIds[i1])) != null) {
                    items.addElement(weapon);
                }
            }
        }

        return items;
    }

    public static ItemType readEntry(DataInputStream dataInputStream) {
        ItemType itemType;
        try {
            itemType = new ItemType();

            itemType.id = dataInputStream.readByte();

            itemType.itemIds = UnitInfo.getCachedBytes(dataInputStream.readByte());
            itemType.name = GameUtils.readString(dataInputStream);
            // An id outside 0 to 14 throws here, so the entry is dropped and null is returned.
            TYPES[itemType.id] = itemType;
            return itemType;
        } catch (Exception ex) {
            return null;
        }
    }
}
