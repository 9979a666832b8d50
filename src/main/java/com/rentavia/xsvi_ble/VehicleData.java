/*
 * Holds one configured vehicle (name, make, model, year, XSVI id and address, two CAN speeds and a
 * settings tree) and moves it between three forms: the app's Config.xml list of vehicles, a
 * per-vehicle XML read into the ParameterGroup tree, and a 16-byte payload sent to BleService.
 * WriteConfigFile and ReadConfigFile round-trip the list through <user> elements with matching
 * attribute names, and both GetNames overloads build on ReadConfigFile. GetVehicleType and
 * GetVehicleId scan the vehicle map XML from VehicleFile for a make and model match.
 * ReadVehicleFile walks a vehicle XML with a pull parser, keeping the current group and last
 * parameter as state so nested elements attach to the right parent.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class VehicleData
{
    /**
     * Only the low 16 bits go into the GetByteData payload; ReadConfigFile gives 11 when the id
     * attribute is missing.
     */
    private int VehicleId;
    private String strName;

    private String strXsviId;
    private String strXsviAddress;

    /**
     * Speeds as produced by ParseSpeedString, for example 500000 for "500K"; both start at 0 and
     * are sent as 32-bit little-endian values.
     */
    private int primaryCanSpeed;
    private int secondaryCanSpeed;

    /**
     * These are also read directly; doing so bypasses the null fallbacks the getters below apply.
     */
    public String strVehicleMake;
    public String strVehicleModel;
    public String strVehicleYear;

    /**
     * Root of the settings tree that ReadVehicleFile fills; only the no-argument constructor, also
     * reached through the name constructor, creates it, with the label "Settings".
     */
    ParameterGroup parameterGroups;


    /**
     * Name, make, model and year stay null here; the getters substitute blanks for all of them
     * except the name.
     */
    public VehicleData()
    {
        VehicleId = 0;
        strXsviId = "";
        strXsviAddress = "";
        primaryCanSpeed = 0;
        secondaryCanSpeed = 0;

        parameterGroups = new ParameterGroup("Settings");
    }

    /**
     * ReadConfigFile rebuilds each vehicle through this constructor; the XSVI fields take whatever
     * is passed, null included, and both speeds start at 0.
     */
    public VehicleData(int vId, String name, String make, String model, String year, String xsviId, String xsviAddr)
    {
        VehicleId = vId;
        Log.i("VehicleData", "VehicleId = " + VehicleId);
        strName = name;
        strVehicleMake = make;
        strVehicleModel = model;
        strVehicleYear = year;
        strXsviId = "";
        strXsviAddress = "";
        primaryCanSpeed = 0;
        secondaryCanSpeed = 0;

        strXsviAddress = xsviAddr;
        strXsviId = xsviId;
    }

    public VehicleData(String name)
    {
        // this() runs first so the settings root exists before the name is set.
        this();
        strName = name;
    }

    /**
     * Null or text without digits leaves the speed at 0.
     */
    public void SetPrimaryCanSpeed(String rate)
    {
        primaryCanSpeed = ParseSpeedString(rate);
    }

    public void SetSecondaryCanSpeed(String rate)
    {
        secondaryCanSpeed = ParseSpeedString(rate);
    }

    // Parses strings like "500K" or "1.5K" into a numeric speed
    private int ParseSpeedString(String rate)
    {
        int result = 0;

       if (rate != null)
       {
           // divisor stays 0 until a '.' appears, then gains a factor of 10 for each later digit,
           // so it counts fractional digits; multiplier gathers every digit into one integer and
           // is scaled by 1000 at each 'K'.
           int divisor = 0;
           int multiplier = 0;
           byte[] rateArray = rate.getBytes();

           for (int i = 0; i < rateArray.length; ++i)
           {
               // Characters other than '.', 'K', 'k' and digits are skipped, so "500 Kbps" still
               // gives 5, 0, 0 to make 500, then 'K' makes 500000.
               if (rateArray[i] == '.')
                   divisor = 1;
               else if (rateArray[i] == 'K' || rateArray[i] == 'k')
                   multiplier = multiplier * 1000;
               else if (rateArray[i] >= '0' && rateArray[i] <= '9')
               {
                   // Accumulation is plain int arithmetic, so very long digit strings wrap around
                   // instead of raising an error.
                   multiplier = multiplier * 10 + (rateArray[i] - '0');

                   if (divisor > 0)
                   {
                       divisor *= 10;
                   }
               }
           }

           // Tracing "1.5K": '1' gives 1, '.' sets divisor to 1, '5' gives 15 and divisor 10, 'K'
           // gives 15000, so the result is 15000 / 10 = 1500. Integer division truncates:
           // "0.0005K" ends with 5000 / 10000 = 0.
           if (divisor > 0)
           {
               result = multiplier / divisor;
           }
           else
               result = multiplier;
       }

        return result;
    }


    public void SetVehicleID(int vID)
    {
        VehicleId = vID;
    }

    public int GetVehicleId()
    {
        return VehicleId;
    }

    public void SetName(String name)
    {
        strName = name;
    }

    public String GetName()
    {
        return strName;
    }

    public void SetVehicleMake(String make)
    {
        strVehicleMake = make;
    }

    /**
     * Make falls back to an empty string, while model, year and the XSVI fields fall back to a
     * single space; GetName has no fallback.
     */
    public String GetVehicleMake()
    {
        return strVehicleMake == null ? "" : strVehicleMake;
    }

    public void SetVehicleModel(String model)
    {
        strVehicleModel = model;
    }

    public String GetVehicleModel()
    {
        return strVehicleModel == null ? " " : strVehicleModel;
    }

    public void SetVehicleYear(String year)
    {
        strVehicleYear = year;
    }

    public String GetVehicleYear()
    {
        return strVehicleYear == null ? " " : strVehicleYear;
    }

    public void SetXsviId(String id)
    {
        strXsviId = id;
    }

    public String GetXsviId()
    {
        return strXsviId == null ? " " : strXsviId;
    }

    public void SetXsviAddress(String addr)
    {
        strXsviAddress = addr;
    }

    public String GetXsviAddress()
    {
        return strXsviAddress == null ? " " : strXsviAddress;
    }

    /**
     * Package-private access so ReadVehicleFile can rebuild the tree in place on the vehicle it is
     * given.
     */
    ParameterGroup GetGroup()
    {
        return parameterGroups;
    }

    /**
     * Packs the payload SendMessage writes: bytes 0-3 hold the primary speed and 4-7 the secondary
     * speed, each low byte first, bytes 8-9 hold the low 16 bits of the vehicle id, low byte
     * first, and bytes 10-15 stay zero from array creation.
     */
    public byte[] GetByteData()
    {
        byte[] bytes = new byte[16];

        // For example 500000, which is 0x0007A120, becomes 0x20, 0xA1, 0x07, 0x00.
        bytes[0] = (byte)primaryCanSpeed;
        bytes[1] = (byte)(primaryCanSpeed >> 8);
        bytes[2] = (byte)(primaryCanSpeed >> 16);
        bytes[3] = (byte)(primaryCanSpeed >> 24);

        bytes[4] = (byte)secondaryCanSpeed;
        bytes[5] = (byte)(secondaryCanSpeed >> 8);
        bytes[6] = (byte)(secondaryCanSpeed >> 16);
        bytes[7] = (byte)(secondaryCanSpeed >> 24);

        // An id above 65535 loses its upper bits: 70000, which is 0x11170, goes out as 0x70, 0x11.
        bytes[8] = (byte)VehicleId;
        bytes[9] = (byte)(VehicleId >> 8);

        return bytes;

    }

    public void SendMessage(Messenger service)
    {
        Message msg;

        try
        {
            byte[] bytes = GetByteData();
            // The command value selects the BleService action that writes a byte array to a
            // characteristic; the bundle names the service and characteristic by UUID and carries
            // the 16-byte payload.
            msg = Message.obtain(null, BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue());
            if (msg != null)
            {
                Bundle bundle = new Bundle();
                bundle.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                bundle.putString("CHARACTERISTIC_UUID", "12ab1924-978b-11e6-ae22-56b6b6499611");
                bundle.putByteArray("CHARACTERISTIC_BYTES", bytes);
                msg.setData(bundle);
                service.send(msg);
            }
        }
        catch (RemoteException e)
        {
            // A RemoteException means the service side is unreachable; it is logged and the
            // payload is dropped.
            Log.w("ContentValues", "Lost connection to service", e);
        }
    }

    /**
     * Rewrites Config.xml with one <user> element per vehicle, in list order; an empty list yields
     * an empty <configuration> element. Any exception is logged and swallowed, and the return
     * value is the empty string on every path.
     */
    public static String WriteConfigFile(MainActivity context, ArrayList<VehicleData>vehicles)
    {
        File file = new File(context.getFilesDir(), CONFIG_XML_FILE);

        try
        {
            // createNewFile does nothing when the file already exists; the FileOutputStream opened
            // next truncates it, so entries from an earlier write do not remain.
            file.createNewFile();

            FileOutputStream fileout = new FileOutputStream(file);

            XmlSerializer serializer = Xml.newSerializer();
            // we set the FileOutputStream as output for the serializer, using UTF-8 encoding
            serializer.setOutput(fileout, "UTF-8");
            serializer.startDocument("UTF-8", true);
            // The indentation whitespace this adds is ignored on reading because ReadConfigFile
            // reacts only to start tags.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag(null, "configuration");

            for (VehicleData v : vehicles)
            {
                serializer.startTag(null, "user");
                // Attribute names must match those ReadConfigFile looks up. Because the getters
                // substitute blanks, a null make is written as "" and a null model, year or XSVI
                // field as " ", which is what reading the file back produces.
                serializer.attribute(null, "id", Integer.toString(v.GetVehicleId()));
                serializer.attribute(null, "name", v.GetName());
                serializer.attribute(null, "make", v.GetVehicleMake());
                serializer.attribute(null, "model", v.GetVehicleModel());
                serializer.attribute(null, "year", v.GetVehicleYear());
                serializer.attribute(null, "xsvi_id", v.GetXsviId());
                serializer.attribute(null, "xsvi_address", v.GetXsviAddress());
                serializer.endTag(null, "user");
            }
            serializer.endTag(null, "configuration");
            serializer.endDocument();
            serializer.flush();

            fileout.close();
        }
        catch (Exception e)
        {
            Log.w("WriteFile", "Error writing config file", e);
        }

        return "";
    }

    /**
     * Appends one VehicleData per <user> element to vehicles without clearing it first. Returns
     * true only when the parse reaches the end of the document; a missing file or a parse or IO
     * error returns false, though vehicles added before an error stay in the list.
     */
    public static boolean ReadConfigFile(MainActivity context, ArrayList<VehicleData> vehicles)
    {
        boolean success = false;

        try
        {
            File file = new File(context.getFilesDir(), CONFIG_XML_FILE);

            if (!file.exists())
            {
                Log.e("ReadFile", "No Config file found");
            }
            else
            {
                FileInputStream filein = new FileInputStream(file);

                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

                if (parser != null)
                {
                    parser.setInput(filein, null);
                    if (parser != null)
                    {
                        int event = parser.getEventType();

                        while (event != XmlPullParser.END_DOCUMENT)
                        {
                            // The event test runs first so getName, which is null outside tags, is
                            // only called on start tags; the tag name is matched ignoring case.
                            if ((event == XmlPullParser.START_TAG) &&
                                    parser.getName().equalsIgnoreCase("user"))
                            {
                                // 11 is the id a vehicle receives when its element has no id
                                // attribute.
                                int VehicleId = 11;
                                String make, model, year, name, id_str, xsviId, xsviAddress;

                                name        = parser.getAttributeValue(null, "name");
                                make        = parser.getAttributeValue(null, "make");
                                model       = parser.getAttributeValue(null, "model");
                                year        = parser.getAttributeValue(null, "year");
                                id_str      = parser.getAttributeValue(null, "id");

                                if (id_str != null)
                                {
                                    // A non-numeric id throws NumberFormatException, which the
                                    // catch below does not cover, so it propagates to the caller.
                                    VehicleId = Integer.valueOf(id_str);
                                }

                                xsviId      = parser.getAttributeValue(null, "xsvi_id");
                                xsviAddress = parser.getAttributeValue(null, "xsvi_address");

                                VehicleData vehicleData = new VehicleData(VehicleId, name, make, model, year, xsviId, xsviAddress);
                                vehicles.add(vehicleData);
                            }
                            event = parser.next();
                        }
                        // Reached only after END_DOCUMENT, so true marks a parse that ran to
                        // completion.
                        success = true;
                    }
                }
                filein.close();
            }
        }
        catch (XmlPullParserException|IOException e)
        {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Scans the vehicle map for the first vehicle entry whose Manufacturer equals manufacturer
     * exactly, case included, and returns its vehicle_type; null comes back when nothing matches,
     * the map stream is unavailable or parsing fails.
     */
    static String GetVehicleType(MainActivity context, String manufacturer, String model)
    {
        String vehicleType = null;

        try
        {
            String filename = VehicleFile.GetMapVehicleFileName();

            InputStream inStream = VehicleFile.GetVehicleMapFileStream(filename);
            if (inStream != null)
            {
                XmlPullParser xpp = VehicleData.CreateParser(inStream);
                int event = xpp.getEventType();

                String strManuf;
                String strModel;
                String strYears;

                while (event != XmlPullParser.END_DOCUMENT)
                {
                    if ((event == XmlPullParser.END_TAG) &&
                            xpp.getName().equals("vehicle"))
                    {
                        // We have found a 'Vehicle' tag
                        strManuf = xpp.getAttributeValue(null, "Manufacturer");
                        if (strManuf.equals(manufacturer))
                        {
                            // We have found a vehicle make
                            strModel = xpp.getAttributeValue(null, "Model");
                            // An entry without a Model covers the whole make, so it matches
                            // whatever model was asked for and ends the scan.
                            if (strModel == null)
                            {
                                // If there is no model, then we have a vehicle type instead
                                vehicleType = xpp.getAttributeValue(null, "vehicle_type");
                                break;
                            }
                            else
                            {
                                // There is a model id, get the model with the years
                                strYears = xpp.getAttributeValue(null, "Years");

                                if (strYears != null)
                                {
                                    // The string compared is Model + " - " + Years: Model "Golf"
                                    // with Years "2013-2019" matches only a model argument of
                                    // "Golf - 2013-2019", while an entry without Years compares on
                                    // the bare model.
                                    strModel += " - " + strYears;
                                }

                                if (strModel.equals(model))
                                {
                                    // We have found our model
                                    vehicleType = xpp.getAttributeValue(null, "vehicle_type");
                                    break;
                                }
                            }
                        }
                    }
                    event = xpp.next();
                }

                inStream.close();
            }
        }
        catch (XmlPullParserException|IOException e)
        {
            e.printStackTrace();
        }

        return vehicleType;
    }

    /**
     * Runs the same scan as GetVehicleType but returns the matching entry's id, or 0 when nothing
     * matches, the matched entry has no id, or the map cannot be read. A non-numeric id throws
     * NumberFormatException out of the method.
     */
    static int GetVehicleId(MainActivity context, String manufacturer, String model)
    {
        int vehicleId = 0;

        try
        {
            String filename = VehicleFile.GetMapVehicleFileName();

            InputStream inStream = VehicleFile.GetVehicleMapFileStream(filename);

            if (inStream != null)
            {
                XmlPullParser xpp = VehicleData.CreateParser(inStream);
                int event = xpp.getEventType();

                String strManuf;
                String strModel;
                String strYears;
                String strVehicleID;

                while (event != XmlPullParser.END_DOCUMENT)
                {
                    if ((event == XmlPullParser.END_TAG) &&
                            xpp.getName().equals("vehicle"))
                    {
                        // We have found a 'Vehicle' tag
                        strManuf = xpp.getAttributeValue(null, "Manufacturer");
                        if (strManuf.equals(manufacturer))
                        {
                            // We have found a vehicle make
                            strModel = xpp.getAttributeValue(null, "Model");

                            if (strModel == null)
                            {
                                // If there is no model, then we have a vehicle type instead
                                // not a real model ID, but it will be an identified type
                                strVehicleID = xpp.getAttributeValue(null, "id");
                                if (strVehicleID != null)
                                {
                                    vehicleId = Integer.parseInt(strVehicleID);
                                }
                                break;
                            }
                            else
                            {
                                // There is a model id, get the model with the years
                                strYears = xpp.getAttributeValue(null, "Years");

                                if (strYears != null)
                                {
                                    strModel += " - " + strYears;
                                }

                                // The first match wins; later entries with the same make and model
                                // are never examined.
                                if (strModel.equals(model))
                                {
                                    // We have found our model
                                    strVehicleID = xpp.getAttributeValue(null, "id");
                                    if (strVehicleID != null)
                                    {
                                        vehicleId = Integer.parseInt(strVehicleID);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    event = xpp.next();
                }

                inStream.close();
            }
        }
        catch (XmlPullParserException|IOException e)
        {
            e.printStackTrace();
        }

        return vehicleId;
    }

    /**
     * Adds names from Config.xml in file order, duplicates included; names is left untouched when
     * reading fails.
     */
    public static boolean GetNames(MainActivity context, ArrayList<String> names)
    {
        ArrayList<VehicleData> vehicles = new ArrayList<>();

        boolean success = VehicleData.ReadConfigFile(context, vehicles);

        if (success)
        {
            for (int i = 0; i < vehicles.size(); ++i)
            {
                names.add(vehicles.get(i).GetName());
            }
        }

        return success;
    }

    /**
     * Each name becomes a key mapped to true, so duplicate names collapse into a single entry.
     */
    public static boolean GetNames(MainActivity context, Map<String, Boolean> names)
    {
        ArrayList<VehicleData> vehicles = new ArrayList<>();

        boolean success = VehicleData.ReadConfigFile(context, vehicles);

        if (success)
        {
            for (int i = 0; i < vehicles.size(); ++i)
            {
                names.put(vehicles.get(i).GetName(), true);
            }
        }

        return success;
    }

    /**
     * Loads filename plus ".xml" through VehicleFile and rebuilds the vehicle's identity and
     * settings tree from it. currentGroup is where new groups and parameters attach, parameter is
     * the latest parameter created so id_option elements join it, optionId carries over from the
     * latest group_parameter and selectedOption from the latest parameter. Parse and IO errors are
     * printed and end the load, leaving whatever was built so far.
     */
    public static void ReadVehicleFile(String filename, VehicleData vehicle)
    {
        try
        {
            InputStream inStream = VehicleFile.GetVehicleFileStream(filename + ".xml");

            if (inStream != null)
            {
                Boolean finished = false;
                XmlPullParser xpp = VehicleData.CreateParser(inStream);
                ParameterGroup childGroup;
                Parameter parameter = null;
                ParameterOption option;
                String selectedOption = "";

                if (xpp != null)
                {
                    ParameterGroup currentGroup = null;
                    int event = xpp.getEventType();

                    String label;                                   //Labels can be group, parameter or specie
                    String type_str = "";
                    String id_str;
                    String mask_str;
                    String option_value;
                    String min_value, max_value;

                    Parameter.PARAMETER_TYPE paramType;
                    Parameter.PARAMETER_OPTION_TYPE optionType = Parameter.PARAMETER_OPTION_TYPE.PARAMETER_TYPE_OPTION_ID;

                    int canId;
                    int statusId;
                    int parentId;
                    // Set only by group_parameter elements; every following id_option reuses the
                    // latest value, and it is 0 before any group_parameter.
                    int optionId = 0;
                    int optionValue;
                    int paramId;
                    int paramMask;
                    int paramIndex;
                    int minVal, maxVal;
                    byte groupNum;
                    byte mask;
                    byte index;

                    while (event != XmlPullParser.END_DOCUMENT && !finished)
                    {
                        // Lower-casing makes start-tag matching case-insensitive; getName is null
                        // for text and document events, hence the null check.
                        String name = xpp.getName();
                        if (name != null)
                            name = name.toLowerCase();

                        if (event == XmlPullParser.START_TAG)
                        {
                            switch (name)
                            {
                                case "vehicle":
                                    // Collect the vehicle information
                                    String manuf = xpp.getAttributeValue(null, "Manufacturer");

                                    String model = xpp.getAttributeValue(null, "Model");

                                    // Attribute lookups are case-sensitive, so the vehicle element
                                    // must spell year and Id exactly as written here.
                                    String strYears = xpp.getAttributeValue(null, "year");
                                    String strVehicleID;

                                    strVehicleID = xpp.getAttributeValue(null, "Id");
                                    Log.i("<<< Vehicle Info", "Id: " + strVehicleID + "  Manuf: " + manuf + "  Model: " + model + "  Year: " + strYears);
                                    // A missing or non-numeric Id throws NumberFormatException,
                                    // which the catch of this method does not cover.
                                    vehicle.SetVehicleID(Integer.valueOf(strVehicleID));
                                    vehicle.SetVehicleMake(manuf);
                                    vehicle.SetVehicleModel(model);
                                    vehicle.SetVehicleYear(strYears);

                                    // The vehicle's root group becomes current, and DeleteGroups
                                    // is called on it before any child group from this file is
                                    // attached.
                                    currentGroup = vehicle.GetGroup();
                                    currentGroup.DeleteGroups();
                                    break;

                                case "group":
                                    //Get the label for this group and create the group
                                    label = xpp.getAttributeValue(null, "label");

                                    childGroup = new ParameterGroup(label);   //Create the new child group
                                    // A group appearing before any vehicle element has no parent
                                    // to join and becomes the current group on its own.
                                    if (currentGroup != null)
                                    {
                                        currentGroup.AddGroup(childGroup);        //Add the child group to the current (parent) group
                                    }

                                    // Descending here pairs with the </group> handling below,
                                    // which climbs back to the parent.
                                    currentGroup = childGroup;                  //Set the current group to the child group
                                    break;

                                case "parameter":
                                    //Get the attributes which define the parameter
                                    label = xpp.getAttributeValue(null, "label");
                                    selectedOption = xpp.getAttributeValue(null, "selected_option");
                                    // No type or "radio" in any case gives a radio button; every
                                    // other type string becomes TEXT, whereas group_parameter also
                                    // recognises clock and date.
                                    paramType = Parameter.PARAMETER_TYPE.RADIO_BUTTON;
                                    type_str = xpp.getAttributeValue(null, "type");
                                    if (type_str != null)
                                    {
                                        if (type_str.equalsIgnoreCase("radio"))
                                            paramType = Parameter.PARAMETER_TYPE.RADIO_BUTTON;
                                        else
                                            paramType = Parameter.PARAMETER_TYPE.TEXT;
                                    }

                                    id_str = xpp.getAttributeValue(null, "id");
                                    if (id_str != null)
                                        paramId = CanMessage.StringToInt(id_str);
                                    else
                                        paramId = 0;

                                    id_str = xpp.getAttributeValue(null, "parent_id");
                                    if (id_str != null)
                                        parentId = CanMessage.StringToInt(id_str);
                                    else
                                        parentId = 0;

                                    id_str = xpp.getAttributeValue(null, "status_id");
                                    if (id_str != null)
                                        statusId = CanMessage.StringToInt(id_str);
                                    else
                                        statusId = 0;

                                    mask_str = xpp.getAttributeValue(null, "mask");
                                    if (mask_str != null)
                                        paramMask = CanMessage.StringToInt(mask_str);
                                    else
                                        paramMask = 0;

                                    String index_str = xpp.getAttributeValue(null, "index");
                                    if (index_str != null)
                                        paramIndex = CanMessage.StringToInt(index_str);
                                    else
                                        paramIndex = 0;

                                    // Kept in parameter so the id_option elements that follow
                                    // attach to it, with selectedOption deciding which one is
                                    // added as selected.
                                    parameter = new Parameter(currentGroup, paramType, label, paramId, parentId, statusId, paramMask, paramIndex);

                                    currentGroup.AddParameter(parameter);

                                    break;

                                case "group_parameter":
                                    //Handle the 'group_parameter' parameters
                                    label = xpp.getAttributeValue(null, "label");
                                    paramType = Parameter.PARAMETER_TYPE.RADIO_BUTTON;
                                    type_str = xpp.getAttributeValue(null, "type");
                                    if (type_str != null)
                                    {
                                        if (type_str.equalsIgnoreCase("radio"))
                                            paramType = Parameter.PARAMETER_TYPE.RADIO_BUTTON;
                                        else if (type_str.equalsIgnoreCase("clock"))
                                            paramType = Parameter.PARAMETER_TYPE.CLOCK;
                                        else if (type_str.equalsIgnoreCase("date"))
                                            paramType = Parameter.PARAMETER_TYPE.DATE;
                                        else
                                            paramType = Parameter.PARAMETER_TYPE.TEXT;
                                    }

                                    // This id is stored in optionId rather than used as a
                                    // parameter id, and every id_option that follows reuses it.
                                    String option_id = xpp.getAttributeValue(null, "id");
                                    if (option_id != null)
                                    {
                                        optionId = CanMessage.StringToInt(option_id);
                                    }
                                    else
                                    {
                                        optionId = 0;
                                    }

                                    id_str = xpp.getAttributeValue(null, "can_id");
                                    if (id_str != null)
                                        canId = CanMessage.StringToInt(id_str);
                                    else
                                        canId = 0;

                                    mask_str = xpp.getAttributeValue(null, "group");
                                    if (mask_str != null)
                                        groupNum = (byte) CanMessage.StringToInt(mask_str);
                                    else
                                        groupNum = 0;

                                    mask_str = xpp.getAttributeValue(null, "mask");
                                    if (mask_str != null)
                                        mask = (byte) CanMessage.StringToInt(mask_str);
                                    else
                                        mask = 0;

                                    index_str = xpp.getAttributeValue(null, "index");
                                    if (index_str != null)
                                        index = (byte)CanMessage.StringToInt(index_str);
                                    else
                                        index = 0;

                                    if (optionType == Parameter.PARAMETER_OPTION_TYPE.PARAMETER_TYPE_OPTION_ID)
                                        parameter = new Parameter(currentGroup, paramType, optionType, label, canId, groupNum, optionId, index, mask);
                                    else
                                        parameter = new Parameter(currentGroup, paramType, label, canId, groupNum, optionId, index, mask);

                                    currentGroup.AddParameter(parameter);
                                    break;

                                case "id_option":
                                    //<id_option label="Turbo DSG" value="1" min="1" max="12" />
                                    if (parameter != null)                          //If a parameter has been created
                                    {
                                        label = xpp.getAttributeValue(null, "label");

                                        option_value = xpp.getAttributeValue(null, "value");
                                        // Integer.valueOf throws NumberFormatException for
                                        // non-numeric text, and that exception leaves the method
                                        // uncaught.
                                        if (option_value != null)
                                            optionValue = Integer.valueOf(option_value);
                                        else
                                            optionValue = 0;

                                        // Missing bounds get the sentinels -9999 and 9999.
                                        min_value = xpp.getAttributeValue(null, "min");
                                        if (min_value != null)
                                            minVal = Integer.valueOf(min_value);
                                        else
                                            minVal = -9999;

                                        max_value = xpp.getAttributeValue(null, "max");
                                        if (max_value != null)
                                            maxVal = Integer.valueOf(max_value);
                                        else
                                            maxVal = 9999;

                                        // The ranged constructor is used only when both bounds lie
                                        // strictly inside the sentinels: min="1" max="12"
                                        // qualifies, while a missing max, giving 9999, or an
                                        // explicit min of -9999 falls back to the plain option.
                                        if (minVal > -9998 && maxVal < 9998)
                                            option = new ParameterOption(label, PARAMETER_TYPE.PARAMETER_TYPE_OPTION_ID, optionId, optionValue, minVal, maxVal);
                                        else
                                            option = new ParameterOption(label, PARAMETER_TYPE.PARAMETER_TYPE_OPTION_ID, optionId, optionValue);

                                        // An option whose label equals the parameter's
                                        // selected_option, when it has one, is added as the
                                        // selected one. Labels are compared case-sensitively.
                                        if (selectedOption != null && selectedOption.equals(label))
                                            parameter.AddOptionSelect(option);
                                        else
                                            parameter.AddOption(option);
                                    }
                                    break;
                            }
                        }
                        else if (event == XmlPullParser.END_TAG)
                        {
                            // End tags are matched on the raw name, so only a lowercase </group>
                            // climbs back; every other end tag is ignored.
                            switch (xpp.getName())
                            {
                                case "group":
                                    // The root has no parent, so a surplus </group> leaves the
                                    // root current rather than making currentGroup null.
                                    if (currentGroup.parent != null)            //If the group has a parent
                                    {           //we close the group by moving to the parent
                                        currentGroup = (ParameterGroup) currentGroup.parent;
                                    }
                                    break;
                            }
                        }
                        event = xpp.next();
                    }
                }
                inStream.close();
            }
        }
        catch (XmlPullParserException|IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new pull parser over inStream; a null encoding lets the parser detect the encoding
     * from the stream, as the XmlPullParser contract allows. The caller keeps the stream and
     * closes it.
     */
    static public XmlPullParser CreateParser(InputStream inStream) throws XmlPullParserException
    {
        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = xppf.newPullParser();

        if (xpp != null)
            xpp.setInput(inStream, null);

        return xpp;
    }

    /**
     * File name inside the app's private files directory, shared by WriteConfigFile and
     * ReadConfigFile.
     */
    private static final String CONFIG_XML_FILE = "Config.xml";
}
