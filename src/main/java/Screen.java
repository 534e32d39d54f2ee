/*
 * Provides the base class for game screens, whose hooks do nothing until a subclass overrides
 * them, along with static text helpers. The static canvas must be set before any Screen is
 * created, because width and height are read from it during field initialisation, before the
 * constructor computes the halves. loadStrings fills strings, which getString and the format
 * helpers read, replacing %U placeholders in order. wrapText splits text into lines that fit a
 * pixel width, using findBreak for break points and isWideChar for characters that may break
 * alone.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen {
   public static GameUtils canvas;
   /**
    * Field initialisers run before the constructor body, so the halves below are computed from
    * these values.
    */
   public int width = canvas.getWidth();
   public int height = canvas.getHeight();
   public int halfWidth;
   public int halfHeight;
   public static String[] strings;

   public Screen() {
      this.halfWidth = this.width >> 1;
      this.halfHeight = this.height >> 1;
   }

   public void onLeave() {
   }

   public void onKey(int keyCode) {
   }

   public void handleInput() throws IOException {
   }

   public void onEnter() {
   }

   public void paint(Graphics g) {
   }

   /**
    * Null or empty text gives one empty line. A line grows one break at a time until it is too
    * wide, then falls back to the previous break. For example, if "ab cd" fits but "ab cd ef" does
    * not, the first line is "ab cd " with its trailing space, and the next line starts at "ef".
    */
   public static String[] wrapText(String text, int maxWidth, Font font) {
      if(text != null && !text.equals("")) {
         Vector lines = new Vector();
         int start = 0;
         int len = text.length();
         String line = null;
         int pos;

         do {
            pos = start;
            int newlinePos = text.indexOf('\n', pos);

            do {
               int prevPos = pos;
               String currentLine = line;
               pos = findBreak(text, pos);
               // A newline before the next break ends the line there.
               if(newlinePos > -1 && newlinePos < pos) {
                  pos = newlinePos;
               }

               line = text.substring(start, pos);
               if(font.stringWidth(line) > maxWidth) {
                  // Only when the first break already overflows is the word cut; if no prefix
                  // fits, the whole word is kept.
                  if(prevPos == start) {
                     // a single word is too wide: cut it to the longest prefix that fits
                     for(int cut = line.length() - 1; cut > 0; --cut) {
                        String prefix = line.substring(0, cut);
                        if(font.stringWidth(prefix) <= maxWidth) {
                           pos = prevPos + cut;
                           line = prefix;
                           break;
                        }
                     }
                     break;
                  }

                  // Restores the last break that still fit and ends the line there.
                  pos = prevPos;
                  line = currentLine;
                  break;
               }

               // Steps over the newline so the next line starts after it.
               if(pos == newlinePos) {
                  ++pos;
                  break;
               }
            } while(pos < len);

            lines.addElement(line);
            start = pos;
         } while(pos < len);

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      } else {
         String[] emptyResult = new String[1];
         emptyResult[0] = "";
         return emptyResult;
      }
   }

   /**
    * Returns the index just past the next space, or the text's end if there is none; an earlier
    * wide character found after the start wins, and a wide character at the start is a break of
    * one character.
    */
   private static final int findBreak(String text, int strBytes) {
      if(isWideChar((int)text.charAt(strBytes))) {
         ++strBytes;
      } else {
         int spacePos;
         while((spacePos = text.indexOf(32, strBytes)) == 0) {
            ++strBytes;
         }

         spacePos = spacePos == -1?text.length():spacePos + 1;

         for(int i = strBytes + 1; i < spacePos; ++i) {
            if(isWideChar((int)text.charAt(i))) {
               return i;
            }
         }

         strBytes = spacePos;
      }

      return strBytes;
   }

   private static final boolean isWideChar(int charCode) {
      // Code points in three fixed ranges count as wide, and each such character is a possible
      // line break on its own.
      return charCode >= 11904 && charCode < '\uac00' || charCode >= '\uf900' && charCode < '\ufb00' || charCode >= '\uff00' && charCode < '\uffe0';
   }

   /**
    * The resource holds an int count followed by that many strings written as modified UTF-8.
    */
   public static void loadStrings(String path) throws IOException {
	  InputStream stream = "".getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(stream);
      int count = dis.readInt();
      strings = new String[count];

      for(int i = 0; i < strings.length; ++i) {
         strings[i] = dis.readUTF();
      }

      dis.close();
   }

   /**
    * An index past the end gives a placeholder, so 120 with 100 strings gives "?: 120"; entry 53
    * has its first "Броня" replaced by "Суперброня".
    */
   public static String getString(int index) {
      if(index < strings.length) {
         String result = strings[index];
         if(index == 53) {
            result = replaceFirst(result, "Броня", "Суперброня", false);
         }
         return result;
      } else {
         return new StringBuffer().append("?: ").append(index).toString();
      }
   }

   public static String getFormattedArgs(int id, String[] args) {
      String result = new String(getString(id));

      // Each argument fills the next remaining %U from left to right; arguments left over once no
      // %U remains change nothing.
      for(int i = 0; i < args.length; ++i) {
         result = replaceFirst(result, "%U", args[i], false);
      }

      return result;
   }

   public static String getFormatted(int id, String arg) {
      String result = getString(id);
      result = replaceFirst(result, "%U", arg, false);
      return result;
   }

   /**
    * Replaces only the first match; the boolean parameter is not read.
    */
   private static String replaceFirst(String target, String search, String replace, boolean unused) {
      String result = target;
      int index = target.indexOf(search);
      if(index != -1) {
         result = new StringBuffer().append(result.substring(0, index)).append(replace).append(result.substring(index + search.length())).toString();
      }

      return result;
   }

   public static String wrapTag(String text, int colorTag) {
      // For example, wrapTag("5", 255) gives "/c255/i5/c".
      String result = new StringBuffer().append("/c").append(colorTag).append("/i").append(text).append("/c").toString();
      return result;
   }

   /**
    * Counts matches that do not overlap, so "aaaa" with "aa" gives 2.
    */
   public static int countOccurrences(String str, String substr) {
      int count = 0;
      int fromIndex = 0;
      int len = substr.length();

      while(true) {
         int index = str.indexOf(substr, fromIndex);
         if(index == -1) {
            return count;
         }

         fromIndex = index + len;
         ++count;
      }
   }

}
