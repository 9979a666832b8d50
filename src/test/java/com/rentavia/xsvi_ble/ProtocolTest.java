/*
 * Checks the bytes each message class writes and which board characteristic receives them, sending
 * through a connected app's BLE messenger. The sent helper notes the write count on a
 * characteristic, sends, then waits for one more write, so each assertion sees only its own frame.
 * Other tests build messages through their other constructors without a connection, check the
 * pre/post send order, route an incoming CAN frame to a SetCanMessage and show the item-select
 * dialog.
 */
package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Messenger;

import com.rentavia.xsvi_ble.stubs.XsviBoard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class ProtocolTest extends AppTest {
    /**
     * Casts each int to a byte so frames can be written with values above 127; for example, 0xf1
     * becomes -15.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Sends, lets the write complete, and returns what reached that characteristic. */
    byte[] sent(UUID characteristic, Runnable send) {
        // The count taken before sending is the index of the new write, so get(before) returns it
        // even if later writes follow.
        int before = board.writes(characteristic).size();
        send.run();
        phone.waitFor("the write", () -> board.writes(characteristic).size() > before);
        return board.writes(characteristic).get(before);
    }

    @Test
    public void eachMessageKindReachesTheCharacteristicItNamesWithItsBytes() throws Exception {
        startConnected();
        Messenger m = phone.activity.getBleMessenger();
        // A command frame is sixteen bytes: first byte 14, then a zero, then 0x12 and 0x34, with
        // the rest zero-filled.
        assertArrayEquals(bytes(14, 0, 0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), sent(XsviBoard.COMMAND,
                () -> new XsviCommand(XSVI_COMMANDS.XSVI_N_GET_VEHICLE_ID, 0x1234).SendMessage(m)));
        // All three classes must produce the same CAN frame: id 0x18FEF100 little-endian in bytes
        // 0 to 3, extended flag 1, length 8, the eight data bytes at 6 to 13, then a fixed
        // six-byte tail.
        byte[] can = bytes(0, 0xf1, 0xfe, 0x18, 1, 8, 1, 2, 3, 4, 5, 6, 7, 8, 0xff, 0, 0xff, '\n', 0, 0);
        assertArrayEquals(can, sent(XsviBoard.CAN,
                () -> new CanMessage("0x18FEF100", "1,2,3,4,5,6,7,8", "true").SendMessage(m)));
        assertArrayEquals(can, sent(XsviBoard.CAN,
                () -> new SetCanMessage(0x18FEF100, true, bytes(1, 2, 3, 4, 5, 6, 7, 8)).SendMessage(m)));
        assertArrayEquals(can, sent(XsviBoard.CAN,
                () -> new StatusCanMessage(0x18FEF100, true, bytes(1, 2, 3, 4, 5, 6, 7, 8)).SendMessage(m)));
        // A filter frame holds only the id and the flag, five bytes in all.
        assertArrayEquals(bytes(0, 0xf1, 0xfe, 0x18, 1), sent(XsviBoard.CAN,
                () -> new CanFilterMessage(0x18FEF100, true).SendMessage(m)));
        // A heartbeat puts length 2 at byte 5 and 9, 8 at bytes 6 and 7, zero-fills the data to
        // eight bytes, then ends with the period 500 little-endian: 0x1f4 gives 0xf4, 1.
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 2, 9, 8, 0, 0, 0, 0, 0, 0, 0xf4, 1), sent(XsviBoard.HEARTBEAT,
                () -> new HeartbeatCanMessage("0x100", "9,8", "false", "500").SendMessage(m)));

        GearCanMessage gear = new GearCanMessage();
        gear.SetData("0x3B3", "false", "0xff,0xff", "1", "2", "3", "4");
        // The header holds index 0, id 0x3B3 in bytes 1 to 4, flag 0, length 8, then the two mask
        // bytes. Each data frame starts with its index and holds two of the four values at bytes 1
        // and 9: 1 and 2 in frame 1, 3 and 4 in frame 2.
        assertArrayEquals(bytes(0, 0xb3, 3, 0, 0, 0, 8, 0xff, 0xff, 0, 0, 0, 0, 0, 0, 0), sent(XsviBoard.GEAR,
                () -> gear.SendMessage(m, GEAR_SEND.GEAR_SEND_HEADER)));
        assertArrayEquals(bytes(1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0), sent(XsviBoard.GEAR,
                () -> gear.SendMessage(m, GEAR_SEND.GEAR_SEND_DATA_1)));
        assertArrayEquals(bytes(2, 3, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0), sent(XsviBoard.GEAR,
                () -> gear.SendMessage(m, GEAR_SEND.GEAR_SEND_DATA_2)));

        RapCanMessage brake = new RapCanMessage();
        // Before SetData, nothing is sent and false is returned; the count of two RAP writes at
        // the end confirms this.
        assertFalse(brake.SendMessage(m, RAP_SEND.RAP_SEND_HEADER));
        brake.SetData(RAP_TYPE.RAP_BRAKE, "0x200", "false", "0x0f", "0", "1");
        assertArrayEquals(bytes(0, 0, 2, 0, 0, 0, 3, 8, 0x0f, 0, 0, 0, 0, 0, 0, 0), sent(XsviBoard.RAP,
                () -> brake.SendMessage(m, RAP_SEND.RAP_SEND_HEADER)));
        assertArrayEquals(bytes(1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0), sent(XsviBoard.RAP,
                () -> brake.SendMessage(m, RAP_SEND.RAP_SEND_DATA)));
        assertEquals(2, board.writes(XsviBoard.RAP).size());

        // An option frame follows index 0 with its three sixteen-bit values little-endian: 0x0110
        // as 0x10, 0x01 and 0x3c0 as 0xc0, 0x03.
        assertArrayEquals(bytes(0, 0x10, 1, 0, 1, 0xc0, 3, 0, 0, 0, 2, 0x0c), sent(XsviBoard.OPTION_DATA,
                () -> new OptionMessage(0x0110, 0x0100, 0x3c0, (byte) 0, 0x0c, 2).SendMessage(m, OPTION_SEND.OPTION_SEND_DATA)));
        // Group 0, subgroup 1, parameter 0 is Daytime Running Lights. Its option 2 sends the same
        // leading bytes, 10, 0, 0x10, 1, 2, that picking Auto sends in SettingsTreeTest.
        Parameter lights = phone.activity.GetParameterGroups().GetGroup(0).GetGroup(1).GetParameter(0);
        assertArrayEquals(bytes(0x10, 0x10, 1, 1, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                sent(XsviBoard.OPTION_DATA, () -> lights.SendMessage(m)));
        assertArrayEquals(bytes(10, 0, 0x10, 1, 2), Arrays.copyOf(sent(XsviBoard.COMMAND,
                () -> lights.GetOption(2).SendMessage(m)), 5));
        assertArrayEquals(bytes(10, 0, 0x20, 1, 1), Arrays.copyOf(sent(XsviBoard.COMMAND,
                () -> new OptionId(0x0120, 1).Send(m)), 5));
        assertEquals(Integer.valueOf(1), board.options.get(0x0120));
    }

    @Test
    public void messagesBuiltInTheirOtherFormsKeepTheirFields() {
        // A short frame is padded to eight bytes, and no data string gives an empty frame.
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 2, 1, 2, 0, 0, 0, 0, 0, 0),
                Arrays.copyOf(new CanMessage("0x100", "1,2", "false").GetByteData(), 14));
        assertArrayEquals(new byte[6], Arrays.copyOf(new HeartbeatCanMessage("0x100", null, "false").GetByteData(), 6));
        // The six-string forms take id, extended flag and block, and copies keep the option.
        SetCanMessage set = new SetCanMessage("0x100", "true", "3", "1", "0xf0", "0x03");
        StatusCanMessage status = new StatusCanMessage("0x100", "true", "3", "1", "0xf0", "0x03");
        for (CanMessage m : List.of(set, status, new SetCanMessage(set), new StatusCanMessage(status))) {
            assertEquals(0x100, m.GetId());
            assertTrue(m.extendedFrame);
            assertEquals(3, m.GetSetId());
            m.SetData(bytes(0x5a, 0x5a));
            // Update sets byte 1 to (0x5a & 0xf0) | 0x03 = 0x53 and leaves byte 0 at 0x5a, for
            // each constructor and copy alike.
            m.Update();
            assertArrayEquals(bytes(0x5a, 0x53), m.data);
        }
        // A multi-byte option has no option index to read; a parameter made from an id string
        // takes options.
        CanMessage frame = new CanMessage(0x100, false, new byte[8]);
        assertFalse(new CanMessage(true, frame, "0x00FF000000000000", "0x0001000000000000").IsSelected());
        Parameter lights = new Parameter(null, Parameter.PARAMETER_TYPE.RADIO_BUTTON,
                Parameter.PARAMETER_OPTION_TYPE.PARAMETER_OPTION_CAN_MESSAGE, "Lights", (byte) 1, "5");
        assertEquals(1, lights.AddOption(new ParameterOption("On", PARAMETER_TYPE.PARAMETER_TYPE_OPTION_ID, 1, 5)));
        assertEquals(1, lights.GetByteData()[6]);
    }

    @Test
    public void aPrePostCanMessageSendsAnEmptyFrameBeforeTheRealOne() throws Exception {
        startConnected();
        // CAN_SEND_PRE_POST gives four frames: two whose data bytes 6 to 13 are all zero, then two
        // that carry the data.
        CanMessage message = new CanMessage("0x3B3", "1,2,3,4,5,6,7,8", "false", null, null, null,
                CAN_SEND_TYPE.CAN_SEND_PRE_POST);
        message.SetMainActivity(phone.activity);
        message.SendMessage(phone.activity.getBleMessenger());
        phone.waitFor("four frames", () -> board.writes(XsviBoard.CAN).size() == 4);
        List<byte[]> frames = board.writes(XsviBoard.CAN);
        byte[] empty = new byte[8];
        byte[] data = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        assertArrayEquals(empty, Arrays.copyOfRange(frames.get(0), 6, 14));
        assertArrayEquals(empty, Arrays.copyOfRange(frames.get(1), 6, 14));
        assertArrayEquals(data, Arrays.copyOfRange(frames.get(2), 6, 14));
        assertArrayEquals(data, Arrays.copyOfRange(frames.get(3), 6, 14));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anIncomingCanFrameReachesProcessSetCanMessage() throws Exception {
        startConnected();
        CanMessage base = new CanMessage(0x3B3, false, new byte[8]);
        SetCanMessage lights = new SetCanMessage(0x3B3, false, new byte[8]);
        lights.SetBaseMessage(base);
        // setCanMessages is private, so reflection is used to add the set message to the
        // activity's list.
        Field set = MainActivity.class.getDeclaredField("setCanMessages");
        set.setAccessible(true);
        ((List<SetCanMessage>) set.get(phone.activity)).add(lights);

        // The 0x3B4 frame arrives first. Had it reached the base, byte 0 would become 9 and the
        // final check would fail, so only the 0x3B3 frame may fill it.
        board.receiveCanFrame(0x3B4, false, bytes(9, 9, 9, 9, 9, 9, 9, 9));
        board.receiveCanFrame(0x3B3, false, bytes(1, 2, 3, 4, 5, 6, 7, 8));
        phone.waitFor("the frame", () -> base.data[0] != 0);
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), base.data);
    }

    @Test
    public void theItemSelectDialogShowsWhenACallerShowsIt() throws Exception {
        startWithServer();
        // The dialog is shown directly on the started app, with no connection, and its first radio
        // option must be visible.
        new FragmentOptionsItemSelect().show(phone.activity.getSupportFragmentManager(), "select");
        phone.tick();
        assertTrue(phone.dialog() instanceof FragmentOptionsItemSelect);
        assertTrue(phone.view("radioOption1").isShown());
    }
}
