/*
 * Holds static lookup tables for a family of microcontrollers and two searches over them. One
 * table maps a numeric signature to a Device record of memory sizes, page size and write delays.
 * The other pairs lists of device names with arrays that name each fuse and lock bit by its
 * position. getDeviceBySignature scans the first table by signature and getFuseByName scans the
 * second by name, so a caller can read a signature, find its Device, then pass that Device's name
 * on to get the bit names. All state lives in static final arrays built at class load, and neither
 * method writes to them.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

/**
 * Has no instance state; everything is reached through the class itself and its static members.
 */
public class Atmel {

		static void debug(String s) {}
    /**
     * Device specifications 
     */
    static public class Device {
        /**
         * Compared with == against the caller's value, so the caller must pack the signature bytes
         * into an int the same way the table literals do.
         */
        int sign;          // Device signature
        /**
         * Must equal a string in one of the name rows of fuses exactly, case included, or
         * getFuseByName finds no bit names for this device.
         */
        String name;       // Name
        /**
         * fs, es and ss are stored exactly as given; this class never reads them or checks them
         * against each other.
         */
        int fs;            // memory flash size 
        int es;            // memory eeprom size 
        int ss;            // memory SRAM size 
        /**
         * Every row in the table keeps fs an exact multiple of ps; for example, 1024 and 32 give
         * 32 pages of flash.
         */
        int ps;            // flash page size 
        /**
         * fw and ew are plain numbers with no unit fixed by this class. The table uses values from
         * 4 to 7 for flash and from 5 to 12 for eeprom.
         */
        int fw;            // flash write delay 
        int ew;            // eeprom write delay 
        
        /**
         * Arguments map by position to sign, name, fs, es, ss, ps, fw, ew, so every table row must
         * keep this order; two swapped sizes would compile and go unnoticed.
         */
        public Device(int si, String na, int f, int e, int s, int p, int fwd, int ewd) {
            // No validation is done; a null name or zero sizes are accepted and stored as they
            // are.
            sign=si; name=na; fs=f; es=e; ss=s; ps=p; fw=fwd; ew=ewd;
        }
    }
    
