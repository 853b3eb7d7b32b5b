/*
 * Groups static constants for MIDI status bytes and masks, SysEx IDs and sub-IDs, Standard MIDI
 * File markers, and unit-specific SysEx data, request and command types, result codes, lengths and
 * model IDs. Status values above 0x7F are cast to byte and are therefore negative in Java, so
 * comparisons must be byte against byte, or both sides masked alike. Several names share one
 * value, so a value alone does not always say which name it came from.
 */
package com.taldedex.tcmidilibrary;

/**
 * Class Constants holds the MIDI and SysEx constants
 * used by the library.
 */

public class Constants {

    /**
     * The private constructor prevents instances; callers read the static fields directly.
     */
    private Constants() {}

    /**
     * USB IDs are int because 0x1220 does not fit in a signed byte.
     */
    public static final int USB_VID_TCELECTRONIC = 0x1220;

    public static final int USB_PID_REVERB4000BOOT = 0x1;
    public static final int USB_PID_REVERB4000 = 0x2;
    public static final int USB_PID_GFLATBOOT = 0x3;
    public static final int USB_PID_GFLAT = 0x4;

    // Midi Message Types
    public static final byte MIDI_MESSAGEMASK = (byte)0xF0;
    /**
     * A status byte holds the type in its high nibble and the channel in its low nibble. For 0x93,
     * masking with MIDI_MESSAGEMASK gives 0x90 (note on), and masking with MIDI_CHANNELMASK gives
     * 3. In Java both operands widen with sign extension before &, so the masked type still
     * compares equal to MIDI_NOTEON.
     */
    public static final byte MIDI_CHANNELMASK = 0x0F;
    /**
     * A byte with this top bit set is a status byte, while data bytes run 0 to 127, so (b &
     * MIDI_STATUSMASK) != 0 tells the two apart.
     */
    public static final byte MIDI_STATUSMASK = ((byte)0x80);

    /**
     * A SysEx message opens with MIDI_SYSEX and closes with MIDI_EOX; every byte between them is
     * below 0x80.
     */
    public static final byte MIDI_SYSEX = ((byte)0xF0);
    public static final byte MIDI_EOX = ((byte)0xF7);

    /**
     * These are channel messages, so a received status byte matches them only after masking with
     * MIDI_MESSAGEMASK.
     */
    public static final byte MIDI_NOTEOFF = ((byte)(0x80));
    public static final byte MIDI_NOTEON = ((byte)(0x90));

    /**
     * Real-time messages are single bytes with no data, and in the MIDI standard they may appear
     * between, or even inside, other messages.
     */
    public static final byte MIDI_TIMINGCLOCK = ((byte)(0xF8));
    public static final byte MIDI_ACTIVESENSING = ((byte)(0xFE));

    // Definitions of specific handshake bytes
    public static final byte MANU1_TCELECTRONIC = 0x20;
    /**
     * Manufacturer IDs as byte pairs, first byte then second byte.
     */
    public static final byte MANU2_TCELECTRONIC = 0x1F;
    public static final byte MANU1_DIGITECH = 0x00;
    public static final byte MANU2_DIGITECH = 0x10;
    public static final byte MANU1_PELDADEX = 0x01;
    public static final byte MANU2_PELDADEX = 0x38;

    /*
     * Length of the Identity Response message
     */
    public static final byte ID_RESPONSE_LENGTH = 0x0C;

    /*
     * Length of the Identity Request message
     */
    public static final byte ID_REQUEST_LENGTH = 0x04;

    /************************************************************************************
     * Real Time Messages
     ***********************************************************************************/

    /*
     * Defined SysEx Real Time ID's
     */
    public static final byte SXID_REALTIME	 =(byte)0x7F;

    /**
     * In the MIDI standard, 0x7D, 0x7E and 0x7F take the place of a manufacturer ID for
     * non-commercial, non-real-time and real-time SysEx.
     */
    public static final byte SXID_NONCOMMERCIAL	 	=(byte)0x7D;

