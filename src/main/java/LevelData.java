/*
 * Loads scripted event data from a resource and steps it one section at a time. The stream holds a
 * flag count, a section count, then for each section a length-prefixed block made of a cell count
 * and that many Sequencer records. Only the section at currentIndex runs: updateCurrent advances
 * its cells, drops finished ones and moves to the next index once the section turns inactive. When
 * the current slot is empty, updateCurrent reloads just that section from the same resource.
 * dataBytes holds the per-level flags, sized by the file's flag count.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {
    /**
     * Sequencers of this section; a slot is nulled once its sequencer stops looping.
     */
    private Sequencer[] cells;
    /**
     * When false, updateCurrent discards this section and advances currentIndex.
     */
    public boolean active = true;
    
    public static boolean anyPaused = false;
    
    static byte[] dataBytes;
    public static LevelData[] sections;
    public static byte currentIndex;
    
    public static void updateAnyPaused() {
        // Проверяем все сценарии в текущей секции на наличие флага паузы
        anyPaused = false;
        if (currentIndex >= 0 && currentIndex < sections.length && sections[currentIndex] != null) {
            LevelData section = sections[currentIndex];
            for (int i = 0; i < section.cells.length; i++) {
                if (section.cells[i] != null && section.cells[i].paused) {
                    anyPaused = true;
                    return;
                }
            }
        }
    }
   
    private static byte currentId;
    
    private static final LevelData readSection(DataInputStream stream) {
        LevelData section = null;
        try {
            section = new LevelData();
            // The first byte is the cell count, and each Sequencer.read is given the owning
            // section. Any read error makes the whole section null.
            section.cells = new Sequencer[stream.readByte()];
           
            for (int i = 0; i < section.cells.length; i++)
                section.cells[i] = Sequencer.read(stream, section);
        } catch (Exception err) { section = null; }
        return section;
    }
    
    /**
     * Writes before any load, or at an index outside the array, are ignored.
     */
    public static void setDataByte(int index, byte value) {
        if (dataBytes == null)
            return;
        if (index < 0 || index >= dataBytes.length)
            return;
        dataBytes[index] = value;
    }
    
    public static void updateCurrentAll() {
        updateCurrent((byte) -1);
    }
    
    public static void updateCurrent(byte opcode) {
        if (sections == null)
            return;
        if (currentIndex < 0 || currentIndex >= sections.length)
            return;
           
        if (sections[currentIndex] != null) {
            LevelData section = sections[currentIndex];
           
            for (int i = 0; i < section.cells.length; i++) {
                if (section.cells[i] == null)
                    continue;
                // Every live cell sees the same opcode; a cell that is not looping after this step
                // is removed for good.
                section.cells[i].advance(opcode);
                if (!section.cells[i].looping)
                    section.cells[i] = null;
            }
           
            if (!sections[currentIndex].active) {
                sections[currentIndex] = null;
                currentIndex++;
            }
        } else loadEvent(currentId, currentIndex, false);
    }
   
    private static final void readSections(DataInputStream stream, int loadIdx) throws IOException {
        sections = new LevelData[stream.readByte()];
        currentIndex = 0;
        short data;
        for (int i = 0; i < sections.length; i++) {
            data = stream.readShort();
            // Only the requested section is parsed; the others are skipped by their length
            if ((loadIdx != -1) && (i != loadIdx)) {
               stream.skip(data);
               continue;
            }
            sections[i] = readSection(stream);
        }
        // Example: with three sections and loadIdx 1, slots 0 and 2 stay null and play starts at
        // index 1; with -1 all sections are parsed and play starts at 0.
        if (loadIdx != -1)
            currentIndex = (byte) loadIdx;
    }
   
    public static void loadEvent(int eventId) {
        loadEvent(eventId, -1, true);
    }
   
    public static void loadEvent(int eventId, int loadIdx, boolean resetLevel) {
        currentId = (byte) eventId;
       
        try {
            String name = null;
            DataInputStream stream;
           
            // Event -1 opens the world script; any other id opens "ev" plus the id, e.g. id 5
            // opens ev5.
            if (eventId == -1)
                stream = new DataInputStream(GameUtils.openResource("world.e"));
            else
                stream = new DataInputStream(GameUtils.openResource(new StringBuffer().append("ev").append(eventId).toString()));
           
            byte flagCount = stream.readByte();
           
            // Only a full load replaces the flag array; single-section reloads keep flags already
            // set.
            if (resetLevel)
                dataBytes = new byte[flagCount];
           
            readSections(stream, loadIdx);
           
            stream.close();   
        } catch (Exception err) {}
    }
    
    /**
     * Clears loaded sections and queued actions; dataBytes keeps its contents.
     */
    public static void reset() {
        anyPaused = false;
        sections = null;
        currentIndex = 0;
        Action.actions.removeAllElements();
        System.gc();
    }
}
