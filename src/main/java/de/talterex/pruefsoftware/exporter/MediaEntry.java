/*
 * Tag names and static values for the Media element of the XML and its nested Table description.
 * DataExporter.createXMLFile fills the static values just before writing and its write methods
 * read them back. The values are shared across the whole program, so one export's values stay in
 * place until the next export overwrites them.
 */
package de.talterex.pruefsoftware.exporter;

public class MediaEntry {
    public static final String MEDIA = "Media";
    public static final String NAME = "Name";
    
    static String Name;

	static class Table {
        public static final String TABLE = "Table";
        public static final String URL = "URL";
        public static final String NAME = "Name";
        public static final String DESCRIPTION = "Description";
        public static final String VALIDITY = "Validity";
        public static final String RANGE = "Range";
        public static final String FROM = "From";
        public static final String TO = "To";
        public static final String FORMAT = "Format";
        /**
         * FORMATSTRING is the date format text written into the XML, while FORMATSTRING_JAVA is
         * the SimpleDateFormat pattern that renders the validity dates in that layout; changing
         * one means changing the other.
         */
        public static final String FORMATSTRING = "YYYYMMDD";
        public static final String FORMATSTRING_JAVA = "yyyyMMdd";
        public static final String DECIMALSYMBOL = "DecimalSymbol";
        public static final String DIGITGROUPINGSYMBOL = "DigitGroupingSymbol";
		public static final String VARIABLELENGTH = "VariableLength";
		public static final String VARIABLEPRIMARYKEY = "VariablePrimaryKey";
		public static final String VARIABLECOLUMN = "VariableColumn";
		public static final String COLUMNNAME = "Name";
		
		
        static String Url;
        static String Name;
        static String Description;
        static String ValidityFrom;
        static String ValidityTo;
        static String ValidityFormat = FORMATSTRING;
        static String DecimalSymbol;
        static String DigitGroupingSymbol;
	}
}