    public static final byte SXID_NONREALTIME =(byte)0x7E;

    /**
     * Same value as SXID_NONREALTIME, so a test for one also matches the other.
     */
    public static final byte SXID_INQUIRE =(byte)0x7E;

    /*
     * Length of the Device Id Message
     */
    public static final byte SXID_DEVICEID_LENGTH =0x0F;

    /*
     * Length of the Device Inquiry Message
     */
    public static final byte SXID_DEVICEINQUIRY_LENGTH =0x06;


    /************************************************************************************
     * TC|HELICON UNITS : SYSTEM EXCLUSIVE DEFINITIONS
     ***********************************************************************************/

    public static final byte PRESET_DATA_LENGTH_PV          =	108;
    /**
     * Both lengths fit a signed byte; a length of 128 or more would need int or a cast.
     */
    public static final byte PRESET_HEADER_LENGTH_PV        =   30;

    /*
     * Global ID for Perform-V unit
     */
    public static final byte MODEL_ID_PERFORM_V                     =115;


    public static final byte NOTIFICATION_LENGTH_PV                 =9;


    /**
     * Leading zeros make these octal literals. The values 01 to 07 equal their decimal values, but
     * 08 would not compile, which is why SYSEX_OUT_OF_SYNC is written as 8.
     */
    public static final byte PERFORM_V_PRESET1                      =01;
    public static final byte PERFORM_V_PRESET2                      =02;
    public static final byte PERFORM_V_PRESET3                      =03;
    /**
     * Zero stands apart from the numbered presets 1 to 3.
     */
    public static final byte PERFORM_V_PRESET_SELECTED              =0;

    public static final byte MEMORY_FULL		 		=03;
    public static final byte CHECKSUM_FAILED			=06;
    public static final byte PRESET_TOO_LONG			=07;

    /* preset number out of range */
    public static final byte PRESET_OUT_OF_RANGE	=02;

    public static final byte PRESET_REJECTED			=04;

    public static final byte SYSEX_OUT_OF_SYNC		=8;


    //global data

    public static final byte SXID1_MIDITIMECODE						=0x01;
    /**
     * First sub-IDs repeat numbers across message families, such as 0x01 here and in
     * SXID1_MIDITIMECODE, so their meaning follows from the SysEx ID before them.
     */
    public static final byte SXID1_SAMPLEDUMPHEADER					=0x01;
    public static final byte SXID1_SAMPLEDATAPACKET					=0x02;

    public static final byte SXID1_SAMPLEDUMPREQUEST				=0x03;


    /** MTC Realtime Messages */
    public static final byte SXID2_MTCFULLMESSAGE					=0x01;
    public static final byte SXID2_MTCUSERBITS						=0x02;

    public static final byte SXID1_SAMPLEDUMPEXT					=0x05;
    public static final byte SXID1_MTCSETUP							=0x04;
    public static final byte SXID1_INQUIRYMSG						=0x06;
    public static final byte SXID1_WAIT								=0x7C;
    public static final byte SXID1_CANCEL							=0x7D;
    public static final byte SXID1_NAK								=0x7E;
    public static final byte SXID1_ACK								=0x7F;

    /* second SysEx ID bytes */
    public static final byte SXID2_SPECIAL							=0x00;
    /**
     * These second sub-IDs start again at 0x00 and overlap the other SXID2 groups, so they are
     * read together with their first sub-ID.
     */
    public static final byte SXID2_PUNCHIN							=0x01;
    public static final byte SXID2_PUNCHOUT							=0x02;
    public static final byte SXID2_DELETEPUNCHIN					=0x03;
    public static final byte SXID2_DELETEPUNCHOUT					=0x04;
    public static final byte SXID2_EVENTSTART						=0x05;
    public static final byte SXID2_EVENTSTOP						=0x06;
    public static final byte SXID2_EVENTSTARTX						=0x07;
    public static final byte SXID2_EVENTSTOPX						=0x08;
    public static final byte SXID2_DELETEEVENTSTART					=0x09;
    public static final byte SXID2_DELETEEVENTSTOP					=0x0A;
    public static final byte SXID2_CUEPOINTS						=0x0B;
    public static final byte SXID2_CUEPOINTSX						=0x0C;
    public static final byte SXID2_DELETECUEPOINT					=0x0D;
    public static final byte SXID2_EVENTNAMEX						=0x0E;

