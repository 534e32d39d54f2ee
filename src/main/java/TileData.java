/*
 * Holds tile definitions in a static registry keyed by unsigned id and per-group byte tables, both
 * filled from a DataInputStream one record at a time. Map queries look up the cell in
 * worldState.mapLayers, using layer 1 when an overlay tile marked as layer 1 is present and layer
 * 0 otherwise. They then read the tile's group table or extra bytes, and any failure along the way
 * is turned into a fixed default. worldState must be set before any coordinate query is made.
 */
import java.io.DataInputStream;

public final class TileData {
   public static BattleScreen worldState;
   public static int activeTileset;
   public static byte currentLayer;
   /**
    * Ids are stored as id & 255; id -1 means no tile, so the usable indices are 0 to 254, which
    * fits this 255-slot array.
    */
   private static TileData[] registry = new TileData[255];
   private static byte[][] tileTables = new byte[40][];
   private byte id;
   private byte group;
   private byte layer;
   public byte variant;
   public byte[] extraData;

   public static TileData fromId(byte id) {
      if(id == -1) {
    	  return null;
      } else {
    	  TileData tile;
    	  return (tile = TileData.registry[id & 255]);
      }
   }

   /**
    * Any failure, such as an empty cell, a tile without extra bytes, or coordinates off the map,
    * yields 0.
    */
   public static byte getTableValue(int x, int y, byte index) {
      try {
         TileData tile;
         return (tile = TileData.fromId(TileData.worldState.mapLayers[TileData.getOverlayFlag(x, y)][y][x])).extraData[index];
      } catch (Exception e) {
         return 0;
      }
   }

   private static byte getOverlayFlag(int x, int y) {
      TileData overlay = null;
      if (TileData.worldState.layerCount > 1) {
         overlay = TileData.fromId(TileData.worldState.mapLayers[1][y][x]);
      }

      return overlay != null && overlay.layer == 1 ? (byte)1 : 0;
   }

   public static TileData readRecord(DataInputStream stream) {
      try {
         TileData entry = new TileData();
         entry.id = stream.readByte();
         entry.group = stream.readByte();
         entry.layer = stream.readByte();
         entry.variant = stream.readByte();
         // A nonzero flag byte means two extra bytes follow the four fixed fields.
         if(stream.readByte() != 0) {
            entry.extraData = new byte[2];
            stream.readFully(entry.extraData);
         }

         // A later record with the same id replaces the earlier one.
         TileData.registry[entry.id & 255] = entry;
         return entry;
      } catch (Exception e) {
         return null;
      }
   }

   public static void readTable(DataInputStream stream) {
      try {
    	  byte tableIndex = stream.readByte();
    	  // The length byte is signed, so a negative length throws and the table is skipped
    	  // without notice.
    	  TileData.tileTables[tableIndex] = new byte[stream.readByte()];
    	  stream.readFully(TileData.tileTables[tableIndex]);
      } catch (Exception e) {
      }

   }

   public static int getTableEntryValue(byte index, int x, int y) {
      byte group;
      // Entries 0 to 2 of a group table are read by the three getters below, so indexed entries
      // start at 3; a cell with no group gives 1.
      return (group = getTileGroup(x, y)) < 0?1:TileData.tileTables[group][index + 3];
   }

   public static byte getTableEntry(byte index) {
      try {
         // currentLayer is a 1-based table number, and any failure, including layer 0, gives 1.
         return TileData.tileTables[currentLayer - 1][index + 3];
      } catch (Exception e) {
         return 1;
      }
   }

   public static byte getTileGroup(int x, int y) {
      try {
         TileData tile;
         // A result of -1 marks an empty or unreadable cell, and each caller treats a negative
         // group as "no table".
         return (tile = TileData.fromId(TileData.worldState.mapLayers[TileData.getOverlayFlag(x, y)][y][x])).group;
      } catch (Exception e) {
         return -1;
      }
   }

   public static int getEvasionBonus(int x, int y) {
      byte tileId;
      return (tileId = getTileGroup(x, y)) < 0?0:TileData.tileTables[tileId][1];
   }

   public static int getDefenseBonus(int x, int y) {
      byte tileId;
      return (tileId = getTileGroup(x, y)) < 0?0:TileData.tileTables[tileId][0];
   }

   public static int getTileDepth(int x, int y) {
      byte tileId;
      return (tileId = getTileGroup(x, y)) < 0?0:TileData.tileTables[tileId][2];
   }
}
