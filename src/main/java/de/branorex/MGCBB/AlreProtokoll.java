/*
 * Holds the wire format the app's network code shares: URL pieces for the portal and for local
 * status pages, marker strings that enclose values in returned XML, command function codes, value
 * limits, and static helpers that check and slice hex-encoded telegrams. A telegram is a string of
 * hex pairs. Its first pair holds the byte count minus one, a header runs up to character 16, and
 * the payload follows. The check methods test that length rule before the accessor methods cut
 * fields at fixed character offsets. Helpers that read preferences or package data go through
 * Startbildschirm.appContext, so it must be set before they run. Public static fields such as
 * demo, status and mLastClickTime are mutable state shared by every caller.
 */
package de.branorex.MGCBB;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class AlreProtokoll {
	
	/**
	 * Global mode flags that other classes read and write; demomodus() reports demo, and nothing
	 * else in this class changes any of them.
	 */
	public static boolean demo													= false;
	public static boolean refresh												= true;
	public static boolean nvragain												= true;
	public static boolean extern												= false;
	public static boolean PartyStop												= false;
	
	public static int pDauerStunde;
	public static int pDauerMinute;
	
	public static boolean useAlrePortal										= false;
	
	/**
	 * Holiday start and end day, month and year kept as shared static state; no method in this
	 * class assigns them.
	 */
	public static int uStartTag; 
	public static int uStartMonat; 
	public static int uStartJahr; 
	
	public static int uEndTag; 
	public static int uEndMonat; 
	public static int uEndJahr; 	
		
	public static final int timeToFindGates									= 30000;
	

	/**
	 * The portal host and path constants below carry no scheme, so a complete address needs
	 * ProtocollString or HTTP_PROTOCOL_STRING in front of them.
	 */
	public final static String ProtocollString    		= "https://";
	public final static String PortalServerAdress		= "heating-portal.example";
	
	/**
	 * Built by concatenation at class load; PortalServerGetKnoten, for example, becomes the host
	 * followed by "/ccs-app/controller".
	 */
	public final static String PortalServerAdressString= PortalServerAdress + "/ccs-app";
	public final static String PortalServerGetKeyString= PortalServerAdress + "/ccs-auth/login";
	public final static String PortalServerGetKnoten	= PortalServerAdressString + "/controller";
	/**
	 * These path segments go between the portal base path and a device ID, as getIPForHardwareID
	 * does with the status segment.
	 */
	public final static String PortalServerStatusString= "/status/";
	public final static String PortalServerCMDString   = "/cmd96/";
	
	public final static String HTTP_PROTOCOL_STRING	= "http://";

	
	public final static String PortalFNStatus	  			= "0";
	public final static String PortalFNUhr					= "33";
	public final static String PortalFNNamen				= "34";
	public final static String PortalFNParty				= "35";
	public final static String PortalFNUrlaub 				= "36";
	public final static String PortalFNKanaldaten 			= "37";
	
	/**
	 * Local status page names are "/status_" plus a function number plus ".xml", so NamenHolenURL
	 * is "/status_34.xml"; StatusdatenHolenURL is the one page without a number, "/status.xml".
	 */
	public final static String StatusabfrageString		  	= "/status_";
	final public static String StatusExtensionString		= ".xml"; 
	
	public static final String NamenHolenURL           		= StatusabfrageString + PortalFNNamen + StatusExtensionString;
	public static final String ZeitHolenURL           		= StatusabfrageString + PortalFNUhr + StatusExtensionString;
	public static final String PartyUrlaubHolenURL    		= StatusabfrageString + PortalFNParty + StatusExtensionString;
	public final static String KanaldatenHolenURL     		= StatusabfrageString + PortalFNKanaldaten + StatusExtensionString;
	public final static String StatusdatenHolenURL    		= "/status" + StatusExtensionString	;	
	public final static String SenderStatusHolenURL   		= StatusabfrageString + "39" + StatusExtensionString;
	public final static String fensterKontaktStatusHolenURL	= StatusabfrageString + "41" + StatusExtensionString;

	/**
	 * A command is sent as the CMD_96 query parameter of this page, and the command text is
	 * appended after the trailing "=".
	 */
	final public static String SteuerSeiteString	 		= "/Smartphone.htm";
	public final static String SteuerkommandoString			= SteuerSeiteString + "?CMD_96=";
	
	/**
	 * Start and end markers enclose values in returned XML text. The portal data-set markers reuse
	 * these same "<cmd96>" tags.
	 */
	public final static String ControllerNameStart		  	= "<cmd96>";
	public final static String ControllerNameEnd	  		= "</cmd96>";
	public final static String ControllerMarker				= "</controller>";
	public final static String ControllerIDStart		  	= "<id>";
	public final static String ControllerIDEnd		  		= "</id>";
	
	public final static String AnlernInfoStartMarker		= "<AnlernStatus>";
	public final static String AnlernInfoEndeMarker			= "</AnlernStatus>";
	public final static String DutyCycleStartMarker			= "<DutycycleTime>";
	public final static String DutyCycleEndeMarker			= "</DutycycleTime>";
	public final static String FensterkontaktEndeMarker		= "</KonSeninfo";
	public final static String FirmwareVersionStartMarker	= "<FWInstallierteVer>";
	public final static String FirmwareVersionEndeMarker	= "</FWInstallierteVer>";
	public final static String GeraeteInfoStartMarker		= "<GeraeteInfo>";
	public final static String GeraeteInfoEndeMarker		= "</GeraeteInfo>";
	public final static String HardwareIDInfoStartMarker	= "<HardwareIDInfo>";
	public final static String HardwareIDInfoEndeMarker		= "</HardwareIDInfo>";
	/**
	 * Several end markers such as "</kanal", "</Raum_Name" and "</SchaltZ" leave out the closing
	 * bracket so they also match numbered tag names, and some start markers are only ">", which
	 * takes whatever follows the end of the opening tag.
	 */
	public final static String KanalDatenMarkerStart		= "DN>";
	public final static String KanalDatenMarkerEnd			= "</kanal";
	public final static String KnownTestStartMarker			= "<FN0B>";
	public final static String KnownTestEndMarker			= "</FN0B>";
	public final static String NamenMarkerStart				= ">";
	public final static String NamenMarkerEnd				= "</Raum_Name";
	/**
	 * Matches the self-closing "/>" form that a name element takes when it carries no text.
	 */
	public final static String NamenBeiWerksreset			= "/>";
	public final static String PartyStartMarker				= "<Party_K0_32>";
	public final static String PartyEndeMarker				= "</Party_K0_32>";
	public final static String SchaltzeitStartMarker		= ">";
	public final static String SchaltzeitEndeMarker			= "</SchaltZ";
	public final static String SollwerteStartMarker			= ">";
	public final static String SollwerteEndeMarker			= "</Einstellung_";
	public final static String UrlaubStartMarker			= "<Urlaub_K0_32>";
	public final static String UrlaubEndeMarker				= "</Urlaub_K0_32>";
	public final static String VentilschutzInfoStartMarker	= "<Ventilschutz>";
	public final static String VentilschutzInfoEndeMarker	= "</Ventilschutz>";
	public final static String ZeitStartMarker				= "<UhrZeitundDatum>";
	public final static String ZeitEndeMarker				= "</UhrZeitundDatum>";
	
	public final static String PortalAccountLockedMark		= "Account locked";
	public final static String PortalAccountInvalidLoginMark = "InvalidCredentials";
	/**
	 * Text in a JSON response right before the quoted session key, so the key starts directly
	 * after this marker.
	 */
	public final static String PortalSessionKeyMark			= "\"ccssid\":\"";
	public final static String portalDataSetStart			= "<cmd96>";
	public final static String portalDataSetEnd		  		= "</cmd96>";
	
	public final static String PortalLastMessageTimeStart 	= "<minutesSinceLastUpdate>";
	public final static String PortalLastMessageTimeEnd 	= "</minutesSinceLastUpdate>";
	
	public final static String pageNotFoundMark				= "404:";
	/**
	 * Same text as PortalAccountInvalidLoginMark, so a response that contains it matches both
	 * marks and the two cannot be told apart by these strings alone.
	 */
	public static final String sessionExpiredMark = "InvalidCredentials";
	
	/**
	 * Protocol and cipher suite names in the spelling the standard Java SSL classes accept, for
	 * example as the argument of SSLContext.getInstance.
	 */
	public static final String DEFAULT_SSL3_CIPHER_SUITE   	= "SSL_RSA_WITH_RC4_128_MD5";
	public static final String SSL_PROTOCOL_TLS    			= "TLS";
	public static final String SSL_PROTOCOL_SSLV3  			= "SSLv3";
	public static final String SSL_PROTOCOL_TLS1 		   	= "TLSv1";
	public static final String SSL_PROTOCOL_TLS11 		  	= "TLSv1.1";
	public static final String SSL_PROTOCOL_TLS12 		  	= "TLSv1.2";
	public static final String SSL_PRIVATEKEY_RSA 			= "RSA";

	
	
	
	public final static String BroadCastString		 		= "Discover";
	public final static String BroadCastFinalAnswerString	= "bathomegate";
	/**
	 * Two-hex-character field placed after the sender address in outgoing telegrams, as
	 * schreibFreigabeAnfrageString shows.
	 */
	public final static String Geraetenummer		 		= "04";
	public final static int ID_PARTY						= 0x6f;
	
	/**
	 * AuthPropName is the standard HTTP Authorization header name; AuthPreFix ends in a space so
	 * that a token can follow it directly.
	 */
	final public static String AuthPreFix					= "CCS-TOKEN ";
	final public static String AuthPropName					= "Authorization";
	
	/**
	 * Function codes as two hex characters, the field at characters 14 to 16 of a telegram. They
	 * mix lower and upper case ("2b" next to "2F"), so a case-sensitive comparison with them
	 * depends on how the other side writes hex.
	 */
	public final static String BetriebsartFNString	 		= "31";
	public final static String PartyFNString		 		= "33";
	public final static String UrlaubFNString		 		= "34";
	public final static String SollwertKH_FNString 			= "2b";
	public final static String SollwertEH_FNString 			= "2c";
	public final static String SollwertKK_FNString 			= "2d";
	public final static String SollwertEK_FNString 			= "2e";
	public final static String tempSollwert_FNString 		= "30";
	public final static String VentilschutzFNString			= "2F";
	public final static String HKFreigabeFNString		 	= "32";
	public final static String GeraeteInfoFNString		 	= "35";
	
	public final static String empfaengerAnlernenFNString 	= "20";
	public final static String empfaengerAblernenFNString 	= "22";
	
	public final static String senderAnlernenFNString 		= "3a";
	public final static String senderAblernenFNString		= "3b";
	
	public final static String bestimmtenSenderloeschenFNString 	= "1b";
	
	public final static String geraetFreigebenFNString 		= "0c";
	
	public final static String namenSetzen_FNString 		= "29";
	
	public final static String COMMAND_WINDOW_CONTACT_FN 	= "60";
	

	
	/**
	 * Limits for channels, window contacts per channel and the contact timeout in minutes; the
	 * per-channel contact count also sizes fensterkontaktdatenStringLaenge.
	 */
	public final static int MAX_KANAELE						= 33;
	public final static int MAX_FENSTERKONTAKT_PRO_KANAL 	= 10;
	public final static int FENSTERKONTAKT_ALIVE_TIMEOUT_IN_MINUTE 	= 240;
				
	public final static int DEVICE_TYPE_WINDOW_CONTACT	= 0x30;
	
	
	/**
	 * Header length in hex characters: length byte (0-2), four-byte address (2-10), then one byte
	 * each for device number, channel and function code, ending at 16 like datenInStringStart.
	 */
	private static final int preDataStringlength = 16;
	
	public final static int maxSenderProKanal = 10;
	
	/**
	 * Lower and upper limits for the four set-point kinds whose codes are the KH, EH, KK and EK
	 * function strings; heizenKHValueWennNurKuehlen lies inside the KH range.
	 */
	public final static int minKHValue		= 600;
	public final static int maxKHValue		= 3000;
	public final static int heizenKHValueWennNurKuehlen 	= 1700;
	
	public final static int minEHValue		= 500;
	public final static int maxEHValue		= 2900;
	
	public final static int minKKValue		= 1800;
	public final static int maxKKValue		= 3900;
	
	public final static int minEKValue		= 1900;
	public final static int maxEKValue		= 4000;
	
	/**
	 * Time of the last accepted click in SystemClock.elapsedRealtime milliseconds; the start value
	 * 0 lets the first click through.
	 */
	public static long mLastClickTime = 0;
	
	public static String ipList;
	public static String externeIpList;
	
	/**
	 * status points to the array from the latest updateStatus call. Each call allocates a new
	 * array, so arrays returned earlier keep their own values.
	 */
	public static String[] ip		= null;
	public static String[] status 	= null;

	/**
	 * Returns "v" plus the package versionName, or an empty string if the package lookup fails; it
	 * reads through Startbildschirm.appContext, which must already be set.
	 */
	public static String getAppVersion() {
		try {
		    PackageInfo pInfo = Startbildschirm.appContext.getPackageManager().getPackageInfo(Startbildschirm.appContext.getPackageName(), 0);
		    return "v"+ pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		        }
		return "";
	}	
	
	/**
	 * Returns BuildConfig.BUILD_TIME as text. Any exception, including a null field, leaves the
	 * "???" text in place.
	 */
	public static String getAppDate() {
		String datum = "???";
		
		try {
			datum = BuildConfig.BUILD_TIME.toString();
		} catch (Exception e) {}

		return datum;
		
	}
	
	/**
	 * Returns true for a click less than 1500 ms after the last accepted one. A rejected click
	 * does not move mLastClickTime, so fast repeated taps do not stretch the block. Example: a
	 * click accepted at 10000, a tap at 11000 returns true, and a tap at 11600 returns false and
	 * becomes the new reference time.
	 */
	public static boolean noDoubleClick() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1500){
			return true;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		return false;
	}

	/**
	 * Builds the portal status path for one device: the base path, "/status/", then the ID,
	 * without a scheme.
	 */
	public static String getIPForHardwareID(String DeviceID) {
		return (PortalServerAdressString + PortalServerStatusString + DeviceID);
	}
	

	// Hex-kodierten Namen (nach den Vordaten) in einen UTF-8-String wandeln
	public static String nameString2Name(String NameString){
		String Name ="";
		// A string no longer than the 16-character header carries no name and yields an empty
		// result.
		if (NameString.length() > preDataStringlength){
			NameString = NameString.substring(preDataStringlength);
		}
		else 
		{
			return Name;
		}
		
		// An odd number of hex characters cannot form whole bytes, so the name is discarded.
		if ((NameString.length()%2)==1){
			Log.d("AlreProtokoll", "halbe Bytes gefunden");
			return ""; 
		} ;

		byte[] Names = new byte[NameString.length()/2];
		
		String nameAnfang = NameString.substring(0,2);
		String nameEnde   = NameString.substring(		NameString.length()-2,NameString.length());
		// A payload that both starts and ends with "FF" counts as unset and yields an empty name.
		if ((nameAnfang.equals("FF")) && nameAnfang.equals(nameEnde)) return "";
		 
		int nameVon = 0;
		int nameNach = nameVon + 2;
		int i = 0;
		// Each hex pair becomes one byte. FF pairs and pairs that fail to parse become 0, so the
		// decoded text keeps NUL characters in their place instead of dropping them. Example: the
		// payload "4B6FFF" gives the bytes 4B 6F 00, which is "Ko" followed by a NUL.
		while ((nameNach <= NameString.length()) && (nameVon<=128)){
			try {
				Names[i] = (byte)Short.parseShort(NameString.substring(nameVon, nameNach),16);
				if (Names[i] == -1) Names[i] = 0;
			} catch (NumberFormatException e) {
				Names[i] = 0;
			}  		
	        catch(Exception e) {
	        	Names[i] = 0;
	        }
			nameVon = nameNach; 	i++;
			nameNach = nameVon + 2;
		}
		// Java platforms must support UTF-8, so the "EncodingError" text remains only if the
		// decoding throws.
		String NameString_entschluesselt = "EncodingError";
		try {
			NameString_entschluesselt = new String(Names, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		
		}		
		return NameString_entschluesselt;
	}

	
	
	/**
	 * Returns a string of 32 NUL characters, made by decoding a 32-byte zero array as UTF-8.
	 */
	static public String sasVerhindern() {
		String Schutz;
		
		byte[] Sperre = new byte[32];
		for (int i=0; i < 32;i++) Sperre[i] = (byte) 0x00;
		
		try {
			Schutz = new String(Sperre, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Schutz = "";
		
		}		
		return Schutz ;
	}
	
	/**
	 * Splits a status string into 20 fields after the 16-character header: ten pairs of a
	 * 2-character field followed by a 4-character field, covering characters 16 to 76. A shorter
	 * input makes substring throw, and fricken is unboxed, so null throws as well.
	 */
	public static String[] updateStatus(String hex, Boolean fricken){
		status = new String[20];
		
		// With fricken set, the input is ignored and replaced by a fixed 16-character header plus
		// eleven random groups. Each group is one byte from 0 to 254 followed by "FFFF" or "0000",
		// with "0000" three times as likely. The total of 82 characters is enough for all the cuts
		// below.
		if (fricken){
			Random rand = new Random();
			int nr = 0;
			String hs = "2500000501060039";
			for (int i=0; i<=10; i++) {
				
				nr = rand.nextInt(255);
				hs += String.format("%02x", nr);
				if (rand.nextInt(4)==3) {
					hs += "FFFF";					
				} else {
					hs += "0000";					
				}	
			}
			hex = hs;
		}
		
		status[0]  = hex.substring(16, 18);
		status[1]  = hex.substring(18, 22);
		status[2]  = hex.substring(22, 24);
		status[3]  = hex.substring(24, 28);
		status[4]  = hex.substring(28, 30);
		status[5]  = hex.substring(30, 34);
		status[6]  = hex.substring(34, 36);
		status[7]  = hex.substring(36, 40);
		status[8]  = hex.substring(40, 42);
		status[9]  = hex.substring(42, 46);
		status[10] = hex.substring(46, 48);
		status[11] = hex.substring(48, 52);
		status[12] = hex.substring(52, 54);
		status[13] = hex.substring(54, 58);
		status[14] = hex.substring(58, 60);
		status[15] = hex.substring(60, 64);
		status[16] = hex.substring(64, 66);
		status[17] = hex.substring(66, 70);
		status[18] = hex.substring(70, 72);
		status[19] = hex.substring(72, 76);
		return status;
	}
	
	/**
	 * Returns the persistent 8-hex-character address from the "AppSettings" preferences. The
	 * default "00000000" means none is stored yet, so a new one is generated and saved.
	 */
	public static String getMyAdress() {
		String Adress = Startbildschirm.appContext.getSharedPreferences("AppSettings", 0).getString("myAdress", "00000000");
		if (Adress.equals("00000000")) {
			Adress = generateAndSaveMyAdress();	
		} else 
		{	
			Log.d("AlreProtokoll", "Adress loaded: " + Adress);		
		}
		return Adress;
	}
	
	/**
	 * Four random bytes written as lowercase hex; the bytes 0x0a, 0xff, 0x10, 0x03 give
	 * "0aff1003". commit() writes synchronously before the value is returned.
	 */
	private static String generateAndSaveMyAdress() {
		Random random = new Random();
		
		String deviceID = "";
		
		deviceID += String.format("%02x",random.nextInt(256));
		deviceID += String.format("%02x",random.nextInt(256));
		deviceID += String.format("%02x",random.nextInt(256));
		deviceID += String.format("%02x",random.nextInt(256));
			
		Startbildschirm.appContext.getSharedPreferences("AppSettings", 0).edit().putString("myAdress", deviceID).commit();	
		
		Log.d("AlreProtokoll", "Adress generated: " + deviceID);
		
		return deviceID;
	}
		

	public static boolean demomodus() {
		return (demo);
	}

	
	/**
	 * Reads the day-mask byte at characters 16 to 18, the first payload byte, and maps it through
	 * tagMusterZuTag; nurZeitprogramm returns everything after that byte.
	 */
	public static int tagAusTagesprogrammDaten(String Daten) {
		String tageString = Daten.substring(16, 18);
		int TageInt = Integer.parseInt(tageString,16);
		return tagMusterZuTag(TageInt);
	}


	public static String nurZeitprogramm(String Daten) {
		return Daten.substring(18);
	}	
	
	/**
	 * nurAnlernInfo and nurKanalInfo both drop the 16-character header and return the payload.
	 */
	public static String nurAnlernInfo(String Daten) {
		return	Daten.substring(datenInStringStart);
	}	
	
	public static String nurKanalInfo(String Daten) {
		return	Daten.substring(datenInStringStart); 
	}		

	private static final int anlerncodeInAnlernInfoStart	= 24; 	
	private static final int anlerncodeInAnlernInfoEnde		= 26; 	
	
	/**
	 * Minimum length in hex characters; the variant with a hint code adds 4 characters.
	 */
	public static final int anlernInfoStringLaenge			= 40;	
	public static final int anlernInfoStringLaengeMitHinweisCode = anlernInfoStringLaenge + 4; 

	
	/**
	 * Rejects null or too-short input, then requires the first byte to equal the byte count minus
	 * one. Example: a 40-character string is 20 bytes, so it must begin with "13" (19). If the
	 * first two characters are not hex, parseInt throws instead of returning false. The other
	 * check methods repeat this rule, each with its own minimum length.
	 */
	static public boolean checkAnlernInfo(String Daten) {
		if (Daten == null) 
			return false;		
		else if (Daten.length() < anlernInfoStringLaenge) {
			Log.d("AlreProtokoll", "checkAnlernInfo Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkAnlernInfo Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Reads the hint byte at characters 24 to 26; anlernhinweis_success and anlernhinweis_neutral
	 * below name two of its values.
	 */
	public static int getAnlernhinweisCode(String daten) {
		return Integer.parseInt(daten.substring(anlerncodeInAnlernInfoStart, anlerncodeInAnlernInfoEnde),16); 
	}
	
	public final static int anlernhinweis_success 		= 5;
	public final static int anlernhinweis_neutral 		= 0;
	
	
	public static final int tagesprogrammStringLaenge		= 42;  
	
	/**
	 * Same length-byte rule with a minimum of 42 characters; exactly 42 characters must begin with
	 * "14" (20).
	 */
	static public boolean checkTagesprogrammDaten(String Daten) {
		if (Daten == null) 
			return false;		
		else if (Daten.length() < tagesprogrammStringLaenge) {
			Log.d("AlreProtokoll", "checkTagesprogrammDaten Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkTagesprogrammDaten Error: " + Daten);
				return false;
			} else {
				return true;
			}
		}
	}
	
	public static final int hardwareIDInfoStringLaenge		= 106;

	/**
	 * Requires at least 106 characters; with exactly 106, the first byte must be 0x34 (52).
	 */
	static public boolean checkHardwareIDInfo(String Daten) {
		if (Daten == null)
			return false;
		else if (Daten.length() < hardwareIDInfoStringLaenge) {
			Log.d("AlreProtokoll", "checkHardwareIDInfo Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkHardwareIDInfo Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}		
	}
	
	public static String hardwareIDAusHardwareIDInfo(String Daten) {
		return Daten.substring(0, 32);
	}
	
	/**
	 * Joins characters 38-40, 36-38 and 32-36 with dots, adds "-", then joins characters 8-10,
	 * 10-12 and 12-14 with colons. Strings of 40 characters or fewer give "n/a".
	 */
	public static String herstelldatumAusHardwareIDInfo(String Daten) {
		if (Daten.length() <= 40) return "n/a";
		String Datum;
		
		Datum =  Daten.substring(38, 40) + ".";
		Datum += Daten.substring(36, 38) + ".";
		Datum += Daten.substring(32, 36) + "-";
		
		Datum += Daten.substring( 8, 10) + ":";
		Datum += Daten.substring(10, 12) + ":";
		Datum += Daten.substring(12, 14);

		return Datum;
	}
	
	/**
	 * Returns "n/a" when the length is 40 or less, otherwise the ten characters from 14 to 24.
	 */
	public static String artikelnummerAusHardwareIDInfo(String Daten) {
		if (Daten.length() <= 40) return "n/a";
		return Daten.substring( 14, 24);
	}
	
	public static String funkmodul_artikelnummerAusHardwareIDInfo(String Daten) {
		if (Daten.length() <= 72) return "n/a";
		return Daten.substring( 74, 82);		
	}
	
	public static String funkmodul_SoftwareAusHardwareIDInfo(String Daten) {
		if (Daten.length() <= 80) return "n/a";
		return Daten.substring( 82, 90);
	}

	/**
	 * Firmware text is characters 60 to 70; a string shorter than 70 gives "n/a".
	 */
	public static String firmwareAusHardwareIDInfo(String Daten) {
		if (Daten.length() < 70) return "n/a";
		return Daten.substring(60, 70);
	}
	
	
	/**
	 * The valve-protection, duty-cycle, party and holiday checks below use the same length-byte
	 * rule with minimums of 24, 22, 28 and 40 characters.
	 */
	public static final int ventilSchutzInfoStringLaenge	= 24;
	static public boolean checkVentilschutzDaten(String Daten) {
		if (Daten == null)
			return false;
		else if (Daten.length() < ventilSchutzInfoStringLaenge) {
			Log.d("AlreProtokoll", "checkVentilschutz Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkVentilschutz Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}		
		
	}
	
	public static final int dutyCycleDatenStringLaenge		= 22;
	static public boolean checkDutyCycleDaten(String Daten) {
		if (Daten == null) 
			return false;
		else if (Daten.length() < dutyCycleDatenStringLaenge) {
			Log.d("AlreProtokoll", "checkDutyCycle Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkDutyCycle Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}
	}	
	
	public static final int partyDatenStringLaenge		= 28;
	static public boolean checkPartyDaten(String Daten) {
		if (Daten == null)
			return false;
		else if (Daten.length() < partyDatenStringLaenge) {
			Log.d("AlreProtokoll", "checkPartyDaten Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkPartyDaten Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}		

	}
	
	public static final int urlaubsDatenStringLaenge		= 40;
	static public boolean checkUrlaubsDaten(String Daten) {
		if (Daten == null) 
			return false;
		else if (Daten.length() < urlaubsDatenStringLaenge) {
			Log.d("AlreProtokoll", "checkUrlaubsDaten Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkUrlaubsDaten Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}		
		
	}
		

	
	public static int kanalnummerVonAnlernInfo(String Daten) {
		return Integer.parseInt(Daten.substring(0, 2),16);
	}
	
	/**
	 * Each of these flags reads one byte and tests it for any non-zero value;
	 * schreibfreigabeAusAnlernInfo alone requires its byte at 20-22 to equal exactly 2.
	 */
	public static boolean isAnlernenAktiv(String Daten) {
		return (Integer.parseInt(Daten.substring(10, 12),16) != 0);	
	}
	
	public static boolean isAblernenAktiv(String Daten) {
		return (Integer.parseInt(Daten.substring(12, 14),16) != 0);
	}
 
	public static boolean sendetAnlernTelegramme(String Daten) {
		return (Integer.parseInt(Daten.substring(6, 8),16) != 0);
	}
	
	public static boolean sendetAblernTelegramme(String Daten) {
		return (Integer.parseInt(Daten.substring(8, 10),16) != 0);
	}

	public static boolean schreibfreigabeAusAnlernInfo(String Daten) {
		return (Integer.parseInt(Daten.substring(20, 22),16) == 2);
	}

	/**
	 * Encodes the text as UTF-8 and writes each byte as two lowercase hex characters. Negative
	 * bytes print as their unsigned value, so "A" becomes "41" and "Ä" becomes "c384".
	 */
	public static String changeToByte(String s) {
		String Nachricht ="";
		
		byte[] b = new byte[s.length()];
		try {
			b = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		
		for(int i = 0; i < b.length; i++)
			Nachricht += String.format("%02x",b[i]);
							
		return Nachricht;
	}	
			

	/**
	 * The channel-data accessors cut fixed ranges from the full telegram, header included: address
	 * 2-10, channel 12-14, actual value 16-20, set point 20-24, sender info 24-26, sender count
	 * 26-28, mode 28-30, x32 info 30-34, window contacts 34-38.
	 */
	public static String adressStringAusKanaldaten(String Daten) {
		return Daten.substring(adresseInKanalDatenStart, adresseInKanalDatenEnde);
	}
	
	public static String kanalnummerStringAusKanaldaten(String Daten) {
		return Daten.substring(kanalnummerInStringStart, kanalnummerInStringEnde);
	}
	
	// Istwert als vorzeichenbehafteter 16-Bit-Wert
	public static int istwertAusKanaldaten(String Daten) {
		int ist = Integer.parseInt(Daten.substring(istwertInKanalDatenStart, istwertInKanalDatenEnde),16);
		// Converts by two's complement: "FFF6" is 65526, XOR 0xFFFF gives 9, adding 1 gives 10,
		// and the result is -10.
		if (ist > 0x08000) ist = -((ist ^ 0x0FFFF) + 1);
		return ist;		
	}

	/**
	 * The set point is read unsigned, unlike the actual value above.
	 */
	public static int sollwertAusKanaldaten(String Daten) {
		return Integer.parseInt(Daten.substring(sollwertInKanalDatenStart, sollwertInKanalDatenEnde),16);
	}
		
	public static String senderInfoAusKanaldaten(String Daten) {
		return Daten.substring(senderInfoInKanalDatenStart, senderInfoInKanalDatenEnde);
	}	
	

	/**
	 * The sender count is a single byte, 0 to 255.
	 */
	public static int senderBelegungAusKanaldaten(String Daten) {
		return Integer.parseInt(Daten.substring(senderAnzahlInKanalDatenStart, senderAnzahlInKanalDatenEnde),16);		
	}
	
	// Belegung steht im Little-Endian-Format in den unteren 10 Bit
	public static int fensterKontaktBelegungAusKanaldaten(String Daten) {
		// A string shorter than 38 characters has no contact field, so it reports no assigned
		// contacts.
		if (Daten.length()<fensterKontakteInKanalDatenEnde) return 0;

		// Swaps the two bytes before parsing: the characters "0302" become 0x0203, and the mask
		// leaves 0x203 (515), so bits 0, 1 and 9 are set.
		return Integer.parseInt(Daten.substring(fensterKontakteInKanalDatenStart+2, fensterKontakteInKanalDatenEnde) +
				Daten.substring(fensterKontakteInKanalDatenStart, fensterKontakteInKanalDatenStart+2),16) & 0x3ff;		
	}
		
	/**
	 * Unlike the assignment mask, these flags parse the four characters without swapping, so 0x40
	 * and 0x80 test bits of the byte at characters 36 to 38; short strings give false.
	 */
	public static boolean fensterKontaktECOoderAusAusKanaldaten(String Daten) {
		if (Daten.length()<fensterKontakteInKanalDatenEnde) return false;		
		return ((Integer.parseInt(Daten.substring(fensterKontakteInKanalDatenStart, fensterKontakteInKanalDatenEnde),16) & 0x40) != 0);
	}

	public static boolean fensterGeoeffnetAusKanaldaten(String Daten) {
		if (Daten.length()<fensterKontakteInKanalDatenEnde) return false;		
		return ((Integer.parseInt(Daten.substring(fensterKontakteInKanalDatenStart, fensterKontakteInKanalDatenEnde),16) & 0x80) != 0);
	}

	public static String modusStringAusKanaldaten(String Daten) {
		return Daten.substring(modusStringInKanalDatenStart, modusStringInKanalDatenEnde);
	}	
		
	public static String x32_InfoAusKanaldaten(String Daten) {
		return Daten.substring(x32_InfoInKanalDatenStart, x32_InfoInKanalDatenEnde);
	}
	
	
	/**
	 * Minimum lengths for device info (28) and channel data (42), checked with the same
	 * length-byte rule.
	 */
	public static final int kanaldatenStringLaenge			= 42;
	public static final int geraeteInfoStringLaenge		= 28;
	
	static public boolean checkGeraeteInfo(String Daten) {																	
		if (Daten == null)
			return false;
		else if (Daten.length() < geraeteInfoStringLaenge) {
			Log.d("AlreProtokoll", "checkGeraeteInfo Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkGeraeteInfo Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}				
	}

	static public boolean checkKanaldaten(String Daten) {														
		if (Daten == null)
			return false;
		else if (Daten.length() < kanaldatenStringLaenge) {
			Log.d("AlreProtokoll", "checkKanaldaten Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkKanaldaten Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}	
	}
	
	public static final int kanalstatusdatenStringLaenge			= 34;	
	/**
	 * Also rejects an empty string up front. The minimum is 34 characters, so exactly 34 must
	 * begin with 0x10 (16). Its log messages use the checkKanaldaten tag.
	 */
	static public boolean checkKanalStatusdaten(String Daten) {													
		if ((Daten == null) || (Daten.length()==0)) 
			return false;
		else if (Daten.length() < kanalstatusdatenStringLaenge) {
			Log.d("AlreProtokoll", "checkKanaldaten Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkKanaldaten Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}	
	}
		
	/**
	 * Character offsets in channel data and channel info. End values are exclusive, as substring
	 * expects.
	 */
	private static final int x32_InfoInKanalDatenStart  = 30;
	private static final int x32_InfoInKanalDatenEnde   = 34;
	
	private static final int x32_InfoInKanalInfoStart   = 22;
	private static final int x32_InfoInKanalInfoEnde    = 26;
	
	private static final int sollwertInKanalDatenStart  = 20;
	private static final int sollwertInKanalDatenEnde   = 24;
	
	private static final int istwertInKanalDatenStart   = 16;
	private static final int istwertInKanalDatenEnde    = 20;
		
	private static final int senderAnzahlInKanalDatenStart  = 26;
	private static final int senderAnzahlInKanalDatenEnde   = 28;
	
	private static final int senderInfoInKanalDatenStart   = 24;
	private static final int senderInfoInKanalDatenEnde    = 26;
	
	/**
	 * Sender and window-contact blocks are the 16-character header plus ten 10-character entries,
	 * 116 characters in all.
	 */
	public static final int senderdatenStringLaenge 	= 10 * maxSenderProKanal + preDataStringlength;
	public static final int senderDatenLaenge       	= 10;
	
	public static final int fensterkontaktdatenStringLaenge 	= 10 * MAX_FENSTERKONTAKT_PRO_KANAL + preDataStringlength;
	public static final int fensterkontaktDatenLaenge  	= 10;
	
	private static final int fnInKanalDatenStart   	   = 14;
	private static final int fnInKanalDatenEnde		   = 16;
	
	private static final int kanalnummerInStringStart   = 12;
	private static final int kanalnummerInStringEnde	   = 14;
	
	private static final int modusStringInKanalDatenStart   = 28;
	private static final int modusStringInKanalDatenEnde    = 30;
	
	private static final int fensterKontakteInKanalDatenStart     = 34;
	private static final int fensterKontakteInKanalDatenEnde      = 38;
	
	private static final int adresseInKanalDatenStart   = 2;
	private static final int adresseInKanalDatenEnde    = 10;
	
	public static final int CONTACT_SENSOR_DELETE_BYTE_OFFSET = 13;

	
	/**
	 * Sender and contact checks both need at least 116 characters; checkFensterkontaktdaten logs
	 * under the checkSenderdaten tag.
	 */
	static public boolean checkSenderdaten(String Daten) {
		if (Daten == null)
			return false;
		else if (Daten.length() < senderdatenStringLaenge) {
			Log.d("AlreProtokoll", "checkSenderdaten Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkSenderdaten Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}	
	}
	
	static public boolean checkFensterkontaktdaten(String Daten) {
		if (Daten == null)
			return false;
		else if (Daten.length() < fensterkontaktdatenStringLaenge) {
			Log.d("AlreProtokoll", "checkSenderdaten Error: " + Daten);
			return false;		
		} else 
		{
			int L = Integer.parseInt(Daten.substring(0, 2),16);
			if (L != (Daten.length()/2)-1) {
				Log.d("AlreProtokoll", "checkSenderdaten Error: "  + Daten);
				return false;
			} else {
				return true;
			}
		}	
	}
	
	
	/**
	 * Builds a write-permission request: the length byte "0b", own address, Geraetenummer, channel
	 * "00", function "0c", then own address again. That is 24 hex characters, or 12 bytes, so 0x0b
	 * (11) meets the byte-count-minus-one rule the check methods apply. The first call may create
	 * and store the address through getMyAdress.
	 */
	static public String schreibFreigabeAnfrageString() {
		String Nachricht = "";

		final String kanalNummer  = "00";
		
		String myAdress = getMyAdress();
		Nachricht += "0b" + myAdress;
		Nachricht += Geraetenummer;
		Nachricht += kanalNummer;
		Nachricht += geraetFreigebenFNString;
		Nachricht += myAdress;
		return Nachricht;
	}

	
	// Tagesmuster (Bitmaske) in Tagesindex wandeln
	static public int tagMusterZuTag(int TageInt) {
		int tag = 0;		
		// A single bit from 0x01 to 0x40 maps to 7 to 13, and 0x80 plus one of those bits maps to
		// 0 to 6 (132 = 0x84 gives 2). 0 gives -1, and every other pattern, including several day
		// bits at once, gives 14.
		switch (TageInt) {
		case 0: tag = -1;break;
		case 1: tag = 7;break;
		case 2: tag = 8;break;
		case 4: tag = 9;break;
		case 8: tag = 10;break;
		case 16:tag = 11;break;
		case 32:tag = 12;break;
		case 64:tag = 13;break;
		case 129:tag = 0;break;
		case 130:tag = 1;break;
		case 132:tag = 2;break;
		case 136:tag = 3;break;
		case 144:tag = 4;break;
		case 160:tag = 5;break;
		case 192:tag = 6;break;
		default:
			tag = 14;		
		}
		return tag;
	}
	

	
	/**
	 * Returns the payload after the 16-character header; the device flag readers below count their
	 * offsets from the start of that payload.
	 */
	public static String nurGeraeteDaten(String Daten) {
		return Daten.substring(datenInStringStart);
	}
	
	/**
	 * The first payload byte holds flag bits 0x01 to 0x80 read by separate methods; the second
	 * byte's bits are read by the methods that parse characters 2 to 4.
	 */
	public static boolean taupunktAusGeraeteDaten(String Daten) {								
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x01) != 0);
	}
	
	public static boolean hardwareHeizenAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x02) != 0);
	}
	
	public static boolean hardwareKuehlenAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x04) != 0);
	}
	
	public static boolean manuellHeizenAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x08) != 0);
	}
	
	public static boolean manuellKuehlenAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x10) != 0);
	}

	public static boolean kannHeizenAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x20) != 0);
	}
	
	public static boolean kannKuehlenAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x40) != 0);
	}
	
	public static boolean hardwareECOAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x01) != 0);
	}

	public static boolean vierRohrAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x80) != 0);	
	}

	public static boolean hardwareAUSAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x02) != 0);
	}
	
	public static boolean manuellECOAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x04) != 0);
	}
	
	public static boolean manuellAUSAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x08) != 0);
	}
	
	public static boolean ignoreHWAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x10) != 0);
	}

	public static boolean bedienteilDefektAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x20) != 0);
	}
	
	public static boolean kanal0BattOVerbAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x40) != 0);
	}
	
	public static boolean alarmAusGeraeteDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16) & 0x80) != 0);
	}
	
	// 32-Bit-Kanalmuster, Little-Endian
	public static int benutzteKanaeleAusGeraeteDaten(String Daten) {
		// Assembles the four bytes at characters 4-12 with the byte at 4-6 lowest: "01000080"
		// gives 0x80000001. Bit 31 becomes the sign in the int cast, so that result is negative
		// and must be treated as a bit mask, not as a count.
		long kanalPattern = Long.parseLong(Daten.substring(10, 12),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(8, 10),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(6, 8),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(4, 6),16);

		return (int)kanalPattern;
	}	
	
	
	
	public static int kanalnummerAusString(String Daten) {
		return Integer.parseInt(Daten.substring(kanalnummerInStringStart, kanalnummerInStringEnde),16);
	}


	public static String nurDaten(String Daten) {
		return Daten.substring(datenInStringStart);	
	}

	/**
	 * Counts as blocking only when the first byte is exactly 1; any other value, 2 included,
	 * counts as not blocked.
	 */
	public static boolean dutyCycleBlockAusDutyCycleDaten(String Daten) {
		int actBlockingByte = Integer.parseInt(Daten.substring(0, 2),16);
		return (actBlockingByte == 1);	
	}


	/**
	 * The duty-cycle value is the unsigned 16-bit number at characters 2 to 6, read with the high
	 * byte first.
	 */
	public static int dutyCycleAusDutyCycleDaten(String Daten) {
		return Integer.parseInt(Daten.substring(2, 6),16);	
	}


	/**
	 * Returns entry Nummer as 10 characters, so Nummer 2 gives characters 20 to 30. Offsets start
	 * at 0, so pass the payload from nurDaten rather than the raw telegram; an entry past the end
	 * makes substring throw.
	 */
	public static String senderDaten(String Daten, int Nummer) {		
		return Daten.substring(Nummer*senderDatenLaenge, (Nummer+1)*senderDatenLaenge);
	}
	
	public static String fensterkontaktDaten(String Daten, int Nummer) {		
		return Daten.substring(Nummer*fensterkontaktDatenLaenge, (Nummer+1)*fensterkontaktDatenLaenge);
	}
	
	
	/**
	 * The four set points sit at characters 0-4, 4-8, 8-12 and 12-16, each a signed 16-bit value:
	 * "FF9C" is 65436, minus 65536 gives -100.
	 */
	public static int komfortHeizenAusKanalInfo(String Daten) {
		int sollwert = Integer.parseInt(Daten.substring(0, 4),16);
		if (sollwert > 32767) sollwert = sollwert - 65536;
		return sollwert;	
	}
	
	public static int ecoHeizenAusKanalInfo(String Daten) {
		int sollwert = Integer.parseInt(Daten.substring(4, 8),16);
		if (sollwert > 32767) sollwert = sollwert - 65536;
		return sollwert;	
	}
	
	public static int komfortKuehlenAusKanalInfo(String Daten) {
		int sollwert = Integer.parseInt(Daten.substring(8, 12),16);
		if (sollwert > 32767) sollwert = sollwert - 65536;
		return sollwert;	
	}
	
	public static int ecoKuehlenAusKanalInfo(String Daten) {
		int sollwert = Integer.parseInt(Daten.substring(12, 16),16);
		if (sollwert > 32767) sollwert = sollwert - 65536;
		return sollwert;	
	}
	
	public static String x32_InfoAusKanalInfo(String Daten) {
		return Daten.substring(x32_InfoInKanalInfoStart, x32_InfoInKanalInfoEnde);
	}
	
	
	/**
	 * Bit 0x80 of the first byte is the active flag and its low seven bits are the hour, so 0x8A
	 * means active with hour 10.
	 */
	public static boolean partyAktivAusPartyDaten(String Daten) {								
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x80) != 0);
	}
	
	public static int stundeAusPartyDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(0, 2),16) & 0x7F);
	}
	
	public static int minuteAusPartyDaten(String Daten) {
		return ((Integer.parseInt(Daten.substring(2, 4),16)));
	}
		
	/**
	 * The same 32-bit participant mask as benutzteKanaeleAusGeraeteDaten, lowest byte first, at
	 * characters 4 to 12.
	 */
	public static int teilnehmerAusPartyDaten(String Daten) {
		long kanalPattern = Long.parseLong(Daten.substring(10, 12),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(8, 10),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(6, 8),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(4, 6),16);

		return (int) (kanalPattern & 0xffffffff);		
	}
		
	
	
	/**
	 * The first byte carries the active flag in bit 0x80 and the start day in its low seven bits;
	 * the following single bytes are start month, start year, end day, end month and end year.
	 */
	public static boolean urlaubAktivAusUrlaubsDaten(String Daten) {								
		return ((Integer.parseInt(Daten.substring(0, 2),16) & 0x80) != 0);
	}
	
	
	public static int startTagAusUrlaubsDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(0, 2),16) & 0x7F);				
	}
	
	public static int startMonatAusUrlaubsDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(2, 4),16));
	}

	
	public static int startJahrAusUrlaubsDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(4, 6),16));
	}
	

	public static int endeTagAusUrlaubsDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(6, 8),16));
	}

	public static int endeMonatAusUrlaubsDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(8, 10),16));
	}

	
	public static int endeJahrAusUrlaubsDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(10, 12),16));
	}

		
	/**
	 * The holiday set point at characters 12 to 16 is read unsigned.
	 */
	public static int sollwertAusUrlaubsDaten(String Daten) {
		return (Integer.parseInt(Daten.substring(12, 16),16));
	}
	
	/**
	 * Participant mask at characters 16 to 24, lowest byte first, built the same way as the party
	 * mask.
	 */
	public static int teilnehmerAusUrlaubsDaten(String Daten) {
		long kanalPattern = Long.parseLong(Daten.substring(22, 24),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(20, 22),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(18, 20),16);
		kanalPattern = kanalPattern << 8;
		kanalPattern += Long.parseLong(Daten.substring(16, 18),16);

		return (int) (kanalPattern & 0xffffffff);				
	}

	
	
	/**
	 * Reads the function code at characters 14 to 16 of a full telegram, the same place where
	 * outgoing requests put their function string.
	 */
	public static int funktionsnummerAusDaten(String Daten) {
		return Integer.parseInt(Daten.substring(fnInKanalDatenStart, fnInKanalDatenEnde),16);
	}


	/**
	 * Payload start, 16 hex characters (8 bytes) into a telegram, used by nurAnlernInfo,
	 * nurKanalInfo, nurGeraeteDaten and nurDaten. It is a compile-time constant, so the earlier
	 * methods can refer to it.
	 */
	private static final int datenInStringStart = 16;

	
}
