/*
 * Models a CAN frame built from strings or arrays, with two ways of changing it. Update() rewrites
 * one option byte, clearing bits with optionClear and then setting optionSet, both in its own data
 * and in a linked base message. UpdateChildren() masks an incoming frame with selectMask and
 * compares the result with selectCompare. On a match it copies the bytes that setMask selects into
 * the child message and calls that child's Update().
 */
package com.rentavia.xsvi_ble;

import java.util.Arrays;

public class SetCanMessage extends CanMessage {

	/**
	 * Set by Update(): true only when the edited byte equals optionSet exactly, so any extra bit
	 * that optionClear leaves on makes it false.
	 */
	protected boolean selected = false;
	/**
	 * A negative index, the default, makes Update() do nothing.
	 */
	private int optionIndex = -1;
	private byte optionSet = 0;
	/**
	 * With the defaults, clear 0xFF and set 0, the byte stays unchanged.
	 */
	private byte optionClear = (byte)0xFF;
	private byte[] selectMask = null;
	private byte[] selectCompare = null;
	private byte[] setMask = null;

	private CanMessage baseMessage = null;
	private CanMessage childMessage = null;
	
	private int setId = 0;
	
	
	SetCanMessage(){
		
	}
	
	SetCanMessage(int id, boolean ef, byte[] dat){
		this.id = id;
		this.extendedFrame = ef;
		this.data = dat;
		this.dataLength = (byte)dat.length;
	}

	SetCanMessage(CanMessage baseMessage, String idx, String clr, String set){
		this.baseMessage = baseMessage;
		
		if(idx != null)
			this.optionIndex = StringToInt(idx);
		if(clr != null)
			this.optionClear = (byte)StringToInt(clr);
		if(set != null)
			this.optionSet = (byte)StringToInt(set);
	}

	/**
	 * Copies field by field, so arrays and linked messages are shared rather than duplicated, and
	 * Update() on the copy also changes the source's data.
	 */
	SetCanMessage(SetCanMessage mess){
		this.id				= mess.id;
		this.extendedFrame	= mess.extendedFrame;
		this.dataLength		= mess.dataLength;
		this.data			= mess.data;
		
		this.optionSet		= mess.optionSet;
		this.optionClear	= mess.optionClear;
		this.selectMask		= mess.selectMask;
		this.setMask		= mess.setMask;
		this.optionIndex	= mess.optionIndex;
		this.selectCompare	= mess.selectCompare;
		this.setId			= mess.setId;
		this.baseMessage	= mess.baseMessage;
		this.childMessage	= mess.childMessage;

	}

	/**
	 * The id is taken only when both sid and sdata are given.
	 */
	SetCanMessage(String sid, String sdata, String se){
		if((sid != null) && (sdata != null)){
			this.id = StringToInt(sid);
		}
		
		// Each comma-separated item becomes one byte, e.g. "1,0x20" gives two bytes; a null sdata
		// gives none.
		String[] strnum = (sdata != null) ? sdata.split(",") : new String[0];

		this.dataLength = (byte)strnum.length;
		this.data = new byte[strnum.length];
		for(int x = 0; x < this.dataLength; x++){
			this.data[x] = (byte)StringToInt(strnum[x]);
		}
		
		if(se != null)
			this.extendedFrame = se.equalsIgnoreCase("true");
	}


	/**
	 * dataLength follows sel_mask's length, but the data array is not assigned here.
	 */
	SetCanMessage(String sid, String se, String sblock,
			byte[] sel_mask, byte[] sel_compare, byte[] set_mask){
		
		if(sid != null)
			this.id = StringToInt(sid);
		
		if(se != null)
			this.extendedFrame = se.equalsIgnoreCase("true");

		if(sblock != null)
			this.setId = StringToInt(sblock);

		this.selectMask = sel_mask;
		if(sel_mask != null){
			this.dataLength = (byte)sel_mask.length;
		}
		
		this.selectCompare = sel_compare;
		
		this.setMask = set_mask;
		
	}

	SetCanMessage(	String sid, String se, String sblock,
									String idx, String clr, String set){
		// This delegates to the mask constructor, which takes the id, extended flag and block.
		this(sid, se, sblock, (byte[])null, null, null);
		
		if(idx != null)
			this.optionIndex = StringToInt(idx);
		if(clr != null)
			this.optionClear = (byte)StringToInt(clr);
		if(set != null)
			this.optionSet = (byte)StringToInt(set);

	}
	
	
	public int GetId(){
		return this.id;
	}


	public void SetBaseMessage(CanMessage message){
		this.baseMessage = message;
	}

	public void AddChildMessage(CanMessage message){
		this.childMessage = message;
	}
	
	public void SetData(byte[] dat){
		this.data = dat;
		this.dataLength = (byte)dat.length;
	}

	public void PutSetId(String block){
		this.setId = StringToInt(block);
	}

	public void PutSetId(int set_id){
		this.setId = set_id;
	}

	public int GetSetId(){
		return this.setId;
	}
	
	/**
	 * Needs the mask arrays and a child message to be set; selectCompare must be exactly
	 * dataLength long for Arrays.equals to match, and setMask at least that long. Example: data
	 * {0x12,0x34} with selectMask {0xFF,0x00} gives {0x12,0x00}, which matches selectCompare
	 * {0x12,0x00}, so the bytes where setMask is non-zero go to the child. Returns false when the
	 * id, length or pattern differ.
	 */
	public boolean UpdateChildren(CanMessage message){
		boolean message_complete = false;
		
		if((this.id == message.id) &&
				(this.dataLength == message.dataLength)){
			// check mask
			byte[] temp_dat = new byte[this.dataLength];
			
			for(int x = 0; x < this.dataLength; x++){
				temp_dat[x] = message.data[x];
				temp_dat[x] = (byte)(temp_dat[x] & this.selectMask[x]);
			}

			if(Arrays.equals(temp_dat, this.selectCompare)){
				for(int x = 0; x < this.dataLength; x++){
					if(this.setMask[x] != 0)
						this.childMessage.data[x] = message.data[x];  	// put data into child message
				}
				
				this.childMessage.Update();								// Update child message
				
				message_complete = true;
			}
			
		}
		
		return message_complete;
	}

	
	/**
	 * Forwards the incoming frame's data to the base message, and does nothing when there is none.
	 */
	public void Update(CanMessage message){
		// Update -> put data into base message
		if(this.baseMessage != null)
			this.baseMessage.SetData(message.data);
	}

	
	/**
	 * Example: byte 0x37 with clear 0xF0 and set 0x05 gives 0x30, then 0x35, so selected is false
	 * because 0x35 differs from 0x05.
	 */
	public void Update(){
		if(this.optionIndex >= 0){
			
			if((this.data != null)){
				this.data[this.optionIndex] = (byte)(
						this.data[this.optionIndex] & this.optionClear);
				this.data[this.optionIndex] = (byte)(
						this.data[this.optionIndex] | this.optionSet);
				
				this.selected = (this.data[this.optionIndex] == 
															this.optionSet);

			}
			
			// When both data and a base message exist, this later check decides selected from the
			// base message's byte.
			if(baseMessage != null){
				this.baseMessage.data[this.optionIndex] &= this.optionClear;
				this.baseMessage.data[this.optionIndex] |= this.optionSet;
				this.selected = (this.baseMessage.data[this.optionIndex] 
																	== this.optionSet);
			}

		}
	}
}
