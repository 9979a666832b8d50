/*
 * Mirrors the connected device's clock in a Calendar plus a 12-hour flag. SetDateTime loads it
 * from device fields and asks the activity to refresh its fragment. SendData packs the same fields
 * into a 7-byte payload and sends it as a set-clock command through the activity's service
 * Messenger.
 */
package com.rentavia.xsvi_ble;

import android.os.Messenger;
import android.util.Log;

import java.util.Calendar;

//******************************************************************************************
public class CalendarData
{
  private Calendar calendar;
  private boolean format12hr;
  private MainActivity main_Activity;

  CalendarData(MainActivity activity)
  {
    main_Activity = activity;
    // Starts at the current time, so fields SetDateTime never sets, such as seconds, keep their
    // start values.
    calendar = Calendar.getInstance();
    format12hr = false;
  }

  //******************************************************************************************
  public Calendar GetCalendar()
  {
    return calendar;
  }

  //******************************************************************************************
  public boolean Is12HrMode()
  {
    return format12hr;
  }

  //******************************************************************************************
  public void Set12HrMode ( boolean value)
  {
    format12hr = value;
  }

  //******************************************************************************************
  //* pass in the date and time from the BLE device
  //******************************************************************************************
  public void SetDateTime( byte month, byte day, byte century, byte year, byte hour, byte minute,
                           boolean mode12hr )
  {
    // Calendar months are zero-based, so device month 1 to 12 becomes 0 to 11.
    calendar.set( Calendar.MONTH, month - 1 );
    calendar.set( Calendar.DAY_OF_MONTH, day );
    // The year arrives split in two, e.g. century 20 and year 23 give 2023.
    calendar.set( Calendar.YEAR, (century * 100) + year );
    // HOUR_OF_DAY takes 0 to 23 whatever mode12hr says; the flag is only stored and sent back.
    calendar.set( Calendar.HOUR_OF_DAY, hour );
    calendar.set( Calendar.MINUTE, minute );
    format12hr = mode12hr;
    main_Activity.UpdateCallbackFragment();
  }

  //******************************************************************************************
  //* create and send the message to set the BLE device Date and Time to the Calendar settings
  //******************************************************************************************
  public void SendData()
  {
    try
    {
      Messenger toService = main_Activity.getBleMessenger();
      XsviCommand SetClock = new XsviCommand( XSVI_COMMANDS.XSVI_N_SET_CLOCK );
      // Payload order is hour, minute, 12-hour flag, month (1-based), day, century, year in
      // century.
      byte[] bytes = new byte[7];

      bytes[0] = (byte)calendar.get( Calendar.HOUR_OF_DAY );
      bytes[1] = (byte)calendar.get( Calendar.MINUTE );
      bytes[2] = (byte)(format12hr == true? 1 : 0);
      bytes[3] = (byte)(calendar.get( Calendar.MONTH ) + 1 );
      bytes[4] = (byte)calendar.get( Calendar.DAY_OF_MONTH );
      // Splits the year back into two bytes, e.g. 2023 gives 20 and 23.
      bytes[5] = (byte)(calendar.get( Calendar.YEAR ) / 100);
      bytes[6] = (byte)(calendar.get( Calendar.YEAR ) % 100);
      SetClock.SetData( bytes );
      SetClock.SendMessage( toService );
    }
    catch (Exception e)
    {
      // Any failure, including getting the Messenger, is logged and no command goes out.
      Log.w( "ContentValues", "Lost connection to service", e );
    }
  }
}
