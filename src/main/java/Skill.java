/**
 * Pairs an ItemTemplate with a level and reads the templates of a unit's statuses, whose elements
 * must all be Skill objects. hasAbility reports whether any status template carries a flag, and
 * sumBonus adds one template field per status chosen by bonusType, counting a flag-4 template only
 * when isAllowedFor accepts the weapon. A null unit gives false or 0.
 */
public final class Skill {

    ItemTemplate template;
    byte level;

    private Skill(byte templateId, byte level) {
        if (templateId < 0) {
            return;
        }

        this.template = ItemTemplate.byId(templateId);
        if (level == -1) {
            level = this.template.weight;
        }

        this.level = level;
    }

    public static Skill create(byte templateId, byte level) {
        return templateId < 0 ? null : new Skill(templateId, level);
    }

    public static boolean hasAbility(Player unit, int flag) {
        if (unit != null) {
            for (int i = 0; i < unit.statuses.size(); ++i) {
                Skill skill;
                if ((skill = (Skill) unit.statuses.elementAt(i)).template.hasFlag(flag)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static int sumBonus(Player unit, Weapon weapon, byte bonusType) {
        int total = 0;
        if (unit != null) {
            for (int i = 0; i < unit.statuses.size(); ++i) {
                Skill skill = (Skill) unit.statuses.elementAt(i);
                if (!skill.template.hasFlag(4) || skill.template.isAllowedFor(weapon)) {
                    // Type 2 adds speed only from templates whose defense is 2; types 30, 31 and
                    // 32 add range, durability and value; any other type adds nothing, so the
                    // total stays 0.
                    switch (bonusType) {
                        case 2:
                            if (skill.template.defense == 2) {
                                total += skill.template.speed;
                            }
                            break;
                        case 30:
                            total += skill.template.range;
                            break;
                        case 31:
                            total += skill.template.durability;
                            break;
                        case 32:
                            total += skill.template.value;
                    }
                }
            }
        }

        return total;
    }
}