    /**
     * In the MIDI standard, these are the request and reply codes that follow the 0x06 first
     * sub-ID in an identity exchange.
     */
    public static final byte SXID2_DEVICEINQUIRY					=0x01;
    public static final byte SXID2_DEVICEID							=0x02;


    /* MTC quarter frame piece types */
    public static final byte SXMTCQF_FRAMELS =0;
    /**
     * Piece types run from 0 to 7 in order, so each fits in three bits.
     */
    public static final byte SXMTCQF_FRAMEMS =1;
    public static final byte SXMTCQF_SECONDSLS =2;
    public static final byte SXMTCQF_SECONDSMS =3;
    public static final byte SXMTCQF_MINUTESLS =4;
    public static final byte SXMTCQF_MINUTESMS =5;
    public static final byte SXMTCQF_HOURSLS =6;
    public static final byte SXMTCQF_HOURSMSANDTYPE =7;


    /**
     * In a Standard MIDI File, 0xFF starts a meta event, while on a live stream the same byte is
     * MIDI_SYSTEMRESET. 0xF0 and 0xF7 likewise share their values with MIDI_SYSEX and MIDI_EOX.
     */
    public static final byte MIDIFILE_META=(byte)0xFF;
    public static final byte MIDIFILE_SYSEX =(byte)0xF0;
    public static final byte MIDIFILE_SYSEXPART =(byte)0xF7;


    /**
     * Channel voice messages
     */
    public static final byte MIDI_POLYPRESS =((byte)(0xA0));
    /**
     * Each value has a zero low nibble. OR-ing in a channel index from 0 to 15 gives the full
     * status byte, so MIDI_PRGCHANGE | 2 is 0xC2, but the int result needs a cast back to byte.
     */
    public static final byte MIDI_CTRLCHANGE =((byte)(0xB0));
    public static final byte MIDI_PRGCHANGE =((byte)(0xC0));
    public static final byte MIDI_CHNLPRESS =((byte)(0xD0));
    public static final byte MIDI_PITCHBEND =((byte)(0xE0));

    /**
     * System common and realtime messages
     */
    public static final byte MIDI_MTCQUARTERFRAME =((byte)(0xF1));
    /**
     * System common and real-time values use the whole byte with no channel nibble, so they are
     * compared unmasked.
     */
    public static final byte MIDI_SONGPOSPOINTER	=((byte)(0xF2));
    public static final byte MIDI_SONGSELECT			=((byte)(0xF3));
    public static final byte MIDI_START					=((byte)(0xFA));
    public static final byte MIDI_CONTINUE				=((byte)(0xFB));
    public static final byte MIDI_STOP					=((byte)(0xFC));
    public static final byte MIDI_TUNEREQUEST			=((byte)(0xF6));
    public static final byte MIDI_SYSTEMRESET			=((byte)(0xFF));