    /**
     * Searched front to back by getDeviceBySignature, so row order only matters if two rows share
     * a signature, in which case the first wins. A new chip needs a row here, and its name must
     * also be added to a name row of fuses if its bit names are wanted.
     */
    static final Device[] devices = { 
        new Device(0x1e9007, "ATtiny13", 	1024, 	64, 	64, 	32, 	6, 	5), 
        new Device(0x1e9108, "ATtiny25",	2048, 	128, 	128, 	32, 	6, 	5), 
        new Device(0x1e9206, "ATtiny45", 	4096, 	256, 	256, 	64, 	6, 	5), 
        new Device(0x1e930b, "ATtiny85", 	8192, 	512, 	512, 	64, 	6, 	5), 
        new Device(0x1e910b, "ATtiny24", 	2048, 	128, 	128, 	32, 	6, 	5), 
        new Device(0x1e9207, "ATtiny44", 	4096, 	256, 	256, 	64, 	6, 	5), 
        new Device(0x1e930c, "ATtiny84", 	8192, 	512, 	512, 	64, 	6, 	5), 
        new Device(0x1e9215, "ATtiny441", 	4096, 	256, 	256, 	16, 	6, 	5), 
        new Device(0x1e9315, "ATtiny841", 	8192, 	512, 	512, 	16, 	6, 	5), 
        new Device(0x1e9109, "ATtiny26", 	2048, 	128, 	128, 	32, 	6, 	10), 
        new Device(0x1e910c, "ATtiny261", 	2048, 	128, 	128, 	32, 	6, 	10), 
        new Device(0x1e9208, "ATtiny461", 	4096, 	256, 	256, 	64, 	6, 	10), 
        new Device(0x1e930d, "ATtiny861", 	8192, 	512, 	512, 	64, 	6, 	10), 
        new Device(0x1e910a, "ATtiny2313", 	2048, 	128, 	128, 	32, 	6, 	5), 
        new Device(0x1e920d, "ATtiny4313", 	4096, 	256, 	256, 	64, 	6, 	5), 
        new Device(0x1e920c, "ATtiny43U", 	4096, 	64, 	256, 	64, 	6, 	5), 
        new Device(0x1e9387, "ATtiny87", 	8192, 	512, 	512, 	128, 6, 	5), 
        new Device(0x1e9487, "ATtiny167", 	16384, 	512, 	512, 	128, 6, 	5), 
        new Device(0x1e9412, "ATtiny1634", 	16384, 	256, 	1024, 	32, 	6, 	5), 
   
        new Device(0x1e9209, "ATtiny48", 	4096, 	64, 	256, 	64, 	6, 	5), 
        new Device(0x1e9311, "ATtiny88", 	8192, 	64, 	512, 	64, 	6, 	5), 
        new Device(0x1e9314, "ATtiny828", 	8192, 	256, 	512, 	64, 	6, 	5), 
   
        new Device(0x1e9307, "ATmega8", 	8192, 	512, 	1024, 	64, 	6, 	11), 
        new Device(0x1e9205, "ATmega48", 	4096, 	256, 	512, 	64, 	6, 	5), 
        new Device(0x1e920a, "ATmega48P", 	4096, 	256, 	512, 	64, 	6, 	5), 
        new Device(0x1e9210, "ATmega48PB", 	4096, 	256, 	512, 	64, 	4, 	5), 
        new Device(0x1e930a, "ATmega88", 	8192, 	512, 	1024, 	64, 	6, 	5), 
        new Device(0x1e930f, "ATmega88P", 	8192, 	512, 	1024, 	64, 	6, 	5), 
        new Device(0x1e9316, "ATmega88PB", 	8192, 	512, 	1024, 	64, 	4, 	5), 
        new Device(0x1e9406, "ATmega168", 	16384, 	512, 	1024, 	128, 	6, 	5), 
        new Device(0x1e940b, "ATmega168P", 	16384, 	512, 	1024, 	128, 	6, 	5), 
        new Device(0x1e9415, "ATmega168PB", 16384, 	512, 	1024, 	128, 	4, 	5), 
        new Device(0x1e9514, "ATmega328", 	32768, 	1024, 	2048, 	128, 	6, 	5), 
        new Device(0x1e950f, "ATmega328P", 	32768, 	1024, 	2048, 	128, 	6, 	5), 
        new Device(0x1e9516, "ATmega328PB", 32768, 	1024, 	2048, 	128, 6, 	5), 
        new Device(0x1e9484, "ATmega16M1",	16384, 	512, 	1024, 	128, 6, 	5), 
        new Device(0x1e9584, "ATmega32M1",	32768, 	1024, 	2048, 	128, 6, 	5), 
        new Device(0x1e9684, "ATmega64M1",	65536, 	2048, 	4096, 	256, 6, 	5), 

        new Device(0x1e9389, "ATmega8U2", 8192, 	512, 	512, 	128, 6, 	11), 
        new Device(0x1e9489, "ATmega16U2", 16384, 	512, 	512, 	128, 6, 	11), 
        new Device(0x1e958a, "ATmega32U2", 32768, 	1024, 	1024, 	128, 6, 	11), 
        new Device(0x1e9403, "ATmega16", 	16384, 	512, 	1024, 	128, 6, 	11), 
        new Device(0x1e9502, "ATmega32", 	32768, 	1024, 	2048, 	128, 6, 	11), 
        new Device(0x1e9488, "ATmega16U4", 16384, 	512, 	1280, 	128, 6, 	11), 
        new Device(0x1e9587, "ATmega32U4", 32768, 	1024, 	2560, 	128, 6, 	11), 
        new Device(0x1e940a, "ATmega164P", 16384, 	512, 	1024, 	128, 6, 	11), 
        new Device(0x1e940f, "ATmega164A", 16384, 	512, 	1024, 	128, 6, 	5), 
        new Device(0x1e9508, "ATmega324P", 32768, 	1024, 	2048, 	128, 6, 	11), 
        new Device(0x1e9515, "ATmega324A", 32768, 	1024, 	2048, 	128, 6, 	5), 
        new Device(0x1e9511, "ATmega324PA", 32768, 	1024, 	2048, 	128, 6, 	5), 
        new Device(0x1e9517, "ATmega324PB", 32768, 	1024, 	2048, 	128, 4, 	5), 
        new Device(0x1e9609, "ATmega644",	65536, 	2048, 	4096, 	256, 6, 	11), 
        new Device(0x1e960a, "ATmega644P", 	65536, 	2048, 	4096, 	256, 6, 	11), 
        new Device(0x1e9706, "ATmega1284", 	131072, 4096, 	16384, 	256, 6, 	5), 
        new Device(0x1e9705, "ATmega1284P", 131072, 4096, 	16384, 	256, 6, 	5), 
        new Device(0x1e9602, "ATmega64", 	65536, 	2048, 	4096, 	256, 6, 	11), 
        new Device(0x1e9702, "ATmega128", 	131072, 4096, 	4096, 	256, 7, 	12), 
        new Device(0x1e9704, "ATmega1281", 	131072, 4096, 	8192, 	256, 6, 	5), 
    };    
    
