/*
 * Models one inventory item built on a UnitInfo template, whose primary byte table supplies ammo,
 * damage and accuracy, adjusted by per-item level and bonus. create rejects negative types and
 * fills ammo from the template. Items are kept in the static items list, which is capped at 20.
 * describe turns the stats into tagged display text and picks its layout by template category.
 */
import java.util.Vector;

public final class Weapon {
    UnitInfo template;
    byte upgrade, level, bonus;
   
    byte ammo;
   
    /**
     * With reset, ammo is refilled from primary byte 6 and count is ignored. Otherwise count is
     * subtracted and the result is clamped at 0, e.g. 3 minus 5 gives 0.
     */
    public final void useAmmo(int count, boolean reset) {
        if (reset) {
            if (template.primaryBytes != null)
                ammo = template.primaryBytes[6];
            return;
        }
        ammo -= count;
        if (ammo < 0)
            ammo = 0;
    }
   
    public final boolean usesAmmo() {
        if (template.primaryBytes == null)
            return false; // Предмет то не имеет пули.
        if (template.primaryBytes[6] < 0)
            return false; // Всегда пустой патрон.
        return true;
    }
   
    public static Vector items = new Vector();
   
    public static boolean addItem(Weapon wpn) {
        // A full list of 20 items, or a null item, is refused with false.
        if ((items.size() >= 20) || (wpn == null)) return false;
        items.addElement(wpn);
        return true;
    }
   
    public Weapon() {}
   
    private Weapon(byte type, byte level) {
        if (type < 0)
            return;
        template = UnitInfo.get(type);
        // A level of -1 means the template's default level; the resolved value is stored in
        // upgrade.
        if (level == -1)
            level = template.level;
        useAmmo(0, true);
        upgrade = level;
    }
   
    public static Weapon create(byte type, byte level) {
        if (type < 0)
            return null;
        Weapon i = new Weapon(type, level);
        return i;
    }
   
    public static Weapon create(byte type) {
        return create(type, (byte) -1);
    }
   
    public final byte getType() {
        return template.category;
    }
   
    public final int getDamage() {
        if (!template.hasPrimaryBytes()) return 0;
        // Primary byte 0 is read unsigned and byte 8 adds per level: a base of 200 with 3 per
        // level gives 206 at level 2.
        return (template.primaryBytes[0] & 0xFF) + (template.primaryBytes[8] * level);
    }
   
    public final int getAccuracy() {
        if (!template.hasPrimaryBytes()) return 0;
        // Each bonus point adds 5: a base of 60 with bonus 2 gives 70.
        return template.primaryBytes[1]+(bonus*5);
    }
   
    public static int getSellPrice(Weapon wpn) {
        if (wpn == null) return 1;
        // Integer halving: a price of 25 sells for 12; a null item is worth 1.
        int sell = wpn.template.price / 2;
        return sell;
    }
    
    public final String describe(boolean priceBonus) {
        String str = "";
        if (priceBonus)
            str += new StringBuffer().append("Цена").append(Screen.wrapTag(new StringBuffer().append("").append(template.price).toString(), 6816541)).append("  ").append("УР").append(Screen.wrapTag(new StringBuffer().append("").append(template.requiredLevel).toString(), 6816541)).append("\n").toString();
        // Categories up to 8 read primary bytes 2 to 6 directly, so the table must exist. Byte 2
        // follows damage after an x, bytes 4 and 5 form a range, byte 3 is the weight, and a
        // negative byte 6 shows -- instead of ammo.
        if (template.category <= 8) {
            str += new StringBuffer().append("Удар").append(Screen.wrapTag(new StringBuffer().append(getDamage()).append("x").append(template.primaryBytes[2]).toString(), 6816541)).append("  ").toString();
            str += new StringBuffer().append("Точн").append(Screen.wrapTag(new StringBuffer().append("").append(getAccuracy()).toString(), 6816541)).append("  ").toString();
            str += new StringBuffer().append("Дальн").append(Screen.wrapTag(new StringBuffer().append(template.primaryBytes[4]).append("-").append(template.primaryBytes[5]).toString(), 6816541)).append("  \n").toString();
            str += new StringBuffer().append("AP-расход ").append(Screen.wrapTag(new StringBuffer().append("").append(template.apCost).toString(), 6816541)).append("   Вес ").append(Screen.wrapTag(new StringBuffer().append("").append(template.primaryBytes[3]).toString(), 6816541)).append("   Кол-во ").toString();
            if (template.primaryBytes[6] < 0)
                 str += Screen.wrapTag("--", 6816541);
            else str += Screen.wrapTag(new StringBuffer().append("").append(ammo).toString(), 6816541);
        } else if (template.category <= 9) {
            // Only category 9 reaches here: a type name from power, then defense, tagged with a
            // plus sign when positive and written plain otherwise.
            str += Player.getTypeName(template.power);
            if (template.defense > 0)
                 str += Screen.wrapTag(new StringBuffer().append("+").append(template.defense).toString(), 6816541);
            else str += template.defense;
            str += "\n";
            str += new StringBuffer().append("AP-расход ").append(Screen.wrapTag(new StringBuffer().append("").append(template.apCost).toString(), 6816541)).append(" Вес").append(Screen.wrapTag(new StringBuffer().append("").append(template.primaryBytes[3]).toString(), 6816541)).toString();
        } else {
            // Categories above 9 show upgrade as the quantity.
            str += new StringBuffer().append("Кол-во ").append(Screen.wrapTag(new StringBuffer().append("").append(upgrade).toString(), 6816541)).append("  ").toString();
            str += new StringBuffer().append("AP-расход ").append(Screen.wrapTag(new StringBuffer().append("").append(template.apCost).toString(), 6816541)).toString();
        }
        // Every layout ends with the template description on its own line.
        str += new StringBuffer().append("\n").append(template.description).toString();
        return str;
    }
}