    /**
     * MIDI file meta event types
     */
    public static final byte METATYPE_SEQNUMBER										=0x00;
    /**
     * Meta type codes follow the MIDIFILE_META byte in a Standard MIDI File.
     */
    public static final byte METATYPE_TEXTEVENT										=0x01;
    public static final byte METATYPE_CNOTICE										=0x02;
    public static final byte METATYPE_SEQTRACKNAME									=0x03;
    public static final byte METATYPE_INSTRNAME										=0x04;
    public static final byte METATYPE_LYRIC											=0x05;
    public static final byte METATYPE_MARKER										=0x06;
    public static final byte METATYPE_CUEPOINT										=0x07;
    public static final byte METATYPE_CHANNELPREFIX									=0x20;
    public static final byte METATYPE_ENDOFTRACK									=0x2F;
    public static final byte METATYPE_SETTEMPO										=0x51;
    public static final byte METATYPE_SMPTEOFFSET									=0x54;
    public static final byte METATYPE_TIMESIGNATURE									=0x58;
    public static final byte METATYPE_KEYSIGNATURE									=0x59;
    public static final byte METATYPE_SPECIFICMETA									=0x7F;

    /**
     * SysEx Broadcast Device Id
     */
    public static final byte SYSEX_DEVICEID_ALLUNITS     =0x7F;


    /************************************************************************************
     * TC|HELICON UNITS : SYSTEM EXCLUSIVE DEFINITIONS
     ***********************************************************************************/

    /*
     * SysEx data types
     */
    public static final byte SYXTYPE_PRESETDATA            =  	32;
    /**
     * SysEx type numbers are written in decimal and all of them stay below 128.
     */
    public static final byte SYXTYPE_PRESETDATAPART        =  	33;
    public static final byte SYXTYPE_PRESETINFODATA        =  	35;
    public static final byte SYXTYPE_PRESETDATAPACKED      =  	36;
    public static final byte SYXTYPE_DISPLAYTEXT           =  	37;
    public static final byte SYXTYPE_PRESETDATAISEMPTY     =  	40;
    public static final byte SYXTYPE_BANKINFODATA          =  	41;
    public static final byte SYXTYPE_PRESETCMDRESULT       =  	44;
    public static final byte SYXTYPE_MEDIACMDRESULT        =  	45;
    public static final byte SYXTYPE_CODECMDRESULT         =  	46;
    public static final byte SYXTYPE_CODEINFODATA          =  	47;
    public static final byte SYXTYPE_USERBANKHEADER        =  	16;
    public static final byte SYXTYPE_USERBANKDATAPACKET    =  	17;
    public static final byte SYXTYPE_SONGDATA              =  	18;
    public static final byte SYXTYPE_SETUPDATA             =  	19;
    public static final byte SYXTYPE_QPRESETDATA           =  	24;
    public static final byte SYXTYPE_DUMPALLVW             =  	25;
    public static final byte SYXTYPE_PRESETCRC			   =	86;
    public static final byte SYXTYPE_VW_PRESETDATA		   =	82;
    public static final byte SYXTYPE_BUFFERPRESETS 		   =	100;
    public static final byte SYXTYPE_MENUCHANGE	 		   =	101;


    /*
     * SysEx request types
     */
    public static final byte SYXTYPE_PARAMREQUEST          =    71;
    public static final byte SYXTYPE_METERREQUEST          =    74;
    public static final byte SYXTYPE_PRESETINFOREQUEST     =  	67;
    public static final byte SYXTYPE_BANKINFOREQUEST       =  	73;
    public static final byte SYXTYPE_BANKREQUEST           =  	64;
    public static final byte SYXTYPE_PRESETREQUESTPACKED   =  	72;
    public static final byte SYXTYPE_PRESETREQUEST         =  	69;
    public static final byte SYXTYPE_PRESETREQUESTPART     =  	70;
    public static final byte SYXTYPE_PRESETCMDREQUEST      =  	76;
    public static final byte SYXTYPE_MEDIACMDREQUEST       =  	77;
    public static final byte SYXTYPE_CODECMDREQUEST        =  	78;
    public static final byte SYXTYPE_CODEINFOREQUEST       =  	79;
    public static final byte SYXTYPE_SETUPREQUEST          =  	21;
    public static final byte SYXTYPE_SONGREQUEST           =  	20;
    /**
     * 52 is also SYXTYPE_NOTIFICATION in the command group.
     */
    public static final byte SYXTYPE_BANKSTATUS 		   = 	52;
    public static final byte SYXTYPE_DUMPALLREQUEST        =	22;
    public static final byte SYXTYPE_QPRESETREQUEST        =	23;


