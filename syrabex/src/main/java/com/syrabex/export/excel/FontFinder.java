/*
 * Finds a font already in a workbook that matches every requested attribute, so callers can reuse
 * it rather than add a duplicate. One method hands the search to the workbook's own findFont. The
 * other scans each font itself and compares colours as XSSFColor values. Both return null when
 * nothing matches.
 */
package com.syrabex.export.excel;

import java.util.Arrays;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class FontFinder {
  private FontFinder() {
  }
  
  public static Font lookForHSSFFont(Workbook workbook, boolean bold, short color, short fontHeight,
      String name, boolean italic, boolean strikeout, short typeOffset,
      byte underline) {
    // A colour of -1 returns null at once, without asking the workbook.
    if (color == -1)
      return null;
    Font font = workbook.findFont(bold, color, fontHeight, name, italic,
                                  strikeout, typeOffset, underline);
    return font;
  }
  
  public static XSSFFont lookForXSSFFont(Workbook workbook, boolean bold, XSSFColor color, short fontHeight,
      String name, boolean italic, boolean strikeout, short typeOffset,
      byte underline) {
    short numOfFonts = workbook.getNumberOfFonts();
    // The scan runs in font index order, so the lowest matching index wins; each font is cast to
    // XSSFFont, so the workbook's fonts must be of that type.
    for(short i = 0; i < numOfFonts; i++) {
      XSSFFont font = (XSSFFont)workbook.getFontAt(i);
      if(font.getBold() == bold) {
        if(font.getFontHeight() == fontHeight) {
          if(font.getFontName().equals(name)) {
            if(font.getItalic() == italic && font.getStrikeout() == strikeout && 
              font.getTypeOffset() == typeOffset && font.getUnderline() == underline) {
              XSSFColor fontColor = font.getXSSFColor();
              // Colours match in four cases: both are null; no colour was requested and the font's
              // indexed colour equals DEFAULT_FONT_COLOR; the requested colour is indexed and its
              // index equals the font colour's index; or both colours are RGB with equal byte
              // arrays.
              if ((fontColor == null && color == null) || (color==null && font.getColor() == XSSFFont.DEFAULT_FONT_COLOR) ||
                  (fontColor != null && color != null && color.isIndexed() && fontColor.getIndex() == color.getIndex())
                  || (fontColor != null && color != null && fontColor.isRGB() && color.isRGB() && Arrays.equals(fontColor.getRGB(), color.getRGB()))) {
                return font;
              }
            }
          }
        }
      }
    }
    return null;
      
  }
}
