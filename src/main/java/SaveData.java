/**
 * Plain record of public fields with no behaviour: unit stats such as hp, attack and magic sit
 * beside save-wide values such as gold, playTime, difficulty and the music and sound switches.
 * Only statBonus is allocated here, with three zeroed entries; every other field starts at its
 * Java default.
 */
public class SaveData {
    public short hp;
    public byte job;
    public byte rank;
    public byte element;
    public byte kind;
    public short attack;
    public boolean isRecruited;
    public byte growth;
    public byte weakness;
    public byte resist;
    public short defense;
    public byte speed;
    public byte luck;
    public short magic;
    public short mind;
    public byte age;
    public byte stance;
    public short reserve;
    public byte tier;
    public short[] statBonus = new short[3];
    public short cooldown;
    public boolean isActive;
    public byte morale;
    public short agility;
    public short wisdom;
    public short stamina;
    public short charm;
    public byte slotCount;
    public byte flags;
    public short gold;
    public int playTime;
    public byte difficulty;
    public boolean hasSaved;
    public boolean isHardMode;
    public boolean musicOn;
    public boolean soundOn;
}