    /*
     * SysEx command types
     */
    public static final byte SYXTYPE_PARAMDATA             =  	34;
    public static final byte SYXTYPE_METERDATA             =  	42;
    public static final byte SYXTYPE_PRESETDELETE          =  	80;
    public static final byte SYXTYPE_POTOVERRIDE           =  	38;
    public static final byte SYXTYPE_PRESETRECALL          =  	68;
    public static final byte SYXTYPE_NOTIFICATION          =  	52;
    public static final byte SYXTYPE_EDITORMODE            =  	83;
    public static final byte SYXTYPE_TUNERDUMP             =  	112;
    public static final byte SYXTYPE_SETALGOMODE	   	   = 	87;
    public static final byte SYSTYPE_CCSREQUEST            =	50;


    /*
     * Shiftmap types
     */
    public static final byte SYXTYPE_SHIFTMAPDATA          =  	49;
    /**
     * 81 is also SYXTYPE_SWUPLOAD_CMD, so the type byte alone does not separate the two groups.
     */
    public static final byte SYXTYPE_SHIFTMAPREQUEST       =  	81;


    /*
     * PC simulator and protocol types
     */
    public static final byte SYXTYPE_PC_SIMULATOR		   = 	85;
    public static final byte SYXTYPE_TCABC_PROTOCOL	   	   = 	96;
    public static final byte SYXTYPE_TCH_POP	   		   = 	51;
    public static final byte SYXTYPE_TCTRACE 			   =	97;


    /*
     * Test type
     */
    public static final byte SYXTYPE_TESTDATA		   	   = 	84;


    /*
     * SW-Upload types
     */
    public static final byte SYXTYPE_SWUPLOAD_CMD	   	   = 	81;
    /**
     * 82 and 83 also appear as SYXTYPE_VW_PRESETDATA and SYXTYPE_EDITORMODE.
     */
    public static final byte SYXTYPE_SWUPLOAD_DATA	   	   = 	82;
    public static final byte SYXTYPE_SWUPLOAD_INFO 		   =	83;
    public static final byte SYXTYPE_FIRMWARE_RESET		   =	122;



    /*
     * TC|HELICON unit MODEL ID's
     */
    public static final byte MODELID_MIDIVOCALIST    =   52;
    /**
     * Model IDs mix decimal and hex literals, and several of them repeat a value, so matching by
     * model ID alone can fit more than one name.
     */
    public static final byte MODELID_WORKSTATION     =   53;
    public static final byte MODELID_WORKSTATION_EX  =   54;
    public static final byte MODELID_STUDIO_VOC_EX   =   55;
    public static final byte MODELID_ACCESS          =   56;

    public static final byte MODELID_G_MAJOR   =  	72;

    public static final byte MODELID_VOICEPRISM		= 1;
    public static final byte MODELID_VOICEPRISMPLUS	= 2;

    public static final byte MODELID_STUDIO_VOC		= 0x24;

    public static final byte MODELID_VOICEWORKS			= 0x4C;
    public static final byte MODELID_VOICEWORKSPLUS		= 0x51;
    public static final byte MODELID_P2					= 0x4F;
    /**
     * Both names above hold 0x4F.
     */
    public static final byte MODELID_VOICEPRO			= 0x4F;
    public static final byte MODELID_VOICELIVE 			= 0x4E;
    public static final byte MODELID_VOICELIVE2 		= 0x57;
    public static final byte MODELID_VOICELIVE3 		= 0x6D;
    public static final byte MODELID_HANS_GENERIC  		= 0x60;

    public static final byte MODELID_TCICON				= 0x50;