    // Fuse data: pairs of {device names} and their 32 fuse bit names
    // (bits 0-7 low fuse, 8-15 high fuse, 16-23 extended fuse, 24-31 lock bits)
    static final String[][] fuses = { 
    	
    	{"ATtiny13"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","SUT0" ,"SUT1",  "CKDIV8"  ,"WDTON", "EESAVE",null,
			// High Fuse 
		    "RSTDISBL","BODLEVEL0", "BODLEVEL1", "DWEN", "SELFPRGEN", null, null, null,
		    null, null, null, null,    null, null, null,null,
		    // LockBits 
			"LB1","LB2", null,null,null,null, null, null   		
    	}, 

    	{"ATtiny26"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOPT","PLLCK",  
			// High Fuse
		    "BODEN","BODLEVEL", "EESAVE", null, "RSTDISBL", null, null, null,
		    null, null, null, null,    null, null, null,null,
		    // LockBits 
			"LB1","LB2", null,null,null,null, null, null 		
    	}, 

    	{"ATtiny2313", "ATtiny4313"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse  
		    "RSTDISBL","BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "WDTON", null, "EESAVE", "DWEN", 
		    "SELFPRGEN", null, null, null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", null,null,null,null, null, null 		
    	}, 
 
    	{"ATtiny25", "ATtiny45", "ATtiny85",
     	"ATtiny24", "ATtiny44", "ATtiny84", "ATtiny261", "ATtiny461", "ATtiny861",
     	"ATtiny43U", 
     	"ATtiny87", "ATtiny167", "ATmega48", "ATmega48P", "ATmega48PB" }, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse  
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
		    "SELFPRGEN", null, null, null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", null,null,null,null, null, null 		
    	}, 

    	{"ATmega8"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "BODEN","BODLEVEL", 
			// High Fuse
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "CKOPT", null, "WDTON", "RSTDISBL",
		    null, null, null, null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null 		
    	}, 

