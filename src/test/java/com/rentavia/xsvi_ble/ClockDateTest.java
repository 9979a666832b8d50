/*
 * Checks the clock and date screens under Settings against a board whose clock bytes are preset
 * before connecting. The assertions fix the layout: byte 0 is the hour, 1 the minute, 2 the
 * 12-hour flag, 3 the month, 4 the day, and 5 and 6 the two halves of the year. Each test edits
 * with the plus and minus buttons, presses Set and waits for the board's bytes to change.
 */
package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;

public class ClockDateTest extends AppTest {
    @Before
    public void connectToABoardAtTheNinthOfMarch2024() throws Exception {
        board.clock = new byte[] {14, 25, 0, 3, 9, 20, 24};
        startConnected();
    }

    @Test
    public void theClockShowsTheBoardClockAndSetSendsTheEditedOne() throws Exception {
        // Settings is top-level button 2; the clock is its entry 1 and the date its entry 2.
        open(2, 1);
        phone.waitFor("the board clock", () -> text("textClockHour").equals("14"));
        assertEquals("25", text("textClockMinute"));
        assertTrue(checked("ClockFormat_24hr"));
        phone.click("ClockHour_Plus");
        phone.click("ClockMinute_Minus");
        assertEquals("15", text("textClockHour"));
        assertEquals("24", text("textClockMinute"));
        // Hour 15 shows as 3 with PM checked; choosing AM then sends hour byte 3, with byte 2 now
        // 1.
        phone.click("ClockFormat_12hr");
        assertEquals("3", text("textClockHour"));
        assertTrue(checked("ClockPM"));
        phone.click("ClockAM");
        phone.click("ClockSet");
        phone.waitFor("the new clock", () -> board.clock[0] == 3);
        assertArrayEquals(new byte[] {3, 24, 1, 3, 9, 20, 24}, board.clock);

        back();
        open(2, 1);
        phone.waitFor("the clock read back", () -> checked("ClockFormat_12hr"));
        assertEquals("3", text("textClockHour"));
        assertTrue(checked("ClockAM"));
        phone.click("ClockFormat_24hr");
        assertEquals(View.GONE, phone.view("layoutClockAmPm").getVisibility());
    }

    @Test
    public void theDateShowsTheBoardDateAndSetSendsTheEditedOne() throws Exception {
        open(2, 2);
        phone.waitFor("the board date", () -> text("textDateMonthValue").equals("Mar"));
        assertEquals("9", text("textDateDayValue"));
        assertEquals("2024", text("textDateYearValue"));
        phone.click("butMonth_Plus");
        // Each button moves only its own byte: the month goes from 3 to 4, the day from 9 to 8,
        // and the year's last two digits rise by one.
        phone.click("butDay_Minus");
        phone.click("butYear_Plus");
        assertEquals("Apr 8 2025", text("textDateMonthValue") + " " + text("textDateDayValue") + " " + text("textDateYearValue"));
        phone.click("DateSet");
        phone.waitFor("the new date", () -> board.clock[3] == 4);
        assertArrayEquals(new byte[] {14, 25, 0, 4, 8, 20, 25}, board.clock);
    }
}