    public static final byte MODELID_C_THREE		= 0x47;
    public static final byte MODELID_M6000			= 0x46;
    public static final byte MODELID_DTWO			= 0x45;
    public static final byte MODELID_MONE	 		= 0x44;
    public static final byte MODELID_M3000	 		= 0x42;
    public static final byte MODELID_INTONATOR  		= 0x43;
    public static final byte MODELID_QUINTET  		= 0x4D;
    public static final byte MODELID_EQSTATION	 		= 0x54;

    public static final byte MODELID_SMC24	 	   =   	83;

    /**
     * 81 equals the 0x51 given above, so these two model IDs compare equal.
     */
    public static final byte MODELID_REVERB4000 		= 81;

    public static final byte MODELID_PINGDYN 		= 	86;
    /**
     * 85 and 86 are reused further down in this list.
     */
    public static final byte MODELID_GFLAT    		= 	85;
    public static final byte MODELID_TCUNITY		=	64;

    /**
     * 68 is 0x44, a value already used above.
     */
    public static final byte MODELID_MANHATTAN_TEST		=	68;

    /**
     * Same 64 as the model ID just above.
     */
    public static final byte MODELID_FIREWORX   = 	64;
    public static final byte MODELID_MOTO64     = 	82;
    public static final byte MODELID_GOLDCHANNEL   	= 65;

    public static final byte MODELID_GFORCE    	= 	74;
    public static final byte MODELID_PREFECT    = 	73;
    public static final byte MODELID_LPRISM    	= 	75;


    /* VoiceLive Touch */
    public static final byte MODELID_VOICELIVETOUCH    	= 	91;

    /* VoiceLive Play GTX */
    public static final byte MODELID_VOICELIVE_PLAY_GTX = 106;
    public static final byte MODELID_VOICETONE_CREATE_XT        =	90;
    public static final byte MODELID_VOICETONE_HARMONY_G        =	85;
    public static final byte MODELID_VOICETONE_HARMONY_M        =	86;
    public static final byte MODELID_VOICETONE_HARMONY_GXT     =	89;
    public static final byte MODELID_VOICETONE_SYNTH        	=	88;
    /**
     * 80 is 0x50, a value already used above.
     */
    public static final byte MODELID_VOICEDOUBLER=	80;

    public static final byte MODELID_VOICELIVE_PLAY = 105;
    /**
     * 82, 83 and 84 repeat model IDs above; 84 is 0x54.
     */
    public static final byte MODELID_HANS_VTCREATE     =	82;
    public static final byte MODELID_HANS_VTCORRECT		=	83;
    public static final byte MODELID_HANS_VTHARMCONTROL	=	84;
    public static final byte MODELID_VOICELIVE_TOUCH_2 = 108;


    public static final byte MODELID_DB8    = 77;
    /**
     * 75 repeats a value above, and 76, 77 and 78 equal 0x4C, 0x4D and 0x4E used earlier.
     */
    public static final byte MODELID_YUKON  = 75;
    public static final byte MODELID_MONE_XL = 76;
    public static final byte MODELID_TCH_POP = 105;
    public static final byte MODELID_M300    = 78;
    /**
     * 127 is the largest value a byte holds without a cast.
     */
    public static final byte MODELID_TCH_GENERIC    	=	127;


    /**
     * These repeat 0x01 and 0x02 from the other SXID2 groups.
     */
    public static final byte SXID2_MULTILOOPPOINTS					=0x01;
    public static final byte SXID2_LOOPPOINTSREQ					=0x02;


    public static final byte SXDUMPHEADER_LOOPFWD				=0x00;
    public static final byte SXDUMPHEADER_LOOPBWD				=0x01;
    public static final byte SXDUMPHEADER_LOOPOFF				=0x7F;


    /**
     * Value 1 sits beside the result codes 2 to 8 defined above.
     */
    public static final byte PRESET_RECEIVED					=1;

    /*
     * Data Byte Definitions
     */
    public static final byte BLANK_DATA_BYTE =  0x00;

}
