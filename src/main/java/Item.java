/*
 * Builds item definitions from a binary stream. loadStrings must run first to fill the shared
 * string table. Each read call then takes five bytes, resolves the name and hint through that
 * table, and stores the item in a 200-slot registry keyed by its unsigned id, which get looks up.
 * Read failures are swallowed, so the caller gets null or a partly filled table.
 */
import java.io.DataInputStream;

/*
 * Item  数据类
 *
 * 存储名字、简述、种类、等级等基础属性，
 * 通过 DataInputStream 从数据流读取。
 */
public final class Item {

    public String name = "";   // 名字（取自字符串池）
    public String hint = "";   // 简述（提示）（取自字符串池）
    public byte kind;          // 种类
    public byte level;         // 等级
    public byte id;            // 编号

    /* 全局注册表：根据编号快速查找 Item */
    public static Item[] registry = new Item[200];

    /* 全局字符串池，由 loadStrings 从数据流加载 */
    private static String[] strings;

    public static Item get(byte id) {
        try {
            // Masking turns negative ids into 128..255, so (byte)-56 becomes 200, which is past
            // the registry, and the handler returns null.
            return registry[id & 0xFF];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从数据流加载字符串池。
     * 格式：字符串数量(byte) + 每个字符串(UTF)
     */
    public static void loadStrings(DataInputStream in) {
        try {
            int count = in.readByte() & 0xFF;
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = in.readUTF();
            }
        } catch (Exception e) { }
    }

    /**
     * 从数据流读取一个 Item，并注册到全局表中。
     * 格式：id(byte) + 名字索引(byte) + 简述索引(byte) + 种类(byte) + 等级(byte)
     */
    public static Item read(DataInputStream in) {
        try {
            Item item = new Item();
            item.id = in.readByte();
            byte nameIdx = in.readByte();
            byte hintIdx = in.readByte();
            // The indexes are unsigned, so byte -1 selects entry 255. An index past the loaded
            // count, or a table that was never loaded, throws, so the item is not registered and
            // read returns null.
            item.name = strings[nameIdx & 0xFF];
            item.hint = strings[hintIdx & 0xFF];
            item.kind = in.readByte();
            item.level = in.readByte();
            registry[item.id & 0xFF] = item;
            return item;
        } catch (Exception e) {
            return null;
        }
    }
}