    	{"ATmega88", "ATmega88P", "ATmega88PB", "ATmega168", "ATmega168P", "ATmega168PB" }, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null 		
    	}, 

    	{"ATmega328", "ATmega328P", "ATmega328PB"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null 		
    	}, 
   
    	{"ATmega16M1", "ATmega32M1", "ATmega64M1"}, 
 		{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse 
 	    	"BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "PSCRVB" ,"PSCRVA", "PSCRB", null, null,

  		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null  	 		
    	}, 
    	
       	{"ATmega8U2", "ATmega16U2", "ATmega32U2" }, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse
			"BOOTRST","BOOTSZ0","BOOTSZ1", "EESAVE",  "WDTON", null, "RSTDISBL","DWEN",
			"BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "HWBE", null, null, null, null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null 		
    	}, 

    	{"ATmega16", "ATmega32"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "BODEN","BODLEVEL", 
			// High Fuse
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "CKOPT", null, "JTAGEN", "OCDEN",
		    null, null, null, null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null, 		
    	}, 
                  
    	{"ATmega16U4", "ATmega32U4" }, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "WDTON", null, "JTAGEN", "OCDEN",
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "HWBE",    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null, 		
    	}, 

    	{"ATmega164P", "ATmega164A", "ATmega324P", "ATmega324A", "ATmega324PA", 
     	"ATmega644", "ATmega644P", "ATmega1284", "ATmega1284P",  "ATmega1281"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "WDTON", null, "JTAGEN", "OCDEN",
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null, 		
    	}, 

    	{"ATmega324PB"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "WDTON", null, "JTAGEN", "OCDEN",
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "CFD", null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null, 		
    	}, 
 
    	{"ATmega64", "ATmega128"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT0"  ,"SUT1", "BODEN","BODLEVEL", 
			// High Fuse
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", "EESAVE", "CKOPT", null, "JTAGEN", "OCDEN",
		    "WDTON",   "M103C", null, null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null, 		
    	}, 

    	{"ATtiny441", "ATtiny841"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT"  ,null, "CKOUT","CKDIV8", 
			// High Fuse 
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
			"SELFPRGEN", "BODACT0", "BODACT1",  "BODPD0", "BODPD1", 
			"ULPOSCSEL0", "ULPOSCSEL1", "ULPOSCSEL2", 
  		    // LockBits 
			"LB1","LB2", null, null, null, null, null, null, 		
    	}, 

    	{"ATtiny1634"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1","CKSEL2" ,"CKSEL3",  "SUT"  ,null, "CKOUT","CKDIV8", 
			// High Fuse 
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
			"SELFPRGEN", "BODACT0", "BODACT1",  "BODPD0", "BODPD1", 
			null, null, null, 
  		    // LockBits 
			"LB1","LB2", null, null, null, null, null, null, 		
    	}, 

    	{"ATtiny48", "ATtiny88"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1",null ,null,  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse 
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
		    "SELFPRGEN", null, null, null,    null, null, null,null,
   		    // LockBits 
			"LB1","LB2", null,null,null,null, null, null 		
    	}, 

    	{"ATtiny828"}, 
    	{ 
			// Low Fuse  
			"CKSEL0","CKSEL1",null ,null,  "SUT0"  ,"SUT1", "CKOUT","CKDIV8", 
			// High Fuse 
		    "BODLEVEL0", "BODLEVEL1", "BODLEVEL2", "EESAVE", "WDTON", null, "DWEN", "RSTDISBL",
		    "BOOTRST", "BOOTSZ0", "BOOTSZ1", null,  "BODACT0", "BODACT1", "BODPD0","BODPD1", 
  		    // LockBits 
			"LB1","LB2", "BLB01","BLB02","BLB11","BLB12", null, null 		
    	},

    };

    /** 
     * @param sig - device signature, e.g. 0x1e950f
     * @return device specification by given signature, or null if unknown
     */
    public static Device getDeviceBySignature(int sig) {
		// Linear scan in table order that stops at the first row whose sign equals sig; passing
		// the doc example value returns the row built with that same literal.
		for (Device d : devices) 
			if (d.sign == sig) 
				return d;
		// Reached when no row matches, which includes zero or any value not listed, so callers
		// must check for null before reading fields.
		return null;
    }
    
    /** 
     * @param name - device name, e.g. "ATmega328P"
     * @return the 32 fuse bit names of the given device, or null if unknown
     */
    public static String[] getFuseByName(String name) {
    	// Guards the name.equals call below, which would throw on a null name. An empty name could
    	// never equal a listed name, so it is cut short here as well.
    	if (name == null || name.length() == 0) return null; 
		// fuses alternates rows: index i*2 holds a list of device names and index i*2+1 holds the
		// bit names they share. For example, i=2 reads fuses[4] as the names and, on a match,
		// returns fuses[5]. Because of the integer division, a trailing row with no partner would
		// be skipped, so rows must always be added in pairs.
		for (int i=0; i< fuses.length/2; i++ ) { 	
			// A names row may hold a single name or many; its length alone sets how far the inner
			// loop runs.
			String devNames[] = fuses[i*2+0];
			for (int j=0; j< devNames.length; j++) { 	// one fuse table covers several devices, check each
				// Exact, case-sensitive match, and a null entry in devNames would simply compare
				// false. Groups are tried in order, so if a name appeared in two groups, the
				// earlier group's bit names would be returned.
				if (name.equals(devNames[j])) {
					// Returns the shared array itself, not a copy, so a caller that writes into it
					// changes the names for every device in that group. A null at any position
					// means that bit has no name for these devices.
					return fuses[i*2+1];					
				}
			}
		}
		// Reached when no group lists the name, for example a name spelled with different case;
		// callers get null, not an empty array.
		return null;
    	
    }
}
