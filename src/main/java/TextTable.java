import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class TextTable
{
   public static final char[] SPACE = { ' ' };
   public static final char[] SEP = { ' ', '-', ' ' };
   private static final char[] COLON = { ':', ' ' };

   public static StringBuffer buffer = new StringBuffer();

   public static void clearBuffer()
   {
      buffer.delete(0, buffer.length());
   }

   private char[][] lines;

   public static TextTable load(MIDlet midlet, String path, int resId, int lineCount)
   {
      try
      {
         InputStream stream = ResourceLoader.open(path, resId, midlet);
         // prepare runs before the null check, so it receives null when the resource is missing.
         Streams.prepare(stream);
         if (stream != null)
         {
            int id = 0;
            TextTable table = new TextTable();
            table.lines = new char[lineCount][];
            buffer.delete(0, buffer.length()); // clear
            for (; id < lineCount; id++)
            {
               char ch;

               // First char of the line
               ch = (char)stream.read();
               // The first char is read separately, so a line is never empty: "|" right after a
               // delimiter becomes a one-char line.
               buffer.insert(0, ch);

               // Read chars until the '|' delimiter
               while ((ch = (char)stream.read()) != '|')
                  buffer.append(ch);

               // Copy the buffer into table.lines[id].
               table.lines[id] = new char[buffer.length()];
               buffer.getChars(0, buffer.length(), table.lines[id], 0);
               // Stored lines are already mapped to font glyph codes, so format and callers work
               // on mapped chars.
               BitmapFont.mapChars(table.lines[id], 0, table.lines[id].length);

               // Reset for next iteration.
               buffer.delete(0, buffer.length()); // clear
            }
            stream.close();
            return table;
         }

         // Reached only with a null stream, so the NullPointerException is caught and null is
         // returned.
         stream.close();
         return null;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public static void unload(TextTable table)
   {
      if (table == null) return;
      if (table.lines == null) return;
      // Entries are cleared but the array is kept, so getLine afterwards throws on a null line.
      for (int id = 0; id < table.lines.length; id++)
         table.lines[id] = null;
   }

   // Parameters:
   //
   // line Line of text to format.
   // params Optional replacement values for '%'-enclosed tokens.
   // Each token between a pair of '%'s is first compared to the
   // built-in tokens. If no built-in token matches, the token is
   // replaced by the next entry of 'params'. Once all 'params'
   // values are exhausted, remaining tokens are kept as they are.
   private static char[] format(char[] line, char[][] params)
   {
      String token;
      String text;
      int tokenStart = -1;
      int tokenEnd;
      int paramIdx = 0;

      // Return early if there are no '%' chars to deal with.
      for (int i = 0; i < line.length; i++)
         if (line[i] == '%')
         {
            tokenStart = i;
            break;
         }
      if (tokenStart < 0) return line;

      text = String.valueOf(line);
      // A single '%' has no closing partner and is returned unchanged.
      if (text.indexOf('%', tokenStart + 1) < 0)
         return line;

      StringBuffer sb = new StringBuffer();
      tokenEnd = 0;

      do
      {
         // Append the text before the token, if any.
         if (tokenStart - tokenEnd > 0)
            sb.append(text.substring(tokenEnd, tokenStart));

         tokenEnd = text.indexOf('%', tokenStart + 1);
         // The token includes both '%' marks, so "a %PLAYER% b" yields token "%PLAYER%".
         token = text.substring(tokenStart, tokenEnd + 1);

         if (token.compareTo("%GAMETYPE%") == 0)
            sb.append(GameFlow.textBundle.getLine(98 + GameController.gameType));
         else if (token.compareTo("%PLAYER%") == 0)
            sb.append(GameFlow.defaultName);
         else if (token.compareTo("%SIBLING%") == 0)
            sb.append(GameFlow.textBundle.getLine(GameFlow.keyPressed ? 259 : 260));
         else if (token.compareTo("%TPLAYERS%") == 0)
            sb.append(GameController.totalSlots);
         else if (params != null && paramIdx < params.length)
            sb.append(params[paramIdx++]);
         else
            sb.append(token);

         // Moves past the closing '%' so the next search starts after this token. A last '%'
         // with no partner is kept with the rest of the line.
         tokenEnd++;
      } while ((tokenStart = text.indexOf('%', tokenEnd)) >= 0
               && text.indexOf('%', tokenStart + 1) >= 0);

      // If there are still chars left in the source line, append them.
      if (tokenEnd < text.length())
         sb.append(text.substring(tokenEnd, text.length()));

      return toChars(sb);
   }

   public final char[] getLine(int id)
   {
      char[] line = lines[id];
      // No params are passed, so unknown tokens stay in the text literally.
      line = format(line, null);
      return line;
   }

   public final void setLine(int id, char[] line)
   {
      if (line == null) return;
      if (lines == null) return;
      if (id < 0 || id >= lines.length) return;
      lines[id] = line;
   }

   public final String getString(int id)
   {
      char[] line = lines[id];
      line = format(line, null);
      return new String(line);
   }

   public static void clear(StringBuffer sb)
   {
      sb.delete(0, sb.length());
   }

   public static StringBuffer setChars(StringBuffer sb, char[] chars)
   {
      clear(sb);
      sb.insert(0, chars);
      return sb;
   }

   public static StringBuffer appendString(StringBuffer sb, String str)
   {
      sb.append(str);
      return sb;
   }

   public static StringBuffer appendChars(StringBuffer sb, char[] chars)
   {
      sb.append(chars);
      return sb;
   }

   public static StringBuffer appendLong(StringBuffer sb, long num)
   {
      sb.append(num);
      return sb;
   }

   public static StringBuffer prependString(String str, StringBuffer sb)
   {
      sb.insert(0, str);
      return sb;
   }

   public static char[] toChars(StringBuffer sb)
   {
      char[] chars = new char[sb.length()];
      sb.getChars(0, sb.length(), chars, 0);
      return chars;
   }

   public static char[] intToChars(int num)
   {
      StringBuffer buf;
      buf = new StringBuffer();
      buf.insert(0, num);
      return toChars(buf);
   }

   public static char[] concat(char[] head, char[] tail)
   {
      StringBuffer buf;
      buf = new StringBuffer();
      buf.insert(0, head);
      buf.append(tail);
      return toChars(buf);
   }

   public static final char[] unescape(String str)
   {
      TextTable.clearBuffer();
      buffer.setLength(0);
      if (str != null)
      {
         // "\\U" followed by four hex digits encodes one char
         int idx = str.indexOf("\\U");
         int last = -2;
         // Each "\\U" escape is 6 chars long: backslash, U and four hex digits; "A\\U0042C" gives
         // "ABC".
         for (; idx < str.length() && idx >= 0; idx = str.indexOf("\\U", idx + 1))
         {
            if (idx > 0)
               buffer.append(str.substring(last >= 0 ? last + 6 : 0, idx));

            // A short escape near the end throws StringIndexOutOfBoundsException; non-hex digits
            // throw NumberFormatException.
            buffer.append(parseHex(str.substring(idx + 2, idx + 6)));
            last = idx;
         }
         if (last >= 0)
            buffer.append(str.substring(last + 6));
         else if (last == -2)
            buffer.append(str);
      }
      return toChars(buffer);
   }

   private static final char parseHex(String hex)
   {
      return (char)Integer.parseInt(hex.trim(), 16);
   }

}
