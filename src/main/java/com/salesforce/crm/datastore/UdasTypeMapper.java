/*
 * Converts field values between their stored string form and Java objects, chosen by field type,
 * in both directions. fromString turns text into strings, 1/0 Integers, Doubles, millisecond
 * Longs, Integers or byte arrays. toString turns strings, picklist entries, Booleans, Doubles,
 * Calendars, Integers and byte arrays back into text. Types with no case throw
 * IllegalArgumentException.
 */
package com.salesforce.crm.datastore;

import android.text.format.Time;

import com.salesforce.crm.util.Base64;

import java.util.Calendar;

public class UdasTypeMapper {
  public static Object fromString(SCField.FieldType type, String val)
  {
      Object obj;

      // Null and empty input both map to null, so an empty string never reaches the numeric, date
      // or Base64 parsers.
      if((val == null) || (val.length() == 0))
      {
          obj = null;
          val = null;
      }
      else
          switch (type) 
          {
          case AnyType:
          case String:
          case Id:
          case Reference:
          case Email:
          case Picklist:
          case Multipicklist:
          case Phone:
          case Url:
          case Combobox:
              obj = val;
              break;
              
          case Boolean:
              // booleans are stored as 1/0 integers
              obj = Integer.valueOf((val.equalsIgnoreCase("true") || val.equals("1")) ? 1 : 0);
              break;
              
          case Currency:
          case Double:
          case Percent:
              // Throws NumberFormatException for text that is not a number.
              obj = Double.valueOf(val);
              break;
              
          case Date:
              Time datetime = new Time();
              Time date = new Time();
              // Only the calendar day of the parsed value is kept; the result is midnight UTC of
              // that day, as a Long of milliseconds.
              datetime.parse3339(val);
              date.timezone = "UTC";
              date.set(datetime.monthDay, datetime.month, datetime.year);
              long millis = date.toMillis(true);
              obj = millis;
              break;
              
          case Datetime:
              Time time_result = new Time();
              time_result.parse3339(val);
              // The result is the parsed instant in milliseconds, autoboxed to Long.
              obj = time_result.toMillis(true);
              break;
              
          case Int:
              obj = Integer.valueOf(Integer.parseInt(val));
              break;
              
          case Base64:
              obj = Base64.decode(val.toCharArray());
              break;
              
          case Textarea:
              // Swaps the stored line-marker character back to '\n'; toString does the reverse.
              obj = val.replace('␤', '\n');
              break;
           
          default:
            throw new IllegalArgumentException("UdasTypeMapper got unexpected fieldType of " + type);
          }
      return obj;

  }
  public static String toString(SCField.FieldType type, Object value)
  {
      String result;
      // Each case casts the value to the type it expects, so a mismatched object throws
      // ClassCastException; AnyType has no case here and reaches the default.
      if (value == null)
          result = null;
      else
          switch (type)
          {
          case String:
          case Id:
          case Reference:
          case Email:
          case Multipicklist:
          case Phone:
          case Url:
          case Combobox:
              result = (String)value;
              break;
          case Picklist:
              if (value instanceof SCPicklistEntry)
                  result = ((SCPicklistEntry)value).getValue();
              else
                  result = (String)value;
              break;
          
          case Textarea:
              result = ((String)value).replace('\n', '␤');
              break;

          case Boolean:
              // Writes "1" or "0", which fromString reads back as 1 or 0.
              result = ((Boolean)value).booleanValue() ? "1" : "0";
              break;
          case Currency:
          case Double:
          case Percent:
              result = String.valueOf((Double)value);
              break;
          case Date:
          case Datetime:
              Calendar calendar = (Calendar)value;
              Time time = new Time();
              time.set(calendar.getTimeInMillis());
              // The Calendar's instant is set into a Time; format3339(true) writes only the date
              // for Date, and false writes the full timestamp for Datetime.
              result = time.format3339(type == SCField.FieldType.Date);
              break;
          case Int:
              result = String.valueOf((Integer)value);
              break;
          case Base64:
              result = Base64.encode((byte[])value, false);
              break;
          default:
            throw new IllegalArgumentException("UdasTypeMapper got unexpected fieldType of " + type);
          }
      return result;
  }

}
