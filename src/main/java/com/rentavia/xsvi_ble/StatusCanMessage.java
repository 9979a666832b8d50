/*
 * Holds a CAN status frame built from strings, a byte array or select, compare and set masks, and
 * can rewrite one option byte of its own data. Update() edits only this object's data, because
 * this class keeps no base or child message. The stored select mask can be read back through
 * GetMask().
 */
package com.rentavia.xsvi_ble;

public class StatusCanMessage extends CanMessage {

	/**
	 * Set by Update() when the edited byte equals optionSet.
	 */
	protected boolean selected = false;
	private int optionIndex = -1;
	private byte optionSet = 0;
	private byte optionClear = (byte)0xFF;
	private byte[] selectMask = null;
	private byte[] selectCompare = null;
	private byte[] setMask = null;

	private int setId = 0;

	
	StatusCanMessage(){
		
	}
	
	StatusCanMessage(int id, boolean ef, byte[] dat){
		this.id = id;
		this.extendedFrame = ef;
		this.data = dat;
		this.dataLength = (byte)dat.length;
	}

	StatusCanMessage(CanMessage baseMessage, String idx, String clr, String set){
		
		if(idx != null)
			this.optionIndex = StringToInt(idx);
		if(clr != null)
			this.optionClear = (byte)StringToInt(clr);
		if(set != null)
			this.optionSet = (byte)StringToInt(set);
	}

	/**
	 * The arrays are shared with the source, so edits made through either object show in both.
	 */
	StatusCanMessage(StatusCanMessage mess){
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

	}

	/**
	 * As in SetCanMessage, each comma-separated entry gives one data byte; a null sdata gives none.
	 */
	StatusCanMessage(String sid, String sdata, String se){
		if((sid != null) && (sdata != null)){
			this.id = StringToInt(sid);
		}
		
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
	 * dataLength follows sel_mask's length, and the data array itself is not assigned here.
	 */
	StatusCanMessage(String sid, String se, String sblock,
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

	StatusCanMessage(	String sid, String se, String sblock,
									String idx, String clr, String set){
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


	/**
	 * Returns the stored mask array itself, or null if none was given.
	 */
	public byte[] GetMask(){
		return this.selectMask;
	}
	
	
	/**
	 * Keeps the given array by reference; lengths over 127 wrap under the byte cast.
	 */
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
	 * Clears the bits not in optionClear, then ORs in optionSet. Example: byte 0xA3 with clear
	 * 0x0F and set 0x40 gives 0x03, then 0x43, so selected is false. With clear 0x00 the byte
	 * becomes 0x40 and selected is true. A negative optionIndex or null data leaves everything
	 * unchanged.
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

		}
	}
}
