/*
 * Collects a number element's text, which may arrive over several onCharacters calls. On the
 * closing tag it parses the text into an Integer, Long or Double with the matching SQL type.
 */
package coldfusion.wddx;

import java.sql.Types;

class NumberHandler extends WddxElement
{
  private StringBuffer buffer = new StringBuffer();

  public void onEndElement() throws WddxDeserializationException
  {
    try
    {
      String text = this.buffer.toString();
      text = text.trim();
      // Text without '.', 'E' or 'e' is integral: 42 becomes INTEGER, while 3000000000, above
      // 2147483647, becomes BIGINT. Text beyond the long range raises NumberConversionException.
      if ((text.indexOf('.') == -1) && (text.indexOf('E') == -1) && (text.indexOf('e') == -1)) {
        long longVal = Long.parseLong(text);
        if ((longVal >= Integer.MIN_VALUE) && (longVal <= Integer.MAX_VALUE)) {
          setValue((int)longVal);
          setType(Types.INTEGER, "INTEGER");
        } else {
          setValue(longVal);
          setType(Types.BIGINT, "BIGINT");
        }
      } else {
        setValue(Double.valueOf(text));
        setType(Types.DOUBLE, "DOUBLE");
      }
    } catch (StringIndexOutOfBoundsException e) {
      throw new BadCharacterDataException("number");
    } catch (NumberFormatException e) {
      throw new NumberConversionException();
    }
  }

  public void onCharacters(char[] ch, int start, int length)
    throws WddxDeserializationException
  {
    this.buffer.append(ch, start, length);
  }

  public static class NumberConversionException extends WddxDeserializationException {}
}
